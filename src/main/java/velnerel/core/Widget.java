/*
 * Base for on-screen controls: bounds, an id, state flags and no-op draw and input handlers.
 * pendingEvent holds one event, which takeEvent returns and resets to 0.
 */
package velnerel.core;

import velnerel.game.HeroTactics2.MainView;

public class Widget {
	public static MainView mainView;
	public Rect2 bounds = new Rect2();
	public int id;
	public boolean selected;
	public boolean disabled;
	public boolean hidden;
	public int pendingEvent;

	public void draw(GameCanvas canvas) {
	}

	public int onKey(int type, int key) {
		return -1;
	}

	public int onTouch(int type, int x, int y) {
		return -1;
	}

	public final int takeEvent() {
		int event = this.pendingEvent;
		this.pendingEvent = 0;
		return event;
	}
}
