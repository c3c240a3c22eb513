import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The village's fixed battle, and the follow-up event it names. */
public class FixedBattleTest {
	@Test
	public void fixedBattleThenItsFollowUpEvent() throws Exception {
		Game.newGame();
		Game.toFixedBattle();
		assertEquals(8, Game.num("canvas.gameSession.battle.stage.index"));
		assertEquals(2, ((int[]) Game.get("canvas.gameSession.battle.stage.enemyIds")).length);

		// Cixi alone, the others down: her skill on the second enemy is drawn, damage number and all.
		Vector queue = (Vector) Game.get("canvas.gameSession.battle.queue");
		queue.removeElementAt(0);
		queue.removeElementAt(0);
		Game.set("canvas.gameSession.party.2.hitPoints", 999);
		Game.command(2);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.gameSession.battle.damageTimer") > 0, 10000);
		Game.waitFor(() -> Game.num("canvas.gameSession.battle.damageTimer") == 0, 10000);
		assertEquals(10, Game.num("canvas.gameSession.battle.state"));
		// An enemy nearer than the jump's frames: the attack still reaches it and the round goes on.
		Game.waitFor(() -> Game.num("canvas.gameSession.battle.state") == 0, 30000);
		((int[]) Game.get("canvas.gameSession.battle.unitX"))[0] = ((int[]) Game.get("canvas.gameSession.battle.slotX"))[2] + 17;
		Game.command(0);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.gameSession.battle.state") != 10, 10000);
		Game.fight();
		Game.waitFor(() -> Game.num("canvas.gameSession.player.talking") == 1 && Game.num("canvas.gameSession.textState.count") >= 5, 5000);
		assertEquals(1, Game.num("canvas.gameSession.scripted"));
		assertEquals(12, Game.num("canvas.gameSession.state.defender.index"));
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.gameSession.scripted") == 0, 5000);
	}
}
