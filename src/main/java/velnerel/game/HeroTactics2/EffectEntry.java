/*
 * One pooled visual-effect record, filled and reused by EffectPool: position, code, amount, sprite
 * or icon, timer and flags.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import velnerel.core.Sprite;
import velnerel.core.TickTimer;

// 하나의 활성 시각효과 추적
public final class EffectEntry { 
	int posX;
	int posY;
	int code;
	int amount;
	Sprite effect;
	TickTimer timer;
	Bitmap icon;
	boolean paused;
	boolean hidden;
	int extra;
}
