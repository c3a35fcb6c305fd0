/*
 * Shows an options panel with a 2x2 button grid in which each row is one setting: row 0 changes
 * the volume, and row 1 toggles sound or, on a touch release, pushes a scene. Touches become key
 * codes: a release on the selected cell calls onKey with code 1, and a touch outside the panel
 * calls onKey with code 6, which closes the screen through handleInput code 4. Each setting change
 * refreshes the volume image and saves the config.
 */
package velnerel.core;

import android.graphics.Bitmap;

import velnerel.game.HeroTactics2.MainView;

public final class OptionScreen extends Widget {

	BoxFrame panel;
	ButtonGrid optionGrid;
	Bitmap[] images;
	int stage;
	/**
	 * Row 0 or 1; row r covers cells 2*r and 2*r+1.
	 */
	int selectedRow;

	public OptionScreen() {
		images = new Bitmap[17];
		bounds.left = MainView.halfWidth-165;
		bounds.top = MainView.halfHeight-169;
		bounds.width = 340;
		bounds.height = 346;
		id = 10;
		stage = 0;
		SoundPlayer.stop();
		selectedRow = 0;

		panel = new BoxFrame(0, bounds.left, bounds.top, bounds.width,
				bounds.height);
		images[0] = GameCanvas.loadBitmap("img/option/0.png");
		images[1] = GameCanvas.loadBitmap("img/menu/s0.png");

		optionGrid = new ButtonGrid(0, bounds.left+50, bounds.top+90,
				bounds.width-140, bounds.height-160, 2, 2);
		// Only the even cells, the left column, get label images: cell 0 gets "img/option/1" and
		// cell 2 gets "img/option/2".
		for (int i = 0; i < optionGrid.count(); i+=2) {
			ImageButton button = optionGrid.getCell(i);
			button.setNormalImage("img/option/"+((i>>1)+1));
		}

		refresh();
	}

	private void refresh() {
		final String imgPrefix = "img/";
		for (int i = 0; i < optionGrid.count(); i++) {
			ImageButton button = optionGrid.getCell(i);

			if (i == 1) {
				// Cell 1 shows the volume as image volume+11, except that volume 0 uses 10 instead
				// of 11; volume 3, for example, shows "img/option/14".
				int id = MainView.soundManager.volume+11;
				if (id == 11)
					id = 10;
				button.setNormalImage(imgPrefix+"option/"+id);
			}
		}
		optionGrid.layoutCells();
	}

	@Override
	public final int onKey(int eventType, int keyCode) {
		int eventResult = -1;
		if (eventType == 1) {
			if (stage == 0) {
				// In stage 0 every release returns 1, whatever key it carries.
				eventResult = 1;
				if (keyCode == 5) {
					// Next option
					selectedRow = (selectedRow+1)%2;
				}
				else if (keyCode == 4) {
					// Previous option
					selectedRow--;
					if (selectedRow < 0)
						selectedRow = 1;
				}
				else if (keyCode == 2) {
					// Prev sel
					if (selectedRow == 0) {
						MainView.soundManager.setVolume(
								MainView.soundManager.volume-1);

						SoundPlayer.playEffect(1);
					}
					else if (selectedRow == 1) {
						MainView.soundOn = !MainView.soundOn;
					}
					refresh();
					MainView.saveConfig();
				}
				else if (keyCode == 3 ||
							keyCode == 1) {
					// Next sel
					if (selectedRow == 0) {
						// Code 1 from a touch wraps volume 5 back to 0, while key 3 only steps
						// upward.
						if (keyCode == 1 &&
								SoundPlayer.volume == 5) {
							// Wrap around to the lowest volume
							SoundPlayer.setVolume(0);
						}
						else
							MainView.soundManager.setVolume(
									MainView.soundManager.volume+1);

						SoundPlayer.playEffect(6);
					}
					else if (selectedRow == 1) {
						if (keyCode == 1) {
							// Touch event
							MainView.pushScene(52);
						}
					}
					refresh();
					MainView.saveConfig();
				}
				else if (keyCode == 6) {
					// Back
					return mainView.handleInput(this.id, 4, 0);
				}
			}
			else if (stage >= 1 && stage <= 2) {
				// Stages 1 and 2 react only to code 6, which returns to stage 0, and in stage 2
				// also to code 1.
				if (keyCode == 6) {
					stage = 0;
				}
				else if (keyCode == 1 && stage == 2) {
					MainView.pushScene(24);
				}
			}
		}
		return eventResult;
	}

	@Override
	public final int onTouch(int eventType, int x, int y) {
		int eventResult;
		if (x >= bounds.left && x < bounds.left+bounds.width &&
			y >= bounds.top && y < bounds.top+bounds.height) {
			optionGrid.onTouch(eventType, x, y);

			int event = optionGrid.takeEvent();
			if (event == 1) {
				onKey(eventType, 1);
			}

			// There are two columns per row, so cell 3 gives row 1 and both cells of a row pick
			// the same setting.
			selectedRow = optionGrid.selectedCell/2;
			eventResult = -1;
		}
		else {
			eventResult = onKey(eventType, 6);
		}

		return eventResult;
	}

	@Override
	public final void draw(GameCanvas canvas) {
		panel.draw(canvas);

		canvas.drawBitmapAt(images[0],
				bounds.left+(bounds.width>>1)-(images[0].getWidth()>>1),
				bounds.top+9);

		if (stage == 0) {
			optionGrid.draw(canvas);

			final ImageButton button1 = optionGrid.getCell(selectedRow*2);
			canvas.drawBitmapAt(images[1], button1.bounds.left-16,
					button1.bounds.top-1+TickTimer.oscillate(0, 2, 60, null));
			// The second marker sits at a fixed distance from the first, taken from the panel
			// width rather than from the right-hand cell.
			canvas.drawBitmapAt(images[1], button1.bounds.left-16+bounds.width-101,
					button1.bounds.top-1+TickTimer.oscillate(0, 2, 60, null));
		}
	}

}
