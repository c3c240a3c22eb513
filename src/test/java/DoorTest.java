/*
 * Walks from the start to the north door three times: before the elder's talk, after it without
 * the key, and with the key picked up from the spot west of the start. lockedDoorEvent checks that
 * the push leaves the player on level 0 with the script's defender index at 11, then runs that
 * script out. After coming back from level 4, a second entry checks that the level's first-visit
 * event stays done, so scripted stays 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The north door starts its locked-door event until the elder has spoken and the old key is held,
 * then leads to level 4, whose first-visit event speaks once, and back.
 */
public class DoorTest {
	static void lockedDoorEvent() throws Exception {
		Game.talk(Game.UP);
		assertEquals(0, Game.num("canvas.gameSession.currentLevel"));
		assertEquals(11, Game.num("canvas.gameSession.state.defender.index"));
		Game.runScript();
	}

	@Test
	public void doorNeedsTheTalkAndTheKeyThenLeadsToLevel4AndBack() throws Exception {
		Game.newGame();
		Game.walk(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP);
		lockedDoorEvent();

		Game.walk(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT);
		Game.talkToElder();
		Game.walk(Game.LEFT, Game.UP, Game.UP, Game.UP, Game.UP);
		lockedDoorEvent();

		Game.walk(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.LEFT, Game.LEFT);
		// Five steps down and two left land on the key spot two tiles west of the start, and FIRE
		// closes its pickup message.
		Game.press(Game.FIRE);
		Game.walk(Game.RIGHT, Game.RIGHT, Game.UP, Game.UP, Game.UP, Game.UP, Game.UP);
		Game.throughNorthDoor();
		assertEquals(10, Game.num("canvas.gameSession.player.tileY"));
		assertTrue(((Vector[]) Game.get("canvas.gameSession.doneIds"))[4].contains(2));

		Game.backToVillage();
		assertEquals(10, Game.num("canvas.gameSession.player.tileX"));
		assertEquals(6, Game.num("canvas.gameSession.player.tileY"));
		Game.walk(Game.UP);
		Game.push(Game.UP);
		Game.waitFor(() -> Game.num("canvas.gameSession.currentLevel") == 4 && Game.num("canvas.gameSession.fadeStep") == -1, 10000);
		assertEquals(0, Game.num("canvas.gameSession.scripted"));
	}
}
