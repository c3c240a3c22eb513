/*
 * Takes the key, triggers the village event below the start and runs it out. It then holds UP, UP,
 * DOWN, DOWN in 120 ms presses, up to 120 of them, until a battle opens. The stage must hold one
 * or two enemy ids from 0 to 5 other than 2, at level 1 and variant 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Once the village event has woken the monsters, walking meets one or two; the old key makes them stronger. */
public class RandomBattleTest {
	@Test
	public void walkingMeetsRandomEnemiesOfRaisedLevel() throws Exception {
		Game.newGame();
		Game.walk(Game.LEFT, Game.LEFT);
		Game.press(Game.FIRE);
		Game.walk(Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.DOWN);
		Game.runScript();
		for (int i = 0; i < 120 && Game.num("canvas.gameSession.battleOpen") == 0; i++) {
			Game.hold(i % 4 < 2 ? Game.UP : Game.DOWN, 120);
		}
		assertEquals(1, Game.num("canvas.gameSession.battleOpen"));
		int[] colors = (int[]) Game.get("canvas.gameSession.battle.stage.enemyIds");
		assertTrue(colors.length == 1 || colors.length == 2);
		for (int c : colors) {
			assertTrue(c >= 0 && c <= 5 && c != 2);
		}
		assertEquals(1, Game.num("canvas.gameSession.battle.stage.level"));
		assertEquals(0, Game.num("canvas.gameSession.battle.stage.variant"));
		Game.fight();
	}
}
