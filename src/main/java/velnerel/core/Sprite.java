/*
 * An animated sprite built from numbered PNG pieces and a frame table. loadFrames reads
 * mmr/<name>.MMR into one MapData per animation, giving for each frame the bitmaps to draw, their
 * offsets and a TickTimer. loadBitmaps loads mmr/<name>/0.png, 1.png and so on. draw and drawAt
 * ask the current animation's timer for a frame index, then paint that frame's pieces relative to
 * the origin or a given point.
 */
package velnerel.core;

import android.graphics.Bitmap;

public final class Sprite {
	Bitmap[] bitmaps;
	/**
	 * Set true only by loadBitmaps; it stays false when the bitmap array is borrowed from another
	 * sprite.
	 */
	public boolean ownsBitmaps;
	int bitmapCount;
	int alpha;
	int animationCount;

	// origin position of the sprite
	public int originX = 0;
	public int originY = 0;

	int animIndex;
	int frameIndex;

	MapData[] animations;

	boolean loop;

	public Sprite() {
	}

	public Sprite(String aniFile) {
		this.originX = 0;
		this.originY = 0;
		this.loadFrames(aniFile);
		this.loadBitmaps(aniFile);
	}

	public Sprite(String aniFile, int ox, int oy) {
		this.originX = ox;
		this.originY = oy;
		this.loadFrames(aniFile);
		this.loadBitmaps(aniFile);
	}

	/**
	 * With a source sprite, this reuses its bitmap array and count, and only the frame table is
	 * read from the mmr file.
	 */
	public Sprite(String mmr, Sprite s) {
		if (s != null) {
			this.ownsBitmaps = false;
			this.bitmaps = s.bitmaps;
			this.bitmapCount = s.bitmapCount;
			this.loadFrames(mmr);
		} else {
			this.loadFrames(mmr);
			this.loadBitmaps(mmr);
		}
	}

	/**
	 * Stops at the first file that fails to load, and that null is stored too, so the 50 slots
	 * hold at most 49 images. bitmapCount ends as the number of images loaded.
	 */
	private void loadBitmaps(String s) {
		this.bitmaps = new Bitmap[50];
		this.bitmapCount = 0;
		this.ownsBitmaps = true;
		for (;(this.bitmaps[this.bitmapCount] = GameCanvas
				.loadBitmap("mmr/" + s + "/" + this.bitmapCount
						+ ".png")) != null; this.bitmapCount++);
	}

	/**
	 * The file layout is all little-endian. It starts with a byte animation count. Each animation
	 * has a byte frame count and a 16-bit timer value. Each frame has a byte piece count, and each
	 * piece a byte image number and 4 bytes with X in the high half and Y in the low half. The
	 * counts are signed bytes, so 127 is the largest usable. With a count of 0, animations stays
	 * null and alpha is not set.
	 */
	private void loadFrames(String aniName) {
		String fileName; int i;
		AssetByteReader reader;
		byte frames;

		fileName = "mmr/"+aniName+".MMR";
		reader = new AssetByteReader(fileName);
		this.animationCount = reader.readByte();
		if (this.animationCount > 0) {
			this.animations = new MapData[this.animationCount];
			for (i = 0; i < this.animationCount; i++) {
				frames = reader.readByte();
				this.animations[i] = new MapData();
				this.animations[i].pieceCounts = new byte[frames];
				this.animations[i].frameCount = frames;
				this.animations[i].pieceImages = new byte[frames][];
				this.animations[i].pieceX = new short[frames][];
				this.animations[i].pieceY = new short[frames][];
				// TIMER
				MapData p = this.animations[i];
				// check buffer overflow
				if (reader.position+2>reader.length) {
					throw new IllegalArgumentException("Buffer overflow!!! "+reader.length);
				}
				p.timer = new TickTimer((short) ((reader.data[reader.position++]&0xff)
						| (reader.data[reader.position++]<<8)));
				for (int k = 0; k < frames; k++) {
					byte count = reader.readByte();
					this.animations[i].pieceCounts[k] = count;
					this.animations[i].pieceImages[k] = new byte[count];
					this.animations[i].pieceX[k] = new short[count];
					this.animations[i].pieceY[k] = new short[count];
					for (int g = 0; g < count; g++) {
						this.animations[i].pieceImages[k][g] = reader.readByte();
						// check buffer overflow
						if (reader.position+4>reader.length) {
							throw new IllegalArgumentException("Buffer overflow!!! "+reader.length);
						}
						final int packed = ((reader.data[reader.position++]&0xff)<<0)
								| ((reader.data[reader.position++]&0xff)<<8)
								| ((reader.data[reader.position++]&0xff)<<16)
								| ((reader.data[reader.position++]&0xff)<<24);
						// Each half is read unsigned, doubled and cut back to 16 bits, so a stored
						// 0x0010 gives 32 and a stored 0xFFFF gives -2.
						this.animations[i].pieceX[k][g] = (short)(((packed>>16)&0xffff)*2);
						this.animations[i].pieceY[k][g] = (short)((packed&0xffff)*2);
					}
				}
			}
			this.alpha = 0;	// opaque
		}
	}

	private void restartAnim(){
		this.animations[this.animIndex].timer.reset();
	}

