/*
 * A digit-only text field. Tapping its 200×28 box selects it. While selected, digit key codes
 * append characters, and taps on an on-screen numpad along the bottom 100 design pixels are fed
 * through the same onKey path. Digits sit in a 20-char array padded with zero chars, with length
 * marking the next free slot. getText trims the padding and getValue parses the leading digits.
 */
package velnerel.core;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import velnerel.game.HeroTactics2.MainView;

public final class NumberInput extends Widget {
	/**
	 * Shared by every instance and loaded lazily the first time a selected field is drawn.
	 */
	static Bitmap numpadImage;
	public char[] digits;
	Bitmap[] digitImages;
	int length;

	public NumberInput(int x, int y) {
		this.digitImages = new Bitmap[2];
		this.digits = new char[20];
		this.id = 13;
		this.bounds.left = x;
		this.bounds.top = y;
		this.bounds.width = 200;
		this.bounds.height = 28;

		for (int i = 0; i < 2; i++) {
			this.digitImages[i] = GameCanvas.loadBitmap("num/n" + i + ".png");
		}
	}

	public final int onKey(int type, int key) {
		if (this.selected) {
			// Codes 48 to 57 are the ASCII characters '0' to '9'. At most 12 digits are kept, and
			// any more are dropped.
			if (key >= 48 && key <= 57) {
				if (this.length < 12) {
					this.digits[this.length] = (char)key;
					this.length++;
				}
			} else if (key == 6) {
				// Delete the last digit; with nothing left, close the input
				if (this.length > 0) {
					this.length--;
					this.digits[this.length] = 0;
				} else {
					this.selected = false;
				}
			} else if (key == 4 || key == 5 || key == 1) {
				this.selected = false;
			}
		}
		return -1;
	}

	public final int onTouch(int type, int x, int y) {
		if (type == MotionEvent.ACTION_UP) {
			if (x >= this.bounds.left && x < this.bounds.left + this.bounds.width && 
					y >= this.bounds.top && y < this.bounds.top + this.bounds.height) {
				this.selected = true;
				// Returns 4 when the field itself is tapped, 1 for a numpad tap and 0 otherwise.
				return 4;
			} else if (this.selected && y > MainView.designHeight - 100) {
				// The on-screen numpad has 11 keys: 1-9, 0 and delete
				int keyIndex = x * 11 / 816;
				if (keyIndex == 10) {
					this.onKey(type, 6);
				} else if (keyIndex == 9) {
					this.onKey(type, 48);
				} else {
					this.onKey(type, keyIndex + 49);
				}
				return 1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public final String getText() {
		// The zero chars after the digits are below space, so trim strips them.
		return String.valueOf(this.digits).trim();
	}

	public final void setValue(int val) {
		String numStr = val + "";
		this.length = numStr.length();
		int i;
		
		// Clears all 20 slots first so a shorter new value leaves no old digits behind.
		for (i = 0; i < this.digits.length; i++) {
			this.digits[i] = 0;
		}
		
		for (i = 0; i < this.length; i++) {
			this.digits[i] = numStr.charAt(i);
		}
	}

	public final void draw(GameCanvas canvas) {
		int left = this.bounds.left;
		int top = this.bounds.top;
		int width = this.bounds.width;
		int height = this.bounds.height;
		
		GameCanvas.setColor(-1);
		canvas.fillRect(left, top, width, height);

		// randomInRange here follows the clock, flipping between 0 and 1 every 110 ms, so the
		// caret shows half the time. It sits about 12 pixels per digit past the left edge.
		if (this.selected && TickTimer.randomInRange(0, 1, 110) != 0) {
			GameCanvas.setColor(0);
			canvas.fillRect(this.length * 12 + left + 4, 
					top + height - 4, 18.0F, 4.0F);
		}

		GameCanvas.setColor(0);
		canvas.drawString(String.valueOf(this.digits), left + 6, top + 4);

		if (this.selected) {
			if (numpadImage != null) {
				// On the first selected frame the image is only loaded, so the numpad appears from
				// the next frame on.
				canvas.drawBitmapAt(numpadImage, 0.0F, MainView.designHeight - 100);
			} else {
				numpadImage = GameCanvas.loadBitmap("img/numpad.png");
			}
		}
	}

	public final int getValue() {
		int result = 0;
		// Stops at the first non-digit, which is the zero padding, so an empty field gives 0.
		for (int i = 0; i < 20 && this.digits[i] >= '0' && this.digits[i] <= '9'; i++) {
			result = result * 10 + (this.digits[i] - 48);
		}
		return result;
	}
}
