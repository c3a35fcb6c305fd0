package velnerel.game.HeroTactics2;

import velnerel.core.TickTimer;

// a resource cell on the battlefield, tapped to collect; icon indexes Battle.uiImages
public final class FloatingIcon {
	int posX;
	int posY;
	int icon;
	TickTimer timer;

	FloatingIcon(int x, int y, int type) {
		posX = x;
		posY = y;
		icon = type;
		timer = new TickTimer(100);
	}
}
