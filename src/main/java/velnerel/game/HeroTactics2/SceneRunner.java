/*
 * Runs a scripted scene from a data file whose name depends on MainView.platform and the scene
 * index. advance is called repeatedly and executes records in order. Instant commands continue the
 * loop. Waits, text bubbles, images and a few others return false so the caller calls again later.
 * advance returns true once every record has been used. draw renders the fade, a flickering dashed
 * rectangle, the backdrop and up to 20 effect sprites, and it also watches the bubble and overlay
 * for event 4. When it sees that event it sets the flags that let advance resume, so the two
 * methods must be called in turn.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import velnerel.core.DataFile;
import velnerel.core.GameCanvas;
import velnerel.core.Point;
import velnerel.core.Rect2;
import velnerel.core.ScrollText;
import velnerel.core.Sprite;
import velnerel.core.TickTimer;

public final class SceneRunner {
    MainView view;
    DataFile scriptReader;
    /**
     * Index of the next record to load. Jump commands overwrite it, and the next pass of the loop
     * then loads the record at that index.
     */
    int scriptPos;
    TickTimer pendingWait;
    Bitmap backdrop;
    ScrollText bubble;
    /**
     * While true, advance returns false at once, so a shown bubble or image holds the script until
     * draw sees it finish.
     */
    boolean overlayActive;
    /**
     * Set in draw but acted on in advance, so the bubble leaves sceneStack on the next advance
     * after its event 4 is seen.
     */
    boolean removeBubble;
    ScrollText overlay;
    Sprite[] effects = new Sprite[20];
    Rect2 clipRect = new Rect2();
    int fadeColor;
    int fadeDuration;

    SceneRunner(MainView v, int sceneIndex) {
        this.view = v;
        if (MainView.platform == 3) {
            scriptReader = new DataFile("scene" + sceneIndex);
        } else if (MainView.platform == 6) {
            scriptReader = new DataFile("sceneu" + sceneIndex);
        } else {
            scriptReader = new DataFile("scenes" + sceneIndex);
        }
        // A negative left means there is no rectangle; draw only outlines clipRect when left is 0
        // or more.
        clipRect.left = -1;
        removeBubble = false;
    }

    final void draw(GameCanvas g) {
        // draw only flags the bubble here; advance removes it and releases overlayActive.
        if (bubble != null && bubble.pendingEvent == 4) {
            removeBubble = true;
        }

        if (overlay != null && overlay.pendingEvent == 4) {
            MainView.sceneStack.remove(overlay);
            overlay = null;
            overlayActive = false;
        }

        if (fadeDuration > 0) {
            g.fillScreenAlpha(fadeColor, fadeDuration);
        }

        // The color is chosen from a random value on every frame, so the outline flickers.
        if (clipRect.left >= 0) {
            GameCanvas.setColor(GameCanvas.heatColor(TickTimer.randomInRange(0, 1000, 1)));
            g.drawDashedRect(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
        }

        if (backdrop != null) {
            g.drawBitmapAt(backdrop, 0.0f, 0.0f);
        }

        // Each effect reports when it has finished through its draw result, and that frees its
        // slot for reuse.
        for (int i = 0; i < 20; i = i + 1) {
            if (effects[i] != null && effects[i].draw(g)) {
                effects[i] = null;
            }
        }
    }

    /**
     * Each call runs records until one blocks, then returns false. Returning without a wait means
     * the script pauses for only that call, because scriptPos already points at the next record.
     */
    final boolean advance() {
        if (removeBubble) {
            MainView.sceneStack.remove(bubble);
            bubble = null;
            overlayActive = false;
            removeBubble = false;
        }

        if (overlayActive) {
            return false;
        }

        // A running wait blocks until its timer reports done; only then is it dropped and the
        // script resumes.
        if (pendingWait != null) {
            if (!pendingWait.advance()) {
                return false;
            }
            pendingWait = null;
        }

        while (scriptPos < scriptReader.count) {
            scriptReader.loadRecord(scriptPos++);
            if (scriptPos > scriptReader.count) {
                break;
            }

            // the command type is chosen from the leading letters of the record name
            String cmdName = scriptReader.readString();
            int cmdType = -1;

            // A name starting with 'i' needs at least three characters, and one starting with 's'
            // at least two, otherwise charAt throws. Names that match no branch keep type -1, hit
            // no case, and the loop moves on to the next record.
            if (cmdName.charAt(0) == 'd') cmdType = 1;
            else if (cmdName.charAt(0) == 'e') cmdType = 5;
            else if (cmdName.charAt(0) == 'a') cmdType = 13;
            else if (cmdName.charAt(0) == 't') cmdType = 6;
            else if (cmdName.charAt(0) == 'r') cmdType = 7;
            else if (cmdName.charAt(0) == 'f') cmdType = 8;
            else if (cmdName.charAt(0) == 'g') cmdType = 15;
            else if (cmdName.charAt(0) == 'i') cmdType = (cmdName.charAt(2) == 's') ? 1009 : 11;
            else if (cmdName.charAt(0) == 's') {
                if (cmdName.charAt(1) == 't') cmdType = 9;
                else if (cmdName.charAt(1) == 'k') cmdType = 10;
                else if (cmdName.charAt(1) == 'l') cmdType = 12;
                else if (cmdName.charAt(1) == 'e') cmdType = 14;
            }

            switch (cmdType) {
                // A wait command blocks the script until the new TickTimer completes in a later
                // call.
                case 1: {
                    scriptReader.readByte();
                    if (pendingWait != null) {
                        pendingWait.setScale(scriptReader.readShort());
                        pendingWait.reset();
                    } else {
                        short waitTime = scriptReader.readShort();
                        pendingWait = new TickTimer(waitTime);
                    }
                    return false;
                }
                case 6: {
                    int bgIndex = scriptReader.readByte();
                    int textX = scriptReader.readShort();
                    short fontSize = (short) scriptReader.readByte();
                    scriptReader.readByte();
                    String text = scriptReader.readString();
                    // A negative offset counts back from designHeight minus the bubble width. For
                    // example, -10 with fontSize 2 and designHeight 800 gives 800 - 10 - 120 =
                    // 670.
                    if (textX < 0) {
                        textX = MainView.designHeight + textX - (fontSize * 60);
                    }
                    int textY = MainView.designWidth - 20;
                    // The bubble is fontSize * 60 + 1 wide, so fontSize 2 gives 121.
                    bubble = new ScrollText(text, textX, textY, fontSize * 60 + 1);
                    if (bgIndex > 0) {
                        bubble.loadIcon(bgIndex - 1);
                    }
                    MainView.sceneStack.add(bubble);
                    overlayActive = true;
                    return false;
                }
                case 7: {
                    // The stored values are halved. The bytes are read unsigned, so x, width and
                    // height lie between 0 and 510.
                    int clipX = (scriptReader.readByte() & 0xFF) << 1;
                    int clipY = scriptReader.readShort() << 1;
                    if (clipY < 0) {
                        clipY = MainView.designHeight + clipY;
                    } else {
                        // A positive y is scaled from a 640-high layout: a stored 100 becomes 200,
                        // which with designHeight 480 gives 150. A stored -50 becomes -100, which
                        // counts back from the bottom and gives 380.
                        clipY = (clipY * MainView.designHeight) / 640;
                    }
                    int clipW = (scriptReader.readByte() & 0xFF) << 1;
                    int clipH = (scriptReader.readByte() & 0xFF) << 1;
                    if (clipY < 0) {
                        clipY = MainView.designHeight + clipY;
                    }
                    clipRect.left = clipX;
                    clipRect.top = clipY;
                    clipRect.width = clipW;
                    clipRect.height = clipH;
                    // Setting the rectangle does not block, so the loop goes on to the next record
                    // in the same call.
                    continue;
                }
                case 8: {
                    // The color is built from three parts read low to high. The second part is
                    // read as a short but only its low 8 bits are kept.
                    fadeColor = scriptReader.readByte() & 0xFF;
                    fadeColor += (scriptReader.readShort() & 0xFF) << 8;
                    fadeColor += (scriptReader.readByte() & 0xFF) << 16;
                    fadeDuration = scriptReader.readByte() & 0xFF;
                    continue;
                }
                case 9: {
                    byte nodeId = scriptReader.readByte();
                    WorldMapScreen ws = (WorldMapScreen) view.currentScene;
                    // A node is revealed only when its cell state is negative. Revealing it sets
                    // the state to 0, so a repeated command for the same node does nothing.
                    if (WorldMapScreen.mainView.cellStates[MainView.sceneIndex][nodeId] < 0) {
                        WorldMapScreen.mainView.cellStates[MainView.sceneIndex][nodeId] = (short) 0;
                    } else {
                        continue;
                    }
                    // A node whose nodeData is 5 or more keeps its new state but gets no camera
                    // move or effect.
                    if (ws.nodeData[MainView.sceneIndex][nodeId] >= 5) {
                        continue;
                    }
                    ws.centerOnNode(nodeId);
                    // The effect goes into the first free slot of the world map's own runner; if
                    // all 20 are taken, no effect is added.
                    for (int i = 0; i < 20; i = i + 1) {
                        if (ws.sceneRunner.effects[i] == null) {
                            ws.sceneRunner.effects[i] = new Sprite("eff/7",
                                    ws.menuOffset.posX + ws.nodePositions[nodeId].posX + 40,
                                    ws.menuOffset.posY + ws.nodePositions[nodeId].posY + 50);
                            break;
                        }
                    }
                    continue;
                }
                case 10: {
                    // The byte is skipped and the runner pauses for exactly one call.
                    scriptReader.readByte();
                    return false;
                }
                case 11: {
                    // Images are only shown in scene 0. Other scenes pause for one call without
                    // reading the rest of the record.
                    if (MainView.sceneIndex == 0) {
                        backdrop = null;
                        byte flag = scriptReader.readByte();
                        if (flag < 0) {
                            continue;
                        }
                        scriptReader.readShort();
                        scriptReader.readByte();
                        scriptReader.readByte();
                        String imgPath = scriptReader.readString();
                        backdrop = GameCanvas.loadBitmap(imgPath);
                        overlayActive = true;
                    }
                    return false;
                }
                case 12: {
                    if (view.gameState.unlockedCount < 7) {
                        Point pos = new Point();
                        // Slots fill column by column, five per column. unlockedCount 6 gives
                        // column 1 at left + width/2 and row 1 at top + height/5.
                        pos.posX = view.gameState.slotArea.left + (view.gameState.unlockedCount / 5 * view.gameState.slotArea.width) / 2;
                        pos.posY = view.gameState.slotArea.top + (view.gameState.unlockedCount % 5 * view.gameState.slotArea.height) / 5;
                        Sprite eff = new Sprite("eff/7", pos.posX + 20, pos.posY + 19);
                        for (int i = 0; i < 20; i = i + 1) {
                            if (effects[i] == null) {
                                effects[i] = eff;
                                break;
                            }
                        }
                        if (view.gameState.unlockedCount < 7) {
                            view.gameState.unlockedCount = view.gameState.unlockedCount + 1;
                        }
                        // The sound plays once, on the call that fills the seventh slot.
                        if (view.gameState.unlockedCount == 7) {
                            MainView.soundManager.play(25);
                        }
                    }
                    continue;
                }
                case 13: {
                    int trackId = (int) scriptReader.readByte();
                    MainView.soundManager.play(trackId);
                    continue;
                }
                case 14: {
                    scriptReader.readByte();
                    short dataVal = scriptReader.readShort();
                    // The value goes into the first negative entry of skillSlots, and only when
                    // lastScene is 1. In every case the runner pauses for one call.
                    if (view.lastScene == 1) {
                        for (int i = 0; i < 4; i = i + 1) {
                            if (view.skillSlots[i] < 0) {
                                view.skillSlots[i] = dataVal;
                                return false;
                            }
                        }
                    }
                    return false;
                }
                case 15: {
                    scriptReader.readByte();
                    // Jumps to the given record index, which the next pass of the loop loads.
                    scriptPos = scriptReader.readShort();
                    continue;
                }
                case 1009: {
                    byte condType = scriptReader.readByte();
                    short targetLine = scriptReader.readShort();
                    scriptReader.readByte();
                    // The jump is taken only when condType is 4 and designHeight is at least 400;
                    // otherwise execution carries on with the next record.
                    if (condType == 4 && MainView.designHeight >= 400) {
                        scriptPos = targetLine;
                    }
                    continue;
                }
            }
        }

        // Reached only when scriptPos has passed the last record, which tells the caller the scene
        // is over.
        return true;
    }
}
