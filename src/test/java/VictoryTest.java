/*
 * Wins the fixed battle with experience set to 199, then checks the level up, the reward and the
 * cleared collision cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A won battle: experience, a level up with its text, a reward, and the battle's cells cleared. */
public class VictoryTest {
	@Test
	public void victoryGivesExperienceLevelUpRewardAndClearsTheCells() throws Exception {
		Game.newGame();
		Game.set("canvas.gameSession.player.experience", 199);
		int maxHp = Game.num("canvas.gameSession.player.maxHitPoints");
		Game.toFixedBattle();
		// Presses FIRE only in battle states 0 and 6, until the player reaches level 2.
		Game.waitFor(() -> {
			int state = Game.num("canvas.gameSession.battle.state");
			if (state == 0 || state == 6) {
				Game.press(Game.FIRE);
			}
			return Game.num("canvas.gameSession.player.level") == 2;
		}, 20000);
		assertTrue(Game.num("canvas.gameSession.battle.textTimer") > 0);
		// Max hit points grow by half, rounded down: 40 becomes 60 and 41 becomes 61.
		assertEquals(maxHp + maxHp / 2, Game.num("canvas.gameSession.player.maxHitPoints"));
		Game.fight();
		assertTrue(Game.num("canvas.gameSession.monsters.1.experience") > 0);
		assertTrue(Game.num("canvas.gameSession.player.inventory.size") + Game.num("canvas.gameSession.player.equipment.size")
				+ Game.num("canvas.gameSession.player.coins") > 0);
		int[][] cells = (int[][]) Game.stat("LevelLoader", "collisionMap");
		// The 5 by 5 block around the village battle object at tile (16, 10) must read -1.
		for (int x = 14; x <= 18; x++) {
			for (int y = 8; y <= 12; y++) {
				assertEquals(-1, cells[x][y]);
			}
		}
	}
}
