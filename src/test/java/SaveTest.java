/*
 * Checks a save against one file record store in a temporary home directory, in two runs. The test
 * starts this class's main in a child JVM, which plays, sets the coins and the first monsters
 * entry's hit points to known values and uses the in-game menu. The child then continues from the
 * main menu and exits 0 once continueSavedGame's checks pass. The parent then starts the program
 * itself in the same home and runs the same checks on what the child left on disk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * Save, then continue: in the same run (in a child JVM that then stops) and after starting the
 * program again (here), with the same record store.
 */
public class SaveTest {
	/** The child run: play a little, save, continue in the same run, and exit 0 if all came back. */
	public static void main(String[] args) throws Exception {
		// user.home is set before the emulator starts, so the file record store goes under the
		// temporary directory passed in.
		System.setProperty("user.home", args[0]);
		Game.toMainMenu("--rms", "file");
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.state") == -1 && Game.num("canvas.gameSession.party.size") == 3, 20000);
		Game.waitFor(() -> Game.num("canvas.gameSession.messageTimer") == 0, 10000);
		Game.pickUpKeyAndPotion();
		Game.walk(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.UP);
		Game.talkToElder();
		Game.walk(Game.DOWN, Game.LEFT, Game.DOWN, Game.DOWN, Game.DOWN);
		Game.runScript();
		Game.set("canvas.gameSession.player.coins", 42);
		Game.set("canvas.gameSession.monsters.0.hitPoints", 7);
		// The right soft key menu is used twice: DOWN then FIRE ends back in play (state -1), and
		// UP then FIRE goes to the main menu, where continueSavedGame picks up.
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.state") == -1, 10000);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		continueSavedGame();
		System.exit(0);
	}

	/**
	 * Continues through main menu entry 1 with UP and FIRE, and waits until play runs unsuspended
	 * with three members. It then checks the values the child set and its progress: position (10,
	 * 15) after the village event, the key and potion, event id 7 done, trigger 1 recorded and the
	 * key spot's collision cell still -1.
	 */
	static void continueSavedGame() throws Exception {
		Game.waitFor(() -> Game.num("canvas.state") == 0, 5000);
		Game.choose(1);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("canvas.state") == -1 && Game.num("canvas.suspended") == 0 && Game.num("canvas.gameSession.party.size") == 3, 20000);
		assertEquals(0, Game.num("canvas.gameSession.currentLevel"));
		assertEquals(10, Game.num("canvas.gameSession.player.tileX"));
		assertEquals(15, Game.num("canvas.gameSession.player.tileY"));
		assertEquals(42, Game.num("canvas.gameSession.player.coins"));
		assertEquals(0, Game.num("canvas.gameSession.mode"));
		assertEquals(7, Game.num("canvas.gameSession.monsters.0.hitPoints"));
		assertEquals(12, Game.num("canvas.gameSession.player.keyItems.0.index"));
		assertEquals(1, Game.num("canvas.gameSession.player.inventory.0.index"));
		assertEquals("Cixi", Game.get("canvas.gameSession.party.2.text"));
		assertTrue(((Vector[]) Game.get("canvas.gameSession.doneIds"))[0].contains(7));
		assertTrue(((Vector[]) Game.get("canvas.gameSession.triggerIds"))[0].contains(1));
		assertEquals(-1, ((int[][]) Game.stat("LevelLoader", "collisionMap"))[8][10]);
	}

	@Test
	public void saveThenContinueInTheSameRunAndAfterARestart() throws Exception {
		File home = Files.createTempDirectory("rms").toFile();
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dsun.reflect.inflationThreshold=2147483647", "-Djava.awt.headless=true",
				"-XX:CompileCommand=quiet", "-XX:CompileCommand=exclude,GameCanvas::run",
				"-cp", System.getProperty("java.class.path"), "SaveTest", home.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/SaveTest-child.txt")).start();
		// waitFor returns false if 180 seconds pass first, which fails here before exitValue is
		// read; exitValue would throw on a process still running.
		assertTrue(child.waitFor(180, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());

		System.setProperty("user.home", home.getPath());
		Game.toMainMenu("--rms", "file");
		continueSavedGame();
	}
}
