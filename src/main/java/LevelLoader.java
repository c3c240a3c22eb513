/*
 * Builds one level from two archive entries, the object stream at 7 + level and the tile stream at
 * 27 + level. Each object record is decoded according to its type byte. It is then filed by its
 * own index into this loader's objects vector or into the game's monsters, enemyTypes or items
 * lists. Tile data is run-length decoded into three layers, and the static collisionMap is reset
 * to -1 in every cell. Those layers then drive isBlocked and drawLayer. Read errors are caught and
 * ignored, so a damaged stream leaves whatever was parsed before the failure.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class LevelLoader {

	public GameCanvas game;
	public int tileSize;
	/**
	 * A layer value minus tileOffset gives the sprite index. A raw 0 means no tile, since
	 * drawLayer skips a result equal to -tileOffset.
	 */
	public int tileOffset;
	public int objectCount;
	public int mapWidth;
	public int mapHeight;
	public int[][][] tileLayers;
	public int layerCount;
	/**
	 * A fresh array is allocated for every frame list before it is pushed, so no two renderers
	 * receive the same array.
	 */
	public int[] frameData;
	public Vector objects;

	/**
	 * The field is static, so the most recently loaded level's map is what every caller sees.
	 * loadTiles sets each of its cells to -1.
	 */
	public static int[][] collisionMap;

	/**
	 * Objects load before tiles because loadTiles then replaces mapWidth and mapHeight with the
	 * sizes in the tile stream.
	 */
	public LevelLoader(GameCanvas game, int levelIndex) {
		layerCount = 3;
		this.game = game;
		loadObjects(levelIndex);
		loadTiles(levelIndex);
	}

	/**
	 * Records have no end marker. The loop stops after the record whose index + 1 equals the
	 * total, so the record with the highest index must come last. If that index never appears,
	 * reading runs to end of stream, and the resulting exception ends the method.
	 */
	public final void loadObjects(int levelIndex) {
		try {
			InputStream resource = PackedResourceFile.openEntry(GameController.dataArchive, 7 + levelIndex);
			DataInputStream stream = new DataInputStream(resource);
			int objectTotal;
			// Only levels below itemList carry the header with sizes, tile offset and status
			// text. The others give just a record count.
			if (levelIndex < GameController.itemList) {
				tileSize = stream.readByte();
				mapHeight = stream.readByte();
				mapWidth = stream.readByte();
				tileOffset = stream.readByte();
				objectCount = stream.readShort();
				objectTotal = objectCount;
				game.statusText = stream.readUTF();
				objects = new Vector();
				// The vector is pre-filled with nulls. insertElementAt later inserts at the given
				// index and shifts later entries right, so the size grows by one with each insert.
				objects.setSize(objectCount);
			} else {
				// This branch leaves objects as it is, so record types that insert into it use the
				// vector this loader already holds.
				objectTotal = stream.readShort();
				if (levelIndex == GameController.itemList) {
					// Only the item list pre-sizes game.items.
					game.items.setSize(objectTotal);
				}
			}
			for (boolean loadMore = true; loadMore;) {
				byte objectType = stream.readByte();
				Walker newMonster = null;
				GameObject newObj;
				// A Walker is also kept in newMonster, so its stats block can be read after the
				// fields all records share.
				if (objectType == 0) {
					newObj = newMonster = new Walker(game);
				} else {
					newObj = new GameObject(objectType);
				}
				newObj.index = stream.readShort();

				// Each of these types has a text string right after its index.
				if ((newObj.type == 0) || (newObj.type == 8) || (newObj.type == 4) || (newObj.type == 10) || (newObj.type == 11) || (newObj.type == 5) || (newObj.type == 12) || (newObj.type == 13) || (newObj.type == 14) || (newObj.type == 3) || (newObj.type == 15)) {
					newObj.text = stream.readUTF();
				}

				if ((newObj.type == 13) || (newObj.type == 14) || (newObj.type == 5) || (newObj.type == 15)) {
					newObj.name = stream.readUTF();
				}

				// Type 11 reads health before the position pair, unlike the other types.
				if (newObj.type == 11) {
					newObj.health = stream.readShort();
					objects.insertElementAt(newObj, newObj.index);
				}

				// Every record has its pixel position here. The if blocks below run in stream
				// order, so their order defines the file layout.
				newObj.pixelX = stream.readShort();
				newObj.pixelY = stream.readShort();

				if (newObj.type == 4) {
					newObj.hitPoints = stream.readShort();
					newObj.attack = stream.readShort();
					newObj.defense = stream.readShort();

					// A count byte is followed by that many shorts. They become the renderer's
					// first frame list, which scaledCopy later reads as entry 0.
					byte count3 = stream.readByte();
					frameData = new int[count3];
					for (int i = 0; i < count3; ++i) {
						frameData[i] = stream.readShort();
					}
					newObj.renderer.push(frameData);
					game.enemyTypes.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 13) {
					newObj.boundLeft = stream.readShort();
					newObj.boundTop = stream.readShort();
					newObj.boundRight = stream.readShort();
					newObj.boundBottom = stream.readShort();
					newObj.healMagicPoints = stream.readShort();
					newObj.price = stream.readShort();
					newObj.icon = stream.readShort();
					game.items.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 14) {
					newObj.healHitPoints = stream.readShort();
					newObj.healMagicPoints = stream.readShort();
					newObj.price = stream.readShort();
					newObj.icon = stream.readShort();
					game.items.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 5) {
					newObj.icon = stream.readShort();
					game.items.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 15) {
					newObj.defense = stream.readShort();
					newObj.price = stream.readShort();
					newObj.icon = stream.readShort();
					game.items.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 16) {
					newObj.itemIndex = stream.readShort();
					newObj.looping = stream.readBoolean();
					objects.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 7) {
					newObj.spanX = stream.readShort();
					newObj.spanY = stream.readShort();
					newObj.requiredItem = stream.readShort();
					newObj.forbiddenItem = stream.readShort();
					newObj.requiredCoins = stream.readShort();
					newObj.persistent = stream.readBoolean();
					newObj.enabled = stream.readBoolean();

					// Shorts are read up to a -7 sentinel and boxed into items; the sentinel
					// itself is not stored.
					int tmp = stream.readShort();
					newObj.items = new Vector();

					while (tmp != -7) {
						newObj.items.addElement(new Integer(tmp));
						tmp = stream.readShort();
					}
					objects.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 3) {
					newObj.spanX = stream.readShort();
					newObj.spanY = stream.readShort();
					newObj.solid = stream.readBoolean();
					newObj.icon = stream.readShort();

					// Messages are collected up to an "end" sentinel, which is not stored.
					String message = stream.readUTF();
					newObj.messages = new Vector();
					while (!message.equals("end")) {
						newObj.messages.addElement(message);
						message = stream.readUTF();
					}
					objects.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 12) {
					short speedValue;
					// A stored -1 keeps the constructor default (speed 5, stepSize 2).
					if ((speedValue = stream.readShort()) != -1) {
						newObj.speed = speedValue;
					}

					short stepSizeValue;
					if ((stepSizeValue = stream.readShort()) != -1) {
						newObj.stepSize = stepSizeValue;
					}
					newObj.looping = stream.readBoolean();
					newObj.reverse = stream.readBoolean();
					// Two frame lists are read, then entry 0 is selected.
					for (int j = 0; j < 2; ++j) {
						byte count = stream.readByte();
						frameData = new int[count];

						for (int i = 0; i < count; ++i) {
							frameData[i] = stream.readShort();
						}
						newObj.renderer.push(frameData);
					}
					newObj.renderer.select(0);
					objects.insertElementAt(newObj, newObj.index);
				}

				// A Walker record ends with six stat shorts, five frame lists and two portrait
				// shorts. selectedIndex is left at the index of the last Walker read.
				if (newMonster != null) {
					game.selectedIndex = newMonster.index;
					newMonster.hitPoints = stream.readShort();
					newMonster.magicPoints = stream.readShort();
					newMonster.attack = stream.readShort();
					newMonster.magic = stream.readShort();
					newMonster.defense = stream.readShort();
					newMonster.magicCost = stream.readShort();

					for (int j = 0; j < 5; ++j) {
						byte count2 = stream.readByte();
						frameData = new int[count2];

						for (int i = 0; i < count2; ++i) {
							frameData[i] = stream.readShort();
						}
						newMonster.renderer.push(frameData);
					}
					newMonster.textPortrait = stream.readShort();
					newMonster.portrait = stream.readShort();
					game.monsters.insertElementAt(newMonster, newMonster.index);
				}

				// Type 8 reads the same stats plus health, but only two frame lists and a single
				// portrait.
				if (newObj.type == 8) {

					newObj.hitPoints = stream.readShort();
					newObj.magicPoints = stream.readShort();
					newObj.attack = stream.readShort();
					newObj.magic = stream.readShort();
					newObj.defense = stream.readShort();
					newObj.magicCost = stream.readShort();
					newObj.health = stream.readShort();
					for (int j = 0; j < 2; ++j) {
						byte count = stream.readByte();
						frameData = new int[count];
						for (int i = 0; i < count; ++i) {
							frameData[i] = stream.readShort();
						}
						newObj.renderer.push(frameData);
					}
					newObj.portrait = stream.readShort();
					game.monsters.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 2) {
					newObj.innPrice = stream.readShort();
					objects.insertElementAt(newObj, newObj.index);
				}

				if ((newObj.type == 17) || (newObj.type == 10)) {
					objects.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 6) {
					newObj.slotP = stream.readShort();
					newObj.slotQ = stream.readShort();
					newObj.destinationLevel = stream.readShort();
					newObj.lockedEvent = stream.readShort();
					newObj.requiredItem = stream.readShort();
					newObj.spanX = stream.readShort();
					newObj.spanY = stream.readShort();
					// Both the count and each speaker id are single bytes, so an id falls in
					// -128..127.
					byte count = stream.readByte();
					newObj.requiredSpeakers = new int[count];
					for (int i = 0; i < count; ++i) {
						newObj.requiredSpeakers[i] = stream.readByte();
					}
					objects.insertElementAt(newObj, newObj.index);
				}

				if (newObj.type == 9) {
					newObj.triggerId = stream.readShort();
					byte count = stream.readByte();
					newObj.enemyIds = new int[count];

					for (int i = 0; i < count; ++i) {
						newObj.enemyIds[i] = stream.readByte();
					}
					newObj.looping = stream.readBoolean();
					newObj.visible = stream.readBoolean();
					newObj.variant = stream.readByte();
					newObj.level = stream.readByte();
					objects.insertElementAt(newObj, newObj.index);
				}

				// This is the only exit from the loop. When the character list is loaded, one
				// extra short for imageCount follows the final record.
				if ((newObj.index + 1) == objectTotal) {
					loadMore = false;

					if (GameController.characterList == levelIndex) {
						game.imageCount = stream.readShort();
					}
				}
			}
		} catch (Exception error) {
		}
	}

	/**
	 * Each layer is an int count followed by that many shorts. The top six bits of a short give a
	 * run length and the low ten bits give the tile value: 0x0C05 yields 3 copies of 5.
	 */
	private void loadTiles(int levelIndex) {
		try {
			InputStream resource = PackedResourceFile.openEntry(GameController.dataArchive, 27 + levelIndex);
			DataInputStream stream = new DataInputStream(resource);
			int width = mapWidth = stream.readInt();
			int height = mapHeight = stream.readInt();
			int[] decoded = new int[width * height];
			// Layers are indexed [layer][x][y], while the decoded runs are row-major, so the fill
			// below reads y * width + x.
			tileLayers = new int[layerCount][width][height];
			collisionMap = new int[width][height];
			for (int layer = 0; layer < layerCount; ++layer) {
				// 解析层级图像代码

				int codeLength = stream.readInt();
				short[] values = new short[codeLength];

				// filled restarts at 0 for each layer, so cells a layer's runs do not reach keep
				// the value from the previous layer.
				int filled = 0;
				for (int i = 0; i < values.length; ++i) {
					values[i] = stream.readShort();
					// Masking with 65535 removes sign extension, so the shift yields a run length
					// from 0 to 63.
					int repeat = (values[i] & 65535) >>> 10;

					for (int r = 0; r < repeat; ++r) {
						decoded[filled + r] = values[i] & 1023;
					}
					filled += repeat;
				}
				// 填充到层级图像

				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						tileLayers[layer][x][y] = decoded[y * width + x];
						collisionMap[x][y] = -1;
					}
				}
			}
			resource.close();
		} catch (Exception error) {
		}
	}

	/**
	 * x and y must lie inside the map. After trial expiry nothing is blocked. Otherwise a tile is
	 * blocked when layer 1 has a tile or layer 0 is empty.
	 */
	public final boolean isBlocked(int x, int y) {
		if (GameCanvas.isTrialExpired()) {
			return false;
		}
		if (tileLayers[1][x][y] != 0) {
			return true;
		}

		if (tileLayers[0][x][y] == 0) {
			return true;
		}
		return false;
	}

	/**
	 * The outer loop treats camera.row as the column count and runs from -1 to row. The inner loop
	 * treats camera.column as the row count and runs from -1 to column + 1. This draws one extra
	 * tile past each edge, covering tiles partly scrolled into view. Cells outside the map are
	 * skipped.
	 */
	public final void drawLayer(int layer) {
		for (int col = -1; col < game.camera.row + 1; ++col) {
			for (int row = -1; row < game.camera.column + 2; ++row) {
				int tileIndex = 0;

				try {
					int mapX = game.camera.x + col;
					int mapY = game.camera.y + row;
					if (mapX < 0 || mapY < 0 || mapX > mapWidth - 1 || mapY > mapHeight - 1) {
						continue;
					}
					tileIndex = tileLayers[layer][mapX][mapY] - tileOffset;
				} catch (Exception e) {
				}
				// A raw 0 cell is empty and skipped. With tileOffset 1, a raw 0 gives -1 and is
				// skipped, while a raw 5 draws sprites[4].
				if (tileIndex == -tileOffset) {
					continue;
				}

				try {
					// The camera offsets, which Walker.step shifts while scrolling, move the whole
					// grid by less than a tile. A failure to draw one tile is ignored.
					game.drawImage(GameCanvas.sprites[tileIndex], col * tileSize + game.camera.offsetX, row * tileSize + game.camera.offsetY);
				} catch (Exception e) {
				}
			}
		}
	}
}
