package velnerel.game.HeroTactics2;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import velnerel.billing.util.BillingHelper;

/** A test that plays the game on GameHost's phone; the game stops after it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {
	/**
	 * Billing is static, so paying is turned off after each test. Stopping ends the game's thread,
	 * so the next launch starts its own.
	 */
	GameHost game;

	@After
	public void stop() {
		BillingHelper.setPaying(false);
		if (game != null) {
			game.stop();
		}
	}
}
