/*
 * Checks the start of the game: the splash leads to the title menu and its five buttons, and the
 * game still reaches the world map when media players get no media info.
 */
package velnerel.game.HeroTactics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class LaunchTest extends GameTest {

	@Test
	public void launchGoesThroughTheSplashToTheTitleMenuWithItsButtons() {
		game = GameHost.launch();
		// Unlike GameHost.toMenu, nothing is tapped, so the title may take up to 15 seconds to
		// come on its own.
		game.until(SplashScreen.class, 5000).until(TitleMenu.class, 15000);
		TitleMenu title = (TitleMenu) game.view.currentScene;
		game.until("the title's effect", () -> title.depth == 256, 3000);
		game.tap(400, 240).until("the menu", () -> MainView.sceneStack.findById(5) != null, 2000);
		assertSame(title.buttons, MainView.sceneStack.findById(5));
		assertEquals(5, title.buttons.count());
		game.frame();
	}

	@Test
	public void theGameGoesOnSilentlyWhenASongCannotBeLoaded() {
		game = GameHost.launch().toMenu();
		// From here on, every media source gets no info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		game.toMap();
	}
}
