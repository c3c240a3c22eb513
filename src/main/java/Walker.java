/*
 * A character that walks one tile at a time. setDirection starts a step toward an adjacent tile,
 * and repeated step calls add stepSize pixels until the position lands on the next tile boundary.
 * During a step either its screen position or the camera offset changes. This keeps it near
 * mid-screen unless the camera is at a map edge. step also counts walking frames and returns true
 * after a random number of them. snapToGrid resets tile, screen and camera from the pixel
 * position.
 */
import java.util.Vector;

public final class Walker extends GameObject {
	public Vector inventory;
	public Vector equipment;
	public Vector keyItems;
	public int coins;
	/**
	 * step returns true once stepCount exceeds stepLimit. stepLimit is then redrawn as
	 * nextRandomInt() % 50 + 10.
	 */
	public int stepCount;
	public int stepLimit;
	/**
	 * Uses the same codes as isBlocked and step; setDirection also uses the code as the renderer
	 * entry to select.
	 */
	public int direction;
	public int screenX;
	public int screenY;
	public int centerX;
	public int centerY;
	public int textPortrait;
	public boolean blocked;
	public boolean chasing;
	public boolean alerted;
	public boolean talking;
	public boolean moving;
	public GameCanvas game;

	/**
	 * super(0) leaves renderer null, so one is created here. LevelLoader pushes five frame lists
	 * into it.
	 */
	public Walker(GameCanvas game) {
		super(0);
		coins = 0;
		stepCount = 0;
		blocked = false;
		chasing = false;
		alerted = false;
		talking = false;
		moving = false;
		direction = 2;
		super.renderer = new ResourceStack();
		this.game = game;
		stepSize = 4; // 默认值是 2
		inventory = new Vector();
		equipment = new Vector();
		keyItems = new Vector();
		stepLimit = (BattleScene.nextRandomInt() % 50) + 10;
	}

	/**
	 * True when the target tile is on the map border (index 0 or mapWidth/mapHeight - 1) or holds a
	 * monster, so the outermost rows and columns are never entered.
	 */
	private boolean isBlocked(int dir) {
		int dx = 0;
		int dy = 0;

		switch (dir) {
		case 0: // 上
			dy = -1;
			break;
		case 1: // 下
			dy = 1;
			break;
		case 2: // 右
			dx = 1;
			break;
		case 3: // 左
			dx = -1;
			break;
		default:
			break;
		}
		if ((tileX + dx == 0) || (tileY + dy == 0) || (tileX + dx == GameCanvas.level.mapWidth - 1) || (tileY + dy == GameCanvas.level.mapHeight - 1)) {
			return true;
		}
		for (int i = 0; i < game.monsters.size(); i++) {
			GameObject other = (GameObject) game.monsters.elementAt(i);

			if (other.tileX == tileX + dx && other.tileY == tileY + dy) {
				return true;
			}
		}
		// If checkTile returns true the move is blocked outright; otherwise the level's tile rules
		// decide.
		if (!game.checkTile(dx, dy)) {
			return GameCanvas.level.isBlocked(tileX + dx, tileY + dy);
		}
		return true; // 不可通行
	}

	/**
	 * centerX rounds half the screen width down to a multiple of the tile size: width 240 with
	 * tile 16 gives 120 - 120 % 16 = 112. The camera is then centered on the walker's tile.
	 */
	public final void snapToGrid() {
		tileX = pixelX / GameCanvas.level.tileSize;
		tileY = pixelY / GameCanvas.level.tileSize;
		centerX = (GameController.screenWidth2 / 2) - (GameController.screenWidth2 / 2) % GameCanvas.level.tileSize;
		centerY = (GameController.screenHeight2 / 2) - (GameController.screenHeight2 / 2) % GameCanvas.level.tileSize;
		screenX = centerX;
		screenY = centerY;
		game.camera.setPosition(tileX - game.camera.row / 2, tileY - game.camera.column / 2);
		moving = false;
	}

	/**
	 * With force set, nothing happens while already moving or when the neighbour is blocked.
	 * Without force, moving is always set. renderer.select runs only when the direction changes.
	 */
	public final void setDirection(int direction, boolean force) {
		if (force && (isBlocked(direction) || moving)) {
			return;
		}

		if (this.direction != direction) {
			this.direction = direction;
			super.renderer.select(direction);
		}
		moving = true;
	}

