/*
 * Builds the formation screen for the stage in mainView.selectedIndex. It loads that stage's lane
 * tiles, title and item cells, fills a unit panel from the player's skill counts, and adds both
 * panels and a start button to mainView.sceneStack so they receive input. Each onDraw frame polls
 * the panels and mainView.gameState. A ready unit goes into the first free slot, and tapping an
 * occupied slot can hand its unit back to the panel. The units and unitReady arrays share indices.
 * While a tutorial runner is present, touches only dismiss its overlay and slots cannot be
 * emptied.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;

import velnerel.core.Board;
import velnerel.core.GameCanvas;
import velnerel.core.GameObject;
import velnerel.core.ImageButton;
import velnerel.core.Sprite;

/**
 * Unit formation screen.
 * <p>
 * The player picks units from the unit panel and items from the item panel and
 * places them into the formation slots. The right-hand side shows details for
 * the currently selected skill. The start button checks the formation and moves
 * on to the next scene.
 * <p>
 * On scene 0, stage 0 a tutorial overlay is shown on top of the screen.
 */
public final class FormationScene extends GameObject {

    Bitmap background;
    /** Images loaded from img/ui/b0..b6 */
    Bitmap[] uiImages = new Bitmap[7];

    /** Tile images (null after the last one in use) */
    Bitmap[] tileImages = new Bitmap[3];

    // --- Unit panel state ---
    /** All units available to the player */
    Skill[] units;
    /** Whether each unit can still be placed (false once it sits in a slot) */
    boolean[] unitReady;
    /** Number of available units */
    int unitCount;
    /** Currently selected unit for info display */
    Skill selectedUnit;
    int selectedIndex;

    /** Scrollable panel showing available units */
    Board unitPanel;

    // --- Item panel state ---
    /** Skills listed in the item panel */
    Skill[] items;
    /** Scrollable panel showing available items */
    Board itemPanel;

    // --- Tutorial ---
    /** Tutorial overlay runner (only for scene 0, stage 0) */
    SceneRunner tutorial;

    // --- Scene state ---
    /** Title text of the selected stage */
    String title;
    /** Number of tile images in use (0-3) */
    int tileCount;
    /** Toggled by touching the area left below the unit panel */
    boolean hintShown;
    /** Start button */
    ImageButton startButton;
    /** Per-type values passed to the skills when checking and drawing them */
    int[] cooldowns = new int[4];

    /**
     * Tile, title and item data are all read for the same stage index, so they describe one stage.
     * The unit panel is built before the start button is added to the scene stack.
     */
    FormationScene() {
        mainView.doNothing();
        mainView.setOverlay(true);
        background = GameCanvas.loadBitmap("img/ui/0.png");
        mainView.doNothing();
        for (int i = 0; i < 7; i++) {
            uiImages[i] = GameCanvas.loadBitmap("img/ui/b" + i + ".png");
        }
        // A negative lane entry ends the list. For lanes {4, 7, -1}, tiles 4 and 7 are loaded,
        // tileImages[2] is null and tileCount becomes 2. With no negative entry tileCount stays 3.
        int lanes[] = Battle.readLaneTypes(mainView.selectedIndex);
        title = Battle.readText(mainView.selectedIndex);
        tileCount = 3;
        for (int i = 0; i < 3; i++) {
            if (lanes[i] < 0) {
                tileImages[i] = null;
                tileCount = i;
                break;
            } else {
                tileImages[i] = GameCanvas.loadBitmap("img/tile/" + lanes[i] + ".png");
            }
        }
        items = Battle.readCells(mainView.selectedIndex);
        initPanels();
        mainView.doNothing();
        // The slot area is set to start 90 pixels in and span the full design height.
        mainView.gameState.setSlotArea(90, mainView.designHeight);
        mainView.doNothing();
        hintShown = false;
        // All four skillSlots entries start at -1. The onTouch check skips such entries, and
        // onDraw then finds no matching id, so any placed unit can be taken back out.
        for (int i = 0; i < 4; i++) {
            mainView.skillSlots[i] = -1;
        }
        // The tutorial exists only on scene 0 with stage 0 selected. It is dropped at once when
        // its script reports a negative count.
        if (mainView.sceneIndex == 0 && mainView.selectedIndex == 0) {
            tutorial = new SceneRunner(mainView, mainView.selectedIndex);
            if (tutorial.scriptReader.count < 0) {
                tutorial = null;
            }
        }
        mainView.doNothing();
        // Only entries 0 to 2 are recomputed in onDraw, so entry 3 keeps this value for every
        // canAfford and drawCard call.
        cooldowns[3] = 1000;
        mainView.doNothing();
        startButton = new ImageButton(674, 335, "img/ui/1.png", "img/ui/2.png", 112, 112);
        mainView.sceneStack.add(startButton);
        // The unit panel starts as the focused panel. Selecting in one panel later clears the
        // other's flag.
        unitPanel.selected = true;
        itemPanel.selected = false;
        mainView.doNothing();
    }

