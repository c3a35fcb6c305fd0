/*
 * Builds a modal message dialog from one record of the "popup" DataFile: a kind byte, then text
 * whose %1 to %3 placeholders are replaced by mainView.labelTexts entries. The text is wrapped to
 * 310 px, the panel grows 28 px per line, and the kind picks one button, two buttons or none.
 * Touches go to the button grid, and a release on the selected button or outside the panel reports
 * handleInput(id, popupId, choice).
 */
package velnerel.core;

import velnerel.game.HeroTactics2.MainView;

public final class PopupDialog extends Widget {

	public BoxFrame panel;
	public ButtonGrid buttons;
	String[] lines;
	int popupId;
	int kind;

	public PopupDialog(int messageIndex) {
		this.popupId = messageIndex;
		id = 1;

		// Load text
		DataFile textData = new DataFile("popup");
		textData.loadRecord(messageIndex);

		// Popup dialog type
		kind = textData.readByte();
		// 0: one button
		// 1, 2: two buttons
		// 3: no buttons, progress marks

		String text = textData.readString();
		// Every occurrence is replaced; "%2" maps to labelTexts[1], and the +2 skips the two
		// placeholder characters.
		for (int index = 1; index < 4; index++) {
			while (true) {
				final int index2 = text.indexOf("%"+index);
				if (index2 >= 0) {
					String str = text.substring(0, index2);
					str += mainView.labelTexts[index-1];
					str += text.substring(index2+2, text.length());
					text = str;
				}
				else {
					break;
				}
			}
		}

		// Wrap the popup text
		GameCanvas.setTextSize(20);
		lines = GameCanvas.wrapText(text, 310);

		bounds.left = MainView.halfWidth-190;
		// Top and height keep the panel centered on halfHeight: with 3 lines the top is
		// halfHeight-92 and the height is 184.
		bounds.top = MainView.halfHeight-50-((lines.length*28)>>1);
		bounds.width = 380;
		bounds.height = lines.length*28+100;

		panel = new BoxFrame(0, bounds.left, bounds.top, bounds.width, bounds.height);

		if (kind == 1 || kind == 2) {
			// Two-button dialog
			buttons = new ButtonGrid(0, panel.bounds.left+30,
					panel.bounds.top+panel.bounds.height-76, panel.bounds.width-60,
					64, 2, 1);
			for (int i = 0; i < 2; i++) {
				ImageButton button = buttons.getCell(i);
				// Kind 2 gives the first button "img/5" and "img/5a"; otherwise the buttons use
				// "img/3" and "img/4", each with an "a" pressed image.
				button.setNormalImage("img/"+((i == 0 && kind == 2) ? "5" : (3+i)));
				button.setPressedImage("img/"+((i == 0 && kind == 2) ? "5a" : ((3+i)+"a")));
			}
			buttons.layoutCells();
			if (kind == 2) {
				// Change selection
				buttons.cells[buttons.selectedCell/buttons.columns][
				              buttons.selectedCell%buttons.columns].selected = false;
				// Kind 2 starts with the second button selected.
				buttons.selectedCell = 1;
				buttons.cells[buttons.selectedCell/buttons.columns][
				              buttons.selectedCell%buttons.columns].selected = true;
			}
		}
		else if (kind == 0) {
			// Single-button dialog
			buttons = new ButtonGrid(0, panel.bounds.left+
					panel.bounds.width-136,
					panel.bounds.top+panel.bounds.height-76, 120,
					64, 1, 1);
			for (int i = 0; i <= 0; i++) {
				ImageButton button = buttons.getCell(i);
				button.setNormalImage("img/3");
				button.setPressedImage("img/3a");
			}
			buttons.layoutCells();
		}
	}

	@Override
	public final int onKey(int eventType, int keyCode) {
		return -1;
	}

	@Override
	public final int onTouch(int eventType, int x, int y) {
		if (kind == 3) {
			// Loading
			return -1;
		}

		if (x > bounds.left && x < bounds.left+bounds.width &&
			y > bounds.top && y < bounds.top+bounds.height) {
			buttons.onTouch(eventType, x, y);
			if (buttons.takeEvent() == 1) {
				return mainView.handleInput(this.id, this.popupId, this.buttons.selectedCell);
			}
		}
		else if (eventType == 1) {
			// A release outside a one-button dialog chooses 0; for two-button dialogs it chooses
			// 1, the second button.
			return kind == 0 ? mainView.handleInput(this.id, this.popupId,
					0) : mainView.handleInput(this.id, this.popupId,
					1);
		}

		return 4;
	}

	@Override
	public final void draw(GameCanvas canvas) {
		panel.draw(canvas);

		GameCanvas.setColor(0xffffffff);

		if (kind == 3) {
			String hourGlass = "";
			// Kind 3 draws a row of '>' characters whose length comes from
			// TickTimer.randomInRange.
			for (int i = 0; i < TickTimer.randomInRange(1, 20+1, 60); i++) {
				hourGlass += '>';
			}
			canvas.drawString(hourGlass, MainView.halfWidth-90-74,
					panel.bounds.top+panel.bounds.height-60);
		}
		else {
			buttons.draw(canvas);
		}

		for (int i = 0; i < lines.length; i++) {
			// All lines share the fixed x halfWidth-164 and sit 28 px apart, starting 22 px below
			// the panel top.
			canvas.drawString(lines[i], MainView.halfWidth-90-74,
					panel.bounds.top+i*28+22);
		}
	}

}
