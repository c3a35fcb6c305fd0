/*
 * Plays battles on GameHost's phone and checks how they end and what they change: a win by tapping
 * along the lane, a loss, a skill's cost, the pause menu, guard damage and the battle script's
 * flow. Every test but the last enters stage 0 through toBattle, which keeps the current screen
 * and its battle in fields for the asserts. The last test builds a Battle for stage 1 with no
 * screen and steps its script by hand. Units are put on the field under the view holder's lock,
 * the lock frame() draws under.
 */
package velnerel.game.HeroTactics2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import velnerel.core.TickTimer;

public class BattleTest extends GameTest {
	// points along the lane of stage 0 where the coins lie (rows 130 to 210)
	static final int[][] LANE = {{356, 264}, {316, 284}, {276, 304}, {236, 324}, {196, 344}};
	/**
	 * Set by toBattle, and replaced on each call along with game.
	 */
	HeroTacticsScreen screen;
	Battle battle;

	/**
	 * The cast is sound because GameHost.toBattle waits for a HeroTacticsScreen with no transition
	 * before it returns.
	 */
	void toBattle() {
		game = GameHost.launch().toMenu().toBattle();
		screen = (HeroTacticsScreen) game.view.currentScene;
		battle = screen.battle;
	}

	@Test
	public void aBattleIsWonThroughTapsThenTheLabOpensAndTheNextStageIsSet() {
		toBattle();
		int score = MainView.getScore();
		// A 60 second cap ends the loop, so a battle that never ends fails at the depth assert
		// instead of hanging.
		long end = System.currentTimeMillis() + 60000;
		// Depth 2 is the depth pastBattleText waits for while the battle runs; each round taps
		// every lane point, then lets 800 ms pass.
		while (screen.depth == 2 && System.currentTimeMillis() < end) {
			for (int[] p : LANE) {
				game.tap(p[0], p[1]);
			}
			game.run(800);
		}
		// Depth 3 follows the win, while the loss test waits for depth 4.
		assertEquals(3, screen.depth);
		assertTrue(game.view.cellStates[0][0] >= 1);
		assertEquals(1, game.view.stageNo);
		assertTrue(MainView.getScore() >= score + 100);
		// Clearing stageNo and then loading shows that the 1 was written to the saved progress,
		// not only held in the view.
		game.view.stageNo = -1;
		assertTrue(game.view.loadProgress());
		assertEquals(1, game.view.stageNo);
		game.until("the result", () -> screen.effect.readFrameIndex() > 9, 5000);
		game.tap(400, 240).until(SkillLabScene.class, 5000);
	}

	@Test
	public void aBattleIsLostWhenThePlayersBaseFallsThenTheMapOpens() {
		toBattle();
		// With this mana and no taps, the test only waits for the loss, up to 30 seconds.
		battle.manaPool[0] = 2;
		game.until("the loss", () -> screen.depth == 4, 30000);
		game.until("the result", () -> screen.effect.readFrameIndex() > 8, 5000);
		game.tap(400, 240).until(WorldMapScreen.class, 5000);
		// The first cell stays 0 after the loss, where the win leaves it at 1 or more.
		assertEquals(0, game.view.cellStates[0][0]);
	}

	@Test
	public void aSkillIsRefusedUntilItsCostCanBePaidAndThenPaid() {
		toBattle();
		battle.script.pendingEffect = new TickTimer(1000000);   // the enemy waits
		Skill soldier = game.view.gameState.slots[0];
		// The taps come only once the soldier's timer has begun to count.
		game.until("the soldier ready", () -> soldier.timer.getTicks() > 0, 3000);
		// With 1 the tap is refused; with 5 one soldier walks and 3 remain, so this soldier costs
		// 2 (5 - 2 = 3).
		battle.unitCount[3] = 1;
		game.tap(496, 194).run(300);        // the lane, far from the coins
		assertEquals(0, battle.unitManager.lane1Count);
		assertEquals(1, battle.unitCount[3]);
		battle.unitCount[3] = 5;
		game.tap(496, 194).run(300);
		assertEquals(1, battle.unitManager.lane1Count);
		assertEquals(3, battle.unitCount[3]);
	}