    /**
     * Each skillCounts entry that is nonzero and whose skillBase is below 60 becomes one unit, at
     * level count minus 1. The filter must yield exactly countActiveSkills() entries, because
     * units and unitReady are sized from that count.
     */
    private void initPanels() {
        if (units != null) {
            units = null;
        }
        unitCount = mainView.countActiveSkills();
        units = new Skill[unitCount];
        unitReady = new boolean[unitCount];
        int ri = 0;
        for (int i = 0; i < 4; ++i) {
            for (int n = 0; n < mainView.skillCounts[i].length; ++n) {
                // A count of 3 gives a Skill built with level 2. Every unit starts ready because
                // none is in a slot yet.
                if (mainView.skillCounts[i][n] != 0 && mainView.skillBase[i][n] < 60) {
                    unitReady[ri] = true;
                    units[ri] = new Skill(mainView.skillBase[i][n], mainView.skillCounts[i][n] - 1);
                    ri++;
                }
            }
        }
        int num = unitCount;
        // The old panel is removed from the scene stack before a new one is added. A rebuild would
        // otherwise leave two panels taking input.
        mainView.sceneStack.remove(unitPanel);
        // The grid gets at least 16 cells in rows of four 66-pixel cells. Ten units give 4 rows
        // and a height of 264. Eighteen units give (17 / 4) + 1 = 5 rows and a height of 330,
        // which scrolls inside the 264-pixel view set below.
        if (num < 16) {
            num = 16;
        }
        unitPanel = new Board(2, 115, 23, 336, ((num - 1) / 4 + 1) * 66, 4, (num - 1) / 4 + 1, GameScreen.FLAG_ON);
        for (int i = 0; i < unitPanel.count(); ++i) {
            ImageButton m = unitPanel.getCell(i);
            m.bounds.width = 84;
            m.bounds.height = 66;
        }
        unitPanel.cursor = new Sprite("csr/0");
        unitPanel.cursor.setLoop(true);
        unitPanel.resizeLayout(unitPanel.bounds.left, unitPanel.bounds.top, unitPanel.bounds.width, 264);
        unitPanel.layoutCells();
        unitPanel.adjustLayout(unitPanel.bounds.left + 366, unitPanel.bounds.top + 11, 240);
        mainView.sceneStack.add(unitPanel);
        // The item panel is a single row of at least four 84-pixel cells. Its view is 336 pixels
        // wide, so more than four items scroll sideways.
        int il = items.length;
        if (il < 4) {
            il = 4;
        }
        itemPanel = new Board(0, 285, 361, il * 84, 66, il, 1, GameScreen.FLAG_OFF);
        for (int i = 0; i < itemPanel.count(); ++i) {
            ImageButton im = itemPanel.getCell(i);
            im.bounds.width = 84;
            im.bounds.height = 66;
        }
        itemPanel.cursor = new Sprite("csr/0");
        itemPanel.cursor.setLoop(true);
        itemPanel.resizeLayout(285, 361, 336, 66);
        itemPanel.layoutCells();
        itemPanel.adjustLayout(287, itemPanel.bounds.top + itemPanel.bounds.height + 15, 347);
        mainView.sceneStack.add(itemPanel);
        // At least one unit is required, since units[0] is read even when unitCount is 0.
        selectedUnit = units[0];
        selectedIndex = 0;
    }

    @Override
    public final void setDepth(int d) {
        // Negative depths are ignored and the previous depth is kept.
        if (d >= 0) {
            depth = d;
        }
    }

