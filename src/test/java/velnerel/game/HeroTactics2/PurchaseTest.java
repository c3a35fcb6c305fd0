package velnerel.game.HeroTactics2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends GameTest {

	@Test
	public void thePagesComeOnTapsThenTheButtonsAskForTheTStoreAndGoBackToTheSplash() {
		game = GameHost.launch().toMenu();
		game.view.changeScene(1000);
		PurchaseScreen purchase = (PurchaseScreen) game.until(PurchaseScreen.class, 5000).view.currentScene;
		game.tap(400, 240).until("the second page", () -> purchase.depth == 1, 2000);
		game.tap(400, 240).until("the third page", () -> purchase.depth == 2, 2000);
		game.tap(566, 190).until("the T store's toast", () -> "TStore용 어플이 아닙니다.".equals(ShadowToast.getTextOfLatestToast()), 2000);
		game.tap(246, 190).until(SplashScreen.class, 5000);
	}
}
