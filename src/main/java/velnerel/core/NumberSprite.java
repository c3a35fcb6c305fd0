/*
 * Draws non-negative integers from a digit strip image that holds ten equal-width glyphs, 0 to 9,
 * side by side. Each draw method counts the digits, then paints them from the least significant
 * digit leftward, each one (spacing + 1) pixels left of the one before. Each method returns the
 * drawn width. Negative values draw nothing.
 */
package velnerel.core;

import android.graphics.Bitmap;

public final class NumberSprite {
	Bitmap image;
	int digitWidth, spacing;

	public NumberSprite(String imageFileName, int sp) {
		image = GameCanvas.loadBitmap("num/" + imageFileName + ".png");
		// The glyph width is a tenth of the image width, and spacing defaults to that width unless
		// sp is positive.
		spacing = digitWidth = image.getWidth() / 10;
		if (sp > 0)
			spacing = sp;
	}

	/**
	 * Draws val blended with alpha al, taking x as the left edge. Example with spacing 8 and val
	 * 42: the first loop runs twice, so x moves 18 to the right. The 2 is drawn at start+14 and
	 * the 4 at start+5, and the method returns 9*2-4 = 14.
	 */
	public final int drawValue(int al, GameCanvas gfx, int val, int x, int y) {
		int offset, i;
		int h = image.getHeight();

		// A zero value still needs one digit of room, so offset starts at 1 for the counting loop.
		if (val == 0)
			offset = 1;
		else
			offset = val;

		if (val >= 0) {
			while (offset > 0) {
				x += spacing + 1;
				offset /= 10;
			}
			offset = 0;

			// The val == 0 && offset <= 0 test lets exactly one "0" be drawn when the value is
			// zero.
			while (val > 0 || (val == 0 && offset <= 0)) {
				i = val % 10; // i is each digit

				gfx.drawBitmapClippedAlpha(x - (spacing + 1) * offset - 4,
						y - 1, digitWidth, h, image, digitWidth * i, al);

				val /= 10;
				offset++;
			}

			return (spacing + 1) * offset - 4;
		}

		return 0; // negative numbers are not drawn
	}

	public final int draw(GameCanvas gfx, int val, int x, int y) {
		return drawPadded(gfx, val, x, y, false, 1, 0);
	}

	/**
	 * With ltor false, x is the left edge, as in drawValue. With ltor true, x is not moved, so the
	 * lowest digit lands at x-4 and the rest extend leftward. Zeros are added until at least pad
	 * digits are drawn. For example, val 7 with pad 3 draws "007". An sp of 0 means the sprite's
	 * own spacing is used.
	 */
	public final int drawPadded(GameCanvas gfx, int val, int x, int y,
			boolean ltor, int pad, int sp) {
		int result = 0;
		int offset, i;
		int h = image.getHeight();

		if (val == 0)
			offset = 1;
		else
			offset = val;

		if (val >= 0) {
			if (sp == 0)
				sp = spacing;

			// After this loop offset is back to 0, because the value has been divided down to
			// nothing.
			if (!ltor) {
				while (offset > 0) {
					x += sp + 1;
					offset /= 10;
				}
			} else
				offset = 0;

			while (val > 0 || (val == 0 && offset < pad)) {
				i = val % 10; // i is each digit

				gfx.drawBitmapClipped(x - (sp + 1) * offset - 4,
						y - 1, digitWidth, h, image, digitWidth * i);

				val /= 10;
				offset++;
			}

			result = (sp + 1) * offset - 4;
		}

		return result; // negative numbers are not drawn
	}

}
