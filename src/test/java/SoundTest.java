/*
 * Checks which music player is started as the game goes from the main menu into a level, and as
 * the star key and the main menu's sound entry switch music off and on. The players array is read
 * by reflection from the canvas's music object. The level track is waited for because it only
 * starts once the level has loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music through the ALSA null device (stubs/asound.conf). */
public class SoundTest {
	static Player track(int i) throws Exception {
		// players is not public, so setAccessible opens it. In this test, index 0 is the menu
		// track and index 2 is the level track.
		java.lang.reflect.Field f = Game.get("canvas.music").getClass().getDeclaredField("players");
		f.setAccessible(true);
		return ((Player[]) f.get(Game.get("canvas.music")))[i];
	}

	static boolean playing(int i) throws Exception {
		return track(i).getState() == Player.STARTED;
	}

	@Test
	public void levelTrackPlaysAndTheSoundEntryAndStarSwitchIt() throws Exception {
		Game.toMainMenu();
		assertTrue(playing(0));
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.state") == -1 && Game.get("canvas.gameSession.player") != null, 20000);
		Game.waitFor(() -> playing(2), 5000);
		assertFalse(playing(0));
		assertEquals(2, ((Number) Game.stat("MusicPlayer", "currentTrack")).intValue());

		Game.press(Game.STAR);
		assertEquals(0, Game.num("canvas.music.enabled"));
		Game.press(Game.STAR);
		assertEquals(1, Game.num("canvas.music.enabled"));

		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.state") == 0, 5000);
		Game.choose(3);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("canvas.music.enabled"));
		assertFalse(playing(2));

		Game.choose(3);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("canvas.music.enabled"));
		// Turning music back on from the menu does not restart the level track; it plays again
		// only after choose(0) leaves the menu.
		assertFalse(playing(2));
		Game.choose(0);
		Game.waitFor(() -> playing(2), 20000);
	}
}