	/**
	 * This is the height of bitmap 0, so at least one image must be loaded.
	 */
	public final int getHeight() {
		return this.bitmaps[0].getHeight();
	}

	/**
	 * 255 is stored as 0 so draw takes the plain path. A request of 0 takes that same path and
	 * leaves the paint alpha as it is.
	 */
	public final void setAlpha(int alpha) {
		if (alpha == 255) {
			this.alpha = 0;
		} else {
			this.alpha = alpha;
		}
	}

	public final void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public final void setLoop(boolean loop){
		this.loop = loop;
	}

	/**
	 * Once a non-looping animation's timer passes its last frame, this returns true and draws
	 * nothing; a looping one resets its timer and shows frame 0. Otherwise it paints the frame's
	 * pieces at the origin plus each piece's offset and returns false. With a nonzero alpha, the
	 * shared paint alpha is set for the pieces and reset to 255 afterwards.
	 */
	public final boolean draw(GameCanvas canvas) {
		int index;
		int i;
		this.frameIndex = this.animations[this.animIndex].timer.getTicks();
		if(this.frameIndex>this.animations[this.animIndex].frameCount-1){
			if(this.loop){
				this.restartAnim();
				this.frameIndex=0;
			}else{
				return true;
			}
		}
		if (this.alpha != 0) {
			GameCanvas.setAlpha(this.alpha);
			for (i = 0; i < this.animations[this.animIndex].pieceCounts[this.frameIndex]; i++) {
				// Image numbers are 1-based, so 3 selects bitmap 2. A stored 0 wraps to 255, which
				// is past any loaded count, so that piece is skipped.
				index = (this.animations[this.animIndex].pieceImages[this.frameIndex][i] - 1) & 0xff;
				if (index < this.bitmapCount) {
					canvas.drawBitmapAt(this.bitmaps[index], this.originX+this.animations[this.animIndex].pieceX[this.frameIndex][i],
							this.originY+this.animations[this.animIndex].pieceY[this.frameIndex][i]);
				}
			}
			GameCanvas.setAlpha(255);
		} else {
			for (i = 0; i < this.animations[this.animIndex].pieceCounts[this.frameIndex]; i++) {
				index = (this.animations[this.animIndex].pieceImages[this.frameIndex][i] - 1) & 0xff;
				if (index < this.bitmapCount) {
					canvas.drawBitmapAt(this.bitmaps[index], this.originX+this.animations[this.animIndex].pieceX[this.frameIndex][i],
							this.originY+this.animations[this.animIndex].pieceY[this.frameIndex][i]);
				}
			}
		}
		return false;
	}

	/**
	 * Same as draw, but pieces are placed relative to x,y instead of the origin, and a negative
	 * tick count is handled like a finished animation.
	 */
	public final boolean drawAt(GameCanvas canvas, int x, int y) {
		int index;
		int i;
		this.frameIndex = this.animations[this.animIndex].timer.getTicks();
		if (this.frameIndex < 0 || this.frameIndex > this.animations[this.animIndex].frameCount - 1) {
			if(this.loop){
				this.restartAnim();
				this.frameIndex=0;
			}else{
				return true;
			}
		}
		if (this.alpha != 0) {
			GameCanvas.setAlpha(this.alpha);
			for (i = 0; i < this.animations[this.animIndex].pieceCounts[this.frameIndex]; i++) {
				index = (this.animations[this.animIndex].pieceImages[this.frameIndex][i] - 1) & 0xff;
				if (index < this.bitmapCount) {
					canvas.drawBitmapAt(this.bitmaps[index], x+this.animations[this.animIndex].pieceX[this.frameIndex][i],
							y+this.animations[this.animIndex].pieceY[this.frameIndex][i]);
				}
			}
			GameCanvas.setAlpha(255);
		} else {
			for (i = 0; i < this.animations[this.animIndex].pieceCounts[this.frameIndex]; i++) {
				index = (this.animations[this.animIndex].pieceImages[this.frameIndex][i] - 1) & 0xff;
				if (index < this.bitmapCount) {
					canvas.drawBitmapAt(this.bitmaps[index], x+this.animations[this.animIndex].pieceX[this.frameIndex][i],
							y+this.animations[this.animIndex].pieceY[this.frameIndex][i]);
				}
			}
		}
		return false;
	}

	/**
	 * Returns the raw tick count, not clamped to the frame range.
	 */
	public final int readFrameIndex() {
		return this.animations[this.animIndex].timer.getTicks();
	}

	/**
	 * Timer calls act only on the current animation's timer, since each animation keeps its own.
	 */
	public final void seekFrame(int frame) {
		this.animations[this.animIndex].timer.seek(frame);
	}

	public final void pause() {
		this.animations[this.animIndex].timer.pause();
	}

	/**
	 * Out-of-range indices are clamped to the first or last animation.
	 */
	public final void setAnimation(int index) {
		this.animIndex = index;
		if (this.animIndex < 0) {
			this.animIndex = 0;
		} else if (this.animIndex > this.animations.length - 1) {
			this.animIndex = this.animations.length - 1;
		}
	}

	public final void resume() {
		this.animations[this.animIndex].timer.resume();
	}

}
