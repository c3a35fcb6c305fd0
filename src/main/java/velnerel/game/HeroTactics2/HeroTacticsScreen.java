/*
 * Runs one battle stage as a scene. The constructor loads the UI bitmaps, builds the Battle and
 * the slot button grid, and leaves the battle paused. onDraw then steps through phases held in the
 * inherited depth field: 0 starts the intro sprite, 1 plays it, 2 runs the battle, and 3 and 4
 * show the two result screens. onTouch turns taps into bonus-cell pickups or into a queued skill
 * use with lane, row and target values, and onDraw performs that queued use on its next pass
 * before drawing the map, counters, skill name, info panel and overlays. A pause request from
 * setDepth(-1) or the overlay button builds a popup ButtonGrid that onDraw draws and polls each
 * frame until it is dismissed, and stage records live in MainView.cellStates indexed by sceneIndex
 * and selectedIndex.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;

// The in-game scene combining battle map, overlays, and controls.
public final class HeroTacticsScreen extends velnerel.core.GameObject {
    /** Set when the pause menu should be opened on the next frame. */
    boolean paused = false;
    /** UI bitmaps shown around the battlefield. */
    Bitmap[] images = new Bitmap[16];
    /** Star and bonus bitmaps used on the result screens. */
    Bitmap[] starImages = new Bitmap[4];
    /**
     * Two button bitmaps, loaded in the constructor from ui13 and ui13a.
     */
    Bitmap[] buttonImages = new Bitmap[2];
    int idleFrames = 0;
    /** Battle state of the current stage. */
    Battle battle;
    /** Button grid registered with the scene stack for the battle. */
    velnerel.core.ButtonGrid cardMenu;
    /** Slot whose skill is queued to be used on the next frame. */
    int pendingIndex;
    /** Width of the selected skill's name label. */
    int nameWidth;
    /** Background image shown behind the battlefield. */
    Bitmap background;
    /** Slot whose info panel is shown, or -1. */
    int infoIndex;
    /** Lane under the current touch. */
    int hoverIndex;
    /**
     * Target code for the queued skill: 0 for a lane spot, -1 or -2 for lane-wide picks, or a
     * picked unit value plus one, which onTouch turns back into a unit serial by subtracting one.
     */
    int targetSlot;
    /**
     * Row along the chosen lane, equal to half the projected v coordinate, or -1 when the skill
     * kind uses no row or the touch misses.
     */
    int rowOffset;
    /**
     * Snapshots of hoverIndex, rowOffset and targetSlot taken when a skill is queued, so later
     * hover updates do not change the use that onDraw performs.
     */
    int savedRow;
    int savedOffset;
    int savedSlot;
    /** Skill selected in the slot bar. */
    Skill selectedUnit;
    /** Pause menu shown when the player taps Pause. */
    velnerel.core.ButtonGrid popupMenu;
    /** Intro and result animation. */
    velnerel.core.Sprite effect;
    /** Stars earned on clearing the stage. */
    int starCount;
    /** Bonus points collected by tapping bonus cells. */
    int bonusPoints;
    /** Optional bitmap drawn over the whole screen. */
    public Bitmap overlay;

    /**
     * Load the battle UI assets and set up the stage.
     */
    HeroTacticsScreen() {
        // Phase 0 makes the first onDraw create and start the intro sprite.
        depth = 0;
        MainView.doNothing();
        // The battle must exist before the later steps, which set its manaPool, call loadStage and
        // pause it.
        battle = new Battle((MainView) mainView);
        ((MainView) mainView).setOverlay(true);
        MainView.doNothing();
        // Slot bar grid. Each cell is forced to 80x80 before layoutCells positions the cells, so
        // the sizing has to come before the layout.
        cardMenu = new velnerel.core.ButtonGrid(3, 200, 4, 224 - 8, 80, 3, 1);
        MainView.doNothing();
        for (int index = 0; index < cardMenu.count(); index++) {
            velnerel.core.ImageButton button = cardMenu.getCell(index);
            button.bounds.width = 80;
            button.bounds.height = 80;
        }
        // -1 means no skill use is queued.
        pendingIndex = -1;
        cardMenu.layoutCells();
        cardMenu.selected = false;
        ((MainView) mainView).sceneStack.add(cardMenu);
        nameWidth = 0;
        MainView.doNothing();
        MainView.doNothing();
        // Loads images 0 to 15. Index 14 reads ui15, index 15 reads wave1, and every other index
        // reads ui<index>; for example, index 9 gives img/ui/ui9.png, the badge that
        // drawStatusPanel draws.
        for (int index = 0; index < images.length; index++) {
            String path = index == 14 ? "img/ui/ui15.png" : index == 15 ? "img/wave1.png" : "img/ui/ui" + index + ".png";
            images[index] = velnerel.core.GameCanvas.loadBitmap(path);
        }
        MainView.doNothing();
        buttonImages[0] = velnerel.core.GameCanvas.loadBitmap("img/ui/ui13.png");
        buttonImages[1] = velnerel.core.GameCanvas.loadBitmap("img/ui/ui13a.png");
        MainView.doNothing();
        ((MainView) mainView).gameState.setSlotArea(180, ((MainView) mainView).designHeight - 20);
        // The background file name takes the battle's getBaseHealth value; for example, 2 gives
        // img/bg2.png.
        background = velnerel.core.GameCanvas.loadBitmap("img/bg" + battle.getBaseHealth() + ".png");
        MainView.doNothing();
        // counts is the same array as manaPool, so both writes land there: both counters start at
        // 15 before loadStage runs.
        int[] counts = battle.manaPool;
        battle.manaPool[1] = 15;
        counts[0] = 15;
        // -1 means no info panel is open.
        infoIndex = -1;
        battle.loadStage();
        MainView.doNothing();
        battle.autoMode = false;
        // Scans all seven skill slots. Each filled slot has its timer reset, and autoMode turns on
        // if any slot's kind is 10.
        for (int index = 0; index < 7; index++) {
            if (((MainView) mainView).gameState.slots[index] != null) {
                ((MainView) mainView).gameState.slots[index].resetTimer();
                if (((MainView) mainView).gameState.slots[index].kind == 10) {
                    battle.autoMode = true;
                }
            }
            MainView.doNothing();
        }
        // The battle stays paused through the intro; onDraw resumes it when the intro sprite
        // finishes in phase 1.
        battle.pauseAll();
        battle.controller = this;
        ((MainView) mainView).gameState.selected = true;
        // -1 means no lane is highlighted.
        hoverIndex = -1;
        MainView.doNothing();
        bonusPoints = 0;
        // Silences any sound still playing; the intro sound is started by onDraw in phase 0.
        velnerel.core.SoundPlayer.stop();
    }

    /**
     * Draw a status badge with its two counters at the given position.
     */
    private void drawStatusPanel(velnerel.core.GameCanvas canvas, int[] counts, int drawX, int drawY) {
        // Draws the badge bitmap first, then counts[1] with label 3 at an offset of 10,6 inside
        // it, then counts[0] with label 2 above and to the left. manaPool starts as {15, 15}, so
        // both numbers read 15.
        canvas.drawBitmapAt(images[9], drawX, drawY);
        ((MainView) mainView).textLabels[3].draw(canvas, counts[1], drawX + 10, drawY + 6);
        ((MainView) mainView).textLabels[2].drawPadded(canvas, counts[0], drawX - 22, drawY - 10, true, 1, 0);
    }

    /**
     * Request the pause menu when called with -1.
     */
    @Override
    public final void setDepth(int action) {
        // Only -1 is acted on. The flag makes the next onDraw build the pause menu, and pausing
        // here stops the battle at once rather than one frame later.
        if (action == -1) {
            paused = true;
            battle.pauseAll();
        }
    }

    /**
     * Handle taps on bonus cells, skill targeting, the info panel and the result screens.
     */
    @Override
    public final void onTouch(int button, int touchX, int touchY) {
        // Once the script reports finished, a button-1 tap clears the full-screen overlay, resets
        // the flag and resumes the battle.
        if (battle.script.finished) {
            if (overlay != null && button == 1) {
                ScriptRunner runner = battle.script;
                if (runner.finished && ((HeroTacticsScreen)((MainView) runner.mainView).currentScene).overlay != null) {
                    runner.finished = false;
                    ((HeroTacticsScreen)((MainView) runner.mainView).currentScene).overlay = null;
                    runner.battle.resumeAll();
                }
            }
            // In phase 2 a finished script ends touch handling here; the result phases still reach
            // their handlers below.
            if (depth == 2) {
                return;
            }
        }
        // A zero from gameState.onTouch means the slot bar did not take the touch. Button 1 then
        // does the action for the current phase, and any other button only updates the targeting
        // preview while the spawn timer runs.
        if (((MainView) mainView).gameState.onTouch(button, touchX, touchY) == 0) {
            if (button == 1) {
                switch (depth) {
                    case 2: {
                        // resume records that this tap collected at least one bonus cell; if it
                        // did, no skill is queued.
                        boolean resume = false;
                        while (true) {
                            // Each pass removes one effect cell under the touch. The loop repeats
                            // until none is left, so one tap collects every overlapping cell.
                            int cell = battle.removeEffectAt(touchX, touchY);
                            if (cell < 0) {
                                // selectedUnit is only refreshed in the preview branch for other
                                // buttons, so this uses the skill chosen there. canAfford checks
                                // it against the four unitCount counters.
                                if (!resume && selectedUnit != null && selectedUnit.canAfford(battle.unitCount)) {
                                    switch (selectedUnit.kind) {
                                        case 0:
                                        case 2:
                                        case 6: {
                                            // Map the touch into lane coordinates.
                                            int dx = touchX - (battle.lanes[0].position.posX + 20);
                                            int dy = touchY - (battle.lanes[0].position.posY - 30);
                                            int u1 = (dx >> 1) + dy;
                                            int v1 = dy - (dx >> 1) - 10;
                                            rowOffset = -1;
                                            if (u1 > 0 && u1 < 280 && v1 > 0 && v1 < 440) {
                                                // Lane width is (4 - laneCount) * 16 + 80. With
                                                // three lanes the width is 96, so u 120 falls in
                                                // lane 1; with two lanes the width is 112.
                                                hoverIndex = u1 / ((4 - battle.laneCount) * 16 + 80);
                                                if (hoverIndex < battle.laneCount) {
                                                    // The outer test already keeps v between 0 and 440,
                                                    // so this case sets targetSlot to 0.
                                                    if (v1 >= 0 && v1 < 440) {
                                                        targetSlot = 0;
                                                    } else if (v1 < 0) {
                                                        targetSlot = -1;
                                                    } else {
                                                        targetSlot = -2;
                                                    }
                                                } else {
                                                    hoverIndex = -1;
                                                }
                                            } else {
                                                hoverIndex = -1;
                                            }
                                            break;
                                        }
                                        case 1:
                                        case 7: {
                                            // Pick a lane and a row offset along it.
                                            int dx = touchX - (battle.lanes[0].position.posX + 20);
                                            int dy = touchY - (battle.lanes[0].position.posY - 30);
                                            int u1 = (dx >> 1) + dy;
                                            // Uses the same projection, but with v offset by 20
                                            // instead of 10, and the row is v halved. For example,
                                            // dx 40 and dy 100 give v 60 and rowOffset 30.
                                            int v1 = dy - (dx >> 1) - 20;
                                            targetSlot = 0;
                                            if (u1 > 0 && u1 < 280 && v1 > 0 && v1 < 440) {
                                                hoverIndex = u1 / ((4 - battle.laneCount) * 16 + 80);
                                                if (hoverIndex >= battle.laneCount) {
                                                    hoverIndex = -1;
                                                    rowOffset = -1;
                                                } else if (v1 >= 0 && v1 < 440) {
                                                    rowOffset = v1 / 2;
                                                } else {
                                                    rowOffset = -1;
                                                }
                                            } else {
                                                hoverIndex = -1;
                                            }
                                            break;
                                        }
                                        case 3:
                                        case 4:
                                            // Target the unit under the touch.
                                            targetSlot = battle.pickUnit(touchX, touchY, selectedUnit.side) + 1;
                                            break;
                                        case 5: {
                                            // Lane target without a single unit.
                                            int dx = touchX - (battle.lanes[0].position.posX + 20);
                                            int dy = touchY - (battle.lanes[0].position.posY - 30);
                                            int u1 = (dx >> 1) + dy;
                                            // Uses the same lane test as the spot kinds, but a hit
                                            // lane leaves targetSlot at -1 rather than 0.
                                            int v1 = dy - (dx >> 1) - 10;
                                            rowOffset = -1;
                                            if (u1 > 0 && u1 < 280 && v1 > 0 && v1 < 440) {
                                                hoverIndex = u1 / ((4 - battle.laneCount) * 16 + 80);
                                                if (hoverIndex < battle.laneCount) {
                                                    if (v1 >= 0 && v1 < 440) {
                                                        targetSlot = -1;
                                                    } else if (v1 < 0) {
                                                        targetSlot = -1;
                                                    } else {
                                                        targetSlot = -2;
                                                    }
                                                } else {
                                                    hoverIndex = -1;
                                                }
                                            } else {
                                                hoverIndex = -1;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // Only one use is queued at a time. The current hover values
                                    // are copied so that onDraw applies them even after hoverIndex
                                    // is cleared below.
                                    if (pendingIndex < 0) {
                                        pendingIndex = ((MainView) mainView).gameState.selectedSlot;
                                        savedRow = hoverIndex;
                                        savedOffset = rowOffset;
                                        savedSlot = targetSlot;
                                    }
                                } else {
                                    // With no skill queued, a tap first closes an open info panel,
                                    // deselecting the slot and resuming the battle that opening
                                    // the panel paused.
                                    if (infoIndex >= 0) {
                                        infoIndex = -1;
                                        ((MainView) mainView).gameState.selected = false;
                                        battle.resumeAll();
                                        break;
                                    }
                                    // Tapping the selected skill's name label opens its info panel.
                                    if (touchX > ((MainView) mainView).designWidth - 8 - nameWidth && touchY > ((MainView) mainView).gameState.slotArea.height - 50 && touchY <= ((MainView) mainView).gameState.slotArea.height) {
                                        // nameWidth is set by onDraw; with no selection it is -5,
                                        // so the test needs touchX beyond designWidth - 3. The
                                        // pause started here is undone by the tap that closes the
                                        // panel.
                                        infoIndex = ((MainView) mainView).gameState.selectedSlot;
                                        battle.pauseAll();
                                        break;
                                    }
                                }
                                // A positive targetSlot names a unit by serial plus one; that
                                // unit's blinking flag is cleared once the tap is handled.
                                if (targetSlot > 0) {
                                    Unit unit = battle.unitManager.findBySerial(targetSlot - 1);
                                    if (unit != null) {
                                        unit.blinking = false;
                                    }
                                }
                                // Every button-1 tap in the battle phase ends with the lane
                                // highlight cleared.
                                hoverIndex = -1;
                                break;
                            }
                            // A touched cell adds to the counters or collects a bonus.
                            velnerel.core.SoundPlayer.play(6);
                            // Cells 0 to 2 add one to their counter and cell 3 adds three. Once
                            // the four counters sum to 200 or more, skill 14 is activated; for
                            // example, 50 + 60 + 40 + 47 plus 3 reaches 200.
                            if (cell < 4) {
                                if (cell == 3) {
                                    battle.unitCount[cell] += 3;
                                } else {
                                    battle.unitCount[cell]++;
                                }
                                int total = 0;
                                for (int i6 = 0; i6 < 4; i6++) {
                                    total += battle.unitCount[i6];
                                }
                                if (total >= 200) {
                                    ((MainView) mainView).skillManager.activateSkill(14);
                                }
                            } else if (cell == 4) {
                                // Cell 4 adds a bonus point and spawns effect 100 at the touch.
                                // Bonus points go to addScore when a result screen opens.
                                bonusPoints++;
                                battle.effectsLayer.acquireEffect(100, touchX, touchY, 1);
                            }
                            resume = true;
                        }
                        break;
                    }
                    case 3:
                        // On the result reached when resources run out, a tap after frame 9 of its
                        // sprite leaves for scene 6.
                        if (effect.readFrameIndex() > 9) {
                            effect = null;
                            ((MainView) mainView).changeScene(6);
                        }
                        break;
                    case 4:
                        // On the result reached when manaPool runs out, a tap is honoured only
                        // after frame 8.
                        if (effect.readFrameIndex() > 8) {
                            // Store the reached value as this stage's record when it is higher.
                            int stageInfo = Battle.readShort(((MainView) mainView).selectedIndex);
                            if (stageInfo >> 8 > 0 && (stageInfo & 255) == 1) {
                                if (battle.mode == 6) {
                                    short[][] cells = ((MainView) mainView).cellStates;
                                    if (cells[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] < battle.resources[1] - battle.resources[0]) {
                                        short[][] cells2 = ((MainView) mainView).cellStates;
                                        cells2[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] = (short)(battle.resources[1] - battle.resources[0]);
                                    }
                                } else {
                                    short[][] cells = ((MainView) mainView).cellStates;
                                    if (cells[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] < battle.phaseStep) {
                                        short[][] cells2 = ((MainView) mainView).cellStates;
                                        cells2[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] = (short)battle.phaseStep;
                                    }
                                }
                            }
                            ((MainView) mainView).saveProgress();
                            // Progress was saved whether or not the record changed; the sprite is
                            // then dropped before the scene switch.
                            effect = null;
                            ((MainView) mainView).changeScene(3);
                        }
                        break;
                    default:
                        break;
                }
            } else if (!battle.spawnTimer.isPaused()) {
                // In the preview branch the selected skill is read again. It counts only when the
                // slot index is below unlockedCount and the slot is filled, and hover values are
                // updated without queuing anything.
                selectedUnit = null;
                if (((MainView) mainView).gameState.selected && ((MainView) mainView).gameState.selectedSlot >= 0 && ((MainView) mainView).gameState.selectedSlot < ((MainView) mainView).gameState.unlockedCount && ((MainView) mainView).gameState.slots[((MainView) mainView).gameState.selectedSlot] != null) {
                    selectedUnit = ((MainView) mainView).gameState.slots[((MainView) mainView).gameState.selectedSlot];
                }
                if (selectedUnit != null && selectedUnit.canAfford(battle.unitCount)) {
                    switch (selectedUnit.kind) {
                        case 0:
                        case 2:
                        case 6: {
                            // Map the touch into lane coordinates.
                            int dx = touchX - (battle.lanes[0].position.posX + 20);
                            int dy = touchY - (battle.lanes[0].position.posY - 30);
                            int u1 = (dx >> 1) + dy;
                            int v1 = dy - (dx >> 1) - 10;
                            rowOffset = -1;
                            if (u1 > 0 && u1 < 280 && v1 > 0 && v1 < 440) {
                                hoverIndex = u1 / ((4 - battle.laneCount) * 16 + 80);
                                // A lane hit returns at once with targetSlot set; a lane index
                                // past laneCount breaks out to the shared clear of hoverIndex.
                                if (hoverIndex < battle.laneCount) {
                                    if (v1 >= 0 && v1 < 440) {
                                        targetSlot = 0;
                                        return;
                                    }
                                    if (v1 < 0) {
                                        targetSlot = -1;
                                        return;
                                    }
                                    targetSlot = -2;
                                    return;
                                }
                                break;
                            }
                            hoverIndex = -1;
                            return;
                        }
                        case 1:
                        case 7: {
                            // Pick a lane and a row offset along it.
                            int dx = touchX - (battle.lanes[0].position.posX + 20);
                            int dy = touchY - (battle.lanes[0].position.posY - 30);
                            int u1 = (dx >> 1) + dy;
                            int v1 = dy - (dx >> 1) - 20;
                            // A touch outside the bounds breaks to the shared clear of hoverIndex
                            // and leaves rowOffset as it was.
                            targetSlot = 0;
                            if (u1 > 0 && u1 < 280 && v1 > 0 && v1 < 440) {
                                hoverIndex = u1 / ((4 - battle.laneCount) * 16 + 80);
                                if (hoverIndex >= battle.laneCount) {
                                    hoverIndex = -1;
                                    rowOffset = -1;
                                    return;
                                }
                                if (v1 >= 0 && v1 < 440) {
                                    rowOffset = v1 / 2;
                                    return;
                                }
                                rowOffset = -1;
                                return;
                            }
                            break;
                        }
                        case 3:
                        case 4:
                            // Target the unit under the touch.
                            targetSlot = battle.pickUnit(touchX, touchY, selectedUnit.side) + 1;
                            return;
                        case 5: {
                            // Lane target without a single unit; a hit lane is marked with -2.
                            int dx = touchX - (battle.lanes[0].position.posX + 20);
                            int dy = touchY - (battle.lanes[0].position.posY - 30);
                            int u1 = (dx >> 1) + dy;
                            int v1 = dy - (dx >> 1) - 10;
                            rowOffset = -1;
                            if (u1 > 0 && u1 < 280 && v1 > 0 && v1 < 440) {
                                hoverIndex = u1 / ((4 - battle.laneCount) * 16 + 80);
                                if (hoverIndex < battle.laneCount) {
                                    if (v1 >= 0 && v1 < 440) {
                                        targetSlot = -1;
                                    } else if (v1 < 0) {
                                        targetSlot = -1;
                                    } else {
                                        targetSlot = -2;
                                    }
                                } else {
                                    hoverIndex = -1;
                                }
                            } else {
                                hoverIndex = -1;
                            }
                            if (hoverIndex >= 0) {
                                hoverIndex = -2;
                            }
                            return;
                        }
                        default:
                            return;
                    }
                    // Reached only through the breaks above, where a miss clears the lane
                    // highlight.
                    hoverIndex = -1;
                }
            }
        }
    }

    /**
     * Advance the active phase, draw the battle stage, then apply overlays.
     */
    @Override
    public final void onDraw(velnerel.core.GameCanvas canvas) {
        // Phase 0 only creates the intro sprite at frame 0, moves to phase 1 and plays sound 9.
        // Nothing else except a pause menu is drawn this frame.
        if (depth == 0) {
            effect = new velnerel.core.Sprite("eff/50");
            effect.seekFrame(0);
            depth++;
            velnerel.core.SoundPlayer.play(9);
        } else {
            // A pause request builds the menu once, pauses the battle and registers the menu. The
            // early return skips the rest of this frame, so the menu is first drawn on the next
            // one.
            if (paused || ((MainView) mainView).overlayButton.takeEvent() == 1) {
                if (popupMenu == null) {
                    battle.pauseAll();
                    // The menu is a 200x320 grid centred on screen at halfWidth - 100 and
                    // halfHeight - 160. Each cell gets images m<index> and f<index> for its normal
                    // and pressed states.
                    popupMenu = new velnerel.core.ButtonGrid(7, ((MainView) mainView).halfWidth - 100, ((MainView) mainView).halfHeight - 160, 200, 320, 1, 5);
                    for (int index = 0; index < popupMenu.count(); index++) {
                        velnerel.core.ImageButton button = popupMenu.getCell(index);
                        button.setNormalImage("img/smenu/m" + index);
                        button.setPressedImage("img/smenu/f" + index);
                    }
                    popupMenu.layoutCells();
                    ((MainView) mainView).sceneStack.add(popupMenu);
                }
                paused = false;
                return;
            }
            // In phase 2 the stage script runs once per frame, and a true result pauses the
            // battle.
            if (depth == 2 && battle.script.run()) {
                battle.pauseAll();
            }
            canvas.resetClip();
            // The use queued by onTouch happens here, and only while the script is not finished.
            // The cost is paid only if the slot is still filled and affordable and useOn succeeds;
            // the queue is cleared either way, so a failed use is not retried.
            if (!battle.script.finished && pendingIndex >= 0) {
                if (((MainView) mainView).gameState.slots[pendingIndex] != null && ((MainView) mainView).gameState.slots[pendingIndex].canAfford(battle.unitCount) && ((MainView) mainView).gameState.slots[pendingIndex].useOn(battle, 1, savedRow, savedOffset, savedSlot)) {
                    ((MainView) mainView).gameState.slots[pendingIndex].pay(battle.unitCount);
                }
                pendingIndex = -1;
            }
            // The background, battle and slot bar are drawn first; counters, labels and result
            // layers follow on top in this order.
            canvas.drawBitmapAt(background, 0.0F, 0.0F);
            battle.draw(canvas);
            ((MainView) mainView).gameState.drawSlots(canvas, battle.unitCount);
            if (battle.mode == 5) {
                // Mode 5 shows a countdown of cooldowns[2] minus elapsed ticks, split into tens
                // and ones around images[14]; for example, 125 draws 12, the separator, then 5. In
                // phase 2, a value of zero or below forces manaPool[0] to 0, which opens the
                // result that checks it later in this same frame.
                int timeLeft = battle.cooldowns[2] - battle.tickTimer.getTicks();
                int numWidth = ((MainView) mainView).textLabels[2].draw(canvas, timeLeft / 10, 78, 88);
                canvas.drawBitmapAt(images[14], numWidth + 112, 100.0F);
                ((MainView) mainView).textLabels[2].draw(canvas, timeLeft % 10, numWidth + 102, 90);
                if (timeLeft <= 0) {
                    battle.manaPool[0] = 0;
                }
            } else if (battle.hasAutoPlay && battle.mode != 6) {
                // With autoplay, phaseStep is drawn and images[15] is placed after the drawn width
                // of that number.
                canvas.drawBitmapAt(images[15], ((MainView) mainView).textLabels[2].draw(canvas, battle.phaseStep, 78, 88) + 114, 100.0F);
            }
            switch (battle.mode) {
                case 0:
                case 4:
                case 5:
                    // Modes 0, 4 and 5 show resources in a badge to the left of and above
                    // basePoint.
                    drawStatusPanel(canvas, battle.resources, battle.basePoint.posX - 180, battle.basePoint.posY - 85);
                    break;
                case 2:
                    if (depth != 1) {
                        // waveCounter holds the counter index in its bits from 16 up and the shown
                        // count in its low byte. For example, 0x20007 draws images[7], the count 7
                        // and unitCount[2]; all of this is hidden during the intro.
                        int index = battle.waveCounter >> 16;
                        canvas.drawBitmapAt(images[index + 5], ((MainView) mainView).designWidth - 196, 32.0F);
                        canvas.drawBitmapAt(images[9], ((MainView) mainView).designWidth - 80, 60.0F);
                        ((MainView) mainView).textLabels[3].draw(canvas, battle.waveCounter & 255, ((MainView) mainView).designWidth - 70, 66);
                        ((MainView) mainView).textLabels[2].drawPadded(canvas, battle.unitCount[index], ((MainView) mainView).designWidth - 102, 50, true, 1, 0);
                    }
                    break;
                case 6:
                    ((MainView) mainView).textLabels[2].drawPadded(canvas, battle.resources[1] - battle.resources[0], battle.basePoint.posX, battle.basePoint.posY, true, 1, 0);
                    break;
                default:
                    break;
            }
            // The manaPool badge is drawn at spawnPos in every mode.
            drawStatusPanel(canvas, battle.manaPool, battle.spawnPos.posX, battle.spawnPos.posY);
            // nameWidth is the name's text width plus 80, and onTouch reuses it to hit-test the
            // label. With no selection, -5 limits that test to touches right of designWidth - 3.
            if (((MainView) mainView).gameState.selected && ((MainView) mainView).gameState.slots[((MainView) mainView).gameState.selectedSlot] != null) {
                velnerel.core.GameCanvas.clearColorFilter();
                nameWidth = (int)(velnerel.core.GameCanvas.paint.measureText(((MainView) mainView).gameState.slots[((MainView) mainView).gameState.selectedSlot].skillName) + 80.0F);
                canvas.drawString(((MainView) mainView).gameState.slots[((MainView) mainView).gameState.selectedSlot].skillName, ((MainView) mainView).designWidth - nameWidth, ((MainView) mainView).gameState.slotArea.height - 40);
                canvas.drawBitmapAt(images[12], ((MainView) mainView).designWidth - 72, ((MainView) mainView).gameState.slotArea.height - 74);
            } else {
                nameWidth = -5;
            }
            // The info panel for infoIndex is drawn centred while onTouch keeps the battle paused.
            if (infoIndex >= 0) {
                Skill skill = ((MainView) mainView).gameState.slots[infoIndex];
                skill.drawInfo(canvas, ((MainView) mainView).halfWidth - 164, ((MainView) mainView).halfHeight - 200, false);
            }
            if (depth == 1) {
                // The intro ends when drawAt returns true and no pause menu is open. The battle
                // then resumes, tickTimer restarts so stage time counts from this point, and phase
                // 2 begins.
                if (effect.drawAt(canvas, ((MainView) mainView).halfWidth, ((MainView) mainView).halfHeight) && popupMenu == null) {
                    effect = null;
                    battle.resumeAll();
                    battle.tickTimer.reset();
                    depth++;
                }
            } else if (depth == 4) {
                // Phase 4 fades to black over the first eight frames with alpha frame * 20, up to
                // 140, then holds 150 and shows any bonus points.
                if (effect.readFrameIndex() < 8) {
                    canvas.fillScreenAlpha(0, effect.readFrameIndex() * 20);
                } else {
                    canvas.fillScreenAlpha(0, 150);
                    if (bonusPoints > 0) {
                        canvas.drawBitmapAt(starImages[3], ((MainView) mainView).halfWidth - 60, ((MainView) mainView).halfHeight + 70);
                        ((MainView) mainView).textLabels[7].draw(canvas, bonusPoints, ((MainView) mainView).halfWidth - 30, ((MainView) mainView).halfHeight + 76);
                    }
                }
                // When the sprite reports its end, it is set to frame 12 and drawn again, so the
                // result keeps showing from frame 12 on.
                if (effect.drawAt(canvas, ((MainView) mainView).halfWidth, ((MainView) mainView).halfHeight)) {
                    effect.seekFrame(12);
                    effect.drawAt(canvas, ((MainView) mainView).halfWidth, ((MainView) mainView).halfHeight);
                }
            } else if (depth == 3) {
                // Phase 3 dims the screen at alpha 140 and restarts its sprite from frame 10 when
                // it ends.
                canvas.fillScreenAlpha(0, 140);
                if (effect.drawAt(canvas, ((MainView) mainView).halfWidth, ((MainView) mainView).halfHeight)) {
                    effect.seekFrame(10);
                    effect.drawAt(canvas, ((MainView) mainView).halfWidth, ((MainView) mainView).halfHeight);
                }
                int frame = effect.readFrameIndex();
                // From frame 7 on, three stars are drawn, using starImages[1] for each index below
                // starCount and starImages[0] otherwise; for example, two stars draw filled,
                // filled, empty. Elapsed ticks are drawn as tens and ones, followed by any bonus
                // points.
                if (frame > 6) {
                    for (int index = 0; index < 3; index++) {
                        canvas.drawBitmapAt(starImages[starCount > index ? 1 : 0], ((MainView) mainView).halfWidth - 116 + index * 76, ((MainView) mainView).halfHeight - 112);
                    }
                    int remaining = battle.tickTimer.getTicks();
                    int tensWidth = ((MainView) mainView).textLabels[2].draw(canvas, remaining / 10, ((MainView) mainView).halfWidth - 70, ((MainView) mainView).halfHeight - 152);
                    canvas.drawBitmapAt(images[14], ((MainView) mainView).halfWidth - 36 + tensWidth, ((MainView) mainView).halfHeight - 138);
                    ((MainView) mainView).textLabels[2].draw(canvas, remaining % 10, tensWidth + (((MainView) mainView).halfWidth - 48), ((MainView) mainView).halfHeight - 152);
                    if (bonusPoints > 0) {
                        canvas.drawBitmapAt(starImages[3], ((MainView) mainView).halfWidth - 60, ((MainView) mainView).halfHeight + 70);
                        ((MainView) mainView).textLabels[7].draw(canvas, bonusPoints, ((MainView) mainView).halfWidth - 30, ((MainView) mainView).halfHeight + 76);
                    }
                } else if (frame == 6) {
                    // Frames 5 and 6 draw tinted stars from the stored record, spaced 90 apart and
                    // then 84, before the stars settle at 76 apart from frame 7.
                    for (int index = 0; index < 3; index++) {
                        canvas.drawBitmapTinted(starImages[((MainView) mainView).cellStates[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] > index ? 1 : 0], ((MainView) mainView).halfWidth - 126 + index * 84, ((MainView) mainView).halfHeight - 144, -2900);
                    }
                } else if (frame == 5) {
                    for (int index = 0; index < 3; index++) {
                        canvas.drawBitmapTinted(starImages[((MainView) mainView).cellStates[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] > index ? 1 : 0], ((MainView) mainView).halfWidth - 136 + index * 90, ((MainView) mainView).halfHeight - 140, -1);
                    }
                }
            } else if (battle.manaPool[0] <= 0) {
                // Entered from phase 2 when manaPool[0] reaches zero: the battle is paused, sprite
                // eff/51 starts, phase 4 begins, the battle's frame and flash counters reset, and
                // the bonus badge that phase 4 draws is loaded. Bonus points are added to the
                // score here.
                battle.pauseAll();
                effect = new velnerel.core.Sprite("eff/51");
                effect.seekFrame(0);
                depth = 4;
                battle.frameCounter = 0;
                battle.flashTimer = 0;
                velnerel.core.SoundPlayer.play(8);
                starImages[3] = velnerel.core.GameCanvas.loadBitmap("img/ui/w2.png");
                MainView.addScore(bonusPoints);
            } else if (battle.resources[0] <= 0) {
                // Entered from phase 2 when resources[0] reaches zero. Phase 3 is set and the
                // battle paused, then the effects of up to ten script skills and of the seven
                // slots are dropped.
                depth = 3;
                battle.pauseAll();
                for (int index = 0; index < 10; index++) {
                    if (battle.script.skills[index] != null && battle.script.skills[index].effect != null) {
                        battle.script.skills[index].effect = null;
                    }
                }
                for (int index = 0; index < 7; index++) {
                    if (((MainView) mainView).gameState.slots[index] != null && ((MainView) mainView).gameState.slots[index].effect != null) {
                        ((MainView) mainView).gameState.slots[index].effect = null;
                    }
                }
                effect = new velnerel.core.Sprite("eff/52");
                // starImages 0 to 2 come from star<index>.png, and slot 3 holds the w2 bonus
                // badge; starImages is loaded only here and in the other result branch.
                for (int index = 0; index < 4; index++) {
                    if (index == 3) {
                        starImages[3] = velnerel.core.GameCanvas.loadBitmap("img/ui/w2.png");
                    } else {
                        starImages[index] = velnerel.core.GameCanvas.loadBitmap("img/ui/star" + index + ".png");
                    }
                }
                Battle.readShort(((MainView) mainView).selectedIndex);
                ((MainView) mainView).stageNo = ((MainView) mainView).selectedIndex + 1;
                ((MainView) mainView).stageSub = ((MainView) mainView).stageNo;
                // A zero record means the stage had no stars yet, and then all four skillSlots
                // entries are reset to -1.
                if (((MainView) mainView).cellStates[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] == 0) {
                    for (int index = 0; index < 4; index++) {
                        ((MainView) mainView).skillSlots[index] = -1;
                    }
                }
                // Stars depend on elapsed ticks: below cooldowns[1] gives 3, below cooldowns[0]
                // gives 2, otherwise 1. For example, with cooldowns[0] 600 and cooldowns[1] 300,
                // 250 ticks earn 3, 450 earn 2 and 700 earn 1.
                int remaining = battle.tickTimer.getTicks();
                if (battle.cooldowns[1] > remaining) {
                    starCount = 3;
                } else if (battle.cooldowns[0] > remaining) {
                    starCount = 2;
                } else {
                    starCount = 1;
                }
                // Only an improvement is rewarded, with 100 points per star above the stored
                // record; a record of 1 and 3 stars adds 200. The record then becomes starCount
                // before the frame-5 and frame-6 stars read it.
                if (starCount > ((MainView) mainView).cellStates[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex]) {
                    bonusPoints += (starCount - ((MainView) mainView).cellStates[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex]) * 100;
                    ((MainView) mainView).cellStates[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] = (short)starCount;
                }
                MainView.addScore(bonusPoints);
                // Skill 23 is activated when manaPool[0] ended at 10 or less, and skill 15 when
                // lane1Count is exactly 1.
                if (battle.manaPool[0] <= 10) {
                    ((MainView) mainView).skillManager.activateSkill(23);
                }
                if (battle.unitManager.lane1Count == 1) {
                    ((MainView) mainView).skillManager.activateSkill(15);
                }
                ((MainView) mainView).saveProgress();
                // After saving, the counters are reset and the result sprite starts from frame 0.
                battle.frameCounter = 0;
                battle.flashTimer = 0;
                velnerel.core.SoundPlayer.play(3);
                effect.seekFrame(0);
            }
            int timerValue = battle.timer.left;
            // The overlay bitmap is drawn over everything in the non-intro phases and under the
            // pause menu; onTouch clears it.
            if (overlay != null) {
                canvas.drawBitmapAt(overlay, 0.0F, 0.0F);
            }
        }
        // The pause menu is drawn over a dimmed screen in every phase, including phase 0, and
        // polled once per frame. An event of 1 acts on the selected cell.
        if (popupMenu != null) {
            canvas.fillScreenAlpha(0, 100);
            popupMenu.draw(canvas);
            int clicked = popupMenu.takeEvent();
            if (clicked != 4 && clicked == 1) {
                // Cell 0 unregisters the menu, resumes the battle and clears the field, so the
                // next pause request builds a new menu. Cells 1 to 3 leave the menu open beneath
                // the scene or screen they push.
                switch (popupMenu.selectedCell) {
                    case 0:
                        ((MainView) mainView).sceneStack.remove(popupMenu);
                        battle.resumeAll();
                        popupMenu = null;
                        break;
                    case 1:
                        MainView.pushScene(2);
                        break;
                    case 2:
                        ((MainView) mainView).sceneStack.add(new velnerel.core.OptionScreen());
                        break;
                    case 3:
                        ((MainView) mainView).sceneStack.add(new velnerel.core.HelpScreen());
                        break;
                    case 4: {
                        // Store the reached value as this stage's record when it is higher.
                        int stageInfo = Battle.readShort(((MainView) mainView).selectedIndex);
                        if (stageInfo >> 8 > 0 && (stageInfo & 255) == 1) {
                            if (battle.mode == 6) {
                                short[][] cells = ((MainView) mainView).cellStates;
                                if (cells[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] < battle.resources[1] - battle.resources[0]) {
                                    short[][] cells2 = ((MainView) mainView).cellStates;
                                    cells2[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] = (short)(battle.resources[1] - battle.resources[0]);
                                    ((MainView) mainView).saveProgress();
                                }
                            } else {
                                short[][] cells = ((MainView) mainView).cellStates;
                                if (cells[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] < battle.phaseStep) {
                                    short[][] cells2 = ((MainView) mainView).cellStates;
                                    cells2[((MainView) mainView).sceneIndex][((MainView) mainView).selectedIndex] = (short)battle.phaseStep;
                                    ((MainView) mainView).saveProgress();
                                }
                            }
                        }
                        MainView.pushScene(1);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
