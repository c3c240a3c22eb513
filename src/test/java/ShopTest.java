/*
 * Drives the shop through the Game helper: it opens the shop tile, tries to buy with no coins and
 * then with 30, moves the goods cursor across its wrap and the skipped key slots, sells one item
 * and closes the shop. Each check reads a session field by its path.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shop: buy with enough money only, sell for the full price, skip empty slots and keys. */
public class ShopTest {
	static int money() {
		return Game.num("canvas.gameSession.player.coins");
	}

	static int cursor() {
		return Game.num("canvas.gameSession.menuCursor");
	}

	@Test
	public void buySellAndCursorRules() throws Exception {
		Game.newGame();
		Game.walk(Game.RIGHT, Game.DOWN, Game.RIGHT);
		Game.push(Game.DOWN);
		assertEquals(1, Game.num("canvas.gameSession.shopOpen"));
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("canvas.gameSession.menuState"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.gameSession.player.inventory.size"));

		Game.set("canvas.gameSession.player.coins", 30);
		// With 30 coins, two buys spend everything, so the third FIRE leaves the inventory at two
		// items.
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(0, money());
		Game.press(Game.FIRE);
		assertEquals(2, Game.num("canvas.gameSession.player.inventory.size"));

		// From slot 0, UP wraps to 21 because slot 22 holds a key item. Nine more presses go 20 to
		// 13 in eight steps, then jump over key slot 12 to 11.
		Game.press(Game.UP);
		assertEquals(21, cursor());
		for (int i = 0; i < 9; i++) {
			Game.press(Game.UP);
		}
		assertEquals(11, cursor());
		Game.press(Game.DOWN);
		assertEquals(13, cursor());

		Game.press(Game.SOFT_LEFT);
		assertEquals(0, Game.num("canvas.gameSession.menuState"));
		while (cursor() != 1) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		assertEquals(2, Game.num("canvas.gameSession.menuState"));
		Game.press(Game.FIRE);
		assertEquals(15, money());
		assertEquals(1, Game.num("canvas.gameSession.player.inventory.size"));
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, Game.num("canvas.gameSession.shopOpen"));
	}
}
