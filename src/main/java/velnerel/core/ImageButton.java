/*
 * A tappable widget drawn with a pressed bitmap while selected and a normal bitmap otherwise,
 * always centred within its bounds. Its size comes from the normal image, else the pressed image,
 * else the given size, and positive width or height arguments override all of these. A touch
 * inside sets selected on ACTION_DOWN and clears it on ACTION_UP. Each in-bounds touch type is
 * stored in pendingEvent for the owner to collect with takeEvent. Keys are ignored.
 */
package velnerel.core;

import android.graphics.Bitmap;
import android.view.MotionEvent;

public final class ImageButton extends Widget {
	Bitmap normalImage;
	Bitmap pressedImage;
	Bitmap normalOverlay;
	Bitmap pressedOverlay;

	public ImageButton(int x, int y, String normalPath, String pressedPath, int width, int height) {
		this.id = 0;
		this.bounds.left = x;
		this.bounds.top = y;
		
		if (normalPath != null && pressedPath != null) {
			this.normalImage = GameCanvas.loadBitmap(normalPath);
			this.pressedImage = GameCanvas.loadBitmap(pressedPath);
			this.bounds.width = this.normalImage.getWidth();
			this.bounds.height = this.normalImage.getHeight();
		} else if (normalPath != null) {
			this.normalImage = GameCanvas.loadBitmap(normalPath);
			this.bounds.width = this.normalImage.getWidth();
			this.bounds.height = this.normalImage.getHeight();
		} else if (pressedPath != null) {
			this.pressedImage = GameCanvas.loadBitmap(pressedPath);
			this.bounds.width = this.pressedImage.getWidth();
			this.bounds.height = this.pressedImage.getHeight();
		} else {
			this.bounds.width = width;
			this.bounds.height = height;
		}

		this.disabled = false;
		this.selected = false;

		// A positive size wins even over an image's size, so the hit area can be larger than the
		// bitmap.
		if (width > 0) {
			this.bounds.width = width;
		}
		if (height > 0) {
			this.bounds.height = height;
		}
	}

	public final int onKey(int type, int key) {
		return -1;
	}

	public final int onTouch(int type, int x, int y) {
		if (!this.hidden) {
			// The edges count as inside, so a touch at left + width still hits. A release outside
			// drops the pressed look without storing an event.
			if (x < this.bounds.left || x > this.bounds.left + this.bounds.width || 
					y < this.bounds.top || y > this.bounds.top + this.bounds.height) {
				if (this.selected && type == MotionEvent.ACTION_UP) {
					this.selected = false;
				}
				return 0;
			}

			if (type == MotionEvent.ACTION_DOWN) {
				this.selected = true;
			} else if (type == MotionEvent.ACTION_UP) {
				this.selected = false;
			}
			// Every in-bounds type, including ACTION_MOVE, is stored and returned. ACTION_DOWN is
			// 0, so a press returns the same value as a miss, while a release inside returns 1.
			this.pendingEvent = type;
			return this.pendingEvent;
		}
		return 0;
	}

	/**
	 * A null path drops the image and its overlay but leaves the bounds as they were.
	 */
	public final void setNormalImage(String path) {
		if (path == null) {
			if (this.normalImage != null) {
				this.normalImage = null;
				if (this.normalOverlay != null) {
					this.normalOverlay = null;
				}
			}
		} else {
			this.normalImage = null;
			this.normalOverlay = null;
			// Unlike the constructor, this appends ".png" to the path.
			this.normalImage = GameCanvas.loadBitmap(path + ".png");
			// Shift binds looser than minus, so this is left += (width - newWidth) >> 1, which
			// keeps the old centre. A 100-wide button given a 60-wide image moves right by 20.
			this.bounds.left += this.bounds.width - this.normalImage.getWidth() >> 1;
			this.bounds.width = this.normalImage.getWidth();
			this.bounds.top += this.bounds.height - this.normalImage.getHeight() >> 1;
			this.bounds.height = this.normalImage.getHeight();
		}
	}

	/**
	 * With no pressed image, a selected button falls back to the normal image. With neither image
	 * set, nothing is drawn.
	 */
	public final void draw(GameCanvas canvas) {
		if (!this.hidden) {
			if (this.selected && this.pressedImage != null) {
				canvas.drawBitmapAt(this.pressedImage, 
						this.bounds.left + (this.bounds.width - this.pressedImage.getWidth() >> 1), 
						this.bounds.top + (this.bounds.height - this.pressedImage.getHeight() >> 1));
			} else if (this.normalImage != null) {
				canvas.drawBitmapAt(this.normalImage, 
						this.bounds.left + (this.bounds.width - this.normalImage.getWidth() >> 1), 
						this.bounds.top + (this.bounds.height - this.normalImage.getHeight() >> 1));
			}
		}
	}

	/**
	 * Works like setNormalImage for the pressed image, and also re-centres the bounds on the new
	 * bitmap's size.
	 */
	public final void setPressedImage(String path) {
		if (path == null) {
			if (this.pressedImage != null) {
				this.pressedImage = null;
				if (this.pressedOverlay != null) {
					this.pressedOverlay = null;
				}
			}
		} else {
			this.pressedImage = GameCanvas.loadBitmap(path + ".png");
			this.bounds.left += this.bounds.width - this.pressedImage.getWidth() >> 1;
			this.bounds.width = this.pressedImage.getWidth();
			this.bounds.top += this.bounds.height - this.pressedImage.getHeight() >> 1;
			this.bounds.height = this.pressedImage.getHeight();
		}
	}
}
