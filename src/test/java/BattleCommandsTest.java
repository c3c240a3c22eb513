/*
 * Plays one round of the fixed battle and then flees, reading the battle's fields by reflection.
 * Each Game.command waits for battle state 0 first, so it also waits out the previous actor's
 * turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Attack, defend, skill (refused without MP), item and flee; the enemies strike back. */
public class BattleCommandsTest {
	/**
	 * Total hit points of party members 0 to 2. Game.newGame only returns once the party has
	 * exactly three members, so all three indexes exist.
	 */
	static int partyHp() {
		int hp = 0;
		for (int i = 0; i < 3; i++) {
			hp += Game.num("canvas.gameSession.party." + i + ".hitPoints");
		}
		return hp;
	}

	@Test
	public void commandsOfOneRoundAndFlee() throws Exception {
		Game.newGame();
		Game.pickUpKeyAndPotion();
		Game.walk(Game.RIGHT, Game.RIGHT, Game.RIGHT);
		// With no magic points, command 2 for the first hero is refused: the state stays 0, a
		// flash timer starts and the turn stays with hero 0.
		Game.set("canvas.gameSession.player.magicPoints", 0);
		Game.toFixedBattle();
		int hp = partyHp();

		Game.command(2);
		assertEquals(0, Game.num("canvas.gameSession.battle.state"));
		assertTrue(Game.num("canvas.gameSession.battle.flashTimer") > 0);
		assertEquals(0, Game.num("canvas.gameSession.battle.current"));
		Game.command(0);
		Game.press(Game.FIRE);
		Game.command(1);
		assertEquals(2, Game.num("canvas.gameSession.battle.current"));
		Game.command(2);
		Game.press(Game.FIRE);
		// Waiting for state 13 and then state 0 lets the enemies act, so the party's summed hit
		// points can be compared with the total taken before the round.
		Game.waitFor(() -> Game.num("canvas.gameSession.battle.state") == 13, 20000);
		assertEquals(1, Game.num("canvas.gameSession.party.1.active"));
		assertEquals(8, Game.num("canvas.gameSession.party.2.magicPoints"));
		Game.waitFor(() -> Game.num("canvas.gameSession.battle.state") == 0, 20000);
		assertTrue(partyHp() < hp);

		Game.command(3);
		assertEquals(8, Game.num("canvas.gameSession.battle.state"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.gameSession.player.inventory.size"));
		assertEquals(1, Game.num("canvas.gameSession.battle.current"));
		Game.command(3);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.gameSession.battle.state"));
		Game.command(4);
		assertEquals(0, Game.num("canvas.gameSession.battleOpen"));
	}
}
