/*
 * Draws a popup menu with up to three pips and either a padded number or a row of three state
 * icons. Both come from mainView.cellStates for the current scene and this.level. Key and touch
 * input go to the menu's button grid. A confirmed press on cell 0 becomes 1 and one on cell 1
 * becomes 4; anything else returns -1.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import velnerel.core.GameCanvas;
import velnerel.core.PopupDialog;
import velnerel.core.Widget;

// 챕터 완료 아이콘 및 상태표시
//메뉴버튼 처리
final public class StatusBar extends Widget {
	int level;
	Bitmap[] pips;
	Bitmap[] stateIcons;
	PopupDialog menu;

	boolean compact;

	@Override
	public int onKey(int keyAction, int keyCode) {
		menu.buttons.onKey(keyAction, keyCode);
		if (menu.buttons.pendingEvent == 1) {
			if (menu.buttons.selectedCell == 0) {
				return 1;
			}
			if (menu.buttons.selectedCell == 1) {
				return 4;
			}
		}
		return -1;
	}

	@Override
	public int onTouch(int touchAction, int x, int y) {
		// A touch outside the menu returns 4 at once, without reaching the buttons.
		if (x < menu.bounds.left || x > menu.bounds.left + menu.bounds.width || y < menu.bounds.top || y > menu.bounds.top + menu.bounds.height) {
			return 4;
		}
		menu.buttons.onTouch(touchAction, x, y);
		if (menu.buttons.pendingEvent == 1) {
			if (menu.buttons.selectedCell == 0) {
				return 1;
			}
			if (menu.buttons.selectedCell == 1) {
				return 4;
			}
		}
		return -1;
	}

	@Override
	public void draw(GameCanvas canvas) {
		menu.draw(canvas);
		if (compact) {
			// Each pip steps 32 pixels right and 18 down, so pip 2 sits 92 pixels right of the
			// panel's left edge and 116 above its bottom.
			for (int i = 0; i < 3; i++) {
				if (pips[i] == null) continue;
				canvas.drawBitmapAt(pips[i], menu.panel.bounds.left + 28 + i * 32, menu.panel.bounds.top + menu.panel.bounds.height - 152 + i * 18);
			}
			// Right-aligns the icon so that its right edge sits 360 pixels from the panel's left
			// edge.
			canvas.drawBitmapAt(stateIcons[3], menu.panel.bounds.left + 360 - stateIcons[3].getWidth(), menu.panel.bounds.top + menu.panel.bounds.height - 108);
			MainView.textLabels[2].drawPadded(canvas, mainView.cellStates[MainView.sceneIndex][this.level], menu.panel.bounds.left + 326, menu.panel.bounds.top + menu.panel.bounds.height - 156, true, 2, 16);
			return;
		}
		for (int i = 0; i < 3; i++) {
			if (pips[i] != null) {
				canvas.drawBitmapAt(pips[i], menu.panel.bounds.left + 28 + i * 32, menu.panel.bounds.top + menu.panel.bounds.height - 152 + i * 18);
			}
			// The stored count decides how many filled icons are drawn: a count of 2 draws
			// stateIcons[1] twice, then stateIcons[0] once.
			if (mainView.cellStates[MainView.sceneIndex][this.level] > i) {
				canvas.drawBitmapAt(stateIcons[1], menu.panel.bounds.left + 226 + i * 46, menu.panel.bounds.top + menu.panel.bounds.height - 132);
				continue;
			}
			canvas.drawBitmapAt(stateIcons[0], menu.panel.bounds.left + 226 + i * 46, menu.panel.bounds.top + menu.panel.bounds.height - 132);
		}
	}
}
