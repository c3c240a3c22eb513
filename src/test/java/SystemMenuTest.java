/*
 * Opens the right soft key menu in the village and in level 4 and checks the canvas state each
 * entry leads to. Save is refused in level 4 with state 15, and FIRE returns to the menu at state
 * 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Right soft key: resume, save (refused on level 4), back to the main menu, quit. */
public class SystemMenuTest {
	static void systemMenu(int entry) throws Exception {
		Game.press(Game.SOFT_RIGHT);
		assertEquals(8, Game.num("canvas.state"));
		// Four UP presses put the cursor on the first entry from any start, as long as it stops
		// there, so entry counts down from the top.
		for (int i = 0; i < 4; i++) {
			Game.press(Game.UP);
		}
		for (int i = 0; i < entry; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	@Test
	public void resumeSaveRefusedOnLevel4MainMenuAndQuit() throws Exception {
		Game.newGame();
		systemMenu(2);
		assertEquals(-1, Game.num("canvas.state"));
		Game.walk(Game.LEFT, Game.LEFT);
		Game.press(Game.FIRE);
		Game.walk(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.UP);
		Game.talkToElder();
		Game.walk(Game.LEFT, Game.UP, Game.UP, Game.UP, Game.UP);
		Game.throughNorthDoor();
		systemMenu(1);
		assertEquals(15, Game.num("canvas.state"));
		Game.press(Game.FIRE);
		assertEquals(8, Game.num("canvas.state"));

		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.state"));
		Game.choose(6);
		assertEquals(9, Game.num("canvas.state"));
	}
}
