/*
 * A framed text box that reveals wrapped lines one per timer tick and lets the user scroll by drag
 * or keys. It raises event 4 through pendingEvent once every line is shown and the corner button
 * or key 1 is released. A press speeds the reveal from 800 ms to 30 ms per line. scrollOffset runs
 * from 0 down to maxScroll, which draw lowers as new lines appear so the view follows the latest
 * one.
 */
package velnerel.core;

import android.graphics.Bitmap;
import android.view.MotionEvent;

public final class ScrollText extends Widget {
	String[] lines;
	int lineHeight;
	int scrollOffset;
	int maxScroll;
	int lineCount;
	ImageButton scrollButton;
	BoxFrame frame;
	int lastAction;
	Bitmap icon;
	TickTimer blinkTimer;
	Point touchPoint = new Point();

	public ScrollText(String text, int top, int width, int height) {
		this.id = 0;
		this.bounds.left = 10;
		this.bounds.top = top;
		this.bounds.width = width;
		this.bounds.height = height;
		this.frame = new BoxFrame(0, 10, top, width, height);
		// Lines are spaced 30 pixels apart, so this is how many rows fit; draw compares it with
		// lineCount to decide whether a scroll bar is needed.
		this.lineHeight = height / 30;

		// The wrap width leaves 60 pixels for the margin and scroll bar.
		this.lines = GameCanvas.wrapText(text, this.bounds.width - 60);
		this.lineCount = this.lines.length;
		this.maxScroll = 0;

		this.scrollButton = new ImageButton(
				this.bounds.left + this.bounds.width - 70, 
				this.bounds.top + this.bounds.height - 70, 
				"img/1.png", "img/1a.png", 0, 0);
		this.blinkTimer = new TickTimer(800);

		this.touchPoint.posX = -1;
		this.touchPoint.posY = -1;
		this.scrollOffset = 0;
	}

	public final int onKey(int type, int key) {
		// Type 0 is a press and type 1 a release.
		if (type == 0) {
			if (key == 1) {
				this.blinkTimer.setScale(30);
			}
		} else if (type == 1) {
			if (key == 1) {
				if (this.blinkTimer.getTicks() > this.lineCount) {
					this.pendingEvent = 4;
				}
			} else if (key == 4) {
				// Keys 4 and 5 move the text 15 pixels and clamp scrollOffset to the range
				// maxScroll to 0.
				this.scrollOffset -= 15;
				if (this.scrollOffset > 0) {
					this.scrollOffset = 0;
				} else if (this.scrollOffset < this.maxScroll) {
					this.scrollOffset = this.maxScroll;
				}
			} else if (key == 5) {
				this.scrollOffset += 15;
				if (this.scrollOffset > 0) {
					this.scrollOffset = 0;
				} else if (this.scrollOffset < this.maxScroll) {
					this.scrollOffset = this.maxScroll;
				}
			}
		}
		return -1;
	}

	public final int onTouch(int type, int x, int y) {
		if (this.disabled) {
			return 0;
		}

		if (type == MotionEvent.ACTION_MOVE) {
			// Moves the text by the vertical distance since the previous event. touchPoint is
			// updated at the end of every call, so the first move after a press measures from the
			// press point.
			this.scrollOffset += y - this.touchPoint.posY;
			if (this.scrollOffset > 0) {
				this.scrollOffset = 0;
			} else if (this.scrollOffset < this.maxScroll) {
				this.scrollOffset = this.maxScroll;
			}
		} else if (type == MotionEvent.ACTION_DOWN) {
			if (this.scrollButton.onTouch(type, x, y) != 0) {
				this.scrollButton.selected = true;
			}
			this.blinkTimer.setScale(30);
		} else if (type == MotionEvent.ACTION_UP) {
			// A release on the button counts only after all lines are shown, that is when ticks
			// exceed lineCount.
			if (this.scrollButton.onTouch(type, x, y) != 0 && this.blinkTimer.getTicks() > this.lineCount) {
				this.pendingEvent = 4;
			}
			this.scrollButton.selected = false;
		}

		this.touchPoint.posX = x;
		this.touchPoint.posY = y;
		this.lastAction = type;
		return this.lastAction;
	}

	/**
	 * The icon is drawn at the left screen edge, just above the frame.
	 */
	public final void loadIcon(int id) {
		this.icon = GameCanvas.loadBitmap("img/chr/" + id + ".png");
	}

	public final void draw(GameCanvas canvas) {
		int tickCount = this.blinkTimer.getTicks();
		boolean isFinished = tickCount > this.lineCount;
		
		// Rises from 0 toward 255 within each tick, fading the newest line in. At scale 800 and
		// 1000 ms elapsed, 255 - 600 × 255 / 800 = 64.
		int alpha = 255 - (this.blinkTimer.scale - this.blinkTimer.getElapsed() % this.blinkTimer.scale) * 255 / this.blinkTimer.scale;

		if (isFinished) {
			tickCount = this.lineCount;
			// Once finished, the button shows its pressed look for 600 ms out of every 1200 ms.
			this.scrollButton.selected = TickTimer.randomInRange(0, 1, 600) == 0;
		}

		this.frame.draw(canvas);
		
		if (this.lineHeight < this.lineCount) {
			GameCanvas.setColor(-1);
			GameCanvas.setAlpha(100);
			// The thumb height is the track scaled by the number of visible rows over total lines.
			int scrollThumbHeight = (this.bounds.height - 106) * this.lineHeight / this.lineCount;
			canvas.strokeRect(
					this.bounds.left + this.bounds.width - 23, 
					this.bounds.top + 11, 
					12, this.bounds.height - 84);
			canvas.fillRect(
					this.bounds.left + this.bounds.width - 22, 
					this.bounds.top + 12 - (this.bounds.height - 90) * this.scrollOffset / (this.lineCount * 30), 
					10.0F, 
					scrollThumbHeight);
			GameCanvas.setAlpha(255);
		}

		if (this.lines != null) {
			canvas.setClipRect(
					this.bounds.left, 
					this.bounds.top + 14, 
					this.bounds.width, this.bounds.height - 20);
			
			// Draws only the lines revealed so far. While revealing, the last one is drawn in the
			// fading gray.
			for (int lineIndex = 0; lineIndex < tickCount; lineIndex++) {
				if (!isFinished && lineIndex == tickCount - 1) {
					GameCanvas.setColor(GameCanvas.grayColor(alpha));
				} else {
					GameCanvas.setColor(-1);
				}
				canvas.drawString(this.lines[lineIndex], 
						this.bounds.left + 16, 
						this.bounds.top + lineIndex * 30 + 12 + this.scrollOffset);
			}
			canvas.resetClip();
		}

		// maxScroll only ever decreases, and scrollOffset snaps to it each time. With height 300
		// and 10 revealed lines, the limit becomes 300 - 46 - 300 = -46, lifting the text 46
		// pixels.
		if (this.maxScroll > this.bounds.height - 46 - tickCount * 30) {
			this.maxScroll = this.bounds.height - 46 - tickCount * 30;
			this.scrollOffset = this.maxScroll;
		}

		this.scrollButton.draw(canvas);
		
		if (this.icon != null) {
			canvas.drawBitmapAt(this.icon, 0.0F, 
					this.bounds.top - this.icon.getHeight());
		}
	}
}
