package velnerel.game.HeroTactics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
	GameHost game;

	@After
	public void stop() {
		game.stop();
	}

	@Test
	public void launchGoesThroughTheSplashToTheTitleMenuWithItsButtons() {
		game = GameHost.launch();
		game.until(SplashScreen.class, 5000).until(TitleMenu.class, 15000);
		TitleMenu title = (TitleMenu) game.view.currentScene;
		game.until("the title's effect", () -> title.depth == 256, 3000);
		game.tap(400, 240).until("the menu", () -> MainView.sceneStack.findById(5) != null, 2000);
		assertSame(title.buttons, MainView.sceneStack.findById(5));
		assertEquals(5, title.buttons.count());
		game.frame();
	}
}
