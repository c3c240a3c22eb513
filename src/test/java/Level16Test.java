/*
 * Main menu entry 2 starts a game whose party of three stands on level 16 at tile column 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Level16Test {
	@Test
	public void thirdEntryStartsOnLevel16() throws Exception {
		Game.toMainMenu();
		Game.choose(2);
		Game.waitFor(() -> Game.num("canvas.state") == -1 && Game.num("canvas.gameSession.party.size") == 3, 20000);
		assertEquals(16, Game.num("canvas.gameSession.currentLevel"));
		assertEquals(10, Game.num("canvas.gameSession.player.tileX"));
	}
}