    @Override
    public final void onTouch(int action, int x, int y) {
        // While the tutorial runs, any touch only clears its overlay flag and nothing else reacts.
        if (tutorial != null) {
            tutorial.overlayActive = false;
        } else if (action == 0) {
            if (selectedUnit == null) {
                // This band runs from 5 to 85 pixels below the unit panel's bottom edge, and it
                // only reacts while no unit is selected. Its left 149 pixels toggle the hint.
                // Touches more than 210 pixels from the panel's left edge run the skill-slot
                // check.
                if (y >= unitPanel.getArea().top + unitPanel.getArea().height + 5
                        && y < unitPanel.getArea().top + unitPanel.getArea().height + 86) {
                    if (x >= unitPanel.getArea().left + 1
                            && x < unitPanel.getArea().left + 150) {
                        hintShown = !hintShown;
                    } else if (x > unitPanel.getArea().left + 210) {
                        // Each non-negative skillSlots entry is counted against the seven
                        // gameState slots. The first id with no placed unit has its name stored in
                        // labelTexts[0] and scene 8 pushed.
                        for (int i = 0; i < 4; i++) {
                            if (mainView.skillSlots[i] >= 0) {
                                int j = 0;
                                for (int k = 0; k < 7; k++) {
                                    if (mainView.gameState.slots[k] != null) {
                                        if (mainView.gameState.slots[k].skillId == mainView.skillSlots[i]) {
                                            j++;
                                        }
                                    }
                                }
                                if (j == 0) {
                                    mainView.labelTexts[0] = Skill.getSkillName(mainView.skillSlots[i]);
                                    mainView.pushScene(8);
                                    return;
                                }
                            }
                        }

                    }
                }
            }
        } else if (action == 1) {
            // A release in the 75-pixel top-right corner leaves for scene 3. Other releases go to
            // gameState, while presses outside the band above are not forwarded.
            if (x > mainView.designWidth - 75 && y < 75) {
                mainView.changeScene(3);
            } else {
                mainView.gameState.onTouch(action, x, y);
            }
        }
    }

