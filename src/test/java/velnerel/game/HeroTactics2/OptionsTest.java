/*
 * Checks the title menu's side screens: options (scene stack id 10), help (id 9), the exit dialog
 * and the market link. Every test launches to the title menu first. The volume must survive a
 * relaunch, and reset must remove the saved progress, both checked against a value set in memory
 * before the check.
 */
package velnerel.game.HeroTactics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velnerel.core.HelpScreen;
import velnerel.core.OptionScreen;
import velnerel.core.SoundPlayer;

public class OptionsTest extends GameTest {

	GameHost options() {
		return game.tap(47, 430).until("the options", () -> MainView.sceneStack.findById(10) != null, 2000);
	}

	@Test
	public void theVolumeIsKeptAcrossANewLaunch() {
		game = GameHost.launch().toMenu();
		assertEquals(2, SoundPlayer.getVolume());
		// One tap raises the volume from 2 to 3.
		options().tap(453, 190);
		assertEquals(3, SoundPlayer.getVolume());
		game.tap(20, 20).until("the options closed", () -> MainView.sceneStack.findById(10) == null, 2000);
		// Setting 0 in memory means the 3 after relaunch can only come from the saved setting.
		SoundPlayer.setVolume(0);
		game = game.relaunch().toMenu();
		assertEquals(3, SoundPlayer.getVolume());
	}

	@Test
	public void theNextOptionKeyGoesRoundItsTwoRows() {
		game = GameHost.launch().toMenu();
		options();
		OptionScreen screen = (OptionScreen) MainView.sceneStack.findById(10);
		synchronized (game.view.getHolder()) {
			// Two presses of the next key bring selectedRow back to 0, so the options have two
			// rows.
			screen.onKey(1, 5);
			screen.onKey(1, 5);
			game.frame();
		}
		assertEquals(0, GameHost.field(screen, "selectedRow"));
	}

	@Test
	public void resetDeletesTheSavedProgressAndStartsAgainAtTheSplash() {
		game = GameHost.launch().toMenu();
		// A saved cell state of 3 gives reset progress to delete.
		game.view.cellStates[0][0] = 3;
		game.view.saveProgress();
		options().tap(343, 317).until("popup 52", () -> game.popup() != null, 2000);
		assertEquals(52, game.popupId());
		game.answer(true).until(SplashScreen.class, 5000);
		// With nothing to load, the first cell reads -1.
		assertFalse(game.view.loadProgress());
		assertEquals(-1, game.view.cellStates[0][0]);
	}

	@Test
	public void helpPagesBackAndForthAndStopsAtBothEnds() {
		game = GameHost.launch().toMenu();
		game.tap(137, 430).until("the help", () -> MainView.sceneStack.findById(9) != null, 2000);
		HelpScreen help = (HelpScreen) MainView.sceneStack.findById(9);
		game.tap(408, 116);                 // chapter 2
		assertEquals("스킬 (1/3)", GameHost.field(help, "currentTitle"));
		game.tap(250, 39);                  // back, at the first page
		assertEquals("스킬 (1/3)", GameHost.field(help, "currentTitle"));
		game.tap(566, 39).tap(566, 39);
		assertEquals("스킬 (3/3)", GameHost.field(help, "currentTitle"));
		game.tap(566, 39);                  // on, at the last page
		assertEquals("스킬 (3/3)", GameHost.field(help, "currentTitle"));
		game.tap(250, 39);
		assertEquals("스킬 (2/3)", GameHost.field(help, "currentTitle"));
		game.tap(20, 460);                  // outside: the chapters
		// Mode -1 is the chapter list.
		assertEquals(-1, GameHost.field(help, "mode"));
		game.tap(20, 460).run(200);         // outside again: closed
		assertNull(MainView.sceneStack.findById(9));
	}

	@Test
	public void theExitDialogsNoLeavesTheGameRunning() {
		game = GameHost.launch().toMenu().back();
		// The back key on the title menu opens the exit dialog, found through GameHost's log.
		assertTrue(game.log.toString().contains("dialog: 게임종료: 히어로택틱스2를  종료하시겠습니까?"));
		game.press("no");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(game.ended);
		// Reaching the map shows the game kept running after no.
		game.toMap();
	}

	@Test
	public void theMarketLinkSaysSoWhenThereIsNoMarketApp() {
		// GameHost's checkActivities(true) makes the market intent find no app, so a toast is
		// shown.
		game = GameHost.launch().toMenu().tap(227, 430);
		assertEquals("구글마켓용 어플이 아닙니다.", ShadowToast.getTextOfLatestToast());
		// nor a dialer: the call's message leaves the game running
		MainView.handler.sendMessage(Message.obtain(MainView.handler, 4, "01098765432"));
		// Reaching the map shows the message to the handler left the game running.
		game.run(100).toMap();
	}
}
