/*
 * An offscreen Canvas fixed at an 816x480 logical size. Every draw call lands in an RGB_565
 * bitmap, which drawBuffer later copies onto a real canvas at 0,0. Most drawing goes through one
 * static Paint shared by all instances and callers. Per-draw helpers that change alpha, style,
 * shader, path effect or color filter reset them afterwards to 255, FILL or null, while the static
 * setters leave their change in place. The clip field mirrors the canvas clip: the clip setters
 * update it, and the bitmap-clipping helpers return to it after drawing.
 */
package velnerel.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;

public final class GameCanvas extends Canvas {

	public static Context appContext = null;
	public static float screenWidth, screenHeight;
	public static float scaleX, scaleY;
	
	Rect clip = new Rect();
	Rect savedClip = new Rect();

	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
	Paint bufferPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
	Bitmap buffer;

	public GameCanvas() {
		this.buffer = Bitmap.createBitmap(816, 480, Bitmap.Config.RGB_565);
		this.setBitmap(this.buffer);
		GameCanvas.paint.setStyle(Paint.Style.FILL);
		GameCanvas.paint.setSubpixelText(true);
		GameCanvas.paint.setLinearText(true);
		GameCanvas.paint.setTextSize(20f);
		GameCanvas.paint.setStrokeWidth(2f);
		this.clip = this.getClipBounds();
	}

	public static int firstPixel(Bitmap bitmap) {
		return bitmap.getPixel(0, 0);
	}

	/**
	 * Returns null when the asset is missing or cannot be decoded. It also returns null when
	 * loading throws, for example before setContext has set appContext.
	 */
	public static Bitmap loadBitmap(String p0) {
		Bitmap i;
		try {
			i = loadAssetBitmap(p0);
		}
		catch (Exception e) {
			i = null;
		}
		return i;
	}

