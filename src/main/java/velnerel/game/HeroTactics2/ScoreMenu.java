package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import velnerel.core.BoxFrame;
import velnerel.core.GameCanvas;
import velnerel.core.NumberInput;
import velnerel.core.RankingClient;
import velnerel.core.TickTimer;
import velnerel.core.Widget;

// 점수선정 및 서버연동
final public class ScoreMenu extends Widget {
	BoxFrame panel;
	NumberInput[] inputs;
	int phase;
	int maxScore;
	RankingClient client;
	Bitmap[] menuImages = new Bitmap[4];
	boolean armed;

	ScoreMenu(boolean resumeQueue) {
		id = 13;
		bounds.left = MainView.halfWidth - 170;
		bounds.top = MainView.halfHeight - 190;
		bounds.width = 340;
		bounds.height = 380;
		if (!resumeQueue) {
			phase = 1;
			armed = true;
			menuImages[0] = GameCanvas.loadBitmap("img/menu/s0.png");
			for (int i = 0; i < 3; i++) {
				menuImages[i + 1] = GameCanvas.loadBitmap("img/menu/n" + (i + 4) + ".png");
			}
			panel = new BoxFrame(0, bounds.left, bounds.top, bounds.width, bounds.height);
			inputs = new NumberInput[2];
			inputs[0] = new NumberInput(bounds.left + 50, bounds.top + 120);
			inputs[1] = new NumberInput(bounds.left + 50, bounds.top + 220);
			inputs[0].selected = true;
		} else {
			phase = 0;
			MainView.pushScene(14);
		}
	}

	@Override
	public int onKey(int keyAction, int keyCode) {
		int selType = 0;
		if (phase != 0) {
			if (keyAction == 1 && phase == 1) {
				if (inputs[0].selected) {
					// 입력 중인 항목으로 키 전달
					inputs[0].onKey(keyAction, keyCode);
					if (!inputs[0].selected) {
						if (keyCode == 6) {
							phase = 1;
						} else if (keyCode == 5) {
							inputs[1].selected = true;
						}
					}
				} else if (inputs[1].selected) {
					inputs[1].onKey(keyAction, keyCode);
					if (!inputs[1].selected) {
						if (keyCode == 6) {
							phase = 1;
						} else if (keyCode == 4) {
							inputs[0].selected = true;
						}
					}
				} else {
					// 키 처리
					if (keyCode == 1) {
						if (inputs[0].digits[0] != '\u0000' && inputs[1].digits[0] != '\u0000' && inputs[1].getValue() > 0) {
							inputs[1].setValue(inputs[1].getValue());
							mainView.labelTexts[0] = "" + inputs[1].getValue();
							MainView.pushScene(13);
						} else {
							MainView.pushScene(21);
						}
					} else if (keyCode == 4) {
						inputs[1].selected = true;
					} else if (keyCode == 5) {
						inputs[0].selected = true;
					} else if (keyCode == 6) {
						// Cancel
						return mainView.handleInput(this.id, 4, 0);
					}
				}
			}
			selType = -1;
		}
		return selType;
	}

	@Override
	public int onTouch(int touchAction, int x, int y) {
		int selType = 0;
		if (phase != 0) {
			if (touchAction == 1 && phase == 1) {
				if (phase == 1) {
					if (!inputs[0].selected && !inputs[1].selected) {
						if (x >= this.bounds.left && x < this.bounds.left + this.bounds.width && y >= this.bounds.top && y < this.bounds.top + this.bounds.height) {
							if (x >= this.bounds.left + this.bounds.width / 2 - 30 && y > this.bounds.top + this.bounds.height - 80 && x <= this.bounds.left + this.bounds.width / 2 + 30 && y < this.bounds.top + this.bounds.height - 10) {
								if (inputs[0].getValue() > 0 && inputs[1].getValue() > 0) {
									inputs[1].setValue(inputs[1].getValue());
									mainView.labelTexts[0] = inputs[1].getText();
									MainView.pushScene(13);
								} else {
									MainView.pushScene(21);
								}
							}
						} else {
							return onKey(touchAction, 6);
						}
					}
					inputs[0].selected = inputs[0].onTouch(touchAction, x, y) != 0;
					inputs[1].selected = inputs[1].onTouch(touchAction, x, y) != 0;
					if (inputs[1].getValue() > maxScore) {
						inputs[1].setValue(maxScore);
					}
				}
			}
			selType = -1;
		}
		return selType;
	}

