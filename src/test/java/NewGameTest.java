/*
 * Starts a new game and checks its starting data: level 0, the player at tile (10, 10), the three
 * heroes in order, and level objects 0 to 15 each holding its own index. It also checks the HUD
 * labels held in static fields, at least 23 items and 6 enemy types.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game loads level 0 with the party of three on the start marker. */
public class NewGameTest {
	@Test
	public void newGameLoadsLevelZeroWithThePartyOnTheStartMarker() throws Exception {
		Game.newGame();
		assertEquals(0, Game.num("canvas.gameSession.currentLevel"));
		assertEquals(10, Game.num("canvas.gameSession.player.tileX"));
		assertEquals(10, Game.num("canvas.gameSession.player.tileY"));
		assertEquals("Lanfeust", Game.get("canvas.gameSession.party.0.text"));
		assertEquals("Cian", Game.get("canvas.gameSession.party.1.text"));
		assertEquals("Cixi", Game.get("canvas.gameSession.party.2.text"));
		for (int i = 0; i < 16; i++) {
			assertEquals(i, Game.num("canvas.gameSession.level.objects." + i + ".index"));
		}
		// Each HUD slot must equal the matching GameController label, as read from the static
		// fields through the game's class loader.
		assertEquals(Game.stat("GameController", "manageLabel"), Game.stat("Screen", "hudLeft"));
		assertEquals(Game.stat("GameController", "menuLabel"), Game.stat("Screen", "hudRight"));
		assertTrue(Game.num("canvas.gameSession.items.size") >= 23);
		assertEquals(6, Game.num("canvas.gameSession.enemyTypes.size"));
	}
}