    @Override
    public final void onDraw(GameCanvas g) {
        if (tutorial != null) {
            if (tutorial.advance()) {
                tutorial = null;
                // When the tutorial finishes, stageSub is cleared only if it points at the stage
                // on this screen.
                if (mainView.stageSub == mainView.selectedIndex) {
                    mainView.stageSub = -1;
                }
            }
        }
        // Entries 0 to 2 are rebuilt every frame. Each is set to 100 while a slot holds skill
        // 11/31, 12/32 or 13/33 respectively, and is otherwise 0. A value of 200 or more is left
        // untouched.
        for (int i = 0; i < 3; i++) {
            if (cooldowns[i] < 200) {
                cooldowns[i] = 0;
            }
        }
        mainView.gameState.selected = false;
        for (int i = 0; i < 7; i++) {
            if (mainView.gameState.slots[i] != null) {
                switch (mainView.gameState.slots[i].skillId) {
                    case 11:
                    case 31:
                        if (cooldowns[0] == 0) {
                            cooldowns[0] = 100;
                        }
                        break;
                    case 12:
                    case 32:
                        if (cooldowns[1] == 0) {
                            cooldowns[1] = 100;
                        }
                        break;
                    case 13:
                    case 33:
                        if (cooldowns[2] == 0) {
                            cooldowns[2] = 100;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        switch (unitPanel.takeEvent()) {
            case 1: {
                // Math.min keeps the read inside the array for padding cells. The out-of-range
                // cell index itself is clamped just below.
                selectedUnit = units[Math.min(unitPanel.selectedCell, units.length - 1)];
                mainView.gameState.selected = false;
                itemPanel.selected = false;
                if (unitPanel.selectedCell >= units.length) {
                    unitPanel.selectedCell = units.length - 1;
                } else {
                    if (unitReady[unitPanel.selectedCell]) {
                        // A placed unit takes the first empty slot among the unlocked ones. If
                        // every unlocked slot is taken, slot ends at -1 and the unit stays ready.
                        // A unit that fails canAfford pushes scene 4 instead.
                        if (units[unitPanel.selectedCell].canAfford(cooldowns)) {
                            // put the unit into the first free formation slot
                            Skill unit = units[unitPanel.selectedCell];
                            int slot = 0;
                            while (true) {
                                if (slot >= mainView.gameState.unlockedCount) {
                                    slot = -1;
                                    break;
                                }
                                if (mainView.gameState.slots[slot] == null) {
                                    mainView.gameState.slots[slot] = unit;
                                    break;
                                }
                                slot++;
                            }
                            if (slot >= 0) {
                                unitReady[unitPanel.selectedCell] = false;
                            }
                        } else {
                            mainView.pushScene(4);
                        }
                    }
                }
                break;
            }
            // Event 2 only changes the selected unit shown in the info area and never places
            // anything.
            case 2:
                if (unitPanel.selectedCell < units.length) {
                    selectedUnit = units[unitPanel.selectedCell];
                    mainView.gameState.selected = false;
                    itemPanel.selected = false;
                } else {
                    unitPanel.selectedCell = units.length - 1;
                    selectedUnit = units[unitPanel.selectedCell];
                    mainView.gameState.selected = false;
                    itemPanel.selected = false;
                }
                break;
            default:
                break;
        }
        switch (itemPanel.takeEvent()) {
            case 1:
            case 2:
                // A tap past the last item, as in the padding cells, selects the last item
                // instead.
                if (itemPanel.selectedCell < items.length) {
                    selectedUnit = items[itemPanel.selectedCell];
                    mainView.gameState.selected = false;
                    unitPanel.selected = false;
                } else {
                    itemPanel.selectedCell = items.length - 1;
                    selectedUnit = items[itemPanel.selectedCell];
                    mainView.gameState.selected = false;
                    unitPanel.selected = false;
                }
                break;
            default:
                break;
        }
        if (mainView.gameState.takeEvent() == 1) {
            mainView.gameState.selected = false;
            if (tutorial == null) {
                // A unit whose skillId appears in skillSlots stays put. Otherwise it is matched by
                // reference to its units entry, that entry is marked ready again, and the slot is
                // emptied.
                if (mainView.gameState.slots[mainView.gameState.selectedSlot] != null) {
                    selectedUnit = mainView.gameState.slots[mainView.gameState.selectedSlot];
                    unitPanel.selected = true;
                    boolean inSlot = false;
                    for (int i = 0; i < 4; i++) {
                        if (mainView.skillSlots[i] == mainView.gameState.slots[mainView.gameState.selectedSlot].skillId) {
                            inSlot = true;
                        }
                    }
                    if (!inSlot) {
                        for (int i = 0; i < unitCount; i++) {
                            if (units[i] == mainView.gameState.slots[mainView.gameState.selectedSlot]) {
                                unitReady[i] = true;
                            }
                        }
                        mainView.gameState.slots[mainView.gameState.selectedSlot] = null;
                    }
                }
            }
        }
        g.drawBitmapAt(background, 0, 0);
        // Fewer tiles are shifted right and down by 16 and 8 pixels per missing tile to keep the
        // diagonal centered. With tileCount 2, tile 0 is drawn at (136, 350).
        for (int i = 0; i < 3; i++) {
            if (tileImages[i] != null) {
                g.drawBitmapAt(tileImages[i], 120 + i * 32 + (3 - tileCount) * 16, 342 + i * 18 + (3 - tileCount) * 8);
            }
        }
        GameCanvas.setColor(0xFFFFFF);
        g.drawString(title, 286, 330);
        g.setClip(unitPanel.getArea());
        // Placed units are drawn with an all-zero array and ready units with the live cooldowns.
        // The same array is then filled with 100 for the item cards.
        int cooldownsTmp[] = new int[4];
        for (int i = 0; i < unitCount; i++) {
            ImageButton cell = unitPanel.getCell(i);
            if (units[i] != null) {
                if (unitReady[i]) {
                    units[i].drawCard(g, cell.bounds.left, cell.bounds.top, cooldowns);
                } else {
                    units[i].drawCard(g, cell.bounds.left, cell.bounds.top, cooldownsTmp);
                }
            }
        }
        g.setClip(itemPanel.getArea());
        for (int i = 0; i < 4; i++) {
            cooldownsTmp[i] = 100;
        }
        for (int i = 0; i < items.length; i++) {
            ImageButton cell = itemPanel.getCell(i);
            if (items[i] != null) {
                items[i].drawCard(g, cell.bounds.left, cell.bounds.top, cooldownsTmp);
            }
        }
        g.resetClip();
        mainView.gameState.drawSlots(g, null);
        if (selectedUnit != null) {
            selectedUnit.drawInfo(g, 494, 0, false);
        }
        if (tutorial != null) {
            tutorial.draw(g);
        }
        // An empty formation, with all seven slots null, pushes scene 3. Any slot holding a kind-0
        // unit moves on to scene 2. Slots holding only other kinds push scene 49.
        if (startButton.takeEvent() == 1) {
            boolean dontClose = true;
            boolean ready = false;
            for (int i = 0; i < 7; i++) {
                if (mainView.gameState.slots[i] != null) {
                    if (mainView.gameState.slots[i].kind == 0) {
                        dontClose = false;
                        ready = true;
                    } else {
                        dontClose = false;
                    }
                }
            }
            if (dontClose) {
                mainView.pushScene(3);
                return;
            }
            if (ready) {
                mainView.changeScene(2);
            } else {
                mainView.pushScene(49);
            }
        }
    }
}
