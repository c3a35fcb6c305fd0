/*
 * Runs a four-tab skill upgrade screen. levels starts as a copy of mainView.skillCounts, and
 * upgrades raise this copy rather than skillCounts. Each tab's "skill" + tab data file is read
 * into parallel arrays: icon, id, position, five costs, max level and an unlock flag. Buying a
 * level spends score, adds the same amount to pendingReward and re-evaluates every unlock flag.
 * onDraw polls the tabs and four buttons, then refreshes the preview when the selection changes.
 * It draws the scrolled tree and caches the scroll offset that onTouch uses for hit-testing. A
 * tutorial, when present, blocks this input until it ends.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;

import com.metaps.Exchanger;
import com.metaps.ExchangerPreludeConfig;

import velnerel.core.ButtonGrid;
import velnerel.core.DataFile;
import velnerel.core.GameCanvas;
import velnerel.core.GameObject;
import velnerel.core.ImageButton;
import velnerel.core.Point;
import velnerel.core.ScrollBar;
import velnerel.core.Sprite;
import velnerel.core.TickTimer;

public final class SkillLabScene extends GameObject {

    Skill preview;

    /**
     * Only indices 0 to 11 are loaded. Drawing uses index 0 as the backdrop and index 11 beside
     * the score and cost numbers.
     */
    Bitmap[] labIcons = new Bitmap[16];
    int selectedIndex = 0;

    Bitmap frame;
    Bitmap[] skillIcons;
    int[] skillIds;

    ButtonGrid tabs;

    DataFile skillData;

    Point[] slotRects;
    /**
     * costs[i][k] is the price of raising skill i from level k to k + 1. The array is indexed by
     * the current level, so the five entries cover levels 0 to 4.
     */
    int[] costs[];
    int[] maxLevels;
    boolean[] unlocked;
    /**
     * This is a per-tab working copy of skillCounts. The exit check in onTouch compares it against
     * skillCounts to see whether anything was bought.
     */
    int[] levels[] = new int[4][];
    Bitmap[] starImages = new Bitmap[2];
    Bitmap headerImage;
    ScrollBar scrollPanel;
    ImageButton[] buttons = new ImageButton[4];
    int tabIndex;
    /**
     * This is the scroll offset cached in onDraw. onTouch reads it, so hit-testing uses the offset
     * from the last drawn frame.
     */
    int scrollOffset;
    SceneRunner tutorial;
    TickTimer timer;
    Sprite cursor;
    /**
     * A value of -1 differs from every index, so the next onDraw rebuilds the preview and the
     * upgrade button image.
     */
    int lastSelected = -1;

    SkillLabScene() {
        // The Exchanger prelude is shown with 60-pixel icons at position 85 before the screen is
        // built.
        ExchangerPreludeConfig config = new ExchangerPreludeConfig();
        config.setIconSize(60);
        config.setPosition(85);
        Exchanger.showPrelude(MainActivity.instance, null, config);
        timer = new TickTimer(1000);
        mainView.soundManager.play(2);
        int i = 0;
        for (int n = 0; n < 12; ++n) {
            labIcons[n] = GameCanvas.loadBitmap("img/lab/" + n + ".png");
        }
        frame = GameCanvas.loadBitmap("img/ui/ui0.png");
        for (i = 0; i < 2; ++i) {
            starImages[i] = GameCanvas.loadBitmap("img/skill/info/star" + i + ".png");
        }
        cursor = new Sprite("csr/0");
        cursor.setLoop(true);
        tabs = new ButtonGrid(0, 62, 5, 382, 89, 4, 1);
        for (int t = 0; t < 4; ++t) {
            tabs.getCell(t).setPressedImage("img/lab/" + (t + 1));
            // Each tab's counts are copied with arraycopy. Upgrades then change levels without
            // touching mainView.skillCounts.
            levels[t] = new int[mainView.skillCounts[t].length];
            System.arraycopy(mainView.skillCounts[t], 0, levels[t], 0, mainView.skillCounts[t].length);
        }
        tabs.layoutCells();
        int scrollViewport = GameScreen.FLAG_ON;
        scrollPanel = new ScrollBar(480, 161, 241, 338, 100, scrollViewport);
        scrollPanel.setBounds(30, 114, 433, 333);
        mainView.sceneStack.add(scrollPanel);
        mainView.sceneStack.add(tabs);
        buttons[0] = new ImageButton(mainView.designWidth - 166, 268, "img/lab/6.png", null, 0, 0);
        buttons[1] = new ImageButton(507, 360, null, "img/lab/8.png", 110, 110);
        buttons[2] = new ImageButton(617, 390, null, "img/lab/9.png", 77, 77);
        buttons[3] = new ImageButton(698, 390, null, "img/lab/10.png", 77, 77);
        // A tutorial runs only for a non-negative stageNo on scene 0 with a script present. In
        // every other case the overlay is turned on immediately. With a tutorial, the overlay
        // waits until onDraw sees the script finish.
        if (mainView.stageNo >= 0) {
            if (mainView.sceneIndex == 0) {
                tutorial = new SceneRunner(mainView, mainView.stageNo);
                if (tutorial.scriptReader.count < 0) {
                    tutorial = null;
                    mainView.setOverlay(true);
                }
            } else {
                mainView.setOverlay(true);
                tutorial = null;
            }
        } else {
            mainView.setOverlay(true);
            tutorial = null;
        }
        for (int i2 = 0; i2 < 4; ++i2) {
            mainView.sceneStack.add(buttons[i2]);
        }
        // The tab is loaded after scrollPanel exists, because loadSkillTab sets its content size
        // and resets it.
        loadSkillTab(0);
    }

    /**
     * Each record holds, in order: an icon byte, an id int, x and y ints, five cost ints, a
     * max-level byte, a mode byte and up to three prerequisite bytes. A negative prerequisite ends
     * the list. Unlock flags are computed from levels of the same tab.
     */
    private void loadSkillTab(int tab) {
        tabIndex = tab;
        skillData = new DataFile("skill" + tab);
        skillIcons = new Bitmap[skillData.count];
        skillIds = new int[skillData.count];
        slotRects = new Point[skillData.count];
        unlocked = new boolean[skillData.count];
        costs = new int[skillData.count][5];
        maxLevels = new int[skillData.count];
        for (int i = 0; i < skillData.count; ++i) {
            skillData.loadRecord(i);
            skillIcons[i] = GameCanvas.loadBitmap("img/skill/" + skillData.readByte() + ".png");
            skillIds[i] = skillData.readInt();
            slotRects[i] = new Point();
            slotRects[i].posX = skillData.readInt();
            slotRects[i].posY = skillData.readInt();
            for (int c = 0; c < 5; ++c) {
                costs[i][c] = skillData.readInt();
            }
            maxLevels[i] = skillData.readByte();
            // 0: any listed prerequisite unlocks; otherwise all listed prerequisites are needed
            if (skillData.readByte() == 0) {
                unlocked[i] = false;
                for (int d = 0; d < 3; ++d) {
                    byte req = skillData.readByte();
                    if (req < 0) {
                        if (d == 0) {
                            unlocked[i] = true;
                        }
                        break;
                    }
                    if (req >= 0 && levels[tab][req] > 0) {
                        unlocked[i] = true;
                        break;
                    }
                }
            } else {
                // In the other mode every listed prerequisite needs a level above 0. The first one
                // at 0 or below locks the skill.
                unlocked[i] = true;
                for (int d = 0; d < 3; ++d) {
                    byte req = skillData.readByte();
                    if (req >= 0 && levels[tab][req] <= 0) {
                        unlocked[i] = false;
                        break;
                    }
                }
            }
        }
        // loadedIndex is reset before every new preview is built and whenever preview.level
        // changes elsewhere on this screen.
        Skill.loadedIndex = -1;
        preview = new Skill(skillIds[0], levels[tab][0]);
        headerImage = GameCanvas.loadBitmap("img/lab/" + (tab+12) + ".png");
        // The scrollable height is the header image plus 20 pixels.
        scrollPanel.setContentSize(headerImage.getHeight() + 20);
        scrollPanel.reset();
        selectedIndex = 0;
        lastSelected = -1;
        // Image 6 marks a skill that can be bought now: unlocked, below its max level, and score
        // at least the next cost. Every other case shows image 5.
        if (levels[tabIndex][0] < maxLevels[0] && unlocked[0]) {
            if (mainView.getScore() >= costs[0][levels[tabIndex][0]]) {
                buttons[0].setNormalImage("img/lab/6");
            } else {
                buttons[0].setNormalImage("img/lab/5");
            }
        } else {
            buttons[0].setNormalImage("img/lab/5");
        }
    }

    @Override
    public final void setDepth(int d) {
        if (d >= 0) {
            depth = d;
        }
    }

    @Override
    public final void onTouch(int action, int x, int y) {
        if (tutorial != null) {
            tutorial.overlayActive = false;
        } else {
            if (action == 1) {
                // Leaving through the top-right corner pushes scene 6 if any level differs from
                // skillCounts, meaning something was bought. With no difference it changes
                // straight to scene 3.
                if (x > mainView.designWidth - 75 && y < 75) {
                    for (int j = 0; j < 4; j++) {
                        for (int k = 0; k < levels[j].length; k++) {
                            if (levels[j][k] != mainView.skillCounts[j][k]) {
                                mainView.pushScene(6);
                                return;
                            }
                        }
                    }
                    mainView.changeScene(3);
                }
            } else {
                for (int i = 0; i < skillData.count; i++) {
                    // The hit box is 86 by 78 pixels, offset like the drawn icon and moved by the
                    // scroll offset. With posX 100, x from 133 to 219 matches. The first matching
                    // skill wins.
                    if (slotRects[i].posX + 32 < x && slotRects[i].posX + 32 + 88 > x) {
                        if (slotRects[i].posY + 119 + scrollOffset < y && slotRects[i].posY + 119 + scrollOffset + 80 > y) {
                            selectedIndex = i;
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onDraw(GameCanvas g) {
        if (tutorial != null) {
            if (tutorial.advance()) {
                mainView.setOverlay(true);
                tutorial = null;
            }
        } else {
            // A tab change reloads that tab and skips button polling for this frame.
            if ((tabs.takeEvent() & 0x3) != 0) {
                loadSkillTab(tabs.selectedCell);
            } else {
                for (int i = 0; i < 4; i++) {
                    if (buttons[i].takeEvent() == 1) {
                        switch (i) {
                            case 0: {
                                if (unlocked[selectedIndex] && levels[tabIndex][selectedIndex] < maxLevels[selectedIndex]) {
                                    // At level 1 with costs {100, 250, ...}, 250 is taken from the
                                    // score and added to pendingReward, and the level becomes 2.
                                    if (mainView.getScore() >= costs[selectedIndex][levels[tabIndex][selectedIndex]]) {
                                        int i0 = selectedIndex;
                                        if (levels[tabIndex][i0] < maxLevels[i0]) {
                                            mainView.addScore(-costs[i0][levels[tabIndex][i0]]);
                                            mainView.pendingReward += costs[i0][levels[tabIndex][i0]];
                                            levels[tabIndex][i0]++;
                                            // The preview level only climbs to 4. At that point
                                            // the button is set to image 5.
                                            if (preview.level < 4) {
                                                preview.level++;
                                            } else {
                                                buttons[0].setNormalImage("img/lab/5");
                                            }
                                            Skill.loadedIndex = -1;
                                        }
                                        // re-read the records to refresh which skills are unlocked
                                        for (int j = 0; j < skillData.count; j++) {
                                            skillData.loadRecord(j);
                                            skillData.readByte();
                                            skillData.readInt();
                                            skillData.readInt();
                                            skillData.readInt();
                                            for (int c = 0; c < 5; ++c) {
                                                skillData.readInt();
                                            }
                                            skillData.readByte();
                                            if (skillData.readByte() == 0) {
                                                unlocked[j] = false;
                                                for (int d = 0; d < 3; ++d) {
                                                    byte req2 = skillData.readByte();
                                                    if (req2 < 0) {
                                                        if (d == 0) {
                                                            unlocked[j] = true;
                                                        }
                                                        break;
                                                    }
                                                    if (req2 >= 0 && levels[tabIndex][req2] > 0) {
                                                        unlocked[j] = true;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                unlocked[j] = true;
                                                for (int d = 0; d < 3; ++d) {
                                                    byte req2 = skillData.readByte();
                                                    if (req2 >= 0 && levels[tabIndex][req2] <= 0) {
                                                        unlocked[j] = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (levels[tabIndex][i0] < maxLevels[i0] && unlocked[i0]) {
                                            if (mainView.getScore() >= costs[i0][levels[tabIndex][i0]]) {
                                                buttons[0].setNormalImage("img/lab/6");
                                            } else {
                                                buttons[0].setNormalImage("img/lab/5");
                                            }
                                        } else {
                                            buttons[0].setNormalImage("img/lab/5");
                                        }
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // Screens 320 pixels wide or narrower push scene 23. Wider screens
                                // add a WagerMenu to the scene stack.
                                if (GameCanvas.screenWidth <= 320) {
                                    mainView.pushScene(23);
                                } else {
                                    mainView.sceneStack.add(new WagerMenu());
                                }
                                break;
                            }
                            case 2: {
                                mainView.pushScene(42);
                                break;
                            }
                            case 3: {
                                // receive, send, close: MainView.handleInput's menu 8
                                ButtonGrid menu = new ButtonGrid(8, 308, 120, 200, 240, 1, 3);
                                for (int n = 0; n < 3; n++) {
                                    menu.getCell(n).setNormalImage("img/menu/r" + n);
                                }
                                menu.layoutCells();
                                mainView.sceneStack.add(menu);
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (lastSelected != selectedIndex) {
            lastSelected = selectedIndex;
            // An unmaxed skill is previewed at its current level. A maxed skill is previewed at
            // maxLevels - 1, with the button fixed to image 5.
            if (levels[tabIndex][selectedIndex] < maxLevels[selectedIndex]) {
                preview = new Skill(skillIds[selectedIndex], levels[tabIndex][selectedIndex]);
                if (unlocked[selectedIndex]) {
                        if (mainView.getScore() >= costs[selectedIndex][levels[tabIndex][selectedIndex]]) {
                            buttons[0].setNormalImage("img/lab/6");
                        } else {
                            buttons[0].setNormalImage("img/lab/5");
                        }
                } else {
                    buttons[0].setNormalImage("img/lab/5");
                }
            } else {
                preview = new Skill(skillIds[selectedIndex], maxLevels[selectedIndex] - 1);
                buttons[0].setNormalImage("img/lab/5");
            }
        }
        // The offset is refreshed every frame before drawing. onTouch then hit-tests against the
        // same positions the player sees.
        scrollOffset = scrollPanel.getScrollOffset();
        g.drawBitmapAt(labIcons[0], 0, 0);
        g.setClipRect(30, 114, 433, 333);
        g.drawBitmapAt(headerImage, 32, scrollOffset + 119);
        for (int i = 0; i < skillData.count; i++) {
            int x = slotRects[i].posX + 34;
            int y = slotRects[i].posY + 121;
            int yr = scrollOffset + y;
            g.drawBitmapAt(frame, x - 2, yr - 2);
            if (unlocked[i]) {
                g.drawBitmapAt(skillIcons[i], x, yr);
            } else {
                g.drawBitmapTinted(skillIcons[i], x, yr, 0xA0500000);
            }
            // A skill shows one star per possible level, filled for each level already bought.
            // Stars are 17 pixels apart and shifted right by 9 pixels per level below five. A max
            // of 3 gives an 18-pixel shift.
            for (int j = 0; j < maxLevels[i]; j++) {
                if (levels[tabIndex][i] > j) {
                    g.drawBitmapAt(starImages[1], x + j * 17 + (5 - maxLevels[i]) * 9, yr + 71);
                } else {
                    g.drawBitmapAt(starImages[0], x + j * 17 + (5 - maxLevels[i]) * 9, yr + 71);
                }
            }
        }
        // The +42 and +33 offsets place the cursor over the selected icon drawn at posX + 34, posY
        // + 121.
        cursor.drawAt(g, slotRects[selectedIndex].posX + 34 + 42, slotRects[selectedIndex].posY + 121 + scrollOffset + 33);
        g.resetClip();
        // alternate the preview between the current and the previous level
        if (timer.advance()) {
            Skill.loadedIndex = -1;
            if (timer.getTicks() % 2 == 0) {
                if (levels[tabIndex][selectedIndex] < maxLevels[selectedIndex]) {
                    preview.level = levels[tabIndex][selectedIndex];
                }
            } else {
                if (levels[tabIndex][selectedIndex] > 0) {
                    preview.level = levels[tabIndex][selectedIndex] - 1;
                } else {
                    preview.level = 0;
                }
            }
        }
        preview.drawInfo(g, 494, 0, preview.level == levels[tabIndex][selectedIndex]);
        // The value drawPadded returns is subtracted from the x position, which places
        // labIcons[11] to the left of the printed score.
        g.drawBitmapAt(labIcons[11], mainView.designWidth - mainView.textLabels[6].drawPadded(g, mainView.getDisplayedScore(), mainView.designWidth - 32, 352, true, 1, 0) - 56, 346);
        // The next level's cost is shown only while the selected skill can still be raised.
        if (levels[tabIndex][selectedIndex] < maxLevels[selectedIndex]) {
            g.drawBitmapAt(labIcons[11], mainView.designWidth - mainView.textLabels[6].drawPadded(g, costs[selectedIndex][levels[tabIndex][selectedIndex]], mainView.designWidth - 182, 290, true, 1, 0) - 206, 284);
        }
        if (tutorial != null) {
            tutorial.draw(g);
        }
    }
}
