/*
 * Draws a vertical column of seven card slots: the first unlockedCount are usable and the rest
 * show a lock icon. Taps on occupied, usable slots are reported as events. initSlots must run
 * before drawing, because it loads the images and empties every slot. setSlotArea places the
 * column at the origin with the given size. slots[i] and slotIds[i] are cleared together.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import velnerel.core.GameCanvas;
import velnerel.core.Rect2;
import velnerel.core.Sprite;
import velnerel.core.Widget;

/**
 * 슬롯(카드) 칸들을 그리고 관리한다
 */
public final class SlotGrid extends Widget {
	// 장소 위에있는 스킬클래스
	Skill[] slots = new Skill[7];
	// -1 = 비어 있음
	int[] slotIds = new int[7];
	Rect2 slotArea = new Rect2();
	Bitmap slotFrame;
	Bitmap lockIcon;
	//장소 개수
	int unlockedCount; 
	//현재 선택 위치 인덱스
	int selectedSlot;
	Sprite cursor;

	@Override
	public int onTouch(int touchAction, int x, int y) {
		int selType = 0;
		for (int i = 0; i < 7; i++) {
			int slotX = this.slotArea.left;
			// Rows split the area's height into sevenths. With height 490, slot 3 starts at top +
			// 210, and its hit box is 88 by 68 pixels.
			int slotY = this.slotArea.top + this.slotArea.height * i / 7;
			if (x < slotX || x >= slotX + 88 || y < slotY || y >= slotY + 68 || i >= this.unlockedCount || this.slots[i] == null) continue;
			this.selected = true;
			this.selectedSlot = i;
			// A release (action 1) gives event 1 and any other action gives event 2. Taps on empty
			// or locked slots return 0.
			if (touchAction == 1) {
				this.pendingEvent = 1;
			} else {
				this.pendingEvent = 2;
			}
			return this.pendingEvent;
		}
		return selType;
	}

	final void initSlots() {
		this.slotFrame = GameCanvas.loadBitmap("img/ui/ui0.png");
		this.lockIcon = GameCanvas.loadBitmap("img/ui/lock.png");
		this.cursor = new Sprite("csr/0");
		this.cursor.setLoop(true);
		this.unlockedCount = 2;
		this.disabled = false;
		this.selectedSlot = 0;
		for (int i = 0; i < 7; i++) {
			this.slotIds[i] = -1;
			this.slots[i] = null;
		}
	}

	final void drawSlots(GameCanvas canvas, int[] playerStats) {
		for (int i = 0; i < 7; i++) {
			int slotX = this.slotArea.left;
			int slotY = this.slotArea.top + this.slotArea.height * i / 7;
			if (i < this.unlockedCount) {
				canvas.drawBitmapAt(this.slotFrame, slotX - 1, slotY - 1);
				if (this.slots[i] != null) {
					this.slots[i].drawCard(canvas, slotX, slotY, playerStats);
				}
				// The cursor appears only on the selected slot, and only while the grid is
				// selected. It is drawn 42 pixels right and 34 down from the slot's corner.
				if (!this.selected || i != this.selectedSlot) continue;
				this.cursor.drawAt(canvas, slotX + 42, slotY + 34);
				continue;
			}
			canvas.drawBitmapAt(this.lockIcon, slotX, slotY);
		}
	}

	final void clearSlots() {
		for (int i = 0; i < 7; i++) {
			if (this.slots[i] == null) continue;
			this.slotIds[i] = -1;
			this.slots[i] = null;
		}
	}

	final void setSlotArea(int width, int height) {
		this.slotArea.left = 0;
		this.slotArea.width = width;
		this.slotArea.top = 0;
		this.slotArea.height = height;
	}
}
