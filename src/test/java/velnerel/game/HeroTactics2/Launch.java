package velnerel.game.HeroTactics2;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Starts the game as a phone would and plays the input script named by -Dscript:
 * one command a line, '#' begins a comment.
 *   wait MS            let the game run
 *   tap X Y            touch and release at design coordinates (816x480)
 *   taps X Y X Y ...   one tap after another
 *   drag X1 Y1 X2 Y2   touch, move, release
 *   back               the back key
 *   press yes|no       a button of the dialog on screen (the game may end: the script stops)
 *   answer yes|no      a button of the game's own popup (yes is also OK)
 *   shot NAME          save the screen as target/screens/NAME.png
 *   phone NUMBER       go on with another phone, one with no saved game
 *   scene N            MainView.changeScene(N): opens a scene that nothing in the game opens
 */
public class Launch extends GameTest {
	@Test
	public void play() throws Exception {
		game = GameHost.launch();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			if (game.ended) {
				break;
			}
			// A comment starts at '#' and runs to the end of the line. A blank line gives one
			// empty word, handled by case "".
			String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
			switch (w[0]) {
			case "wait": game.run(Long.parseLong(w[1])); break;
			case "tap": game.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "taps":
				// Coordinates are taken in pairs. A last number without a partner is ignored.
				for (int n = 1; n + 1 < w.length; n += 2) {
					game.tap(Integer.parseInt(w[n]), Integer.parseInt(w[n + 1]));
				}
				break;
			case "drag": game.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
			case "back": game.back(); break;
			case "press": game.press(w[1]); break;
			case "answer": game.answer(w[1].equals("yes")); break;
			case "shot": game.shot(w[1]); break;
			// Another phone means a new host, and the following commands go to that host.
			case "phone": game = game.phone(w[1]); break;
			// The 500 ms lets the scene come up before the next command.
			case "scene": game.view.changeScene(Integer.parseInt(w[1])); game.run(500); break;
			case "": break;
			default: throw new IllegalArgumentException("unknown command: " + line);
			}
		}
	}
}
