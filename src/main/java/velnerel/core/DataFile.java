/*
 * Reads records from a packed asset file dat/<name>.dat through one stream that stays open. The
 * constructor reads a little-endian 16-bit record count and count+1 offsets; record r spans bytes
 * offset[r] up to offset[r+1]. loadRecord pulls one record into data and resets pos. The read
 * methods then decode little-endian values and zero-terminated strings from data, advancing pos.
 */
package velnerel.core;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class DataFile {
	public int count;
	int pos;

	byte[] data;
	int[] offset;
	InputStream inputStream;
	int streamPos;
	String path;

	public DataFile(String file) {
		this.pos = 0;
		this.streamPos = 0;
		int i;
		this.path = "dat/" + file + ".dat";
		try {
			this.inputStream = GameCanvas.appContext.getAssets().open(this.path);
			byte[] b = new byte[2];
			this.inputStream.read(b);
			this.count = shortAt(b, 0);
			this.offset = new int[this.count+1];
			for(i=0; i<=this.count; i++){
				this.offset[i] = this.inputStream.read() + (this.inputStream.read()<<8);
			}
			// The header is 2 count bytes plus (count+1) two-byte offsets, so with count 3 the
			// stream stands at (3+2)*2 = 10.
			this.streamPos = (this.count+2)*2;
		} catch (Exception e) {
			System.out.println("readExcel error " + e);
		}
	}

	private static short shortAt(byte[] z, int i) {
		return (short)(((z[i+1]<<8)&0xff00) | (z[i]&0xff));
	}

	/**
	 * The length i+1 includes the zero terminator, which trim() then drops: bytes 'A','B',0 give
	 * "AB" and move pos by 3. Returns null if the MS949 charset is unavailable.
	 */
	public final String readString(){
		int i=0, n;
		while(this.data[this.pos+i] != 0){
			i++;
		}
		n = this.pos+i+1;
		String x = null;
		try {
			x = new String(this.data, this.pos, i+1, "MS949").trim();
		} catch (UnsupportedEncodingException e) {
		}
		this.pos = n;
		return x;
	}

	public final void loadRecord(int record) {
		this.data = new byte[this.offset[record+1]-this.offset[record]];
		try {
			// The stream only skips forward, so a record that starts before the current stream
			// position needs a freshly opened stream.
			if(this.streamPos>this.offset[record]){
				// reopen stream
				try{
					this.inputStream.close();
				}catch(Exception e){
				}
				this.inputStream = null;
				this.inputStream = GameCanvas.appContext.getAssets().open(this.path);
				this.inputStream.skip(this.offset[record]);
			}else{
				this.inputStream.skip(this.offset[record]-this.streamPos);
			}
			this.inputStream.read(this.data);
			this.streamPos = this.data.length+this.offset[record];
		} catch (Exception e) {
			System.out.println("readExcel error " + e);
		}
		this.pos = 0;
	}

	public final byte readByte(){
		return this.data[this.pos++];
	}

	public final short readShort(){
		final short x = shortAt(this.data, this.pos);
		this.pos += 2;
		return x;
	}

	public final int readInt(){
		final int x = ((this.data[this.pos+3]<<24)&0xff000000) | ((this.data[this.pos+2]<<16)&0xff0000) | ((this.data[this.pos+1]<<8)&0xff00) | (this.data[this.pos]&0xff);
		this.pos += 4;
		return x;
	}

}
