package velnerel.core;

import velnerel.game.HeroTactics2.MainView;

public class GameObject {
	public int posY, depth;

	public void setDepth(int depth) {
		this.depth = depth;
	}

	// a method to process touch event on screen.
	public void onTouch(int event, int xPos, int yPos) {
	}

	/**
	 * Draws nothing by default, so objects with nothing to show need not override it.
	 */
	public void onDraw(GameCanvas g) {
	}

	public static MainView mainView;
}