	/**
	 * SRC_ATOP with 0x80000000 half-darkens only the pixels of what is drawn next and keeps their
	 * alpha. The filter stays on the shared paint until clearColorFilter.
	 */
	public static void applyShadowFilter(){
		paint.setColorFilter(new PorterDuffColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP));
	}

	public static void setTextSize(float size){
		paint.setTextSize(size);
	}

	public static void setAlpha(int a){
		paint.setAlpha(a);
	}

	/**
	 * The scale factors relate the real screen to the 816x480 logical canvas: a 1632x960 screen
	 * gives 2.0 on both axes.
	 */
	public static void setScreenSize(int width, int height){
		GameCanvas.screenWidth = width;
		GameCanvas.screenHeight = height;
		scaleX = GameCanvas.screenWidth / 816f;
		scaleY = GameCanvas.screenHeight / 480f;
	}

	public static void setContext(Context context){
		GameCanvas.appContext = context;
	}

	/**
	 * Splits text into lines measured with the shared paint, so the text size must be set before
	 * calling. Two passes run the same loop; the first only counts lines to size the array. A line
	 * ends at '\n', which is dropped. Otherwise, once the line's width reaches wrapWidth, it ends
	 * before the next non-space character, so words can be split and spaces can run past the
	 * width. An empty string gives an empty array, and wrapWidth must be positive for any
	 * non-space character to fit.
	 */
	public static String[] wrapText(String str, int wrapWidth) {
		int i=0, h=0, k=0;
		String line;
		// first pass: count the lines
		for(k=0; k<str.length(); k=i){
			line = "";
			while(true){
				if(k>=str.length() || !(paint.measureText(line)<wrapWidth) && !str.substring(k, k + 1).equals(" ")){
					i=k;
					break;
				}
				if(str.charAt(k)=='\n'){
					k++;
					i=k;
					break;
				}
				k++;
				line = str.substring(i, k);
			}
			h++;
		}
		String[] s = new String[h];
		// second pass: fill the lines
		h=0;
		i=0;
		for(k=0; k<str.length(); k=i) {
			s[h]="";
			while(true){
				if(k>=str.length() || !(paint.measureText(s[h])<wrapWidth) && !str.substring(k, k + 1).equals(" ")){
					i=k;
					break;
				}
				if(str.charAt(k)=='\n'){
					k++;
					i=k;
					break;
				}
				k++;
				s[h] = str.substring(i, k);
			}
			h++;
		}
		return s;
	}

	private static Bitmap loadAssetBitmap(String file) {
		Bitmap bitmap = null;
		try (InputStream stream = appContext.getAssets().open(file)) {
			bitmap = BitmapFactory.decodeStream(stream);
		} catch (IOException ignored) {
		}
		return bitmap;
	}

	public static void clearColorFilter(){
		GameCanvas.paint.setColorFilter(null);
	}

	public static void setColor(int argb){
		GameCanvas.paint.setColor(0xff000000|argb);
	}

	/**
	 * Copies g into all three channels of an opaque color: g = 0x80 gives 0xff808080, and values
	 * above 255 give black.
	 */
	public static int grayColor(int g){
		if(g>255){
			g=0;
		}
		return 0xff000000+((g<<8)+g+(g<<16));
	}

	/**
	 * Maps a value onto a color ramp of 250-step bands, with one channel moving by 1 per step: red
	 * gaining green, yellow losing red, green gaining blue, cyan losing green, then plain blue
	 * from 1000. Values of 0 and below give red. Since - binds tighter than <<, 300 gives 0xffff00
	 * - (50<<16) = 0xcdff00. The result has no alpha byte; setColor adds one.
	 */
	public static int heatColor(int value){
		if(value>0 && value<250){
			return 0xff0000+(value<<8);
		}else if(value>=250 && value<500){
			return 0xffff00-(value-250<<16);
		}else if(value>=500 && value<750){
			return 0x00ff00+(value-500);
		}else if(value>=750 && value<1000){
			return 0x00ffff-(value-750<<8);
		}else if(value>=1000){
			return 0x0000ff;
		}
		return 0xff0000;
	}

	/**
	 * x2 and y2 are a width and a height, not a second corner.
	 */
	public final void fillRect(float x1, float y1, float x2, float y2) {
		this.drawRect(x1, y1, x1+x2, y1+y2, GameCanvas.paint);
	}

	/**
	 * Paints a black gradient, from 0xc0 alpha down to 0x10, over a band reaching 50 px above the
	 * line at x, with y as the band's width from the left edge. Only the FLAG_ON gradient is
	 * anchored at x. The other runs from 0 to -50, and CLAMP extends its end colors beyond that
	 * range.
	 */
	public final void drawShadow(float x, float y, int type) {
		Shader shadow;
		final float h = -50f;
		if(type==Constants.FLAG_ON){
			shadow = new LinearGradient(0f, x, 0, x+h, 0xc0000000, 0x10000000, Shader.TileMode.CLAMP);
		}else{
			shadow = new LinearGradient(0f, 0f, 0f, h, 0xc0000000, 0x10000000, Shader.TileMode.CLAMP);
		}
		GameCanvas.paint.setShader(shadow);
		this.drawRect(0f, x, 0f + y, x+h, GameCanvas.paint);
		GameCanvas.paint.setShader(null);
	}

	/**
	 * Strokes the rectangle with a small six-point shape stamped every 8 px and turned to follow
	 * the edges, with corners rounded at radius 10. The stamp phase comes from
	 * TickTimer.randomInRange on each call.
	 */
	public final void drawDashedRect(int x, int y, int w, int h){
		float phase = TickTimer.randomInRange(0, 500, 50);
		Path path = new Path();
		path.moveTo(-2.0f, 0.0f);
		path.lineTo(2.0f, -4.0f);
		path.lineTo(-2.0f, -4.0f);
		path.lineTo(-6.0F, 0.0f);
		path.lineTo(-2.0f, 4.0f);
		path.lineTo(2.0f, 4.0f);
		PathDashPathEffect effect0 = new PathDashPathEffect(path, 8.0f, phase, PathDashPathEffect.Style.ROTATE);
		ComposePathEffect effect = new ComposePathEffect(effect0, new CornerPathEffect(10.0f));
		GameCanvas.paint.setPathEffect(effect);
		GameCanvas.paint.setStyle(Paint.Style.STROKE);
		this.drawRect(x, y, w+x, h+y, GameCanvas.paint);
		GameCanvas.paint.setStyle(Paint.Style.FILL);
		GameCanvas.paint.setPathEffect(null);
	}

	/**
	 * Shows a srcW x srcH window of the bitmap at srcX,srcY. The bitmap is drawn offset px to the
	 * left so that its column at offset lands on srcX; offset 32 and srcX 100 draw it at 68. The
	 * clip then goes back to the clip field, which must match the current canvas clip.
	 */
	public final void drawBitmapClipped(int srcX, int srcY, int srcW, int srcH, Bitmap j, int offset) {
		this.clipRect(srcX, srcY, srcX+srcW, srcY+srcH, Region.Op.INTERSECT);
		this.drawBitmap(j, srcX-offset, srcY, GameCanvas.paint);
		this.clipRect(this.clip, Region.Op.REPLACE);
	}

	/**
	 * Same as drawBitmapClipped, but with a temporary alpha that is reset to 255 afterwards.
	 */
	public final void drawBitmapClippedAlpha(int x, int y, int w, int h, Bitmap j, int srcX, int alpha) {
		this.clipRect(x, y, w+x, h+y, Region.Op.INTERSECT);
		GameCanvas.paint.setAlpha(alpha);
		this.drawBitmap(j, x-srcX, y, GameCanvas.paint);
		GameCanvas.paint.setAlpha(255);
		this.clipRect(this.clip, Region.Op.REPLACE);
	}

	public final void drawBitmapAt(Bitmap bitmap, float x1, float y1) {
		this.drawBitmap(bitmap, x1, y1, GameCanvas.paint);
	}

	/**
	 * Stretches the bitmap to w x h at x,y by scaling the canvas and dividing the position by the
	 * same factors. A 50 px wide bitmap drawn 100 wide gives sx = 2 and a draw at x/2, which lands
	 * at x. save and restore undo the scale.
	 */
	public final void drawBitmapScaled(Bitmap b, float x, float y, float w, float h) {
		float sx, sy;
		sx=w/b.getWidth();
		sy=h/b.getHeight();
		this.save();
		this.scale(sx, sy);
		this.drawBitmap(b, (x)/sx, (y)/sy, GameCanvas.paint);
		this.restore();
	}

	public final void drawBitmapAlpha(Bitmap j, int x, int y, int alpha) {
		GameCanvas.paint.setAlpha(alpha);
		this.drawBitmap(j, x, y, GameCanvas.paint);
		GameCanvas.paint.setAlpha(255);
	}

	/**
	 * Copies the buffer at 0,0 without scaling; bufferPaint has bitmap filtering on.
	 */
	public final void drawBuffer(Canvas canvas){
		canvas.drawBitmap(this.buffer, 0.0f, 0.0f, this.bufferPaint);
	}

	/**
	 * y1 is taken as the top of the text; 19 is added to reach the baseline that drawText expects.
	 */
	public final void drawString(String str, float x1, float y1) {
		this.drawText(str, x1, y1+19, GameCanvas.paint);
	}

	/**
	 * Rect2 holds a width and a height, which become right and bottom here. REPLACE discards any
	 * earlier clip.
	 */
	public final void setClip(Rect2 rect) {
		this.clip.left = rect.left;
		this.clip.top = rect.top;
		this.clip.right = rect.left+rect.width;
		this.clip.bottom = rect.top+rect.height;
		this.clipRect(this.clip, Region.Op.REPLACE);
	}

	public final void drawLineSegment(float x1, float y1, float x2, float y2) {
		this.drawLine(x1, y1, x2, y2, GameCanvas.paint);
	}

	public final void fillScreenAlpha(int argb, int alpha) {
		GameCanvas.paint.setColor(0xff000000|argb);
		GameCanvas.paint.setAlpha(alpha);
		this.drawRect(0f, 0f, 816f, 480f, GameCanvas.paint);
		GameCanvas.paint.setAlpha(255);
	}

	public final void strokeRect(int x1, int y1, int w, int h) {
		GameCanvas.paint.setStyle(Paint.Style.STROKE);
		this.drawRect(x1, y1, x1+w, y1+h, GameCanvas.paint);
		GameCanvas.paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * SRC_ATOP paints the color over the bitmap's own pixels only, so the bitmap keeps its shape.
	 */
	public final void drawBitmapTinted(Bitmap j, int x, int y, int color) {
		GameCanvas.paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		this.drawBitmap(j, x, y, GameCanvas.paint);
		GameCanvas.paint.setColorFilter(null);
	}

	/**
	 * Copies only the clip field and leaves the canvas clip as it is; a single saved slot is kept
	 * until restoreClip.
	 */
	public final void saveClip() {
		this.savedClip.left = this.clip.left;
		this.savedClip.top = this.clip.top;
		this.savedClip.right = this.clip.right;
		this.savedClip.bottom = this.clip.bottom;
	}

	public final void fillScreen(int argb) {
		GameCanvas.paint.setColor(0xff000000|argb);
		this.drawRect(0f, 0f, 816f, 480f, GameCanvas.paint);
	}

	public final void setClipRect(int x1, int y1, int w, int h) {
		this.clip.left = x1;
		this.clip.top = y1;
		this.clip.right = x1+w;
		this.clip.bottom = y1+h;
		this.clipRect(this.clip, Region.Op.REPLACE);
	}

	public final void restoreClip() {
		this.clip.left = this.savedClip.left;
		this.clip.top = this.savedClip.top;
		this.clip.right = this.savedClip.right;
		this.clip.bottom = this.savedClip.bottom;
		this.clipRect(this.savedClip, Region.Op.REPLACE);
	}

	public final void drawRoundedBox(int x1, int y1, int w, int h) {
		GameCanvas.paint.setAntiAlias(true);
		this.drawRoundRect(new RectF(x1, y1, x1+w, y1+h), 5.0f, 5.0f, GameCanvas.paint);
	}

	public final void resetClip() {
		this.clip.left = 0;
		this.clip.top = 0;
		this.clip.right = 816;
		this.clip.bottom = 480;
		this.clipRect(0f, 0f, 816f, 480f, Region.Op.REPLACE);
	}

}