	@Override
	public void draw(GameCanvas canvas) {
		if (phase != 0) if (phase == 1) {
			this.panel.draw(canvas);
			maxScore = mainView.getScore() - 3000;
			if (maxScore < 0) {
				maxScore = 0;
			}
			canvas.drawBitmapAt(this.menuImages[1], this.bounds.left + 24, this.bounds.top + 85);
			canvas.drawBitmapAt(this.menuImages[2], this.bounds.left + 24, this.bounds.top + 185);
			String scoreText = "최대:" + this.maxScore;
			if (this.inputs[1].getValue() > this.maxScore) {
				this.inputs[1].setValue(this.maxScore);
			}
			GameCanvas.setColor(-1);
			canvas.drawString("가진 스톤이 3000이하일경우", this.bounds.left + 15, this.bounds.top + 10);
			canvas.drawString("스톤을 보내실수 없습니다.", this.bounds.left + 15, this.bounds.top + 36);
			canvas.drawString(scoreText, this.bounds.left + 124, this.bounds.top + 188);
			canvas.drawBitmapAt(this.menuImages[3], this.bounds.left + this.bounds.width / 2 - 40, this.bounds.top + this.bounds.height - 80);
			this.inputs[0].draw(canvas);
			this.inputs[1].draw(canvas);
			if (this.inputs[0].selected) {
				canvas.drawBitmapAt(this.menuImages[0], this.bounds.left + 14, this.inputs[0].bounds.top - TickTimer.oscillate(0, 2, 120, null));
			} else if (this.inputs[1].selected) {
				canvas.drawBitmapAt(this.menuImages[0], this.bounds.left + 14, this.inputs[1].bounds.top - TickTimer.oscillate(0, 2, 120, null));
			} else {
				canvas.drawBitmapAt(this.menuImages[0], this.bounds.left + 88, this.bounds.top + this.bounds.height - 80 + TickTimer.oscillate(0, 2, 120, null));
			}
		} else if (phase == 2) {
			this.client = new RankingClient();
			this.client.buildUrl(this.inputs[0].getText(), this.inputs[1].getText());
			this.client.start();
			++phase;
		} else if (phase == 3) {
			if (this.client.state == -1) {
				MainView.pushScene(22);
				this.phase = 0;
			} else if (this.client.state == 4) {
				++this.phase;
			}
		} else if (this.phase == 4) {
			this.client.disconnect();
			this.phase = 0;
			if (this.client.entries[0].rank >= 0) {
				this.mainView.addScore(-this.inputs[1].getValue());
				this.mainView.saveProgress();
				MainView.pushScene(17);
			} else {
				MainView.pushScene(20);
			}
		} else if (this.phase == 10) {
			this.client = new RankingClient();
			this.client.buildUrl("0", "0");
			this.client.start();
			++this.phase;
		} else if (this.phase == 11) {
			if (this.client.state == -1) {
				MainView.pushScene(22);
				this.phase = 0;
			} else if (this.client.state == 4) {
				++this.phase;
			}
		} else if (this.phase == 12) {
			this.client.disconnect();
			this.phase = 0;
			if (this.client.entries[0].points > 0) {
				this.mainView.labelTexts[0] = "" + this.client.entries[0].points;
				this.mainView.addScore(this.client.entries[0].points);
				this.mainView.saveProgress();
				MainView.pushScene(19);
			} else {
				MainView.pushScene(18);
			}
			this.phase = 0;
		}
	}
}
