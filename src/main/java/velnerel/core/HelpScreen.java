/*
 * Shows help in a fixed 400x480 panel with two modes. With mode -1 a one-column, four-cell chapter
 * grid is shown, and a release on the selected chapter calls showPage, which loads a record of the
 * "help" DataFile, reads its title and body and sets mode to the chapter number. In page mode two
 * tabs act as previous and next buttons; their code-1 event is read in draw, not in onTouch, and
 * showPage is called again with the stepped page index. A release outside the panel goes from a
 * page back to the chapter list, or from the list closes the screen through handleInput code 4.
 */
package velnerel.core;

import android.graphics.Bitmap;

import velnerel.game.HeroTactics2.MainView;

public final class HelpScreen extends Widget {

	DataFile helpText;
	BoxFrame panel;
	Bitmap background;
	ScrollText2 pageList;
	ButtonGrid chapterGrid;
	ButtonGrid pageTabs;
	Bitmap[] images;
	int pageIndex;
	int mode;
	String currentTitle;

	public HelpScreen() {
		images = new Bitmap[2];
		pageIndex = 0;
		id = 9;
		bounds.left = MainView.halfWidth-200;
		bounds.top = MainView.halfHeight-240;
		bounds.width = 400;
		bounds.height = 480;
		mode = -1;
		helpText = new DataFile("help");
		pageIndex = 0;
		panel = new BoxFrame(0, bounds.left, bounds.top, bounds.width, bounds.height);
		images[1] = GameCanvas.loadBitmap("img/menu/s0.png");
		background = GameCanvas.loadBitmap("img/gr.png");

		String imgPrefix = "img/menu/";
		chapterGrid = new ButtonGrid(0, bounds.left+(bounds.width>>1)-120,
				bounds.top+14, 240, 162, 1, 4);
		for (int i = 0; i < 4; i++) {
			ImageButton button = chapterGrid.getCell(i);
			button.setNormalImage(imgPrefix+"h"+i);
		}

		chapterGrid.layoutCells();
		chapterGrid.selected = true;


		imgPrefix = "img/";
		pageTabs = new ButtonGrid(0, bounds.left+(bounds.width>>1)-188,
				bounds.top+19, 376, 40, 2, 1);
		for (int i = 0; i < 2; i++) {
			ImageButton button = pageTabs.getCell(i);
			// Cell 0 gets "img/2a" and cell 1 "img/1a"; draw treats cell 0 as previous page and
			// cell 1 as next page.
			button.setNormalImage(imgPrefix+(2-i)+"a");
		}

		pageTabs.layoutCells();
		pageTabs.selected = true;
	}

	private void showPage(int helpType, int pageNum) {
		// Chapters 0, 1 and 3 are single records shown with both tabs hidden; chapter 3 uses the
		// last record of the file.
		if (helpType < 2) {
			helpText.loadRecord(helpType);
			pageIndex = 0;
			for (int i = 0; i < 2; i++) {
				pageTabs.getCell(i).setNormalImage(null);
			}
		}
		else if (helpType == 3) {
			// Last record of the help file
			helpText.loadRecord(helpText.count-1);
			pageIndex = 0;
			for (int i = 0; i < 2; i++) {
				pageTabs.getCell(i).setNormalImage(null);
			}
		}
		else if (helpType == 2) {
			final String imgPrefix = "img/";
			// Chapter 2 is paged: page n loads record 2+n, with n clamped to 0..count-4, so a
			// 10-record file gives pages 0-6 on records 2-8, leaving record 9 for chapter 3.
			if (pageNum < 0) {
				pageNum = 0;
			}
			else if (pageNum > helpText.count-4) {
				pageNum = helpText.count-4;
			}

			helpText.loadRecord(2+pageNum);
			pageIndex = pageNum;

			// The previous tab is hidden on the first page and the next tab on the last.
			if (pageNum == 0) {
				for (int i = 0; i < 2; i++) {
					ImageButton button = pageTabs.getCell(i);
					if (i == 0)
						button.setNormalImage(null);
					else
						button.setNormalImage(imgPrefix+(2-i)+"a");
				}
			}
			else if (pageNum == helpText.count-4) {
				for (int i = 0; i < 2; i++) {
					ImageButton button = pageTabs.getCell(i);
					if (i == 1)
						button.setNormalImage(null);
					else
						button.setNormalImage(imgPrefix+(2-i)+"a");
				}
			}
			else {
				for (int i = 0; i < 2; i++) {
					ImageButton button = pageTabs.getCell(i);
					button.setNormalImage(imgPrefix+(2-i)+"a");
				}
			}
		}
		pageTabs.layoutCells();
		// The title is read before the body, in the order the record is read.
		currentTitle = helpText.readString();
		// The text view is built once and then refilled; onTouch sets it to null on leaving page
		// mode, so the next chapter rebuilds it.
		if (pageList != null)
			pageList.setText(helpText.readString());
		else
			pageList = new ScrollText2(bounds.left+20, bounds.top+75,
					bounds.width-40, bounds.height-90, helpText.readString());
		pageList.selected = true;
		mode = helpType;
	}

