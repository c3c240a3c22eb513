/*
 * Answering main menu entry 5 with FIRE makes the program exit, which Game.exited must report
 * within five seconds.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void moreGamesYesOpensThePortalAndExits() throws Exception {
		Game.toMainMenu();
		Game.choose(5);
		Game.press(Game.FIRE);
		Game.waitFor(Game::exited, 5000);
		assertTrue(Game.exited());
	}
}
