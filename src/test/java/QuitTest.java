/*
 * Answering main menu entry 6 with FIRE ends the program, which Game.exited must report.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
	@Test
	public void quitYesExits() throws Exception {
		Game.toMainMenu();
		Game.choose(6);
		Game.press(Game.FIRE);
		Game.waitFor(Game::exited, 5000);
		assertTrue(Game.exited());
	}
}