	@Override
	public final int onKey(int eventType, int keyCode) {
		return -1;
	}

	@Override
	public final int onTouch(int eventType, int x, int y) {

		// The scrolling text gets the first chance at every touch, and any nonzero result ends
		// handling with 2.
		if (pageList != null) {
			int eventResult = pageList.onTouch(eventType, x, y);
			if (eventResult != 0) {
				return 2;
			}
		}

		if (x >= bounds.left && x < bounds.left+bounds.width &&
			y >= bounds.top && y < bounds.top+bounds.height) {
			// Tab touches only update the tab grid here; the page turn itself happens in draw.
			if (mode >= 0) {
				pageTabs.onTouch(eventType, x, y);
				return 1;
			}
			else {
				chapterGrid.onTouch(eventType, x, y);

				int event = chapterGrid.takeEvent();
				if (event == 1) {
					// Show specific chapter
					showPage(chapterGrid.selectedCell, 0);
				}
			}
		}
		else if (eventType == 1) {
			if (mode < 0) {
				return mainView.handleInput(this.id, 4, 0);
			}
			else {
				mode = -1;
				pageList = null;
			}
		}

		return -1;
	}

	@Override
	public final void draw(GameCanvas canvas) {
		// pageIndex is stepped before showPage is called, and showPage clamps it back into range
		// if the step went past either end.
		if (pageTabs.takeEvent() == 1) {
			if (pageTabs.selectedCell == 0) {
				// Previous page
				showPage(mode, --this.pageIndex);
			}
			else {
				// Next page
				showPage(mode, ++this.pageIndex);
			}
		}

		panel.draw(canvas);

		if (mode < 0) {
			chapterGrid.draw(canvas);
			final ImageButton button1 = chapterGrid.getCell(chapterGrid.selectedCell);
			// A marker image is drawn on each side of the selected chapter, bobbing vertically
			// with TickTimer.oscillate.
			canvas.drawBitmapAt(images[1], button1.bounds.left-34,
					button1.bounds.top-2+TickTimer.oscillate(0, 2, 120, null));
			canvas.drawBitmapAt(images[1],
					button1.bounds.left+button1.bounds.width+3,
				button1.bounds.top-2+TickTimer.oscillate(0, 2, 120, null));

			canvas.drawBitmapAt(background,
					bounds.left+(bounds.width-background.getWidth())/2,
					bounds.top+195);
		}
		else {
			pageTabs.draw(canvas);

			pageList.draw(canvas);

			GameCanvas.setColor(0x00ffff00);
			// The title is centered by subtracting half its measured width from the panel's
			// center.
			canvas.drawString(currentTitle,
					bounds.left+(bounds.width>>1)-((int) GameCanvas.paint
							.measureText(currentTitle)>>1),
				bounds.top+18);
		}
	}

}
