/*
 * Shows a wager dialog with two fixed amounts, a toggle that switches between them, confirm and
 * cancel buttons, and wrapped text loaded from MainView. Input is taken in state 0. Confirming by
 * touch sets state 1, and draw then starts a MusicPlayer track chosen by the amount and moves to
 * state 2. Once the player reports playing, draw credits the score and the temp counter if the
 * second track is active, then returns to state 0. Confirming by key instead fills the label texts
 * and pushes scene 37.
 */
package velnerel.game.HeroTactics2;

import velnerel.core.BoxFrame;
import velnerel.core.ButtonGrid;
import velnerel.core.GameCanvas;
import velnerel.core.ImageButton;
import velnerel.core.Widget;

// 예치금액 선택창
final public class WagerMenu extends Widget {
	BoxFrame panel;
	ButtonGrid choiceButtons;
	ButtonGrid actionButtons;
	int state;
	int choice;
	String[] options;
	int optionCount;
	MusicPlayer roller;
	int[] amounts = new int[2];

	WagerMenu() {
		id = 12;
		bounds.left = MainView.halfWidth - 200;
		bounds.top = MainView.halfHeight - 200;
		bounds.width = 400;
		bounds.height = 400;
		state = 0;
		amounts[0] = 1000;
		amounts[1] = 4000;
		choice = 0;
		options = GameCanvas.wrapText(MainView.loadText(), 340);
		optionCount = options.length;
		panel = new BoxFrame(0, this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);

		// The two choice cells use images "img/2" and "img/1", with an "a" suffix for the pressed
		// image. The action cells below them use "img/3" and "img/4".
		choiceButtons = new ButtonGrid(0, bounds.left + (bounds.width >> 1) - 120, bounds.top + bounds.height - 180, 240, 80, 2, 1);
		for (int i = 0; i < choiceButtons.count(); i++) {
			ImageButton btn = choiceButtons.getCell(i);
			btn.setNormalImage("img/" + (2 - i));
			btn.setPressedImage("img/" + (2 - i) + "a");
		}
		choiceButtons.layoutCells();

		actionButtons = new ButtonGrid(0, bounds.left + bounds.width - 140, bounds.top + bounds.height - 88, 120, 80, 2, 1);
		for (int i = 0; i < actionButtons.count(); i++) {
			ImageButton btn = actionButtons.getCell(i);
			btn.setNormalImage("img/" + (3 + i));
			btn.setPressedImage("img/" + (3 + i) + "a");
		}
		actionButtons.layoutCells();
	}

	@Override
	public int onKey(int keyAction, int keyCode) {
		if (state == 0) {
			choiceButtons.onKey(keyAction, keyCode);
			int ev = choiceButtons.takeEvent();
			// Event 2 from the choice grid flips choice between 0 and 1.
			if (ev == 2) {
				// 버튼 2번째위치 선택 변경
				choice = 1 - choice;
			}
			// Key 클릭으로 제어선택처리
			if (keyAction == 1) {
				if (keyCode == 6) {
					return mainView.handleInput(this.id, 4, 0);
				}
				if (keyCode == 1) {
					mainView.labelTexts[0] = "" + amounts[choice];
					// The second label subtracts 1000 for each full 4000, so 1000 stays 1000 while
					// 4000 becomes 3000.
					mainView.labelTexts[1] = "" + (amounts[choice] - amounts[choice] / 4000 * 1000);
					MainView.pushScene(37);
				}
			}
		}
		return -1;
	}

	@Override
	public int onTouch(int touchAction, int x, int y) {
		// Touches are ignored in state 1, between confirming and the next draw.
		if (state == 0 || state == 2) {
			// 창 밖을 터치하면 닫기
			if (x < bounds.left || x >= bounds.left + bounds.width || y < bounds.top || y >= bounds.top + bounds.height) {
				return mainView.handleInput(this.id, 4, 0);
			}
			choiceButtons.onTouch(touchAction, x, y);
			actionButtons.onTouch(touchAction, x, y);
			// 버튼 처리 터치 소비됨
			if (choiceButtons.takeEvent() == 1) {
				choice = 1 - choice;
			} else if (actionButtons.takeEvent() == 1) {
				if (actionButtons.selectedCell == 1) {
					// 인덱스 1 = CANCEL버튼
					return mainView.handleInput(this.id, 4, 0);
				}
				if (actionButtons.selectedCell == 0) {
					state = 1;
				}
			}
		}
		return -1;
	}

	@Override
	public void draw(GameCanvas canvas) {
		panel.draw(canvas);
		GameCanvas.setColor(-1);
		for (int i = 0; i < optionCount; i++) {
			canvas.drawString(options[i], bounds.left + 20, bounds.top + 20 + i * 34);
		}
		choiceButtons.draw(canvas);
		actionButtons.draw(canvas);
		MainView.textLabels[4].drawPadded(canvas, amounts[choice], bounds.left + bounds.width - 160, bounds.top + bounds.height - 156, true, 1, 0);
		// Every step from state 1 onward happens here, so the sequence advances once per drawn
		// frame.
		switch (state) {
			case 0:
				break;
			case 1:
				// 금액에 따라 신규모드 초기화
				int bet = amounts[choice];
				boolean finalBoss = mainView.pendingFlag;
				roller = new MusicPlayer();
				// The smaller amount plays track 0, and the other amount plays track 1.
				if (bet == amounts[0]) {
					roller.play(0);
				} else {
					roller.play(1);
				}
				roller.isEnabled();
				state++;
				break;
			case 2:
				// State 2 waits until the player reports playing. The popup, score and stored
				// counter change only when the second track is the one active.
				if (roller.isPlaying()) {
					if (roller.isSecondTrack()) {
						MainView.showCashPopup(amounts[choice]);
						mainView.addScore(amounts[choice]);
						mainView.saveTempCounter(amounts[choice] + mainView.loadTempCounter());
					}
					state = 0;
				}
				break;
		}
	}
}
