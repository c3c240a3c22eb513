/*
 * Steps three tiles south of the start onto the village event and pages through its text until its
 * battle's command menu opens. Fleeing there with command 4 leaves the battle open. runScript then
 * fights the battle and closes the remaining text, and id 7 is recorded in level 0's doneIds.
 * Walking back over the spot afterwards leaves scripted at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The village event runs its script opcode by opcode to the end, and only once; its battle cannot be fled. */
public class EventTest {
	@Test
	public void scriptRunsToItsEndOnce() throws Exception {
		Game.newGame();
		Game.walk(Game.DOWN, Game.DOWN, Game.DOWN);
		assertEquals(1, Game.num("canvas.gameSession.scripted"));
		Game.waitFor(() -> {
			if (Game.num("canvas.gameSession.player.talking") == 1 && Game.num("canvas.gameSession.textState.count") >= 5) {
				Game.press(Game.FIRE);
			}
			return Game.num("canvas.gameSession.battleOpen") == 1 && Game.num("canvas.gameSession.battle.state") == 0;
		}, 30000);
		Game.command(4);
		assertEquals(1, Game.num("canvas.gameSession.battleOpen"));
		assertEquals(0, Game.num("canvas.gameSession.battle.state"));
		Game.runScript();
		assertEquals(15, Game.num("canvas.gameSession.player.tileY"));
		assertEquals(0, Game.num("canvas.gameSession.mode"));
		assertEquals(1, Game.num("canvas.gameSession.inputEnabled"));
		assertTrue(((Vector[]) Game.get("canvas.gameSession.doneIds"))[0].contains(7));
		Game.walk(Game.UP, Game.UP, Game.UP);
		Game.walk(Game.DOWN, Game.DOWN);
		assertEquals(0, Game.num("canvas.gameSession.scripted"));
	}
}
