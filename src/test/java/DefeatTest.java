/*
 * Sets every member to 1 hit point and 0 defense so the fixed battle's enemies can finish the
 * party. Command 1 is chosen whenever the menu is up, until the canvas reaches state 14. From
 * there, FIRE leads back to state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** When every member is down: the game-over screen, then the main menu. */
public class DefeatTest {
	@Test
	public void defeatShowsGameOverThenTheMainMenu() throws Exception {
		Game.newGame();
		for (int i = 0; i < 3; i++) {
			Game.set("canvas.gameSession.party." + i + ".hitPoints", 1);
			Game.set("canvas.gameSession.party." + i + ".defense", 0);
		}
		Game.toFixedBattle();
		Game.waitFor(() -> {
			if (Game.num("canvas.state") == 14) {
				return true;
			}
			if (Game.num("canvas.gameSession.battle.state") == 0) {
				Game.command(1);
			}
			return false;
		}, 60000);
		assertEquals(0, Game.num("canvas.playing"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.state"));
	}
}
