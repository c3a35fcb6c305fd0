/*
 * Reads an asset file into a byte array when constructed, then hands its bytes out one at a time
 * through readByte.
 */
package velnerel.core;

import java.io.InputStream;

public final class AssetByteReader {
	public byte[] data;
	int position;
	int length;

	public AssetByteReader(String path) {
		try (InputStream stream = GameCanvas.appContext.getAssets().open(path)) {
			this.length = stream.available();
			this.data = new byte[this.length];
			stream.read(this.data);
		} catch (Exception e) {
		}
	}

	public final byte readByte() {
		// If the asset failed to open, length stays zero, so the first call throws.
		if (this.position + 1 > this.length) {
			throw new IllegalArgumentException("Buffer overflow!!! " + this.length);
		} else {
			return this.data[this.position++];
		}
	}
}
