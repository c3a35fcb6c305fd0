/*
 * Shows a skill's info card under an overlay whose alpha drops by one each tick. A release, by key
 * or touch, closes it with event 4, but only once 200 ticks have passed.
 */
package velnerel.game.HeroTactics2;

import velnerel.core.GameCanvas;
import velnerel.core.TickTimer;
import velnerel.core.Widget;

public final class FadingBanner extends Widget {
	TickTimer clock;
	Skill skill;

	@Override
	public int onKey(int keyAction, int keyCode) {
		if (clock.getTicks() > 200 && keyAction == 1) {
			pendingEvent = 4;
			return 4;
		}
		return -1;
	}

	@Override
	public int onTouch(int touchAction, int x, int y) {
		if (clock.getTicks() > 200 && touchAction == 1) {
			pendingEvent = 4;
			return 4;
		}
		return -1;
	}

	@Override
	public void draw(GameCanvas canvas) {
		skill.drawInfo(canvas, MainView.halfWidth - 164, MainView.halfHeight - 200, false);
		// Alpha is 255 minus the elapsed ticks, so it is 155 at tick 100. Alpha is set back to 255
		// afterwards so later drawing is unaffected.
		if (clock.getTicks() < 255) {
			GameCanvas.setColor(-1);
			GameCanvas.setAlpha(255 - clock.getTicks());
			canvas.fillRect(MainView.halfWidth - 164, MainView.halfHeight - 200, 328.0f, 400.0f);
			GameCanvas.setAlpha(255);
		}
	}
}
