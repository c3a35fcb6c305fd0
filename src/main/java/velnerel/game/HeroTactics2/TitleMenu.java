/*
 * Title scene that uses its depth field as a state word: bits 8–11 hold the phase and the low byte
 * counts frames or marks setup. onDraw fades in, plays the title sound and runs the title sprite
 * until a touch switches to the menu phase. It then pushes a five-button grid once and acts on
 * each selection. setDepth ignores negative values, so outside code cannot set a negative state.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import android.os.Message;
import velnerel.core.ButtonGrid;
import velnerel.core.GameCanvas;
import velnerel.core.GameObject;
import velnerel.core.HelpScreen;
import velnerel.core.ImageButton;
import velnerel.core.OptionScreen;
import velnerel.core.SoundPlayer;
import velnerel.core.Sprite;

public final class TitleMenu extends GameObject {

    Bitmap[] titleImages = new Bitmap[1];
    Bitmap[] menuImages = new Bitmap[3];
    Sprite titleEffect;
    ButtonGrid buttons;

    TitleMenu() {
        this.mainView.doNothing();
        int i = 0;

        // Runs once, loading only title/0.
        while (i <= 0) {
            this.titleImages[i] = GameCanvas.loadBitmap("title/" + i + ".png");
            ++i;
        }

        this.mainView.doNothing();

        for (i = 0; i < 3; ++i) {
            this.menuImages[i] = GameCanvas.loadBitmap("img/menu/" + i + ".png");
        }

        this.mainView.doNothing();
        this.titleEffect = new Sprite("eff/title");
        this.mainView.doNothing();
        // Depth 0 is the start of the fade-in phase.
        this.depth = 0;
        this.mainView.doNothing();
        // Each cell's bounds are then set by hand. Cell 0 is a 176-pixel square at the bottom
        // right, cell 4 is a 524×173 band at the top starting 422 from the right edge, and cells
        // 1–3 are 70-pixel squares along the bottom, 90 apart from x 12, so cell 2 sits at x 102.
        this.buttons = new ButtonGrid(5, 0, 0, MainView.designWidth, MainView.designHeight, 1, 5);

        for (i = 0; i < 5; ++i) {
            ImageButton button = this.buttons.getCell(i);
            if (i == 0) {
                button.bounds.left = MainView.designWidth - 176;
                button.bounds.top = MainView.designHeight - 176;
                button.bounds.width = 176;
                button.bounds.height = 176;
            } else if (i == 4) {
                button.bounds.left = MainView.designWidth - 422;
                button.bounds.top = 0;
                button.bounds.width = 524;
                button.bounds.height = 173;
            } else {
                button.bounds.left = (i - 1) * 90 + 12;
                button.bounds.top = MainView.designHeight - 85;
                button.bounds.width = 70;
                button.bounds.height = 70;
            }

            this.mainView.doNothing();
        }

        this.mainView.doNothing();
    }

    @Override
    public final void setDepth(int newDepth) {
        if (newDepth >= 0) {
            this.depth = newDepth;
        }

    }

    @Override
    public final void onTouch(int x, int y, int action) {
        // Only a touch during the title-effect phase does anything: it enters the menu phase with
        // a zero low byte, which triggers the grid push on the next draw.
        if ((this.depth & 3840) == 256) {
            this.depth = 512;
        }

    }

    @Override
    public final void onDraw(GameCanvas canvas) {
        canvas.fillScreen(0);
        canvas.drawBitmapAt(this.titleImages[0], 0.0F, 0.0F);
        // the high bits of depth hold the phase: 0 fade-in, 256 title effect, 512 menu
        switch (this.depth & 3840) {
            case 0:
                // Frames 1–4 darken the screen with overlay alpha 255 - depth*40, giving 215, 175,
                // 135 and 95. Frame 5 plays sound 1, frame 6 does nothing, and frame 7 rewinds the
                // sprite and enters phase 256.
                ++this.depth;
                if (this.depth == 7) {
                    this.titleEffect.seekFrame(0);
                    this.depth = 256;
                } else if (this.depth < 5) {
                    canvas.fillScreenAlpha(0, 255 - this.depth * 40);
                } else if (this.depth == 5) {
                    SoundPlayer.play(1);
                }
            default:
                break;
            case 256:
                // When drawAt returns true, the sprite is moved to frame 4 and drawn again in the
                // same frame.
                if (this.titleEffect.drawAt(canvas, MainView.halfWidth + 200, MainView.halfHeight + 120)) {
                    this.titleEffect.seekFrame(4);
                    this.titleEffect.drawAt(canvas, MainView.halfWidth + 200, MainView.halfHeight + 120);
                }
                break;
            case 512:
                canvas.fillScreenAlpha(0, 30);
                canvas.drawBitmapAt(this.menuImages[0], MainView.designWidth - this.menuImages[0].getWidth(), MainView.designHeight - this.menuImages[0].getHeight());
                canvas.drawBitmapAt(this.menuImages[1], 0.0F, MainView.designHeight - this.menuImages[1].getHeight());
                // A zero low byte means the grid has not been pushed yet. Incrementing it makes
                // sure the grid is added to the scene stack only once.
                if ((this.depth & 255) == 0) {
                    MainView.sceneStack.add(this.buttons);
                    ++this.depth;
                } else if (this.buttons.takeEvent() == 1) {
                    switch (this.buttons.selectedCell) {
                        case 0:
                            this.mainView.changeScene(3);
                            break;
                        case 1:
                            MainView.sceneStack.add(new OptionScreen());
                            break;
                        case 2:
                            MainView.sceneStack.add(new HelpScreen());
                            break;
                        case 3:
                            MainView.handler.sendMessage(Message.obtain(MainView.handler, 7, null));
                    }
                }
        }

    }
}
