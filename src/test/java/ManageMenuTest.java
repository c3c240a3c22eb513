/*
 * Picks up the key and potion, adds items entry 2 to the player's equipment and lowers hit points
 * to 30, then opens the manage menu with the left soft key. The menu cursor's parity picks the
 * screen: an even cursor opens menuState 1, where items are used, and an odd one opens menuState
 * 2, where members are picked.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Left soft key: the items screen uses a potion or a shield on a member; the party screen picks three. */
public class ManageMenuTest {
	/**
	 * Reads a party member's text field, which the assertions compare with hero names.
	 */
	static String member(int i) {
		return (String) Game.get("canvas.gameSession.party." + i + ".text");
	}

	@Test
	public void itemsAndPartyScreens() throws Exception {
		Game.newGame();
		Game.pickUpKeyAndPotion();
		((Vector) Game.get("canvas.gameSession.player.equipment")).addElement(Game.get("canvas.gameSession.items.2"));
		Game.set("canvas.gameSession.player.hitPoints", 30);
		int max = Game.num("canvas.gameSession.player.maxHitPoints");

		Game.press(Game.SOFT_LEFT);
		assertEquals(1, Game.num("canvas.gameSession.menuOpen"));
		while (Game.num("canvas.gameSession.menuCursor") % 2 != 0) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("canvas.gameSession.menuState"));
		Game.press(Game.FIRE);
		assertEquals(3, Game.num("canvas.gameSession.menuState"));
		// UP moves the member cursor to 4, and FIRE there uses the potion on the player, restoring
		// maxHitPoints and emptying the inventory.
		Game.press(Game.UP);
		assertEquals(4, Game.num("canvas.gameSession.memberCursor"));
		Game.press(Game.FIRE);
		assertEquals(max, Game.num("canvas.gameSession.player.hitPoints"));
		assertEquals(0, Game.num("canvas.gameSession.player.inventory.size"));
		assertEquals(1, Game.num("canvas.gameSession.menuState"));

		int defense = Game.num("canvas.gameSession.player.defense");
		Game.press(Game.FIRE);
		assertEquals(3, Game.num("canvas.gameSession.menuState"));
		Game.press(Game.FIRE);
		// Using the added equipment raises the player's defense by exactly 2 and removes it from
		// equipment.
		assertEquals(defense + 2, Game.num("canvas.gameSession.player.defense"));
		assertEquals(0, Game.num("canvas.gameSession.player.equipment.size"));

		Game.press(Game.SOFT_LEFT);
		assertEquals(0, Game.num("canvas.gameSession.menuState"));
		while (Game.num("canvas.gameSession.menuCursor") % 2 == 0) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		assertEquals(2, Game.num("canvas.gameSession.menuState"));
		Game.press(Game.FIRE);
		assertEquals("Lanfeust", member(0));
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals("Nicolede", member(0));
		assertEquals(3, Game.num("canvas.gameSession.party.size"));
		Game.press(Game.FIRE);
		assertEquals("Cian", member(1));
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, Game.num("canvas.gameSession.menuOpen"));
	}
}
