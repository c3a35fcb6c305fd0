/*
 * Holds a bitmap with a visibility flag and x and y offsets.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;

public final class SpriteData {
	Bitmap image;
	boolean visible;
	int offsetY;
	int offsetX;
}