	/**
	 * Call once per tick while moving. Tile size has to be a multiple of stepSize for the boundary
	 * test to hit: a 16-pixel tile with stepSize 4 takes four calls.
	 */
	public final boolean step() {
		if (!moving) {
			return false;
		}
		boolean isMoving = false;

		switch (direction) {
		case 0: // 上
			// The sprite moves on screen while it is below mid-screen or the camera is at its top
			// limit. Otherwise offsetY grows and the map scrolls under it.
			if (screenY > GameController.screenHeight2 / 2 || game.camera.y - 1 <= 0) {
				screenY -= stepSize;
			} else {
				game.camera.offsetY += stepSize;
			}
			pixelY -= stepSize;
			if (pixelY % GameCanvas.level.tileSize == 0) {
				// At the boundary, a scroll that changed offsetY is folded into camera.y and the
				// offset reset, so drawLayer's grid is whole tiles again.
				if (screenY <= GameController.screenHeight2 / 2 && game.camera.y - 1 > 0 && game.camera.offsetY != 0) {
					game.camera.y--;
				}

				game.camera.offsetY = 0;
				tileY--;
				moving = false;
			}
			// Every 8 pixels the animation advances and one walking frame is counted; with
			// stepSize 4 that is every second call.
			if (pixelY % 8 == 0) {
				super.renderer.advance();
				isMoving = true;
			}
			break;
		case 1: // 下
			// This mirrors the upward case, using centerY and the bottom camera limit mapHeight -
			// camera.column.
			if (screenY < centerY || game.camera.y + 1 >= GameCanvas.level.mapHeight - game.camera.column) {
				screenY += stepSize;
			} else {
				game.camera.offsetY -= stepSize;
			}
			pixelY += stepSize;
			if (pixelY % GameCanvas.level.tileSize == 0) {
				if (screenY >= centerY && game.camera.y + 1 < GameCanvas.level.mapHeight - game.camera.column && game.camera.offsetY != 0) {
					game.camera.y++;
				}

				game.camera.offsetY = 0;
				tileY++;
				moving = false;
			}
			if (pixelY % 8 == 0) {
				super.renderer.advance();
				isMoving = true;
			}
			break;
		case 2: // 右
			// Horizontal version of the downward case, using centerX and the limit mapWidth -
			// camera.row.
			if (screenX < centerX || game.camera.x + 1 >= GameCanvas.level.mapWidth - game.camera.row) {
				screenX += stepSize;
			} else {
				game.camera.offsetX -= stepSize;
			}
			pixelX += stepSize;
			if (pixelX % GameCanvas.level.tileSize == 0) {
				if (screenX >= centerX && game.camera.x + 1 < GameCanvas.level.mapWidth - game.camera.row && game.camera.offsetX != 0) {
					game.camera.x++;
				}
				game.camera.offsetX = 0;
				tileX++;
				moving = false;
			}
			if (pixelX % 8 == 0) {
				super.renderer.advance();
				isMoving = true;
			}
			break;
		case 3: // 左
			// Horizontal version of the upward case, which folds offsetX into camera.x at the
			// boundary.
			if (screenX > centerX || game.camera.x - 1 <= 0) {
				screenX -= stepSize;
			} else {
				game.camera.offsetX += stepSize;
			}
			pixelX -= stepSize;
			if (pixelX % GameCanvas.level.tileSize == 0) {
				if (screenX <= GameController.screenWidth2 / 2 && game.camera.x - 1 > 0 && game.camera.offsetX != 0) {
					game.camera.x--;
				}
				tileX--;
				moving = false;
				game.camera.offsetX = 0;
			}
			if (pixelX % 8 == 0) {
				super.renderer.advance();
				isMoving = true;
			}
			break;
		default:
			break;
		}
		// While game.mode is -1, frames are not counted.
		if (isMoving && game.mode != -1) {
			stepCount++;

			// With stepLimit 25, the 26th counted frame returns true, resets the count and draws a
			// new limit.
			if (stepCount > stepLimit) {
				stepCount = 0;
				stepLimit = (BattleScene.nextRandomInt() % 50) + 10;
				return true;
			}
		}
		return false;
	}

	public final void draw() {
		if (super.looping) {
			// The sprite is drawn one tile above screenY, so screenY marks its bottom edge.
			// Nothing is drawn while looping is false.
			game.drawImage(GameCanvas.sprites[super.renderer.getValue() - GameCanvas.level.tileOffset], screenX, screenY - GameCanvas.level.tileSize);
		}
	}

	public final void drawEffect(int type) {
		// The effect image is drawn two tiles above screenY, which puts it above the walker's
		// sprite.
		game.drawImage(game.controller.images[type], screenX, screenY - (GameCanvas.level.tileSize * 2));
	}
}
