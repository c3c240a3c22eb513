/*
 * Walks from the start tile and checks the camera, a blocking object and the west wall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The camera follows the player; walls, the map border and a blocking object stop him. */
public class WalkTest {
	static int x() {
		return Game.num("canvas.gameSession.player.tileX");
	}

	@Test
	public void cameraFollowsAndWallsBorderAndObjectsBlock() throws Exception {
		Game.newGame();
		int cameraY = Game.num("canvas.gameSession.camera.y");
		Game.walk(Game.UP, Game.UP, Game.UP);
		assertEquals(7, Game.num("canvas.gameSession.player.tileY"));
		assertTrue(Game.num("canvas.gameSession.camera.y") < cameraY);
		Game.walk(Game.LEFT, Game.LEFT);
		// Pushing left from (8, 7) is stopped by the object at tile (7, 7).
		Game.push(Game.LEFT);
		assertEquals(8, x());
		Game.walk(Game.DOWN);
		while (x() > 1) {
			Game.step(Game.LEFT);
		}
		assertEquals(1, Game.num("canvas.gameSession.camera.x"));
		// The border wall fills column 0, so column 1 is as far west as he gets.
		Game.push(Game.LEFT);
		assertEquals(1, x());
	}
}
