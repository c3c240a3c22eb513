/*
 * Builds both archives in memory and writes each one as a table of offsets followed by the
 * entries' bytes. main creates the fixed sprites first, and the level, enemy and character
 * builders embed their ids. Every addSprite call therefore comes before the sprite count is
 * written and before images.bfs is assembled. The images archive pads its fixed entries up to
 * TILE_OFFSET, so each sprite id equals its entry index.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes src/main/resources/images.bfs and data.bfs: placeholder art (single-colour PNGs), tiny
 * MIDI tracks and the level, item, enemy and character records that LevelLoader reads.
 * Run: java tools/ArchiveGenerator.java src/main/resources
 */
public final class ArchiveGenerator {

	/** First sprite id; GameCanvas.sprites[i] is images entry TILE_OFFSET + i. */
	static final int TILE_OFFSET = 120;
	/**
	 * Tile edge in pixels. Positions are written as tile times T, and each level declares T as its
	 * tile size.
	 */
	static final int T = 16;

	/**
	 * images holds the fixed entries of images.bfs; sprites holds every addSprite picture in id
	 * order and is appended after them.
	 */
	static Vector images = new Vector();
	static Vector sprites = new Vector();

	// sprite indexes, filled by addSprite
	static int floor, wall, npcTile, shopTile, innTile, doorTile, eventTile, battleTile, npcPortrait;
	static int[] itemIcon = new int[4];
	static int[] moverFrames = new int[2];

	/**
	 * Returns the id the new sprite will have in images.bfs: the 1st sprite gets 120, the 10th
	 * gets 129.
	 */
	static int addSprite(int w, int h, int rgb) {
		sprites.addElement(png(w, h, rgb));
		return TILE_OFFSET + sprites.size() - 1;
	}

	/**
	 * Paints every pixel with rgb and encodes the picture as PNG; an encoding failure becomes an
	 * unchecked exception.
	 */
	static byte[] png(int w, int h, int rgb) {
		try {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					image.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** One note held for about half an hour, so a track never ends during play. */
	static byte[] midi(int note) throws IOException {
		// The track holds a note-on at delta 0 with velocity 64, a note-off after the long delta,
		// and the end-of-track meta event.
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] {0, (byte) 0x90, (byte) note, 64});
		// delta 345600 ticks at 96 per quarter and 120 bpm: 30 minutes
		track.write(new byte[] {(byte) 0x95, (byte) 0x8C, 0x00, (byte) 0x80, (byte) note, 0});
		track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		// Standard MIDI header: length 6, format 0, one track, 96 ticks per quarter note, then the
		// track chunk with its byte length.
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(track.size());
		d.write(track.toByteArray());
		return out.toByteArray();
	}

