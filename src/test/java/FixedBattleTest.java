import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The village's fixed battle, and the follow-up event it names. */
public class FixedBattleTest {
	@Test
	public void fixedBattleThenItsFollowUpEvent() throws Exception {
		Game.newGame();
		Game.toFixedBattle();
		assertEquals(8, Game.num("canvas.gameSession.dialog.stage.index"));
		assertEquals(2, ((int[]) Game.get("canvas.gameSession.dialog.stage.colors")).length);
		Game.fight();
		Game.waitFor(() -> Game.num("canvas.gameSession.player.dead") == 1 && Game.num("canvas.gameSession.textState.count") >= 5, 5000);
		assertEquals(1, Game.num("canvas.gameSession.scripted"));
		assertEquals(12, Game.num("canvas.gameSession.state.defender.index"));
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.gameSession.scripted") == 0, 5000);
	}
}
