/*
 * Checks the skill lab: the shop's stones when unpaid and paid, an upgrade kept or undone on
 * leaving, the last level, and a reset's refund. Every test enters the lab through GameHost.toLab
 * on a new game with no stones, and BillingHelper.setPaying decides whether a purchase goes
 * through; GameTest sets it back to false after each test. The score is the stone count, and a
 * stage of play is checked again after loadProgress.
 */
package velnerel.game.HeroTactics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import velnerel.billing.util.BillingHelper;
import velnerel.core.RecordStore;

public class LabTest extends GameTest {

	SkillLabScene lab() {
		return (SkillLabScene) game.view.currentScene;
	}

	/** Buys stones in the shop (1000, or 4000 with the other choice), then closes it. */
	void buy(boolean more) {
		// The shop is scene stack id 12; taps are made relative to its layout.
		game.tap(562, 415).until("the shop", () -> MainView.sceneStack.findById(12) != null, 2000);
		WagerMenu shop = (WagerMenu) MainView.sceneStack.findById(12);
		if (more) {
			game.tap(318, 300);
		}
		// The test waits for the shop's state to come back to 0 before closing it with a tap
		// outside.
		game.tap(478, 392).until("the purchase's answer", () -> shop.state == 0, 5000);
		game.tap(20, 460);
	}

	/**
	 * Selects the soldier's cell, then taps the upgrade button.
	 */
	void upgradeTheSoldier() {
		game.tap(90, 170).tap(720, 298);
	}

	@Test
	public void theShopAddsNoStonesUnpaidAndTheStonesBoughtWhenPaid() throws Exception {
		game = GameHost.launch().toMenu().toLab();
		buy(false);
		// GameHost.watch logs each shown dialog, so the refusal is found in the log.
		assertTrue(game.log.toString().contains("dialog: 알림: 결제를 취소하였습니다."));
		assertEquals(0, MainView.getScore());
		BillingHelper.setPaying(true);
		buy(true);
		assertEquals(4000, MainView.getScore());
		// Reads the saved record straight from storage; its first int must be the 4000 stones
		// bought.
		RecordStore temp = new RecordStore();
		assertTrue(temp.open("ht2o_temp", false));
		assertEquals(4000, temp.readInt());
		temp.close();
		// The server's record holds the phone number and the amount; the test waits for it rather
		// than asserting at once.
		game.until("the purchase reported", () -> GameHost.server.purchases.contains("01012345678,4000"), 3000);
	}

	@Test
	public void anUpgradeIsSavedOnYesAndRevertedOnNo() {
		game = GameHost.launch().toMenu().toLab();
		BillingHelper.setPaying(true);
		buy(false);
		// From 1000 stones, level 2 leaves 700, so this upgrade costs 300.
		upgradeTheSoldier();
		assertEquals(2, lab().levels[0][0]);
		assertEquals(700, MainView.getScore());
		game.tap(780, 30).until("popup 6", () -> game.popup() != null, 2000);
		assertEquals(6, game.popupId());
		game.answer(true).until(WorldMapScreen.class, 5000);
		assertEquals(2, game.view.skillCounts[0][0]);
		game.tap(760, 430).until(SkillLabScene.class, 5000);
		// Level 3 costs 600 more: 700 - 600 = 100.
		upgradeTheSoldier();
		assertEquals(3, lab().levels[0][0]);
		assertEquals(100, MainView.getScore());
		// Answering no brings back the saved level 2 and the 700 stones.
		game.tap(780, 30).until("popup 6", () -> game.popup() != null, 2000).answer(false).until(WorldMapScreen.class, 5000);
		assertEquals(2, game.view.skillCounts[0][0]);
		assertEquals(700, MainView.getScore());
		assertTrue(game.view.loadProgress());
		assertEquals(2, game.view.skillCounts[0][0]);
	}

	@Test
	public void theUpgradeButtonDoesNothingAtTheLastLevel() {
		game = GameHost.launch().toMenu().toLab();
		SkillLabScene lab = lab();
		// The level is put at its maximum directly, and the tap is handled and drawn in one frame.
		lab.levels[0][0] = lab.maxLevels[0];
		game.tapInOneFrame(720, 298);
		assertEquals(lab.maxLevels[0], lab.levels[0][0]);
		assertEquals(0, MainView.getScore());
	}

	@Test
	public void resetRefundsEightyPercentOfWhatWasSpentAndPutsTheSkillsBack() {
		game = GameHost.launch().toMenu().toLab();
		BillingHelper.setPaying(true);
		buy(false);
		upgradeTheSoldier();
		// The upgrade is marked as saved, so the reset sees stones spent on a kept level.
		game.view.skillCounts[0][0] = 2;    // as saved
		SkillLabScene before = lab();
		game.tap(655, 428).until("popup 42", () -> game.popup() != null, 2000);
		assertEquals(42, game.popupId());
		game.answer(true).until("the lab again", () -> game.view.currentScene != before
				&& game.view.currentScene instanceof SkillLabScene && game.view.transitionStep == 0, 5000);
		game.until("the achievement's banner", () -> MainView.skillManager.pendingIndex < 0, 5000);
		// Eighty percent of the 300 spent is 240, so 700 + 240 + 100 = 1040.
		assertEquals(700 + 240 + 100, MainView.getScore());   // the refund, and the achievement's reward
		assertEquals(1, game.view.skillCounts[0][0]);
		assertEquals(2, game.view.gameState.unlockedCount);
		assertNotEquals(0, MainView.skillManager.skillStates[24]);
	}
}