	/**
	 * Writes count + 1 offsets, then the bytes, so entry i spans offset i to offset i + 1. Indexes
	 * past the end of entries keep the last offset and read as empty: with 204 images and a count
	 * of 518, entries 204 to 517 have zero length.
	 */
	static void write(File file, Vector entries, int count) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(count + 1);
		int offset = 0;
		for (int i = 0; i <= count; i++) {
			out.writeInt(offset);
			if (i < entries.size()) {
				offset += ((byte[]) entries.elementAt(i)).length;
			}
		}
		for (int i = 0; i < entries.size(); i++) {
			out.write((byte[]) entries.elementAt(i));
		}
		out.close();
	}

	static void frames(DataOutputStream d, int[] ids) throws IOException {
		d.writeByte(ids.length);
		for (int i = 0; i < ids.length; i++) {
			d.writeShort(ids[i]);
		}
	}

	static int[] four(int w, int h, int rgb) {
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++) {
			ids[i] = addSprite(w, h, rgb + i * 0x101010);
		}
		return ids;
	}

	/**
	 * Common record start: the type byte, the index, a name only for types 10, 3 and 12, then the
	 * position in pixels, so tile (12, 9) is written as (192, 144).
	 */
	static void header(DataOutputStream d, int index, int type, int x, int y) throws IOException {
		d.writeByte(type);
		d.writeShort(index);
		if (type == 10 || type == 3 || type == 12) {
			d.writeUTF(type == 10 ? "start" : type == 3 ? "speaker" : "mover");
		}
		d.writeShort(x * T);
		d.writeShort(y * T);
	}

	static void script(DataOutputStream d, int[] ops) throws IOException {
		for (int i = 0; i < ops.length; i++) {
			d.writeShort(ops[i]);
		}
		d.writeShort(-7);
	}

	/**
	 * The messages follow the header and four fixed fields, and the string end closes the list.
	 */
	static void speaker(DataOutputStream d, int index, int x, int y, boolean solid, String[] messages) throws IOException {
		header(d, index, 3, x, y);
		d.writeShort(-1);
		d.writeShort(-1);
		d.writeBoolean(solid);
		d.writeShort(-1);
		for (int i = 0; i < messages.length; i++) {
			d.writeUTF(messages[i]);
		}
		d.writeUTF("end");
	}

	static void event(DataOutputStream d, int index, int x, int y, boolean persistent, boolean enabled, int[] ops) throws IOException {
		header(d, index, 7, x, y);
		for (int i = 0; i < 5; i++) {
			d.writeShort(-1);
		}
		d.writeBoolean(persistent);
		d.writeBoolean(enabled);
		script(d, ops);
	}

	/**
	 * The speakers array is written one byte per index after its length, so each index is kept
	 * only to its low 8 bits.
	 */
	static void door(DataOutputStream d, int index, int x, int y, int destX, int destY, int destination, int lockedEvent, int key, int[] speakers) throws IOException {
		header(d, index, 6, x, y);
		d.writeShort(destX);
		d.writeShort(destY);
		d.writeShort(destination);
		d.writeShort(lockedEvent);
		d.writeShort(key);
		d.writeShort(-1);
		d.writeShort(-1);
		d.writeByte(speakers.length);
		for (int i = 0; i < speakers.length; i++) {
			d.writeByte(speakers[i]);
		}
	}

	/**
	 * Enemy ids are written one byte each after their count. The flag before flee and the two
	 * trailing bytes are written as false and 0 in every battle.
	 */
	static void battle(DataOutputStream d, int index, int x, int y, int followUp, int[] enemies, boolean flee) throws IOException {
		header(d, index, 9, x, y);
		d.writeShort(followUp);
		d.writeByte(enemies.length);
		for (int i = 0; i < enemies.length; i++) {
			d.writeByte(enemies[i]);
		}
		d.writeBoolean(false);
		d.writeBoolean(flee);
		d.writeByte(0);
		d.writeByte(0);
	}

	/**
	 * Level entry: tile size, a width and height that both equal size, the first sprite id, the
	 * object count, the name, and then the records. Callers pass the number of records they wrote:
	 * 16 for the village and 4 for a cave.
	 */
	static byte[] levelHeader(String name, int size, int objects, ByteArrayOutputStream records) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeByte(T);
		d.writeByte(size);
		d.writeByte(size);
		d.writeByte(TILE_OFFSET);
		d.writeShort(objects);
		d.writeUTF(name);
		d.write(records.toByteArray());
		return out.toByteArray();
	}

	/** Level 0: the village with every kind of object a few steps from the start at (10, 10). */
	static byte[] village() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		header(d, 0, 10, 10, 10);
		speaker(d, 1, 12, 9, true, new String[] {"Question", "Image" + npcPortrait,
			"Welcome to the village, traveller. The north door leads to the cave, and it opens for those who have heard the elder out.",
			"Reponse", "Then I will go north.", "Question", "Take the key west of here."});
		header(d, 2, 16, 8, 10);
		d.writeShort(12);
		d.writeBoolean(true);
		header(d, 3, 16, 7, 10);
		d.writeShort(1);
		d.writeBoolean(true);
		header(d, 4, 17, 12, 12);
		header(d, 5, 2, 8, 12);
		d.writeShort(10);
		// The north door leads to level 4 with no fixed destination tile, names event 9 and item
		// 12, the old key, and lists speaker 1.
		door(d, 6, 10, 4, -1, -1, 4, 9, 12, new int[] {1});
		event(d, 7, 10, 13, false, false, new int[] {-8, -21, 0, -1, 0, 1, 10 * T, 15 * T, -2, 14, 1, -10, 14, -3, 5,
			-9, -4, -18, -5, 15, -15, 13, -22, 0, -11});
		// The battle at (16, 10) has follow-up 10, enemies 1 and 3, and allows fleeing;
		// VictoryTest checks the cells around it.
		battle(d, 8, 16, 10, 10, new int[] {1, 3}, true);
		event(d, 9, 27, 8, false, true, new int[] {-5, 11});
		event(d, 10, 27, 14, false, false, new int[] {-5, 12});
		speaker(d, 11, 27, 5, false, new String[] {"Question", "The door is locked. Speak to the elder and find the old key."});
		speaker(d, 12, 27, 11, false, new String[] {"Question", "The way east is clear now."});
		battle(d, 13, 24, 24, -1, new int[] {0}, false);
		// Type 12, named mover, at (7, 7): two -1 shorts, two true flags, and two frame lists, the
		// second holding only the first frame.
		header(d, 14, 12, 7, 7);
		d.writeShort(-1);
		d.writeShort(-1);
		d.writeBoolean(true);
		d.writeBoolean(true);
		frames(d, moverFrames);
		frames(d, new int[] {moverFrames[0]});
		speaker(d, 15, 27, 17, false, new String[] {"Question", "Image" + npcPortrait, "Monsters! Stay together!"});
		return levelHeader("Village", 30, 16, out);
	}

	/**
	 * Every other level: a start marker, a door back to the village (below its north door) and a
	 * persistent event that speaks once, when the level first loads.
	 */
	static byte[] cave() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		header(d, 0, 10, 10, 10);
		// The door back leads to level 0 at pixel (160, 96), which is tile (10, 6), two rows below
		// the village's north door at (10, 4).
		door(d, 1, 10, 4, 10 * T, 6 * T, 0, -1, -1, new int[0]);
		event(d, 2, 17, 17, true, false, new int[] {-5, 3, -11});
		speaker(d, 3, 17, 15, false, new String[] {"Question", "A cold wind blows through the cave."});
		return levelHeader("Cave", 20, 4, out);
	}

	/** Three layers, run-length coded; layer 1 holds the walls and the tiles of blocking objects. */
	static byte[] tiles(int size, boolean village) throws IOException {
		// The layers are row-major, so cell (x, y) is y * size + x. Layer 0 is floor, layer 1
		// holds the border walls and object tiles, and layer 2 stays at 0.
		int[][] layers = new int[3][size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				layers[0][y * size + x] = floor;
				if (x == 0 || y == 0 || x == size - 1 || y == size - 1) {
					layers[1][y * size + x] = wall;
				}
			}
		}
		// Every level gets a door tile at (10, 4), where the village's north door and each cave's
		// door back sit.
		layers[1][4 * size + 10] = doorTile;
		if (village) {
			layers[1][9 * size + 12] = npcTile;
			layers[1][12 * size + 12] = shopTile;
			layers[1][12 * size + 8] = innTile;
			layers[1][10 * size + 16] = battleTile;
			layers[0][13 * size + 10] = eventTile;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(size);
		d.writeInt(size);
		for (int l = 0; l < 3; l++) {
			Vector runs = new Vector();
			for (int i = 0; i < layers[l].length;) {
				int run = 1;
				// A run stops at 63 cells or at a change of value, and is packed as length << 10 |
				// tile, so tile ids stay below 1024. A cave's floor layer, 400 equal cells,
				// becomes six runs of 63 and one of 22.
				while (run < 63 && i + run < layers[l].length && layers[l][i + run] == layers[l][i]) {
					run++;
				}
				runs.addElement(new Integer(run << 10 | layers[l][i]));
				i += run;
			}
			d.writeInt(runs.size());
			for (int i = 0; i < runs.size(); i++) {
				d.writeShort(((Integer) runs.elementAt(i)).intValue());
			}
		}
		return out.toByteArray();
	}

	static void item(DataOutputStream d, int index, int type, String text, String name) throws IOException {
		d.writeByte(type);
		d.writeShort(index);
		d.writeUTF(text);
		d.writeUTF(name);
		d.writeShort(0);
		d.writeShort(0);
	}

	static byte[] items() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(23);
		// the shop lists every index but the key items, so all the others hold goods
		for (int i = 0; i < 22; i++) {
			if (i == 12) {
				item(d, 12, 5, "Old key", "Opens old doors");
				d.writeShort(itemIcon[3]);
			} else if (i % 3 == 0) {
				item(d, i, 13, "Sword " + i, "Strikes one enemy");
				d.writeShort(-1);
				d.writeShort(20 + i);
				d.writeShort(-1);
				d.writeShort(-1);
				d.writeShort(0);
				d.writeShort(15 + i);
				d.writeShort(itemIcon[0]);
			} else if (i % 3 == 1) {
				item(d, i, 14, "Potion " + i, "Restores 30 HP");
				d.writeShort(30);
				d.writeShort(5);
				d.writeShort(8 + i);
				d.writeShort(itemIcon[1]);
			} else {
				item(d, i, 15, "Shield " + i, "Raises defence");
				d.writeShort(2);
				d.writeShort(12 + i);
				d.writeShort(itemIcon[2]);
			}
		}
		item(d, 22, 5, "Dragon seal", "Wakes the dragons");
		d.writeShort(itemIcon[3]);
		return out.toByteArray();
	}

	static byte[] enemies() throws IOException {
		String[] names = {"Chauve-souris", "Rat", "Slime", "Wolf", "Goblin", "Ghost"};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(names.length);
		for (int i = 0; i < names.length; i++) {
			d.writeByte(4);
			d.writeShort(i);
			d.writeUTF(names[i]);
			d.writeShort(0);
			d.writeShort(0);
			d.writeShort(12 + 4 * i);
			d.writeShort(3 + i);
			d.writeShort(1);
			frames(d, four(32, 32, 0x802020 + i * 0x000018));
		}
		return out.toByteArray();
	}

	/** The player walker (type 0) and the four followers (type 8), then imageCount. */
	static byte[] characters() throws IOException {
		String[] names = {"Lanfeust", "Cian", "Cixi", "Nicolede", "Hebus"};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(names.length);
		for (int i = 0; i < names.length; i++) {
			// Each character's colour steps by 0x183000. Its start tile is (9 + i % 2, 11 + i /
			// 3): (9, 11) for the first and (10, 12) for the fourth.
			int colour = 0x2040A0 + i * 0x183000;
			d.writeByte(i == 0 ? 0 : 8);
			d.writeShort(i);
			d.writeUTF(names[i]);
			d.writeShort((9 + i % 2) * T);
			d.writeShort((11 + i / 3) * T);
			d.writeShort(40 + 5 * i);
			d.writeShort(12);
			d.writeShort(8 + i);
			d.writeShort(10);
			d.writeShort(1);
			if (i == 0) {
				// The player writes 6, then one single-frame list per direction, then four battle
				// frames. Followers write 4 and 0 and a single four-frame walk list instead.
				d.writeShort(6);
				int[] walk = four(T, 2 * T, colour);
				for (int dir = 0; dir < 4; dir++) {
					frames(d, new int[] {walk[dir]});
				}
				frames(d, four(24, 32, colour));
			} else {
				d.writeShort(4);
				d.writeShort(0);
				frames(d, four(T, 2 * T, colour));
				frames(d, four(24, 32, colour));
			}
			int portrait = addSprite(24, 24, colour | 0x0F0F0F);
			if (i == 0) {
				d.writeShort(portrait);
			}
			d.writeShort(portrait);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		// The fixed sprites are created first, so floor is id 120 and npcPortrait is 128.
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		floor = addSprite(T, T, 0x3A7D3A);
		wall = addSprite(T, T, 0x707070);
		npcTile = addSprite(T, T, 0xE0A060);
		shopTile = addSprite(T, T, 0xC0C020);
		innTile = addSprite(T, T, 0x20C0C0);
		doorTile = addSprite(T, T, 0x603010);
		eventTile = addSprite(T, T, 0x5A9D5A);
		battleTile = addSprite(T, T, 0xA02020);
		npcPortrait = addSprite(24, 24, 0xE0A060);
		for (int i = 0; i < 4; i++) {
			itemIcon[i] = addSprite(T, T, 0xD0D0FF - i * 0x303000);
		}
		moverFrames[0] = addSprite(T, T, 0x4040FF);
		moverFrames[1] = addSprite(T, T, 0x8080FF);

		Vector data = new Vector();
		// Seven tracks on notes 60 to 72, in steps of 2, fill data entries 0 to 6.
		for (int i = 0; i < 7; i++) {
			data.addElement(midi(60 + i * 2));
		}
		for (int l = 0; l < 17; l++) {
			data.addElement(l == 0 ? village() : cave());
		}
		data.addElement(items());
		data.addElement(enemies());
		// characters() adds the last sprites, so the count written after it covers all 84 of them.
		byte[] characters = characters();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(characters);
		new DataOutputStream(out).writeShort(sprites.size());
		data.addElement(out.toByteArray());
		for (int l = 0; l < 17; l++) {
			data.addElement(tiles(l == 0 ? 30 : 20, l == 0));
		}
		// Levels sit at 7 to 23, items at 24, enemies at 25, characters at 26 and tile maps at 27
		// to 43, 44 entries in all.
		write(new File(dir, "data.bfs"), data, 44);

		// GameController.images[i] sizes, by the layouts that draw them; the rest are 16 x 16
		int[][] sizes = {{1, 120, 40}, {3, 40, 6}, {9, 22, 22}, {11, 8, 8}, {12, 8, 8}, {13, 8, 8},
			{57, 160, 120}, {58, 32, 16}, {59, 32, 16}, {60, 32, 16}, {61, 8, 60}, {62, 8, 60},
			{63, 16, 60}, {64, 16, 60}, {65, 16, 60}, {66, 128, 40}, {67, 128, 40}, {68, 128, 40},
			{69, 40, 16}, {71, 120, 60}, {72, 120, 60}, {77, 64, 32}, {78, 32, 32}};
		// 39 white 10 by 12 entries and one yellow 8 by 8 entry take indexes 0 to 39, so
		// GameController image i lands at entry 40 + i.
		for (int i = 0; i < 39; i++) {
			images.addElement(png(10, 12, 0xFFFFFF));
		}
		images.addElement(png(8, 8, 0xFFFF00));
		for (int i = 0; i < 79; i++) {
			int w = T;
			int h = T;
			for (int k = 0; k < sizes.length; k++) {
				if (sizes[k][0] == i) {
					w = sizes[k][1];
					h = sizes[k][2];
				}
			}
			images.addElement(png(w, h, 0x204080 + i * 0x020301));
		}
		// Adds one 1 by 1 entry at index 119, so the appended sprites start at TILE_OFFSET.
		while (images.size() < TILE_OFFSET) {
			images.addElement(png(1, 1, 0));
		}
		images.addAll(sprites);
		write(new File(dir, "images.bfs"), images, Math.max(518, images.size()));
	}
}
