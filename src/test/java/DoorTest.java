import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The north door starts its locked-door event until the elder has spoken, then leads to level 4 and back. */
public class DoorTest {
	@Test
	public void doorOpensAfterTheTalkAndLeadsToLevel4AndBack() throws Exception {
		Game.newGame();
		Game.walk(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP);
		Game.push(Game.UP);
		assertEquals(0, Game.num("canvas.gameSession.currentLevel"));
		Game.waitFor(() -> Game.num("canvas.gameSession.player.dead") == 1 && Game.num("canvas.gameSession.textState.count") >= 5, 3000);
		assertEquals(11, Game.num("canvas.gameSession.state.defender.index"));
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.gameSession.scripted") == 0, 3000);

		Game.walk(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT);
		Game.talkToElder();
		Game.walk(Game.LEFT, Game.UP, Game.UP, Game.UP, Game.UP);
		Game.push(Game.UP);
		Game.waitFor(() -> Game.num("canvas.gameSession.currentLevel") == 4 && Game.num("canvas.gameSession.fadeStep") == -1, 10000);
		assertEquals(10, Game.num("canvas.gameSession.player.tileY"));

		Game.walk(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP);
		Game.push(Game.UP);
		Game.waitFor(() -> Game.num("canvas.gameSession.currentLevel") == 0 && Game.num("canvas.gameSession.fadeStep") == -1, 10000);
		assertEquals(10, Game.num("canvas.gameSession.player.tileX"));
		assertEquals(6, Game.num("canvas.gameSession.player.tileY"));
	}
}
