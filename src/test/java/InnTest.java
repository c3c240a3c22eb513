/*
 * Opens the inn by pushing down from two tiles west and one south of the start. With 10 coins,
 * FIRE closes the inn and changes nothing. With 11 coins it fills the player's hit points and the
 * first monsters entry's magic points and leaves 1 coin, so 10 was charged. A fade then runs and
 * ends on level 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The inn heals everyone and charges only with more money than its price. */
public class InnTest {
	@Test
	public void innHealsOnlyWithMoreMoneyThanItsPrice() throws Exception {
		Game.newGame();
		Game.set("canvas.gameSession.player.hitPoints", 3);
		Game.set("canvas.gameSession.monsters.0.magicPoints", 1);
		Game.set("canvas.gameSession.player.coins", 10);
		Game.walk(Game.DOWN, Game.LEFT, Game.LEFT);
		Game.push(Game.DOWN);
		assertEquals(1, Game.num("canvas.gameSession.innOpen"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.gameSession.innOpen"));
		assertEquals(3, Game.num("canvas.gameSession.player.hitPoints"));
		assertEquals(10, Game.num("canvas.gameSession.player.coins"));

		Game.set("canvas.gameSession.player.coins", 11);
		Game.push(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(Game.num("canvas.gameSession.player.maxHitPoints"), Game.num("canvas.gameSession.player.hitPoints"));
		assertEquals(Game.num("canvas.gameSession.monsters.0.maxMagicPoints"), Game.num("canvas.gameSession.monsters.0.magicPoints"));
		assertEquals(1, Game.num("canvas.gameSession.player.coins"));
		Game.waitFor(() -> Game.num("canvas.gameSession.fadeStep") == -1, 5000);
		assertEquals(0, Game.num("canvas.gameSession.currentLevel"));
	}
}
