/*
 * Draws an animated logo screen: a text title, four colored bars that swing open over time, and a
 * half-height mirrored copy faded by a dark gradient. Timing is driven by wall clock rather than
 * frame count. The first draw records the start time, and every later draw converts elapsed
 * milliseconds into 30 ms steps that set each bar's angle.
 */
package velnerel.game.HeroTactics2;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import velnerel.core.GameCanvas;

public final class LogoRenderer {
    int elapsedSteps = 0;
    long startTime = -1;
    int originX;
    int originY;
    float letterSize;
    /**
     * The three arrays run in parallel, one entry per bar, so all of them need four entries to
     * match the loops in draw.
     */
    int[] colors = new int[]{15593721, 9303273, 316156, 287676};
    float[] scales = new float[]{0.6f, 0.8f, 1.0f, 1.0f};
    float[] maxAngles = new float[]{10.0f, 55.0f, 90.0f, 120.0f};

    private void drawLetter(GameCanvas g, int i, float x, float y) {
        g.save();
        // ORing with Integer.MIN_VALUE sets the top bit, so each bar is drawn with an alpha of at
        // least 0x80.
        GameCanvas.setColor(this.colors[i] | -2147483648);
        g.translate(x, y);
        // Bar i turns (i+1) degrees per step up to its cap. For bar 1 at 600 ms the step is 20,
        // giving 40 degrees; at 900 ms the step is 30, so 60 is capped to 55.
        g.rotate(-Math.min(this.elapsedSteps * (i + 1), this.maxAngles[i]));
        g.fillRect(0.0f, (-this.letterSize) * 0.125f, this.letterSize * this.scales[i], this.letterSize * 0.25f);
        g.restore();
    }

    public final void draw(GameCanvas g) {
        int i;
        long now = SystemClock.uptimeMillis();
        if (this.startTime == -1) {
            this.startTime = now;
        }
        // The cast is applied to the millisecond difference before the division by 30.
        this.elapsedSteps = (int) (now - this.startTime) / 30;
        g.fillScreen(0);
        float drawX = this.originX + (MainView.designWidth * 0.3f);
        float drawY = this.originY + (MainView.designHeight * 0.5f);
        float baseX = drawX;
        float fontSize = MainView.designWidth / 9.0f;
        // With designWidth 480, fontSize is about 53.3 and letterSize 64, so the bars start 48
        // units to the left of the text.
        this.letterSize = 1.2f * fontSize;
        baseX -= MainView.designWidth * 0.1f;
        drawY += this.letterSize * 0.5f;
        GameCanvas.setTextSize(fontSize);
        GameCanvas.setColor(16777215);
        GameCanvas.paint.setFakeBoldText(true);
        g.drawString("Brightforge", drawX, drawY - 0.2f * fontSize);
        for (i = 0; i < 4; i++) {
            drawLetter(g, i, baseX, drawY);
        }
        g.save();
        // mirrored reflection below the logo
        g.scale(1.0f, -0.5f, 0.0f, 10.0f + drawY);
        GameCanvas.setColor(16777215);
        g.drawString("Brightforge", drawX, drawY - 0.2f * fontSize);
        for (i = 0; i < 4; i++) {
            drawLetter(g, i, baseX, drawY);
        }
        GameCanvas.paint.setFakeBoldText(false);
        // The gradient goes from opaque black to half-alpha black across the mirrored area.
        // Because it is drawn while the canvas is still flipped, it fades the reflection.
        LinearGradient grad = new LinearGradient(0.0f, (drawY - this.letterSize) - 1.0f, 0.0f, 10.0f + drawY, -16777216, Integer.MIN_VALUE, Shader.TileMode.CLAMP);
        GameCanvas.paint.setShader(grad);
        g.fillRect(0.0f, (drawY - this.letterSize) - 1.0f, MainView.designWidth, 11.0f + this.letterSize);
        GameCanvas.paint.setShader(null);
        GameCanvas.setTextSize(20.0f);
        g.restore();
    }
}
