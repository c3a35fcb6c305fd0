/*
 * Keeps a fixed pool of 35 EffectEntry records, where a code of -1 marks a slot as free.
 * acquireEffect takes the first free slot and moves it to the screen centre when given (-1, -1).
 * It then loads either a plus/minus icon or an "eff/" sprite chosen by the low 8 bits of the code,
 * using findByCode to find another slot that already holds the same effect number.
 */
package velnerel.game.HeroTactics2;

import velnerel.core.GameCanvas;
import velnerel.core.Sprite;
import velnerel.core.TickTimer;
import velnerel.core.Trig;

public final class EffectPool {
	static Battle battle;
	EffectEntry[] slots;

	EffectPool() {
		this.slots = new EffectEntry[35];
		for (int i = 0; i < 35; i++) {
			this.slots[i] = new EffectEntry();
			EffectEntry mine = this.slots[i];
			mine.timer = new TickTimer(90);
			mine.code = -1;
		}
	}

	/**
	 * Compares only the low 8 bits, so stored codes that carry an animation number in their high
	 * bits still match. Returns the first matching index, or -1.
	 */
	final int findByCode(int targetCode) {
		for (int i = 0; i < 35; i++) {
			if (this.slots[i] == null || (this.slots[i].code & 255) != (targetCode & 255)) continue;
			return i;
		}
		return -1;
	}

	// 빈 슬롯에 효과를 배치한다. 하위 8비트가 100이면 +/- 아이콘을,
	// 아니면 eff/<번호> 스프라이트를 로드하며 상위 16비트는 애니메이션 번호로 쓴다.
	final EffectEntry acquireEffect(int code, int x, int y, int age) {
		int slotIndex = -1;
		int i = 0;
		while (i < 35) {
			if (this.slots[i].code == -1) {
				slotIndex = i;
				break;
			}
			++i;
		}
		if (slotIndex < 0) {
			return null;
		}
		EffectEntry slot = this.slots[slotIndex];
		// Uses an arithmetic shift: code 0x20005 gives direction 2, while its low byte 5 selects
		// "eff/5".
		int direction = code >> 16;
		if (x == -1 && y == -1) {
			x = MainView.halfWidth;
			y = MainView.halfHeight;
		}
		if ((code & 255) == 100) {
			if (age > 0) {
				slot.icon = GameCanvas.loadBitmap("img/plus.png");
				slot.timer = new TickTimer(90);
			} else if (age <= 0) {
				slot.icon = GameCanvas.loadBitmap("img/minus.png");
				slot.timer.reset();
			}
		} else {
			Sprite spr;
			int matchIndex = this.findByCode(code & 255);
			String fileName = "eff/" + (code & 255);
			// When another slot already holds this effect number, the new sprite is built from
			// that slot's sprite.
			if (matchIndex >= 0) {
				spr = new Sprite(fileName, this.slots[matchIndex].effect);
			} else {
				spr = new Sprite(fileName);
			}
			slot.effect = spr;
			if ((code & 255) == 4 || (code & 255) == 6 || (code & 255) == 8) {
				this.slots[slotIndex].effect.setLoop(true);
			} else if ((code & 255) == 0) {
				this.slots[slotIndex].effect.setAnimation(Trig.randomRange(0, 1));
			} else {
				this.slots[slotIndex].effect.setAnimation(direction);
			}
		}
		slot.code = code;
		slot.posX = x;
		slot.posY = y;
		slot.amount = age;
		slot.paused = false;
		slot.hidden = false;
		return slot;
	}
}