	@Test
	public void thePauseMenuResumesRetriesAndQuitsToTheMap() {
		toBattle();
		game.tap(780, 20).until("the pause menu", () -> screen.popupMenu != null, 2000);
		// Opening the pause menu sets the script's finished flag, and resuming clears it again.
		assertTrue(battle.script.finished);
		game.tap(408, 108).until("the battle going on", () -> screen.popupMenu == null && !battle.script.finished, 2000);
		game.tap(780, 20).run(200).tap(408, 174).until("popup 2", () -> game.popup() != null, 2000);
		assertEquals(2, game.popupId());
		// Retry must build a new screen, so identity with the first one tells a retry from a
		// resume.
		HeroTacticsScreen first = screen;
		game.answer(true).until("the same stage again", () -> game.view.currentScene != first
				&& game.view.currentScene instanceof HeroTacticsScreen && game.view.transitionStep == 0, 5000);
		// The new battle opens with its text again, so it is passed before the pause button is
		// tapped.
		game.pastBattleText().tap(780, 20).run(200).tap(408, 372).until("popup 1", () -> game.popup() != null, 2000);
		assertEquals(1, game.popupId());
		game.answer(true).until(WorldMapScreen.class, 5000);
	}

	/**
	 * Places a unit of the given kind on a side at a point along the lane; the lock keeps a frame
	 * from running between the spawn and the progress being set.
	 */
	Unit spawn(int mob, int side, int progress) {
		synchronized (game.view.getHolder()) {
			Unit unit = battle.unitManager.spawnUnit(null, mob, 0, side, 0);
			unit.progress = progress;
			return unit;
		}
	}

	@Test
	public void aGuardHalvesTheDamageItTakes() {
		toBattle();
		battle.script.pendingEffect = new TickTimer(1000000);
		// Both side 1 units stand near the goblin: the guardian at 110, the soldier further on at
		// 190.
		Unit guardian = spawn(3, 1, 110), soldier = spawn(0, 1, 190);
		Unit goblin = spawn(7, 0, 100);
		assertTrue(guardian.guardStacks > 0);
		game.until("the goblin's blow", () -> guardian.hp < guardian.maxHp, 10000);
		// The guarded hit is halved with integer division, so an odd attack power rounds down.
		assertEquals(guardian.maxHp - goblin.attackPower / 2, guardian.hp);
		// A second goblin at 170 stands close to the soldier at 190.
		spawn(7, 0, 170);
		game.until("a goblin's blow", () -> soldier.hp < soldier.maxHp, 15000);
		// The soldier takes no halving and loses exactly 2.
		assertEquals(soldier.maxHp - 2, soldier.hp);
	}

	@Test
	public void theBattleScriptLoopsGoesToASubroutineReturnsAndStartsAgainAtItsEnd() {
		game = GameHost.launch().toMenu();
		game.view.selectedIndex = 1;        // stage 1 runs bs1
		// A Battle made straight from the view has no screen, so only its script is stepped.
		battle = new Battle(game.view);
		battle.loadStage();
		int[] trace = new int[15];
		// Each entry is where the script stands after one run; a return from the subroutine goes
		// back after the gosub, the loop runs its body 3 to 5 again, and the end at 8 starts over,
		// so the last run stands at 1.
		for (int n = 0; n < trace.length; n++) {
			battle.script.run();
			trace[n] = battle.script.pointer;
			battle.script.pendingEffect = null;   // past each delay
		}
		// 0 delay, 1 gosub 9, 2 loop 3 up to 5, 3 gain, 4 cast, 5 delay, 6 cast, 7 delay, 8 end,
		// 9 gain, 10 cast, 11 end
		assertArrayEquals(new int[] {1, 10, 11, 4, 5, 3, 4, 5, 3, 4, 5, 6, 7, 8, 1}, trace);
	}
}
