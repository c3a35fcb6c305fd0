package velnerel.game.HeroTactics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import velnerel.billing.util.BillingHelper;
import velnerel.core.RankingClient;

public class StonesTest extends GameTest {
	static final String OTHER = "01098765432";

	/** The lab's fourth button (its menu stays until closed), then receive (0) or send (1). */
	void stones(int choice) {
		if (MainView.sceneStack.findById(8) == null) {
			game.tap(736, 428).until("the menu", () -> MainView.sceneStack.findById(8) != null, 2000);
		}
		game.tap(408, 155 + 85 * choice).until("the stones' panel", () -> MainView.sceneStack.findById(13) != null, 2000);
	}

	/** Answers the question, and waits for the server's answer (17 to 22), past the progress popups 15 and 16. */
	int popupAfter(int popup) {
		game.until("popup " + popup, () -> game.popup() != null && game.popupId() == popup, 3000).answer(true);
		game.until("the answer", () -> game.popup() != null && game.popupId() >= 17, 10000);
		return game.popupId();
	}

	/** Sends 500 stones from a phone that bought 4000: the answer's popup. */
	int send() {
		game = GameHost.launch().toMenu().toLab();
		BillingHelper.setPaying(true);
		game.tap(562, 415).until("the shop", () -> MainView.sceneStack.findById(12) != null, 2000);
		game.tap(318, 300).tap(478, 392).until("the stones", () -> MainView.getScore() == 4000, 5000).tap(20, 460);
		stones(1);
		game.type(OTHER).tap(388, 284).type("500").tap(300, 120).tap(408, 385);
		return popupAfter(13);
	}

	@Test
	public void stonesSentFromOnePhoneAreReceivedOnAnother() {
		assertEquals(17, send());
		assertEquals(3500, MainView.getScore());
		game.answer(true).until("the panel closed", () -> MainView.sceneStack.findById(13) == null, 2000);
		game = game.phone(OTHER).toMenu().toLab();
		stones(0);
		assertEquals(19, popupAfter(14));
		assertEquals(500, MainView.getScore());
		game.answer(true).run(200);
		stones(0);
		assertEquals(18, popupAfter(14));   // nothing waits any more
	}

	@Test
	public void noStonesAreTakenWhenNoServerAnswers() {
		String port = System.getProperty("ranking.port");
		System.setProperty("ranking.port", "1");
		try {
			assertEquals(22, send());
		} finally {
			System.setProperty("ranking.port", port);
		}
		assertEquals(4000, MainView.getScore());
	}

	@Test
	public void anEmptyFieldIsRefused() {
		game = GameHost.launch().toMenu().toLab();
		stones(1);
		game.type(OTHER).tap(300, 120).tap(408, 385).until("popup 21", () -> game.popup() != null, 2000);
		assertEquals(21, game.popupId());
	}

	RankingClient ask(String phone, String stones) {
		RankingClient client = new RankingClient();
		client.buildUrl(phone, stones);
		client.start();
		game.until("the server's answer", () -> client.state == 4, 5000);
		client.disconnect();
		return client;
	}

	@Test
	public void theRankingClientReadsTheServersEntriesWithTheNumberMasked() {
		game = GameHost.launch();
		RankingClient eleven = ask("01055556666", "300");
		assertEquals(0, eleven.entries[0].rank);
		assertEquals("010-55XX-6666", eleven.entries[0].name);
		assertEquals(300, eleven.entries[0].points);
		RankingClient ten = ask("0111234567", "40");
		assertEquals("011-01XX-4567", ten.entries[0].name);
		assertEquals(40, ten.entries[0].points);
		RankingClient refused = ask("12345", "40");
		assertEquals(-1, refused.entries[0].rank);
		assertNull(refused.entries[0].name);
	}

	@Test
	public void anAnswerThatArrivesInPiecesIsReadWhole() throws Exception {
		game = GameHost.launch();
		String port = System.getProperty("ranking.port");
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("ranking.port", "" + server.getLocalPort());
			new Thread(() -> {
				try (Socket client = server.accept()) {
					DataInputStream in = new DataInputStream(client.getInputStream());
					byte[] header = new byte[16];
					in.readFully(header);
					in.readFully(new byte[header[14] & 255]);
					byte[] answer = "0,01055556666,300,0,0,0/".getBytes("EUC-KR");
					OutputStream out = client.getOutputStream();
					out.write(new byte[] {1, header[1], (byte) answer.length, 0});
					out.write(answer, 0, 10);
					out.flush();
					Thread.sleep(300);
					out.write(answer, 10, answer.length - 10);
					out.flush();
					in.read();                 // until the client has gone
				} catch (Exception e) {
				}
			}).start();
			assertEquals(300, ask("01055556666", "300").entries[0].points);
		} finally {
			System.setProperty("ranking.port", port);
		}
	}
}
