package velnerel.core;

import android.graphics.Bitmap;

public final class Sprite {
	Bitmap[] bitmaps;
	public boolean ownsBitmaps;
	int bitmapCount;
	int paletteIndex;
	int layerCount;

	// origin position of the sprite
	public int originX = 0;
	public int originY = 0;

	int animIndex;
	int frameIndex;

	MapData[] parts;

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

	private void loadBitmaps(String s) {
		this.bitmaps = new Bitmap[50];
		this.bitmapCount = 0;
		this.ownsBitmaps = true;
		for (;(this.bitmaps[this.bitmapCount] = GameCanvas
				.loadBitmap("mmr/" + s + "/" + this.bitmapCount
						+ ".png")) != null; this.bitmapCount++);
	}

	private void loadFrames(String aniName) {
		String fileName; int i;
		AssetByteReader reader;
		byte tag;

		fileName = "mmr/"+aniName+".MMR";
		reader = new AssetByteReader(fileName);
		this.layerCount = reader.readByte();
		if (this.layerCount > 0) {
			this.parts = new MapData[this.layerCount];
			for (i = 0; i < this.layerCount; i++) {
				tag = reader.readByte();
				this.parts[i] = new MapData();
				this.parts[i].flags = new byte[tag];
				this.parts[i].mode = tag;
				this.parts[i].cells = new byte[tag][];
				this.parts[i].layerA = new short[tag][];
				this.parts[i].layerB = new short[tag][];
				// TIMER
				MapData p = this.parts[i];
				// check buffer overflow
				if (reader.position+2>reader.length) {
					throw new IllegalArgumentException("Buffer overflow!!! "+reader.length);
				}
				p.sprites = new TickTimer((short) ((reader.data[reader.position++]&0xff)
						| (reader.data[reader.position++]<<8)));
				for (int k = 0; k < tag; k++) {
					byte count = reader.readByte();
					this.parts[i].flags[k] = count;
					this.parts[i].cells[k] = new byte[count];
					this.parts[i].layerA[k] = new short[count];
					this.parts[i].layerB[k] = new short[count];
					for (int g = 0; g < count; g++) {
						this.parts[i].cells[k][g] = reader.readByte();
						// check buffer overflow
						if (reader.position+4>reader.length) {
							throw new IllegalArgumentException("Buffer overflow!!! "+reader.length);
						}
						final int packed = ((reader.data[reader.position++]&0xff)<<0)
								| ((reader.data[reader.position++]&0xff)<<8)
								| ((reader.data[reader.position++]&0xff)<<16)
								| ((reader.data[reader.position++]&0xff)<<24);
						this.parts[i].layerA[k][g] = (short)(((packed>>16)&0xffff)*2);
						this.parts[i].layerB[k][g] = (short)((packed&0xffff)*2);
					}
				}
			}
			this.paletteIndex = 0;	// opaque
		}
	}

	private void restartAnim(){
		this.parts[this.animIndex].sprites.reset();
	}

	public final int getHeight2() {
		return this.bitmaps[0].getHeight();
	}

	public final void setPaletteIndex(int p0) {
		if (p0 == 255) {
			this.paletteIndex = 0;
		} else {
			this.paletteIndex = p0;
		}
	}

	public final void setOrigin(int p0, int p1) {
		this.originX = p0;
		this.originY = p1;
	}

	public final void setLoop(boolean p0){
		this.loop = p0;
	}

	public final boolean draw(GameCanvas canvas) {
		int index;
		int i;
		this.frameIndex = this.parts[this.animIndex].sprites.getTicks();
		if(this.frameIndex>this.parts[this.animIndex].mode-1){
			if(this.loop==true){
				this.restartAnim();
				this.frameIndex=0;
			}else{
				return true;
			}
		}
		if (this.paletteIndex != 0) {
			GameCanvas.setAlpha(this.paletteIndex);
			for (i = 0; i < this.parts[this.animIndex].flags[this.frameIndex]; i++) {
				index = (this.parts[this.animIndex].cells[this.frameIndex][i] - 1) & 0xff;
				if (index < this.bitmapCount) {
					canvas.drawBitmapAt(this.bitmaps[index], this.originX+this.parts[this.animIndex].layerA[this.frameIndex][i],
							this.originY+this.parts[this.animIndex].layerB[this.frameIndex][i]);
				}
			}
			GameCanvas.setAlpha(255);
		} else {
			for (i = 0; i < this.parts[this.animIndex].flags[this.frameIndex]; i++) {
				index = (this.parts[this.animIndex].cells[this.frameIndex][i] - 1) & 0xff;
				if (index < this.bitmapCount) {
					canvas.drawBitmapAt(this.bitmaps[index], this.originX+this.parts[this.animIndex].layerA[this.frameIndex][i],
							this.originY+this.parts[this.animIndex].layerB[this.frameIndex][i]);
				}
			}
		}
		return false;
	}

	public final boolean drawAt(GameCanvas canvas, int x, int y) {
		int index;
		int i;
		this.frameIndex = this.parts[this.animIndex].sprites.getTicks();
		if (this.frameIndex < 0 || this.frameIndex > this.parts[this.animIndex].mode - 1) {
			if(this.loop==true){
				this.restartAnim();
				this.frameIndex=0;
			}else{
				return true;
			}
		}
		if (this.paletteIndex != 0) {
			GameCanvas.setAlpha(this.paletteIndex);
			for (i = 0; i < this.parts[this.animIndex].flags[this.frameIndex]; i++) {
				index = (this.parts[this.animIndex].cells[this.frameIndex][i] - 1) & 0xff;
				if (index < this.bitmapCount) {
					canvas.drawBitmapAt(this.bitmaps[index], x+this.parts[this.animIndex].layerA[this.frameIndex][i],
							y+this.parts[this.animIndex].layerB[this.frameIndex][i]);
				}
			}
			GameCanvas.setAlpha(255);
		} else {
			for (i = 0; i < this.parts[this.animIndex].flags[this.frameIndex]; i++) {
				index = (this.parts[this.animIndex].cells[this.frameIndex][i] - 1) & 0xff;
				if (index < this.bitmapCount) {
					canvas.drawBitmapAt(this.bitmaps[index], x+this.parts[this.animIndex].layerA[this.frameIndex][i],
							y+this.parts[this.animIndex].layerB[this.frameIndex][i]);
				}
			}
		}
		return false;
	}

	public final int readFrameIndex() {
		return this.parts[this.animIndex].sprites.getTicks();
	}

	public final void seekFrame(int p0) {
		this.parts[this.animIndex].sprites.seek(p0);
	}

	public final void resetFrames() {
		this.parts[this.animIndex].sprites.pause();
	}

	public final void setAnimation(int p0) {
		this.animIndex = p0;
		if (this.animIndex < 0) {
			this.animIndex = 0;
		} else if (this.animIndex > this.parts.length - 1) {
			this.animIndex = this.parts.length - 1;
		}
	}

	public final void nextFrame() {
		this.parts[this.animIndex].sprites.resume();
	}

}
