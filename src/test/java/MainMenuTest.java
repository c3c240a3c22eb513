/*
 * Starts one emulated program for the whole class, so the tests share it and each must leave the
 * canvas in state 0 for the next; backAtMainMenu waits for that. Each test picks an entry with
 * Game.choose, checks the state it opens, then answers with DOWN and FIRE, FIRE or the right soft
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu entries that come back to the main menu; one game runs through all of them. */
public class MainMenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu();
	}

	static void backAtMainMenu() throws Exception {
		Game.waitFor(() -> Game.num("canvas.state") == 0, 5000);
	}

	@Test
	public void continueWithNoSaveABrokenSaveOrNoReturnsToTheMainMenu() throws Exception {
		// Continue opens state 13, and each of three answers must return to the menu: DOWN then
		// FIRE, FIRE alone, and the right soft key.
		Game.choose(1);
		assertEquals(13, Game.num("canvas.state"));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		backAtMainMenu();
		Game.choose(1);
		Game.press(Game.FIRE);
		backAtMainMenu();
		Game.choose(1);
		Game.press(Game.SOFT_RIGHT);
		backAtMainMenu();

		// A save that does not match the layout (level 99 with one done id) is refused, not frozen.
		Class<?> store = Game.midlet.getClass().getClassLoader().loadClass("PersistenceManager");
		// selectStore runs before the writes so they land in that store. The continue attempt then
		// reads them, and suspended at 0 shows the canvas was not left halted.
		store.getMethod("selectStore", String.class).invoke(null, "Lanfeust");
		store.getMethod("writeInt", int.class, int.class).invoke(null, 0, 99);
		store.getMethod("writeInt", int.class, int.class).invoke(null, 4, 1);
		Game.choose(1);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		backAtMainMenu();
		assertEquals(0, Game.num("canvas.suspended"));
	}

	@Test
	public void creditsAndBack() throws Exception {
		Game.choose(4);
		assertEquals(17, Game.num("canvas.state"));
		Game.press(Game.FIRE);
		assertEquals(17, Game.num("canvas.state"));
		Game.press(Game.SOFT_RIGHT);
		backAtMainMenu();
	}

	@Test
	public void moreGamesNoOrSoftKeyReturns() throws Exception {
		Game.choose(5);
		assertEquals(16, Game.num("canvas.state"));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		backAtMainMenu();
		Game.choose(5);
		Game.press(Game.SOFT_RIGHT);
		backAtMainMenu();
		assertFalse(Game.exited());
	}

	@Test
	public void quitNoReturns() throws Exception {
		Game.choose(6);
		assertEquals(9, Game.num("canvas.state"));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		backAtMainMenu();
		assertFalse(Game.exited());
	}
}
