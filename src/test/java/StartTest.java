import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Splash, title with its start menu, then the main menu and its cursor. */
public class StartTest {
	@Test
	public void titleThenMainMenuWhoseCursorStopsAtBothEnds() throws Exception {
		Game.toMainMenu();
		assertEquals(0, Game.num("canvas.mainMenu.selected"));
		Game.press(Game.UP);
		assertEquals(0, Game.num("canvas.mainMenu.selected"));
		for (int i = 0; i < 9; i++) {
			Game.press(Game.DOWN);
		}
		assertEquals(6, Game.num("canvas.mainMenu.selected"));
		Game.press(Game.UP);
		assertEquals(5, Game.num("canvas.mainMenu.selected"));
	}
}
