import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RPGEngine in MicroEmulator (headless, fresh record store), sends keys through the
 * emulated display and reads the game's own objects by reflection.
 */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

	public static MIDlet midlet;

	public static void start() throws Exception {
		start("--rms", "memory");
	}

	/** Starts with the given record store option: "--rms", "memory" or "--rms", "file" (under user.home). */
	public static void start(String... rms) throws Exception {
		java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(rms));
		args.addAll(java.util.Arrays.asList("--appclasspath", "target/classes", "RPGEngine"));
		new Thread(() -> Headless.main(args.toArray(new String[0]))).start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 20000);
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(() -> get("canvas") != null && Boolean.TRUE.equals(get("canvas.started")), 30000);
	}

	/** Title screen, then fire: the main menu. */
	public static void toMainMenu(String... rms) throws Exception {
		if (rms.length == 0) {
			start();
		} else {
			start(rms);
		}
		waitFor(() -> num("canvas.frameCounter") > 9, 10000);
		press(FIRE);
		waitFor(() -> num("canvas.state") == 0, 5000);
	}

	/** Main menu entry 0: level 0 with the party. */
	public static void newGame() throws Exception {
		toMainMenu();
		press(FIRE);
		waitFor(() -> num("canvas.state") == -1 && get("canvas.gameSession.player") != null && num("canvas.gameSession.party.size") == 3, 20000);
		waitFor(() -> num("canvas.gameSession.messageTimer") == 0, 10000);
	}

	/** Main menu entry 0 to 6: the cursor goes to the top, then down to the entry, and fire. */
	public static void choose(int entry) throws Exception {
		for (int i = 0; i < 7; i++) {
			press(UP);
		}
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Walks one tile per key. */
	public static void walk(int... keys) throws Exception {
		for (int key : keys) {
			step(key);
		}
	}

	/** Pushes against a cell that the player cannot enter. */
	public static void push(int key) throws Exception {
		hold(key, 200);
		Thread.sleep(100);
	}

	/** Attacks the first enemy with every hero until the battle is over. */
	public static void fight() throws Exception {
		waitFor(() -> {
			if (num("canvas.gameSession.battleOpen") == 0) {
				return true;
			}
			int state = num("canvas.gameSession.battle.state");
			if (state == 0 && num("canvas.gameSession.battle.cursor") != 0) {
				press(RIGHT);
			} else if (state == 0 || state == 6) {
				press(FIRE);
			}
			return false;
		}, 120000);
	}

	/** From the start, west over both pickup spots, the old key and then a potion, closing each message. */
	public static void pickUpKeyAndPotion() throws Exception {
		walk(LEFT, LEFT);
		press(FIRE);
		walk(LEFT);
		press(FIRE);
	}

	/** Pushes into a speaker and waits for the text box to show. */
	public static void talk(int key) throws Exception {
		push(key);
		waitFor(() -> num("canvas.gameSession.player.talking") == 1 && num("canvas.gameSession.textState.count") >= 5, 3000);
	}

	/** Standing west of the elder: his four pages, after which the north door opens. */
	public static void talkToElder() throws Exception {
		talk(RIGHT);
		for (int i = 0; i < 4; i++) {
			press(FIRE);
		}
	}

	/** From the tile below the north door: through it to the cave, where its first-visit event may speak. */
	public static void throughNorthDoor() throws Exception {
		push(UP);
		waitFor(() -> num("canvas.gameSession.currentLevel") == 4 && num("canvas.gameSession.fadeStep") == -1, 10000);
		runScript();
	}

	/** From the cave's start: north through its door, back below the village's north door. */
	public static void backToVillage() throws Exception {
		walk(UP, UP, UP, UP, UP);
		push(UP);
		waitFor(() -> num("canvas.gameSession.currentLevel") == 0 && num("canvas.gameSession.fadeStep") == -1, 10000);
	}

	/** Walks east from the start into the village's fixed battle and waits for the command menu. */
	public static void toFixedBattle() throws Exception {
		walk(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		push(RIGHT);
		waitFor(() -> num("canvas.gameSession.battleOpen") == 1 && num("canvas.gameSession.battle.state") == 0, 10000);
	}

	/** In the battle's command menu, moves the cursor to a command and chooses it. */
	public static void command(int cursor) throws Exception {
		waitFor(() -> num("canvas.gameSession.battle.state") == 0, 30000);
		while (num("canvas.gameSession.battle.cursor") != cursor) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/** Closes each text box and fights each battle until the running script ends. */
	public static void runScript() throws Exception {
		waitFor(() -> {
			if (num("canvas.gameSession.battleOpen") == 1) {
				fight();
			} else if (num("canvas.gameSession.player.talking") == 1 && num("canvas.gameSession.textState.count") >= 5) {
				press(FIRE);
			}
			return num("canvas.gameSession.scripted") == 0;
		}, 120000);
	}

	public static boolean exited() {
		try {
			return MIDletBridge.getMIDletAccess(midlet) == null || display() == null;
		} catch (RuntimeException e) {
			return true;
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public static void press(int key) throws Exception {
		hold(key, 40);
		Thread.sleep(60);
	}

	public static void hold(int key, long ms) throws Exception {
		display().keyPressed(key);
		Thread.sleep(ms);
		if (!exited()) {
			display().keyReleased(key);
		}
	}

	/** Holds a direction until the player has moved one tile. */
	public static void step(int key) throws Exception {
		int x = num("canvas.gameSession.player.tileX"), y = num("canvas.gameSession.player.tileY");
		display().keyPressed(key);
		try {
			waitFor(() -> num("canvas.gameSession.player.tileX") != x || num("canvas.gameSession.player.tileY") != y, 2000);
		} finally {
			display().keyReleased(key);
		}
		waitFor(() -> !Boolean.TRUE.equals(get("canvas.gameSession.player.moving")), 2000);
	}

	public static Object get(String path) {
		return get(midlet, path);
	}

	/** Follows a dotted path of fields; a number picks a Vector element. */
	public static Object get(Object o, String path) {
		try {
			for (String name : path.split("\\.")) {
				if (o == null) {
					return null;
				}
				if (o instanceof java.util.Vector && name.equals("size")) {
					o = ((java.util.Vector) o).size();
				} else if (Character.isDigit(name.charAt(0))) {
					o = ((java.util.Vector) o).elementAt(Integer.parseInt(name));
				} else {
					o = field(o.getClass(), name).get(o);
				}
			}
			return o;
		} catch (Exception e) {
			throw new RuntimeException(path, e);
		}
	}

	public static int num(String path) {
		Object o = get(path);
		return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
	}

	public static void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		Object owner = dot < 0 ? midlet : get(path.substring(0, dot));
		field(owner.getClass(), path.substring(dot + 1)).set(owner, value);
	}

	/** A static field of a game class. */
	public static Object stat(String className, String name) throws Exception {
		return field(midlet.getClass().getClassLoader().loadClass(className), name).get(null);
	}

	static Field field(Class c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!Boolean.TRUE.equals(safely(condition))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; " + snapshot());
			}
			Thread.sleep(20);
		}
	}

	static String snapshot() {
		StringBuilder b = new StringBuilder();
		for (String path : new String[] {"canvas.state", "canvas.gameSession.scripted", "canvas.gameSession.state.selectedIndex",
				"canvas.gameSession.battleOpen", "canvas.gameSession.battle.state", "canvas.gameSession.player.talking",
				"canvas.gameSession.player.tileX", "canvas.gameSession.player.tileY", "canvas.gameSession.fadeStep", "canvas.keyHeld", "canvas.gameSession.textState.level", "canvas.gameSession.textState.firstLine", "canvas.gameSession.state.defender"}) {
			b.append(path.substring(path.lastIndexOf('.') + 1)).append('=').append(safelyGet(path)).append(' ');
		}
		return b.toString();
	}

	static Object safelyGet(String path) {
		try {
			return get(path);
		} catch (RuntimeException e) {
			return "?";
		}
	}

	static Object safely(Callable<Boolean> c) {
		try {
			return c.call();
		} catch (Exception e) {
			return null;
		}
	}
}
