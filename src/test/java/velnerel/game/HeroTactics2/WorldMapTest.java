package velnerel.game.HeroTactics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.RandomAccessFile;

import org.junit.Test;

import velnerel.core.Rect2;
import velnerel.core.ScrollText;

public class WorldMapTest extends GameTest {

	/** Progress of a game in which the first stages are cleared, set from the title menu. */
	void cleared(int stars0, int stars1) {
		game = GameHost.launch().toMenu();
		MainView view = game.view;
		view.stageNo = -1;
		view.cellStates[0][0] = (short) stars0;
		view.cellStates[0][1] = (short) stars1;
		view.cellStates[0][2] = 0;
	}

	@Test
	public void theFirstVisitOpensStageZeroAndStageZeroOpensTheFormation() {
		game = GameHost.launch().toMenu().toMap();
		WorldMapScreen map = (WorldMapScreen) game.view.currentScene;
		assertEquals(-1, game.view.cellStates[0][0]);
		game.run(2500).tap(766, 431);       // the bubble's arrow
		game.until("stage 0 open", () -> map.sceneRunner == null, 3000);
		assertEquals(0, game.view.cellStates[0][0]);
		assertEquals(-1, game.view.cellStates[0][1]);
		assertEquals(-1, game.view.stageNo);
		for (int n = 0; n < MainView.sceneStack.size(); n++) {
			assertFalse(MainView.sceneStack.get(n) instanceof ScrollText);
		}
		game.tap(70, 140).until(FormationScene.class, 5000);
		assertEquals(0, game.view.selectedIndex);
	}

	@Test
	public void lockedStagesDoNotOpenTheFormation() {
		cleared(1, 0);
		game.toMap();
		WorldMapScreen map = (WorldMapScreen) game.view.currentScene;
		game.tap(map.menuOffset.posX + map.nodePositions[3].posX + 40, map.menuOffset.posY + map.nodePositions[3].posY + 40).run(500);
		assertTrue(game.view.currentScene instanceof WorldMapScreen);
	}

	@Test
	public void starsRaiseAchievementsOnceWithTheirReward() {
		cleared(3, 1);
		int score = MainView.getScore();
		game.toMap();
		game.until("the banner's reward", () -> MainView.getScore() == score + 100, 3000);
		game.until("the banner's end", () -> MainView.skillManager.pendingIndex < 0, 5000);
		game.tap(780, 20).until(TitleMenu.class, 5000).toMap().run(1000);
		assertEquals(score + 100, MainView.getScore());
	}

	/** The achievements panel, opened from the map of a game with a stage cleared. */
	SkillPanel achievements() {
		cleared(1, 0);
		game.toMap().tap(60, 440);
		SkillPanel panel = MainView.skillManager;
		game.until("the achievements panel", () -> MainView.sceneStack.findById(6) == panel && panel.descText != null, 2000);
		return panel;
	}

	@Test
	public void theAchievementsPanelShowsTheDescriptionOfATappedRow() {
		SkillPanel panel = achievements();
		String first = panel.descText[0];
		game.tap(400, 110).tap(400, 110);   // the second row: selected, then shown
		assertEquals(1, panel.skillList.selectedCell);
		assertFalse(first.equals(panel.descText[0]));
		game.tap(790, 470).run(200);        // outside the panel
		assertNull(MainView.sceneStack.findById(6));
	}

	@Test
	public void theAchievementsListScrollsToTheRowThatTheKeysChoose() {
		SkillPanel panel = achievements();
		synchronized (game.view.getHolder()) {
			for (int n = 0; n < 8; n++) {
				panel.onKey(1, 5);
			}
			game.frame();
		}
		Rect2 area = panel.skillList.getArea(), row = panel.skillList.getCell(8).bounds;
		assertTrue(row.top >= area.top && row.top + row.height <= area.top + area.height + 1);
	}

	@Test
	public void aTapOnAPieceInDragModeBuysItsLockedStage() {
		cleared(1, 1);
		MainView view = game.view;
		view.tokens[0].offsetX = view.tokens[0].offsetY = view.tokens[1].offsetY = 0;
		view.tokens[1].offsetX = 100;
		view.tokens[7].offsetX = 200;
		view.tokens[7].offsetY = 100;
		view.tokens[7].visible = true;
		MainView.addScore(100);
		game.toMap().tap(40, 40);
		WorldMapScreen map = (WorldMapScreen) view.currentScene;
		assertTrue(map.dragMode);
		game.tap(map.mapOffset.posX + 250, map.mapOffset.posY + 150);
		assertEquals(0, view.cellStates[0][7]);
		assertEquals(0, MainView.getScore());
	}

	@Test
	public void dragModeSnapsARevealedPieceToItsNeighbour() {
		cleared(1, 1);
		SpriteData left = game.view.tokens[0], right = game.view.tokens[1];
		left.offsetX = 300;
		left.offsetY = 300;
		right.offsetX = 420;
		right.offsetY = 350;
		game.toMap().tap(40, 40);
		WorldMapScreen map = (WorldMapScreen) game.view.currentScene;
		assertTrue(map.dragMode);
		int x = map.mapOffset.posX + 470, y = map.mapOffset.posY + 400;
		game.drag(x, y, x - 15, y - 45);    // to 5 px right and 5 px below its place beside the left piece
		assertEquals(400, right.offsetX);
		assertEquals(300, right.offsetY);
		assertEquals(300, left.offsetX);
	}

	@Test
	public void progressIsSavedUnderItsCrcAndATamperedSaveIsRefused() throws Exception {
		game = GameHost.launch().toMenu();
		MainView view = game.view;
		view.stageNo = 7;
		view.cellStates[0][3] = 2;
		view.saveProgress();
		view.stageNo = 0;
		view.cellStates[0][3] = -1;
		assertTrue(view.loadProgress());
		assertEquals(7, view.stageNo);
		assertEquals(2, view.cellStates[0][3]);
		try (RandomAccessFile save = new RandomAccessFile(game.activity.getFileStreamPath("ht2o_user"), "rw")) {
			save.seek(40);
			int b = save.read();
			save.seek(40);
			save.write(b ^ 0x10);
		}
		assertFalse(view.loadProgress());
		assertEquals(0, view.stageNo);
		assertEquals(-1, view.cellStates[0][3]);
		assertNotNull(view.tokens[0]);
	}
}
