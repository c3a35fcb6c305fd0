/*
 * Draws a framed box from eight tiles loaded from box/<style>/0..7.png. The interior is a solid
 * fill in the colour of tile 3's first pixel. Tiles 4 and 5 repeat along the top and bottom edges,
 * and tiles 6 and 7 along the left and right edges, each clipped to the span between the corners.
 * Corner tiles 0 to 3 are drawn last so they cover the ends of the edges. Every offset is measured
 * from tile 0's size.
 */
package velnerel.core;

import android.graphics.Bitmap;

public final class BoxFrame {
	Bitmap[] tiles;
	public Rect2 bounds = new Rect2();

	public BoxFrame(int style, int left, int top, int width, int height) {
		this.tiles = new Bitmap[8];
		this.bounds.left = left;
		this.bounds.top = top;
		this.bounds.width = width;
		this.bounds.height = height;
		for (int i = 0; i < 8; i++) {
			this.tiles[i] = GameCanvas.loadBitmap("box/" + style + "/" + i + ".png");
		}
	}

	public final void draw(GameCanvas canvas) {
		GameCanvas.setColor(GameCanvas.firstPixel(this.tiles[3]));
		// The fill starts one pixel inside each corner tile so it overlaps it. With left 0, width
		// 100 and a 10-pixel corner, it spans x 9 to 90, which is 82 pixels wide.
		canvas.fillRect(this.bounds.left + this.tiles[0].getWidth() - 1, 
				this.bounds.top + this.tiles[0].getHeight() - 1, 
				this.bounds.width - (this.tiles[0].getWidth() << 1) + 2, 
				this.bounds.height - (this.tiles[0].getHeight() << 1) + 2);

		// Clipping to the gap between the left and right corners keeps the repeated edge tiles
		// from drawing over the corner area.
		canvas.setClipRect(this.bounds.left + this.tiles[0].getWidth() - 1, this.bounds.top,
				this.bounds.width - (this.tiles[0].getWidth() << 1) + 2, this.bounds.height);
		
		for (int x = this.bounds.left + this.tiles[0].getWidth() - 1; 
				x <= this.bounds.left + this.bounds.width - this.tiles[0].getWidth() + 2; 
				x += this.tiles[5].getWidth() - 1) {
			canvas.drawBitmapAt(this.tiles[4], x, this.bounds.top);
			canvas.drawBitmapAt(this.tiles[5], x, this.bounds.top + this.bounds.height - this.tiles[0].getHeight());
		}

		// Clips vertically to the gap between the top and bottom corners for the side tiles.
		canvas.setClipRect(this.bounds.left, this.bounds.top + this.tiles[0].getHeight() - 1, 
				this.bounds.width,
				this.bounds.height - (this.tiles[0].getHeight() << 1) + 2);
		
		for (int y = this.bounds.top + this.tiles[0].getHeight() - 1; 
				y < this.bounds.top + this.bounds.height - this.tiles[0].getHeight() + 2; 
				y += this.tiles[6].getHeight() - 1) {
			canvas.drawBitmapAt(this.tiles[6], this.bounds.left, y);
			canvas.drawBitmapAt(this.tiles[7], this.bounds.left + this.bounds.width - this.tiles[0].getHeight(), y);
		}

		// The clip must be cleared before the corners are drawn, or they would be cut off by the
		// side-edge clip.
		canvas.resetClip();
		canvas.drawBitmapAt(this.tiles[0], this.bounds.left, this.bounds.top);
		canvas.drawBitmapAt(this.tiles[1], this.bounds.left + this.bounds.width - this.tiles[0].getHeight(), this.bounds.top);
		canvas.drawBitmapAt(this.tiles[2], this.bounds.left, this.bounds.top + this.bounds.height - this.tiles[0].getHeight());
		canvas.drawBitmapAt(this.tiles[3], 
				this.bounds.left + this.bounds.width - this.tiles[0].getHeight(), 
				this.bounds.top + this.bounds.height - this.tiles[0].getHeight());
	}
}
