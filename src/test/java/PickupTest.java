/*
 * Walks onto the key spot two tiles west of the start, where a message locks input and the key
 * goes into keyItems; a push west leaves the player at column 8 until FIRE closes the message. The
 * potion one tile further goes into inventory, and the key spot's collision cell becomes -1. The
 * cell is still -1 after a visit to level 4 and back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pickup spots: message, item filed by type, input locked until fire; a taken key stays taken. */
public class PickupTest {
	/**
	 * Reads the level's static collisionMap, indexed by column and then row.
	 */
	static int cell(int x, int y) throws Exception {
		return ((int[][]) Game.stat("LevelLoader", "collisionMap"))[x][y];
	}

	@Test
	public void pickupsFileTheirItemsAndAKeySpotStaysEmpty() throws Exception {
		Game.newGame();
		Game.walk(Game.LEFT, Game.LEFT);
		assertEquals(1, Game.num("canvas.gameSession.showingMessage"));
		assertEquals(0, Game.num("canvas.gameSession.inputEnabled"));
		assertEquals(12, Game.num("canvas.gameSession.player.keyItems.0.index"));
		Game.push(Game.LEFT);
		assertEquals(8, Game.num("canvas.gameSession.player.tileX"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.gameSession.showingMessage"));
		Game.walk(Game.LEFT);
		assertEquals(14, Game.num("canvas.gameSession.player.inventory.0.type"));
		Game.press(Game.FIRE);
		assertEquals(-1, cell(8, 10));

		Game.walk(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.UP);
		Game.talkToElder();
		Game.walk(Game.LEFT, Game.UP, Game.UP, Game.UP, Game.UP);
		Game.throughNorthDoor();
		Game.backToVillage();
		assertEquals(-1, cell(8, 10));
		assertEquals(3, Game.num("canvas.gameSession.level.objects." + cell(7, 10) + ".index"));
	}
}
