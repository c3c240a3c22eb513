import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The elder's text box: three lines a page, portraits by marker, closed after the last message. */
public class TalkTest {
	static int page() {
		return Game.num("canvas.gameSession.textState.firstLine");
	}

	@Test
	public void textBoxPagesShowsPortraitsAndCloses() throws Exception {
		Game.newGame();
		Game.walk(Game.RIGHT, Game.UP);
		Game.talk(Game.RIGHT);
		assertTrue(((String[]) Game.get("canvas.gameSession.textState.labels")).length > 3);
		assertEquals(0, page());
		int npcPortrait = Game.num("canvas.gameSession.textState.portrait");
		assertTrue(npcPortrait >= 120);
		Game.press(Game.FIRE);
		assertEquals(3, page());
		Game.press(Game.FIRE);
		assertEquals(0, page());
		assertEquals(1, Game.num("canvas.gameSession.textState.playerSpeaks"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.gameSession.textState.playerSpeaks"));
		assertEquals(-1, Game.num("canvas.gameSession.textState.portrait"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.gameSession.player.talking"));
		assertEquals(1, Game.num("canvas.gameSession.currentTile.flipped"));
		assertTrue(((Vector[]) Game.get("canvas.gameSession.triggerIds"))[0].contains(1));

		// A first line with no space, wider than the box, breaks where it fills the line.
		String word = new String(new char[60]).replace('\0', 'w');
		((Vector) Game.get("canvas.gameSession.level.objects.1.messages")).setElementAt(word, 2);
		Game.talk(Game.RIGHT);
		String[] lines = (String[]) Game.get("canvas.gameSession.textState.labels");
		assertTrue(lines.length > 1 && lines[0].length() > 0);
		assertEquals(word, String.join("", lines));
	}
}
