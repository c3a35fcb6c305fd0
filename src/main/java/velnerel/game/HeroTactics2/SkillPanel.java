/*
 * Lists every skill record from the "ac" data file in a scrolling board and shows the selected
 * skill's description below it. The board is built lazily on the first draw while panel is null,
 * and torn down on the draw after closing is set. While panel is null, input returns 0 instead of
 * -1. In skillStates, 0 means not acquired, 16 marks the single pending skill, 32 means its
 * description has been viewed, and 1 marks other acquired skills. showDescription and draw read
 * the same record layout: icon byte, name, reward short, detail string, then a text for skills not
 * yet acquired.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import velnerel.core.BoxFrame;
import velnerel.core.Board;
import velnerel.core.DataFile;
import velnerel.core.GameCanvas;
import velnerel.core.ImageButton;
import velnerel.core.TickTimer;
import velnerel.core.Widget;

// 스킬 보유 현황 확인 화면
final public class SkillPanel extends Widget {
	DataFile skillData;
	int skillCount;
	byte[] skillStates;
	Bitmap[] buttonFrames = new Bitmap[3];
	Bitmap[] skillIcons;
	String[] skillNames;
	BoxFrame panel;
	Board skillList;
	String title;
	String[] descText;
	int descLines;
	Bitmap icon;
	boolean closing = false;
	TickTimer ticker;

	/**
	 * Index of the skill set to 16 by activateSkill; -1 while none is pending.
	 */
	int pendingIndex = -1;

	SkillPanel() {
		id = 6;
		skillData = new DataFile("ac");
		for (int i = 0; i < 3; i++) {
			buttonFrames[i] = GameCanvas.loadBitmap("img/ac/a" + i + ".png");
		}
		skillCount = skillData.count;
		skillStates = new byte[skillCount];
		panel = null;
	}

	// 스킬 설명 표시 로드
	private void showDescription(int index) {
		descText = null;
		descLines = 0;
		GameCanvas.setTextSize(20.0f);
		// Record fields can only be read in order, so the earlier reads must run to reach the
		// reward and the text.
		if (skillStates[index] != 0) {
			// 획득한 스킬: 설명과 보상 표시
			skillData.loadRecord(index);
			skillData.readByte();
			skillData.readString();
			short reward = skillData.readShort();
			String detail = skillData.readString();
			descText = GameCanvas.wrapText(detail + "\n보상 : " + reward, 380);
			descLines = descText.length;
			// An empty wrap result clears descText, and draw then loops zero times over descLines.
			if (descLines <= 0) {
				descText = null;
			}
			// 확인완료로 설정
			if (skillStates[index] != 32) {
				skillStates[index] = 32;
			}
		} else {
			// 획득하지 않은 스킬: 마지막 설명 문자열만 표시
			skillData.loadRecord(index);
			skillData.readByte();
			skillData.readString();
			skillData.readShort();
			skillData.readString();
			descText = GameCanvas.wrapText(skillData.readString(), 380);
			descLines = descText.length;
		}
	}

	@Override
	public int onKey(int keyAction, int keyCode) {
		int selType = 0;
		if (panel != null) {
			skillList.onKey(keyAction, keyCode);
			int ev = skillList.takeEvent();
			// Any event with either of the two low bits set refreshes the description for the
			// board's current cell. Event 4 closes the panel.
			if ((ev & 3) != 0) {
				showDescription(skillList.selectedCell);
			} else if (ev == 4) {
				return mainView.handleInput(this.id, 4, 0);
			}
			selType = -1;
		}
		return selType;
	}

	@Override
	public int onTouch(int touchAction, int x, int y) {
		int selType = 0;
		if (panel != null) {
			// Only a press (action 0) outside the bounds closes the panel; other actions outside
			// still go to the board.
			if (x < this.bounds.left || x > this.bounds.left + this.bounds.width || y < this.bounds.top || y > this.bounds.top + this.bounds.height) if (touchAction == 0) {
				// 창 밖을 터치하면 닫기
				closing = true;
				selType = mainView.handleInput(this.id, 4, 0);
				return selType;
			}
			skillList.onTouch(touchAction, x, y);
			if (skillList.takeEvent() == 1) {
				showDescription(skillList.selectedCell);
			}
			selType = -1;
		}
		return selType;
	}

	// 스킬 활성화 처리
	final void activateSkill(int skillIndex) {
		// Skills already in a nonzero state are ignored. The first newly acquired skill becomes
		// pending with state 16; any acquired while one is pending stay at 1.
		if (skillStates[skillIndex] != 0) {
			return;
		}
		skillStates[skillIndex] = 1;
		if (pendingIndex >= 0) {
			return;
		}
		pendingIndex = skillIndex;
		skillStates[skillIndex] = 16;
	}

	@Override
	public void draw(GameCanvas canvas) {
		// Images, names and the board are released here, on the next frame, rather than inside
		// onTouch.
		if (closing) {
			closing = false;
			panel = null;
			skillList = null;
			for (int i = 0; i < skillData.count; i++) {
				skillIcons[i] = null;
			}
			skillNames = null;
			descText = null;
			return;
		}
		// 최초 1회 초기화
		if (panel == null) {
			// Each row is 80 pixels tall, and the board is then resized to a 272-pixel-high area
			// before its cells are laid out.
			skillList = new Board(0, MainView.halfWidth - 186, 22, 373, skillCount * 80, 1, skillCount, GameScreen.FLAG_ON);
			skillIcons = new Bitmap[skillData.count];
			skillNames = new String[skillData.count];
			for (int i = 0; i < skillList.count(); i++) {
				ImageButton btn1 = skillList.getCell(i);
				skillData.loadRecord(i);
				btn1.bounds.width = 374;
				btn1.bounds.height = 72;
				skillIcons[i] = GameCanvas.loadBitmap("img/skill/" + skillData.readByte() + ".png");
				skillNames[i] = skillData.readString();
			}
			skillList.resizeLayout(skillList.bounds.left, skillList.bounds.top, skillList.bounds.width, 272);
			skillList.adjustLayout(skillList.bounds.left + skillList.bounds.width - 20, skillList.bounds.top, 272);
			skillList.layoutCells();
			skillList.selectedCell = 0;
			// 팝업
			panel = new BoxFrame(2, skillList.area.left - 38, skillList.area.top - 20, skillList.area.width + 76, skillList.area.height + 40);
			// Hit-testing uses the frame's top-left corner but a fixed 460x490 size. That same
			// size also places the description area at the bottom.
			bounds.left = panel.bounds.left;
			bounds.top = panel.bounds.top;
			bounds.height = 490;
			bounds.width = 460;
			showDescription(skillList.selectedCell);
		}
		GameCanvas.setTextSize(20.0f);
		panel.draw(canvas);
		canvas.setClip(skillList.area);
		for (int i = 0; i < skillData.count; i++) {
			ImageButton uiCell = skillList.getCell(i);
			int bx = uiCell.bounds.left;
			int by = uiCell.bounds.top;
			boolean selected = i == skillList.selectedCell;
			// Skills not yet acquired show only the first frame, with no name or icon. Unselected
			// rows are drawn at alpha 180, selected ones at 255.
			if (skillStates[i] == 0) {
				canvas.drawBitmapAlpha(buttonFrames[0], bx, by, selected ? 255 : 180);
				continue;
			}
			if (selected) {
				GameCanvas.setColor(-1);
			} else {
				GameCanvas.setColor(5592405);
			}
			canvas.drawBitmapAlpha(buttonFrames[1], bx, by, selected ? 255 : 180);
			canvas.drawString(skillNames[i], bx + 120, by + 13);
			canvas.drawBitmapAlpha(skillIcons[i], bx + 30, by + 2, selected ? 255 : 180);
		}
		skillList.draw(canvas);
		canvas.resetClip();
		canvas.drawBitmapAt(buttonFrames[2], bounds.left, bounds.top + bounds.height - buttonFrames[2].getHeight());
		GameCanvas.setColor(-1);
		// Description lines start 36 pixels into the bottom frame image and are spaced 30 pixels
		// apart.
		for (int i = 0; i < descLines; i++) {
			canvas.drawString(descText[i], bounds.left + 40, bounds.top + bounds.height - buttonFrames[2].getHeight() + 36 + i * 30);
		}
	}
}
