/*
 * Runs a turn-based fight between the party and a group of enemies built from stage.enemyIds, as a
 * state machine held in the field state. The constructor lays out both sides off-screen; update
 * advances one animation step per call, handleKey moves the cursor, advanceState confirms the
 * highlighted choice, and paint draws the frame while also counting down the damage, level-up,
 * flash and victory timers. A round runs the intro slide (state 11), then each hero in queue order
 * picks a command (state 0, with target or item menus in states 6, 7 and 8), then the heroes act
 * one by one (states 10 and 12), then each enemy jumps on a random hero (states 13 and 14) before
 * choosing starts again. The counters current, cursor, phase, step, speed, distance, frame and
 * turnFlag are shared and reused by these stages. The fight ends when units empties (reward, then
 * endBattle), when queue empties (control goes back to the controller), or through command 5 while
 * the stage is visible.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// Manages the battle screen and turn-based combat logic
public final class BattleScene {
	/**
	 * Owning canvas; supplies the party, the player, the enemy templates, the item list and the
	 * controller's images.
	 */
	public GameCanvas game;

	/**
	 * Map object that started the fight; its enemyIds, level, variant, tileX, tileY and triggerId
	 * are read, and its text is overwritten with the group title.
	 */
	public GameObject stage;

	/**
	 * Used to measure strings so that drawMenu can center them.
	 */
	public static final Font font = Font.getDefaultFont();
	// Circling offsets of a special effect, in sixths of the target sprite's size
	public int[] hopX = { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
	/**
	 * Paired with hopX and indexed by frame % 12; the twelve pairs together trace a diamond around
	 * the enemy's center. paint also reads the sign of hopY to draw the effect behind the enemies
	 * (negative) or in front of them.
	 */
	public int[] hopY = { 3, 2, 1, 0, -1, -2, -3, -2, -1, 0, 1, 2 };
	/**
	 * Shared by every scene and read through nextRandomInt.
	 */
	public static Random random;
	// Position and layout of enemy units
	public int[] unitX;
	/**
	 * Top edge of every enemy sprite, fixed at screenHeight2 - 90; vertical moves go into unitDy.
	 */
	public int baseY;
	/**
	 * Enemies still alive; removeDeadUnit deletes from it, which shifts later indices, so stored
	 * target indices are clamped in update.
	 */
	public Vector units;
	// Player party queue
	public Vector queue;
	// Spacing of the command icons
	public int slotSpacing = GameController.screenWidth2 / 6;
	// Position and layout of hero slots
	public int[] slotX;
	/**
	 * Top edge of the party sprites; layoutUnits derives it from one member's sprite height, so
	 * all members share one line.
	 */
	public int groundY;
	/**
	 * Width of each HUD column: screenWidth2 split evenly over the starting party.
	 */
	public int slotWidth;
	/**
	 * Party size when the fight began; the slot arrays and actions keep this size even after queue
	 * shrinks.
	 */
	public int unitCount;
	/**
	 * Height of controller image 4, the first command icon, not of the font; it reserves the
	 * bottom band of the screen for the command bar.
	 */
	public int fontHeight;
	// Battle flow control
	public int state = 11;
	/**
	 * Set once the last enemy falls; update then does nothing more.
	 */
	public boolean ended = false;
	/**
	 * Shared pointer: command index 0 to 4 in state 0, enemy index in state 6, queue index in
	 * states 7 and 13, inventory index in state 8.
	 */
	public int cursor = 0;
	/**
	 * Index into queue while heroes choose or act, and into units while enemies act.
	 */
	public int current = 0;
	/**
	 * Horizontal pan of the scene: the intro runs it from 160 down to 0 in steps of 4, and each
	 * action pans by 1 per tick, then pans back until it is 0 again. paint scrolls the ground
	 * tiles by it.
	 */
	public int offset = 0;
	// Battle commands and actions
	public int action;
	public Vector chosenItems;
	// Selected battle commands (category, target)
	public int[][] actions;
	// Rows shown in the item menu
	public int visibleRows = 5;
	/**
	 * Horizontal gap to cover, worked out in phase 0 of each movement.
	 */
	public int distance;
	/**
	 * Horizontal pixels per tick. Actions 7 and 11 also increment it on each tick of phase 2 so
	 * that images 16 and 17 alternate.
	 */
	public int step = 1;
	/**
	 * Vertical pixels per tick.
	 */
	public int speed;
	// Animation phase of the running action
	public int phase = 0;
	// Animation frame helpers
	public int frame;
	// Special action parameters
	public int targetX;
	public int targetY;
	/**
	 * Last two positions of the circling action 8 effect; paint draws trail images there.
	 */
	public int hitX;
	public int hitY;
	public int prevHitX;
	public int prevHitY;
	// Screen shake offsets
	public int shakeX = 0;
	public int shakeY = 0;
	/**
	 * Direction flag reused by the moves: set on the way down of a jump, while frame counts back
	 * down, and while an effect shrinks.
	 */
	public boolean turnFlag = false;
	/**
	 * While true, paint draws controller image 13 over the acting hero; it is set during the
	 * descent of a jump.
	 */
	public boolean pausing = false;
	/**
	 * Experience unit for levelUp and for the experience bar; the static block sets it to 200.
	 */
	public static int maxCharge;
	/**
	 * Per-slot offsets from each hero's home position; they return to 0 when a move finishes.
	 */
	public int[] slotDx;
	public int[] slotDy;
	/**
	 * Either 0 or 1; picks between two images for the hero's weapon overlay and thrown object.
	 */
	public int pose;
	/**
	 * Per-enemy offsets, indexed by pixelX like unitX.
	 */
	public int[] unitDx;
	public int[] unitDy;
	/**
	 * paint shows damageValue for 15 frames, raising it 2 pixels each frame from damageX and
	 * damageY.
	 */
	public int damageTimer;
	public int damageValue;
	public int damageX;
	public int damageY;
	/**
	 * Same scheme for the level-up text: 30 frames from textX and textY.
	 */
	public int textTimer;
	public int textX;
	public int textY;
	/**
	 * Set to 30 when a skill costs more than magicPoints; paint counts it down and shows that
	 * hero's magicPoints in red on every fourth frame.
	 */
	public int flashTimer;
	/**
	 * Set on victory; update stops and paint shows the reward until frame drops below 0.
	 */
	public boolean finished;
	/**
	 * Victory reward: an item from game.items, or a new GameObject whose price holds a coin count.
	 */
	public GameObject reward;

	static {
		BattleScene.random = new Random();
		BattleScene.maxCharge = 200;
	}

	/**
	 * Both Vectors must exist before layoutUnits, which fills units; the music call comes after
	 * the layout is done.
	 */
	public BattleScene(final GameCanvas game, final GameObject stage) {
		this.game = game;
		this.stage = stage;
		chosenItems = new Vector();
		units = new Vector();
		layoutUnits();
		GameController.music.play((byte) 3, 1);
	}

	/**
	 * Builds the enemy list and both layouts, names the group in stage.text, then pushes both
	 * sides 80 pixels outward for the intro. Enemies stack right to left from the screen's right
	 * edge, each placed a third of its own sprite width left of the one before. Heroes line up
	 * left to right from 0, each one sprite width apart.
	 */
	private void layoutUnits() {
		unitCount = game.party.size();
		actions = new int[unitCount][5];
		unitX = new int[stage.enemyIds.length];
		unitDx = new int[stage.enemyIds.length];
		unitDy = new int[stage.enemyIds.length];
		queue = new Vector();
		slotX = new int[unitCount];
		slotDx = new int[unitCount];
		slotDy = new int[unitCount];
		slotWidth = GameController.screenWidth2 / unitCount;
		String title[] = new String[stage.enemyIds.length];
		for (int i = 0; i < stage.enemyIds.length; i++) {
			// Each enemy is a copy of its template scaled by stage.level; pixelX records its
			// layout index so unitX stays tied to it after removals.
			final GameObject tmp = ((GameObject) game.enemyTypes.elementAt(stage.enemyIds[i])).scaledCopy(stage.level);
			units.addElement(tmp);
			tmp.pixelX = i;
			if (i == 0) {
				unitX[i] = GameController.screenWidth2
						- GameCanvas.sprites[tmp.renderer.getValue() - GameCanvas.level.tileOffset].getWidth();
			} else {
				unitX[i] = unitX[i - 1] - GameCanvas.sprites[tmp.renderer.getValue() - GameCanvas.level.tileOffset].getWidth() / 3;
			}
			// Snaps to a multiple of 4: with screenWidth2 240 and a 48-wide sprite, unitX[0] is
			// 192; a 54-wide second sprite gives 192 - 18 = 174, snapped to 172.
			unitX[i] -= unitX[i] % 4;
			title[i] = tmp.text;
			// Units matching GameController.batName start their frame counter at a random 0 to 9,
			// and every unit gets a random health counter, so the idle animations of equal units
			// do not all run in step.
			if (tmp.text.equals(GameController.batName)) {
				tmp.frameCount = nextRandomInt() % 10;
			}
			tmp.health = nextRandomInt() % 10;
		}
		baseY = GameController.screenHeight2 - 90;
		boolean allSame = true;
		// Three units all titled X give "3 Xs"; units titled GameController.batName use
		// GameController.batsName instead of an appended s; differing titles give
		// GameController.mixedGroupText; a single unit keeps its own title.
		if (title.length > 1) {
			for (int i = 1; i < title.length; ++i) {
				if (!title[i - 1].equals(title[i])) {
					allSame = false;
				}
			}
			if (allSame) {
				if (title[0].equals(GameController.batName)) {
					stage.text = String.valueOf(title.length) + " " + GameController.batsName;
				} else {
					stage.text = String.valueOf(title.length) + " " + title[0] + "s";
				}
			} else {
				stage.text = GameController.mixedGroupText;
			}
		} else {
			stage.text = title[0];
		}
		for (int j = 0; j < unitCount; ++j) {
			slotDx[j] = 0;
			slotDy[j] = 0;
			GameObject member = (GameObject) game.party.elementAt(j);
			// For the member named GameController.lanfeustName, renderer 4 is selected on
			// game.player rather than on the member; every other member selects renderer 1.
			if (member.text.equals(GameController.lanfeustName)) {
				((GameObject) game.player).renderer.select(4);
			} else {
				member.renderer.select(1);
			}
			queue.addElement(member);
			// slotP is the member's fixed slot index into slotX, slotDx and slotDy for the rest of
			// the fight.
			member.slotP = j;
			if (j == 0) {
				slotX[j] = 0;
			} else {
				// from here on the ground line is measured on the previous member
				member = (GameObject) queue.elementAt(j - 1);
				slotX[j] = slotX[j - 1] + GameCanvas.sprites[member.renderer.getValue()
						- GameCanvas.level.tileOffset].getWidth();
			}
			slotX[j] -= slotX[j] % 4;
			fontHeight = game.controller.images[4].getHeight();
			// groundY is rewritten on each pass. From the second member on, member here is the
			// previous one, so the final value uses the sprite height of member unitCount - 2, or
			// of member 0 when the party has one member.
			groundY = GameController.screenHeight2
					- GameCanvas.sprites[member.renderer.getValue() - GameCanvas.level.tileOffset].getHeight()
					- fontHeight;
		}
		// Intro setup: offset 160 falls by 4 per tick over 40 ticks, in which enemies move left 2
		// and heroes right 2, exactly undoing these 80-pixel shifts.
		offset = 160;
		for (int i = 0; i < stage.enemyIds.length; i++) {
			unitX[i] += 80;
		}
		for (int i = 0; i < unitCount; i++) {
			slotDx[i] -= 80;
		}
	}

	/**
	 * Draws the item list in a 128 by 160 box centered on screen. The window starts at item 0
	 * until the cursor passes the last row, then follows it: with 5 rows and cursor 7, the rows
	 * show items 3 to 7 and the pointer sits on row 4. The selected item's name is centered under
	 * the lower rule.
	 */
	private void drawMenu() {
		final int left = (GameController.screenWidth2 - 128) / 2;
		final int top = (GameController.screenHeight2 - 160) / 2;
		game.drawFrame();
		Screen.drawText(GameController.selectItemText, left + 64 - BattleScene.font.stringWidth(GameController.selectItemText) / 2, top + 5 + 10, GameController.whiteColor);
		Screen.screenGraphics.setColor(GameController.whiteColor);
		Screen.screenGraphics.fillRect(left + 20, top + 26, 88, 2);
		int first = 0;
		if (cursor > visibleRows - 1) {
			first = cursor - (visibleRows - 1);
		}
		for (int i = 0; i < visibleRows; ++i) {
			GameObject sprite = null;
			if (first + i < game.player.inventory.size()) {
				sprite = (GameObject) game.player.inventory.elementAt(first + i);
			}
			if (sprite != null) {
				game.drawImage(GameCanvas.sprites[sprite.icon - GameCanvas.level.tileOffset], left + 25, top + 30 + i * 20);
				Screen.drawText(sprite.text, left + 27 + GameCanvas.sprites[sprite.icon - GameCanvas.level.tileOffset].getWidth(), top + 30 + i * 20 + 10, GameController.whiteColor);
				if (i == cursor - first) {
					game.drawImage(game.controller.images[12], left + 3, top + 30 + i * 20);
					Screen.drawText(sprite.name, left + 64 - BattleScene.font.stringWidth(sprite.name) / 2, top + 140 + 2 + 10, GameController.whiteColor);
				}
			}
		}
		Screen.screenGraphics.setColor(GameController.whiteColor);
		Screen.screenGraphics.fillRect(left + 20, top + 138 + 2, 88, 2);
	}

	/**
	 * Turns the acting hero's command into an animation kind in action. Commands 1 and 3 choose by
	 * the hero's text. Command 2 marks the hero as defending and goes straight to state 12 with no
	 * animation. Command 4 takes the oldest entry in chosenItems. active is cleared first, so a
	 * defend lasts from this hero's turn until its next one.
	 */
	private void applySelectedAction() {
		final GameObject sprite = (GameObject) queue.elementAt(current);
		sprite.active = false;
		switch (actions[current][0]) {
		case 1: {
			if (sprite.text.equals(GameController.cianName)) {
				this.action = 1;
			} else if (sprite.text.equals(GameController.lanfeustName)) {
				this.action = 2;
			} else if (sprite.text.equals(GameController.cixiName)) {
				this.action = 0;
			} else if (sprite.text.equals(GameController.hebusName)) {
				this.action = 4;
			}
			break;
		}
		case 2: {
			sprite.active = true;
			this.state = 12;
			break;
		}
		case 3: {
			if (sprite.text.equals(GameController.cianName)) {
				this.action = 9;
			} else if (sprite.text.equals(GameController.lanfeustName)) {
				this.action = 7;
			} else if (sprite.text.equals(GameController.cixiName)) {
				this.action = 10;
			} else if (sprite.text.equals(GameController.nicoledeName)) {
				this.action = 8;
			}
			break;
		}
		case 4: {
			// A type 14 item is used up here, healing before its animation plays. A type 13 item
			// stays in chosenItems until applyDamage uses its power and removes it. The first
			// bound field other than -1 picks the effect: boundLeft -1 with boundTop set gives
			// action 3.
			final GameObject itemSprite = (GameObject) chosenItems.elementAt(0);
			if (itemSprite.type == 14) {
				sprite.hitPoints += itemSprite.healHitPoints;
				sprite.magicPoints += itemSprite.healMagicPoints;
				// Type 14 restores hitPoints by healHitPoints and magicPoints by healMagicPoints, capped
				// at maxHitPoints and maxMagicPoints.
				if (sprite.hitPoints > sprite.maxHitPoints) {
					sprite.hitPoints = sprite.maxHitPoints;
				}
				if (sprite.magicPoints > sprite.maxMagicPoints) {
					sprite.magicPoints = sprite.maxMagicPoints;
				}
				this.action = 6;
				chosenItems.removeElement(itemSprite);
			} else if (itemSprite.type == 13) {
				if (itemSprite.boundLeft != -1) {
					this.action = 11;
				} else if (itemSprite.boundTop != -1) {
					this.action = 3;
				} else if (itemSprite.boundRight != -1) {
					this.action = 0;
				} else if (itemSprite.boundBottom != -1) {
					this.action = 1;
				}
			}
			break;
		}
		}
	}

	/**
	 * Sets step so the horizontal move lasts as long as the vertical one. With groundY 200, baseY
	 * 110 and speed 2 the move takes 45 ticks, so distance 150 gives step 3, and distance 30 gives
	 * 0, raised to 1. A negative distance gives step 0, which leaves the mover in place
	 * horizontally.
	 */
	private void computeSpeed() {
		if (distance < 0) {
			step = 0;
			return;
		}
		final int frames = (groundY - baseY) / speed;
		step = distance / frames;
		if (step == 0) {
			step = 1;
		}
	}

	/**
	 * Advances the battle by one tick. The state blocks are tested top to bottom in one call, so a
	 * block that sets a later state lets that state's block start in the same tick: 14 can lead to
	 * 13, and 12 can lead to 13 or 10. Reordering the blocks would change that timing.
	 */
	public final void update() {
		try {
			if (finished || ended) {
				return;
			}
			// Idle animation for every enemy: health counts up from its random start and restarts
			// at random once above 10, for paint to read. Units titled GameController.batName flip
			// between renderer frames 0 and 1 every 11 ticks.
			for (int i = 0; i < units.size(); i++) {
				GameObject tmp = (GameObject) units.elementAt(i);
				tmp.health++;
				if (tmp.health > 10) {
					tmp.health = nextRandomInt() % 10;
				}
				if (tmp.text.equals(GameController.batName)) {
					tmp.frameCount++;
					if (tmp.frameCount > 10) {
						if (tmp.renderer.getIndex() == 0) {
							tmp.renderer.setIndex(1);
						} else {
							tmp.renderer.setIndex(0);
						}
						tmp.frameCount = 0;
					}
				}
			}
			// Counts the axes that have arrived this tick; a movement phase ends when both have
			// (done == 2).
			int done = 0;
			if (state == 11) {
				// intro: slide both sides into place
				if (offset != 0) {
					offset -= 4;
					for (int i = 0; i < stage.enemyIds.length; ++i) {
						unitX[i] -= 2;
					}
					for (int k = 0; k < unitCount; ++k) {
						slotDx[k] += 2;
					}
				} else {
					// Command choice starts with hero 0. The member named
					// GameController.nicoledeName starts on index 2, and handleKey keeps it off
					// index 0.
					state = 0;
					current = 0;
					final GameObject temp = (GameObject) queue.elementAt(current);
					if (temp.text.equals(GameController.nicoledeName)) {
						cursor = 2;
					} else {
						cursor = 0;
					}
				}
			}
			// Moves to the next enemy. After the last one (current reaches units.size()), the
			// round restarts at hero 0's command choice.
			if (state == 14) {
				++current;
				if (current == units.size()) {
					state = 0;
					current = 0;
					final GameObject temp = (GameObject) queue.elementAt(current);
					if (temp.text.equals(GameController.nicoledeName)) {
						cursor = 2;
					} else {
						cursor = 0;
					}
				} else {
					state = 13;
					phase = 0;
				}
			}
			// After each hero acts: check for a level up, clear action, then either hand the next
			// hero to applySelectedAction (state 10) or, after the last hero, start the enemies'
			// turn at enemy 0.
			if (state == 12) {
				levelUp((GameObject) queue.elementAt(current));
				action = -1;
				turnFlag = false;
				++current;
				if (current == queue.size()) {
					state = 13;
					current = 0;
					phase = 0;
				} else {
					state = 10;
					applySelectedAction();
					phase = 0;
				}
			}
			if (state == 13) {
				// enemy turn: the enemy jumps onto a random party member
				final GameObject enemy = (GameObject) units.elementAt(current);
				switch (phase) {
				case 0: {
					cursor = nextRandomInt() % queue.size();
					distance = unitX[enemy.pixelX] - slotX[((GameObject) queue.elementAt(cursor)).slotP];
					speed = 2;
					computeSpeed();
					++phase;
					break;
				}
				case 1: {
					enemy.renderer.setIndex(1);
					final GameObject hero = (GameObject) queue.elementAt(cursor);
					int heroCenter;
					if ((heroCenter = slotX[hero.slotP] + slotDx[hero.slotP]
							+ GameCanvas.sprites[hero.renderer.getValue() - GameCanvas.level.tileOffset].getWidth()
									/ 2) < GameController.screenWidth2 / 2) {
						// While the hero's center is on the left half of the screen, every sprite
						// shifts right 1 pixel and offset counts the shift; phase 3 undoes it
						// while offset is above 0.
						++offset;
						for (int k = 0; k < stage.enemyIds.length; ++k) {
							++unitDx[k];
						}
						for (int k = 0; k < unitCount; ++k) {
							++slotDx[k];
						}
					}
					if (heroCenter < unitDx[enemy.pixelX] + unitX[enemy.pixelX]) {
						unitDx[enemy.pixelX] -= step;
					} else {
						++done;
					}
					if (baseY + unitDy[enemy.pixelX] < groundY) {
						unitDy[enemy.pixelX] += speed;
					} else {
						++done;
					}
					if (done == 2) {
						++phase;
					}
					break;
				}
				case 2: {
					++phase;
					enemy.renderer.setIndex(0);
					attackUnit(cursor);
					break;
				}
				case 3: {
					if (offset > 0) {
						--offset;
						for (int k = 0; k < stage.enemyIds.length; ++k) {
							--unitDx[k];
						}
						for (int k = 0; k < unitCount; ++k) {
							--slotDx[k];
						}
					}
					if (unitDx[enemy.pixelX] < 0) {
						unitDx[enemy.pixelX] += step;
					} else {
						++done;
					}
					if (unitDy[enemy.pixelX] != 0) {
						unitDy[enemy.pixelX] -= speed;
					} else {
						++done;
					}
					if (done == 2) {
						((GameObject) queue.elementAt(cursor)).renderer.setIndex(0);
						enemy.renderer.setIndex(0);
						// removeEnemy takes a queue index here; it drops the hero if hitPoints
						// fell below 1.
						removeEnemy(cursor);
						state = 14;
					}
					break;
				}
				}
			}
			if (state == 10) {
				int targetIndex;
				// actions[current][1] was chosen before any enemy fell. When units has since
				// shrunk, the target falls back to the last enemy: index 2 with one enemy left
				// becomes 0.
				if ((targetIndex = actions[current][1]) > units.size() - 1) {
					targetIndex = units.size() - 1;
				}
				final GameObject enemy = (GameObject) units.elementAt(targetIndex);
				final GameObject hero = (GameObject) queue.elementAt(current);
				// Four phases: 0 aims at the enemy's left edge less half its width; 1 moves right
				// by step each tick and jumps; 2 deals damage and plays a sound; 3 walks back and
				// lands, then removeDeadUnit runs and state 12 follows. Action 0 rises straight to
				// baseY and ends phase 1 once the horizontal gap is covered. The other actions
				// rise to baseY - 20 and fall back to baseY.
				if (this.action == 2 || this.action == 0 || this.action == 3 || this.action == 4) {
					// close attack: the hero moves to the enemy and back
					if (phase == 0) {
						this.pose = 0;
						hero.renderer.setIndex(1);
						distance = unitX[enemy.pixelX]
								- GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getWidth() / 2
								- slotX[hero.slotP];
						speed = 2;
						computeSpeed();
						++phase;
					} else if (phase == 1) {
						int enemyCenter;
						if ((enemyCenter = unitX[enemy.pixelX]
								+ GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getWidth()
										/ 2
								+ unitDx[enemy.pixelX]) > GameController.screenWidth2 / 2) {
							// Pans left 1 pixel per tick while the enemy's center is right of the
							// screen middle; offset goes negative, and phase 3 pans back until it
							// is 0.
							--offset;
							for (int k = 0; k < stage.enemyIds.length; ++k) {
								--unitDx[k];
							}
							for (int k = 0; k < unitCount; ++k) {
								--slotDx[k];
							}
						}
						if (distance > slotDx[hero.slotP]) {
							slotDx[hero.slotP] += step;
						} else if (this.action == 0) {
							++phase;
						}
						if (this.action == 0) {
							if (groundY + slotDy[hero.slotP] > baseY) {
								slotDy[hero.slotP] -= 6;
							}
						} else if (groundY + slotDy[hero.slotP] > baseY - 20 && !turnFlag) {
							slotDy[hero.slotP] -= 6;
						} else if (groundY + slotDy[hero.slotP] < baseY) {
							turnFlag = true;
							slotDy[hero.slotP] += 6;
							pausing = true;
							pose = 1;
							hero.renderer.setIndex(2);
						} else {
							++phase;
						}
					} else if (phase == 2) {
						turnFlag = false;
						++phase;
						pausing = false;
						applyDamage(targetIndex);
						hero.renderer.setIndex(1);
						GameController.music.play((byte) 4, 1);
					} else if (phase == 3) {
						if (offset < 0) {
							++offset;
							for (int k = 0; k < stage.enemyIds.length; ++k) {
								++unitDx[k];
							}
							for (int k = 0; k < unitCount; ++k) {
								++slotDx[k];
							}
						}
						// distance > 0 stops a hero that never moved right from stepping left.
						if (slotDx[hero.slotP] > 0 && distance > 0) {
							slotDx[hero.slotP] -= step;
						} else if (this.action == 0) {
							hero.renderer.setIndex(0);
							enemy.renderer.setIndex(0);
							removeDeadUnit(targetIndex);
							state = 12;
						}
						// For action 0 the return also brings slotDy back down by 6 per tick, and
						// the tick ends here once slotDy is 0. The other actions climb again to
						// baseY - 20, then descend until slotDy is 0, after which the sprites
						// reset and state 12 follows.
						if (this.action == 0) {
							if (slotDy[hero.slotP] == 0) {
								return;
							}
							pose = 0;
							slotDy[hero.slotP] += 6;
						} else if (groundY + slotDy[hero.slotP] > baseY - 20 && !turnFlag) {
							slotDy[hero.slotP] -= 6;
						} else if (slotDy[hero.slotP] != 0) {
							turnFlag = true;
							pose = 0;
							slotDy[hero.slotP] += 6;
						} else {
							hero.renderer.setIndex(0);
							enemy.renderer.setIndex(0);
							removeDeadUnit(targetIndex);
							state = 12;
						}
					}
				} else if (this.action == 1) {
					// thrown attack: a projectile flies to the enemy
					if (phase == 0) {
						this.pose = 0;
						hero.renderer.setIndex(2);
						distance = unitX[enemy.pixelX] - slotX[hero.slotP];
						if (distance < 0) {
							step = 0;
							speed = 2;
						} else {
							speed = 2;
							final int frames = (groundY - baseY) / speed;
							step = distance / frames;
							if (step == 0) {
								// As in computeSpeed, the step is at least 1, so the
								// projectile keeps advancing toward the enemy.
								step = 1;
							}
						}
						++phase;
						targetX = slotX[hero.slotP];
						targetY = groundY;
						frame = 0;
					} else if (phase == 1) {
						if (unitX[enemy.pixelX]
								+ GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getWidth()
										/ 2 > GameController.screenWidth2 / 2) {
							--offset;
							for (int k = 0; k < stage.enemyIds.length; ++k) {
								--unitX[k];
							}
							for (int k = 0; k < unitCount; ++k) {
								--slotDx[k];
							}
							--targetX;
						}
						if (targetY > baseY) {
							targetY -= speed;
						} else {
							++done;
						}
						if (targetX < unitX[enemy.pixelX]) {
							targetX += step;
						} else {
							++done;
						}
						// Until both axes arrive, the tick ends here.
						if (done != 2) {
							return;
						}
						hero.renderer.setIndex(0);
						applyDamage(targetIndex);
						++phase;
						frame = 0;
						turnFlag = false;
					} else if (phase == 2) {
						if (offset < 0) {
							++offset;
							for (int k = 0; k < stage.enemyIds.length; ++k) {
								++unitX[k];
							}
							for (int k = 0; k < unitCount; ++k) {
								++slotDx[k];
							}
						} else {
							enemy.renderer.setIndex(0);
							removeDeadUnit(targetIndex);
							state = 12;
						}
					}
				} else if (this.action == 11 || this.action == 10 || this.action == 7 || this.action == 8) {
					// skills and attack items with an effect on the enemy
					if (phase == 0) {
						hero.renderer.setIndex(2);
						distance = unitX[enemy.pixelX] - slotX[hero.slotP];
						if (distance < 0) {
							step = 0;
							speed = 2;
						} else {
							step = 2;
							final int frames = distance / step;
							speed = (groundY - baseY) / frames;
							if (speed == 0) {
								speed = 1;
							}
						}
						++phase;
						targetX = slotX[hero.slotP];
						targetY = groundY;
						frame = 0;
					} else if (phase == 1) {
						// frame bounces 0, 1, 2, 1, 0 and on, choosing the sub-image that paint
						// draws in phase 1.
						if (turnFlag) {
							--frame;
							if (frame == 0) {
								turnFlag = false;
							}
						} else {
							++frame;
							if (frame == 2) {
								turnFlag = true;
							}
						}
						if (unitX[enemy.pixelX]
								+ GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getWidth()
										/ 2 > GameController.screenWidth2 / 2) {
							--offset;
							for (int k = 0; k < stage.enemyIds.length; ++k) {
								--unitX[k];
							}
							for (int k = 0; k < unitCount; ++k) {
								--slotDx[k];
							}
							--targetX;
						}
						if (targetY > baseY) {
							targetX += step;
							targetY -= speed;
						} else {
							// On arrival the effect snaps so that controller image 21 is centered
							// on the enemy and rests on its bottom edge. The trail positions
							// restart at 0.
							targetX = unitX[enemy.pixelX]
									+ GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getWidth()
											/ 2 - game.controller.images[21].getWidth() / 2;
							targetY = baseY
									+ GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getHeight()
									- game.controller.images[21].getHeight();
							hero.renderer.setIndex(0);
							applyDamage(targetIndex);
							if (this.action == 11 || this.action == 7) {
								GameController.music.play((byte) 6, 1);
							}
							++phase;
							frame = 0;
							turnFlag = false;
							hitX = 0;
							hitY = 0;
							prevHitX = 0;
							prevHitY = 0;
						}
					} else if (phase == 2) {
						// The screen shakes by flipping shakeX and shakeY between 2 and -2 each
						// tick until phase 3 clears them.
						if (shakeY > 0) {
							shakeY = -2;
							shakeX = -2;
						} else {
							shakeY = 2;
							shakeX = 2;
						}
						if (this.action != 11 && this.action != 7) {
							if (this.action == 8) {
								prevHitX = hitX;
								prevHitY = hitY;
								hitX = targetX;
								hitY = targetY;
								// Action 8 circles the enemy's center for 50 ticks. frame % 12
								// picks the hopX and hopY offsets in sixths of the sprite, so with
								// a 48-wide sprite and frame 3 (hopX 3) targetX is the center plus
								// 24, the right edge.
								targetX = unitX[enemy.pixelX]
										+ GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getWidth()
												/ 2 + hopX[frame % 12]
												* GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getWidth()
												/ 6;
								targetY = baseY
										+ GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getHeight()
												/ 2 + hopY[frame % 12]
												* GameCanvas.sprites[enemy.renderer.getValue() - GameCanvas.level.tileOffset].getHeight()
												/ 6;
								++frame;
								if (frame != 50) {
									return;
								}
								++phase;
							} else if (this.action == 10) {
								// Action 10 holds for 40 ticks.
								if (++frame != 40) {
									return;
								}
								++phase;
							}
						} else {
							// Actions 7 and 11: frame grows by 10 per tick until it passes three
							// heights of image 21, then shrinks by 10 down to 0. step counts ticks
							// so that paint can alternate images 16 and 17.
							++step;
							if (!turnFlag) {
								frame += 10;
								if (frame <= game.controller.images[21].getHeight() * 3) {
									return;
								}
								turnFlag = true;
							} else if (frame > 0) {
								frame -= 10;
							} else {
								turnFlag = false;
								++phase;
							}
						}
					} else {
						// Phase 3 stops the shake, pans back until offset is 0, then checks the
						// target and ends this hero's action.
						if (phase != 3) {
							return;
						}
						shakeY = 0;
						shakeX = 0;
						if (offset < 0) {
							++offset;
							for (int k = 0; k < stage.enemyIds.length; ++k) {
								++unitX[k];
							}
							for (int k = 0; k < unitCount; ++k) {
								++slotDx[k];
							}
						} else {
							hero.renderer.setIndex(0);
							enemy.renderer.setIndex(0);
							removeDeadUnit(targetIndex);
							state = 12;
						}
					}
				} else if (this.action == 9 || this.action == 6) {
					// healing: the hero stays in place
					if (phase == 0) {
						if (this.action == 9) {
							// The heal goes to the ally picked in state 7, capped at its maxHitPoints.
							final GameObject ally = (GameObject) queue.elementAt(actions[current][1]);
							ally.hitPoints += hero.magic;
							if (ally.hitPoints > ally.maxHitPoints) {
								ally.hitPoints = ally.maxHitPoints;
							}
						}
						hero.renderer.setIndex(2);
						frame = 50;
						++phase;
						GameController.music.play((byte) 6, 1);
					} else if (phase == 1 && --frame < 0) {
						hero.renderer.setIndex(0);
						state = 12;
					}
				}
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Hits the enemy at targetIndex for the acting hero. The multiplier is hero.level, doubled
	 * when the roll is a multiple of 15. Items use their first set bound field as power; other
	 * commands use hero.attack below action 5 and hero.magic from 5 up. For an attack with attack
	 * 10, level 1 and roll % 10 = 7, damage is 10 - 3 - enemy.defense. The result, floored at
	 * minimum (0), becomes experience and the floating number above the enemy's center.
	 */
	private void applyDamage(final int targetIndex) {
		final GameObject enemy = (GameObject) units.elementAt(targetIndex);
		final GameObject hero = (GameObject) queue.elementAt(current);
		enemy.renderer.setIndex(2);
		int multiplier = hero.level;
		int roll;
		if ((roll = nextRandomInt()) % 15 == 0) {
			multiplier *= 2;
		}
		int minimum = 0;
		int damage;
		if (actions[current][0] == 4) {
			// chosenItems is used first in, first out: heroes pick items in queue order and act in the
			// same order, and each use removes the first element.
			final GameObject item = (GameObject) chosenItems.elementAt(0);
			int itemPower = 0;
			if (item.boundLeft != -1) {
				itemPower = item.boundLeft;
			} else if (item.boundTop != -1) {
				itemPower = item.boundTop;
			} else if (item.boundRight != -1) {
				itemPower = item.boundRight;
			} else if (item.boundBottom != -1) {
				itemPower = item.boundBottom;
			}
			// Damage is power times multiplier, minus half of (roll mod power), minus enemy.defense,
			// floored at 0. Power 8, level 2 and roll mod 8 = 5 give 16 - 2 - enemy.defense.
			damage = itemPower * multiplier - roll % itemPower / 2 - enemy.defense;
			// The item's magicCost is charged here, when the item is used, not when it is chosen.
			hero.magicPoints -= item.magicCost;
			chosenItems.removeElement(item);
		} else if (this.action < 5) {
			damage = hero.attack * multiplier - roll % hero.attack / 2 - enemy.defense;
		} else {
			damage = hero.magic * multiplier - roll % hero.magic / 2 - enemy.defense;
			// magicCost comes out of magicPoints; advanceState refuses a skill while magicCost
			// exceeds magicPoints.
			hero.magicPoints -= hero.magicCost;
		}
		if (damage < 0) {
			damage = minimum;
		}
		// state works as experience: damage dealt adds to it and levelUp compares it with the
		// threshold.
		hero.experience += damage;
		enemy.hitPoints -= damage;
		damageValue = damage;
		damageTimer = 15;
		damageX = unitX[enemy.pixelX] + GameCanvas.sprites[enemy.renderer.getValue()
				- GameCanvas.level.tileOffset].getWidth() / 2;
		damageY = baseY;
	}

	/**
	 * Runs after each hero action, on the target just hit. Removing the last enemy wins the fight:
	 * the battle object leaves the map, every party member, fallen or not, gets a levelUp check,
	 * the reward is given, and a trigger event may start.
	 */
	private void removeDeadUnit(final int targetIndex) {
		try {
			final GameObject enemy;
			// An enemy at exactly 0 hitPoints stays; only below 0 is it removed, giving the hero
			// twice its attack as experience.
			if ((enemy = (GameObject) units.elementAt(targetIndex)).hitPoints < 0) {
				final GameObject hero = (GameObject) queue.elementAt(current);
				hero.experience += enemy.attack * 2;
				units.removeElement(enemy);
				// ended stops update, and finished lets paint show the reward.
				if (units.size() == 0) {
					ended = true;
					GameCanvas.removeFromTile(stage.tileX, stage.tileY, stage, 0);
					for (int i = 0; i < unitCount; ++i) {
						levelUp((GameObject) game.party.elementAt(i));
					}
					game.player.alerted = false;
					// Clears the 5 by 5 block around the battle tile: the outer ring of 668, the
					// inner 3 by 3 of 669.
					for (int dx = -2; dx < 3; ++dx) {
						for (int dy = -2; dy < 3; ++dy) {
							if (dx == -2 || dx == 2 || dy == -2 || dy == 2) {
								GameCanvas.removeFromTile(stage.tileX + dx, stage.tileY + dy, null, 668);
							} else {
								GameCanvas.removeFromTile(stage.tileX + dx, stage.tileY + dy, null, 669);
							}
						}
					}
					// Four in five victories give a random item, redrawn while null or of type 5;
					// otherwise the player gets 1 to 14 coins.
					if (nextRandomInt() % 5 != 0) {
						reward = (GameObject) game.items.elementAt(nextRandomInt() % game.items.size());
						while (reward == null || reward.type == 5) {
							reward = (GameObject) game.items.elementAt(nextRandomInt() % game.items.size());
						}
						switch (reward.type) {
						// Types 13 and 14 go to inventory, the list the item menu shows; type 15 goes
						// to equipment.
						case 13:
						case 14: {
							game.player.inventory.addElement(reward);
							break;
						}
						case 15: {
							game.player.equipment.addElement(reward);
							break;
						}
						}
					} else {
						reward = new GameObject(-1);
						reward.price = nextRandomInt() % 14 + 1;
						game.player.coins += reward.price;
					}
					// paint counts frame down from 80 and calls endBattle once it goes below 0.
					frame = 80;
					finished = true;
					// A triggerId other than -1 is an index into GameCanvas.level.objects, which
					// is handed to game.tryStartEvent.
					if (stage.triggerId != -1) {
						game.tryStartEvent((GameObject) GameCanvas.level.objects.elementAt(stage.triggerId));
					}
				}
			}
		} catch (final Exception ex) {
		}
	}

	/**
	 * Enemy current hits the hero at queue index target. With attack 12, roll % 12 = 5 and
	 * hero.defense 4, damage is 12 - 2 - 4 = 6, or 3 if the hero's active flag is set by command
	 * 2. When GameCanvas.isTrialExpired() is true, the call does nothing.
	 */
	private void attackUnit(final int target) {
		String title = null;
		if (GameCanvas.isTrialExpired()) {
			return;
		}
		final GameObject enemy = (GameObject) units.elementAt(current);
		final GameObject hero = (GameObject) queue.elementAt(target);
		hero.renderer.setIndex(3);
		int multiplier = 1;
		int roll;
		// Enemy hits double on a 1-in-15 roll; damage is attack times multiplier, minus half of
		// (roll mod attack), minus the hero's defense, floored at 0, then halved below for a
		// defending hero.
		if ((roll = nextRandomInt()) % 15 == 0) {
			multiplier = 2;
		}
		int damage;
		if ((damage = enemy.attack * multiplier - roll % enemy.attack / 2 - hero.defense) < 0) {
			damage = 0;
		}
		// a defending hero takes half the damage
		if (hero.active) {
			damage /= 2;
		}
		hero.hitPoints -= damage;
		damageValue = damage;
		damageTimer = 15;
		damageX = slotX[hero.slotP] + GameCanvas.sprites[hero.renderer.getValue()
				- GameCanvas.level.tileOffset].getWidth() / 2;
		// The number floats up from the hero's center at groundY.
		damageY = groundY;
	}

	/**
	 * Called for the acting hero after each action and for the whole party on victory; it does
	 * nothing when GameCanvas.isRegistered() is true.
	 */
	private void levelUp(final GameObject sprite) {
		String title = null;
		if (GameCanvas.isRegistered()) {
			return;
		}
		// Level n+1 needs state (experience) above n squared times maxCharge: 200 to reach level 2, 800 for
		// level 3, 1800 for level 4. At most one level is gained per call; the maximums maxHitPoints and
		// maxMagicPoints grow by half, rounded down, and hitPoints and magicPoints refill to them.
		if (sprite.experience > sprite.level * sprite.level * maxCharge) {
			++sprite.level;
			sprite.maxMagicPoints += sprite.maxMagicPoints / 2;
			sprite.maxHitPoints += sprite.maxHitPoints / 2;
			// textTimer starts the floating level-up text at the hero's center.
			textTimer = 30;
			textX = slotX[sprite.slotP] + GameCanvas.sprites[sprite.renderer.getValue()
					- GameCanvas.level.tileOffset].getWidth() / 2;
			textY = groundY;
			sprite.hitPoints = sprite.maxHitPoints;
			sprite.magicPoints = sprite.maxMagicPoints;
		}
	}

	/**
	 * Checks the hero that an enemy just hit, by queue index; the other heroes keep their slotP,
	 * so their positions stay put.
	 */
	private void removeEnemy(final int index) {
		final GameObject sprite;
		// A hero below 1 hitPoints is set to 1 and leaves the queue; an empty queue hands control
		// back to the controller in its state 14 and clears playing.
		if ((sprite = (GameObject) queue.elementAt(index)).hitPoints < 1) {
			sprite.hitPoints = 1;
			queue.removeElement(sprite);
			if (queue.size() == 0) {
				game.battleOpen = false;
				game.controller.state = 14;
				game.controller.slideOffset = -100;
				Screen.setHud(null, null);
				GameController.playing = false;
			}
		}
	}

	/**
	 * Confirms the highlighted choice for hero current. In state 0, state briefly takes cursor + 1
	 * as the command number, and each case then sets the real next state. Command 1 goes to enemy
	 * choice and 2 moves to the next hero. Command 3 checks magicPoints, then picks an ally for
	 * GameController.cianName or an enemy for the others. Command 4 opens the item menu, and 5
	 * ends the battle only while the stage is visible.
	 */
	public final void advanceState() {
		final GameObject sprite = (GameObject) queue.elementAt(current);
		switch (state) {
		case 0: {
			switch (state = cursor + 1) {
			case 1: {
				actions[current][0] = 1;
				state = 6;
				cursor = 0;
				break;
			}
			case 2: {
				actions[current][0] = 2;
				nextUnit();
				break;
			}
			case 3: {
				if (sprite.magicCost > sprite.magicPoints) {
					// not enough points for the skill: flash the counter
					state = 0;
					flashTimer = 30;
				} else {
					actions[current][0] = 3;
					if (sprite.text.equals(GameController.cianName)) {
						state = 7;
					} else {
						state = 6;
					}
					cursor = 0;
				}
				break;
			}
			case 4: {
				state = 8;
				Screen.setHud(GameController.backLabel, null);
				actions[current][0] = 4;
				cursor = 0;
				break;
			}
			case 5: {
				if (((GameObject) stage).visible) {
					endBattle();
					break;
				}
				state = 0;
				break;
			}
			}
			break;
		}
		case 6:
		case 7: {
			// States 6 and 7 store the cursor as the target, an index into units or queue
			// respectively.
			actions[current][1] = cursor;
			nextUnit();
			break;
		}
		case 8: {
			// An empty list (where up wraps the cursor to -1), or a cursor past its end, returns
			// to the command menu.
			if (cursor < 0 || cursor >= game.player.inventory.size()) {
				cursor = 0;
				state = 0;
				Screen.setHud(null, null);
				break;
			}
			final GameObject temp = (GameObject) game.player.inventory.elementAt(cursor);
			chosenItems.addElement(temp);
			// The chosen item leaves the list and waits in chosenItems until it is used.
			game.player.inventory.removeElement(temp);
			// A type 14 item targets its user, so the target menu is skipped; other items go on to
			// enemy choice.
			if (temp.type == 14) {
				actions[current][1] = current;
				nextUnit();
				Screen.setHud(null, null);
			} else {
				cursor = 0;
				state = 6;
				Screen.setHud(null, null);
			}
			break;
		}
		}
	}

	/**
	 * Hands the choice to the next hero. After the last one, the actions start from hero 0 in
	 * state 10, with applySelectedAction turning hero 0's command into action.
	 */
	private void nextUnit() {
		++current;
		if (current == queue.size()) {
			current = 0;
			state = 10;
			applySelectedAction();
			phase = 0;
		} else {
			state = 0;
			final GameObject temp = (GameObject) queue.elementAt(current);
			if (temp.text.equals(GameController.nicoledeName)) {
				cursor = 2;
			} else {
				cursor = 0;
			}
		}
	}

	/**
	 * Moves the cursor for the current state, wrapping at both ends: keys 2 and 3 step forward and
	 * back through commands and targets, and keys 1 and 0 through the inventory. In state 0 the
	 * member named GameController.hebusName skips index 2, and the one named
	 * GameController.nicoledeName skips index 0: from 4, key 2 gives 5, wrapped to 1.
	 */
	public final void handleKey(final int key) {
		final GameObject sprite = (GameObject) queue.elementAt(current);
		switch (state) {
		case 0: {
			if (key == 2) {
				++cursor;
				if (cursor == 5) {
					if (sprite.text.equals(GameController.nicoledeName)) {
						cursor = 1;
					} else {
						cursor = 0;
					}
				}
				if (cursor == 2 && sprite.text.equals(GameController.hebusName)) {
					++cursor;
				}
			}
			if (key == 3) {
				--cursor;
				if (cursor == -1) {
					cursor = 4;
				}
				if (cursor == 0 && sprite.text.equals(GameController.nicoledeName)) {
					cursor = 4;
				}
				if (cursor == 2 && sprite.text.equals(GameController.hebusName)) {
					--cursor;
				}
			}
			break;
		}
		case 8: {
			if (key == 1) {
				++cursor;
				if (cursor == game.player.inventory.size()) {
					cursor = 0;
				}
			}
			if (key == 0) {
				--cursor;
				if (cursor == -1) {
					cursor = game.player.inventory.size() - 1;
				}
			}
			break;
		}
		case 6: {
			if (key == 2) {
				++cursor;
				if (cursor == units.size()) {
					cursor = 0;
				}
			}
			if (key == 3) {
				--cursor;
				if (cursor == -1) {
					cursor = units.size() - 1;
				}
			}
			break;
		}
		case 7: {
			if (key == 2) {
				++cursor;
				if (cursor == queue.size()) {
					cursor = 0;
				}
			}
			if (key == 3) {
				--cursor;
				if (cursor == -1) {
					cursor = queue.size() - 1;
				}
			}
			break;
		}
		}
	}

	/**
	 * Draws one frame in layers: background by stage.variant, ground tiles, effects behind the
	 * enemies, enemies, effects in front, the party with its HUD or defend markers, the acting
	 * hero's overlay, menus and pointers, floating numbers and the victory message. Timers are
	 * decremented here, so their durations count paints.
	 */
	public final void paint() {
		switch (stage.variant) {
		case 0: {
			Screen.screenGraphics.setColor(GameController.darkGreenColor);
			Screen.screenGraphics.fillRect(0, 0, GameController.screenWidth2, GameController.screenHeight2);
			break;
		}
		case 1: {
			Screen.screenGraphics.setColor(GameController.goldColor);
			Screen.screenGraphics.fillRect(0, 0, GameController.screenWidth2, GameController.screenHeight2);
			Screen.screenGraphics.setColor(GameController.steelBlueColor);
			Screen.screenGraphics.fillRect(0, 0, GameController.screenWidth2, GameController.screenHeight2 / 2);
			break;
		}
		case 2: {
			Screen.screenGraphics.setColor(GameController.greenColor);
			Screen.screenGraphics.fillRect(0, 0, GameController.screenWidth2, GameController.screenHeight2);
			break;
		}
		}
		// Tiles start one tile width left of offset so the strip still covers the left edge while
		// it scrolls: with 32-wide tiles and offset 10, the first tile is at -22.
		for (int i = offset - game.controller.images[58 + stage.variant].getWidth(); i < GameController.screenWidth2; i += game.controller.images[58 + stage.variant].getWidth()) {
			game.drawImage(game.controller.images[58 + stage.variant], i + shakeX,
					GameController.screenHeight2 - game.controller.images[58 + stage.variant].getHeight() - fontHeight + shakeY);
		}
		// Action 8's column and trail go behind the enemies while hopY is negative, the upper half
		// of its loop; the matching branch further down draws them in front otherwise.
		if (action == 8 && hopY[frame % 12] < 0 && phase == 2) {
			for (int j = 0; j < 4; ++j) {
				game.drawImage(game.controller.images[28 + j % 2], targetX + shakeX,
						targetY - j * game.controller.images[28].getHeight() + shakeY);
			}
			if (targetX != 0) {
				game.drawImage(game.controller.images[26], hitX + shakeX, hitY + shakeY);
				game.drawImage(game.controller.images[27], prevHitX + shakeX, prevHitY + shakeY);
			}
		}
		for (int i = 0; i < units.size(); ++i) {
			// Drawn from last to first, so earlier enemies, placed further right, overlap later
			// ones.
			final GameObject unit = (GameObject) units.elementAt(units.size() - 1 - i);
			game.drawImage(GameCanvas.sprites[unit.renderer.getValue() - GameCanvas.level.tileOffset], unitX[unit.pixelX] + shakeX + unitDx[unit.pixelX], baseY + shakeY + unitDy[unit.pixelX]);
			if (stage.level > 0) {
				// On stages of level 1 or higher, each enemy gets an overlay at half its height:
				// image 73 or 74 for level 1 and 75 or 76 above it, the second of each pair while
				// the unit's health counter is above 6.
				game.drawImage(game.controller.images[73 + (stage.level == 1 ? 0 : 2) + (unit.health > 6 ? 1 : 0)],
						unitX[unit.pixelX] + shakeX + unitDx[unit.pixelX], baseY + shakeY + unitDy[unit.pixelX]
								+ GameCanvas.sprites[unit.renderer.getValue()
										- GameCanvas.level.tileOffset].getHeight()
								/ 2);
			}
		}
		if (action > 5) {
			if (action != 7 && 11 != action) {
				if (action == 8 && hopY[frame % 12] >= 0) {
					if (phase == 1) {
						game.drawImage(game.controller.images[23 + frame],
								targetX + shakeX + shakeY, targetY);
					}
					if (phase == 2) {
						for (int j = 0; j < 4; ++j) {
							game.drawImage(game.controller.images[28 + j % 2],
									targetX + shakeX, targetY - j * game.controller.images[28].getHeight() + shakeY);
						}
						if (prevHitX != 0) {
							game.drawImage(game.controller.images[26], hitX + shakeX, hitY + shakeY);
							game.drawImage(game.controller.images[27], prevHitX + shakeX, prevHitY + shakeY);
						}
					}
				} else if (action == 10) {
					if (phase == 1) {
						game.drawImage(game.controller.images[23 + frame],
								targetX + shakeX + shakeY, targetY);
					}
					if (phase == 2) {
						int reach;
						// reach grows with frame up to 15 and loses 5 on rows 0 and 4; image 35 is
						// stacked under an image 36 cap. At frame 15, rows 0 to 3 have reach 10,
						// one image 35 under the cap, and row 4 has reach 5, the cap only.
						if (frame < 15) {
							reach = frame;
						} else {
							reach = 15;
						}
						for (int row = 0; row < 5; ++row) {
							if (row == 0 || row == 4) {
								reach -= 5;
							}
							int k;
							for (k = 5; k < reach; k += 5) {
								game.drawImage(game.controller.images[35], targetX + shakeX - 50 + row * 16 + k / 5
										* game.controller.images[35].getWidth() / 2, targetY + 20 + shakeY + row * 5
										- k / 5 * game.controller.images[35].getHeight());
							}
							game.drawImage(game.controller.images[36], targetX + shakeX - 50 + row * 16 + k
									/ 5 * game.controller.images[35].getWidth() / 2, targetY + 20 + shakeY
									+ row * 5 - k / 5 * game.controller.images[35].getHeight());
						}
					}
				}
			} else {
				if (phase == 1) {
					game.drawImage(game.controller.images[18 + frame], targetX + shakeX, targetY + shakeY);
				}
				if (phase == 2) {
					// For action 7, image 21 is stacked up to frame pixels high in three columns,
					// and the animated cap (16 or 17 by step) sits on top. For action 11, height
					// stays 0 and only the caps are drawn.
					int height = 0;
					if (action == 7) {
						for (height = 0; height < frame; height += game.controller.images[21].getHeight()) {
							game.drawImage(game.controller.images[21], targetX + shakeX, targetY - height + shakeY);
							game.drawImage(game.controller.images[21], targetX - game.controller.images[21].getWidth() - 3 + shakeX, targetY - height - 5 + shakeY);
							game.drawImage(game.controller.images[21], targetX + game.controller.images[21].getWidth() + 3 + shakeX, targetY - height - 5 + shakeY);
						}
					}
					game.drawImage(game.controller.images[16 + step % 2], targetX + shakeX, targetY - height + shakeY);
					game.drawImage(game.controller.images[16 + step % 2], targetX - game.controller.images[21].getWidth() - 3 + shakeX, targetY - height - 5 + shakeY);
					game.drawImage(game.controller.images[16 + step % 2], targetX + game.controller.images[21].getWidth() + 3 + shakeX, targetY - height - 5 + shakeY);
				}
			}
		}
		for (int i = 0; i < queue.size(); ++i) {
			final GameObject member = (GameObject) queue.elementAt(i);
			game.drawImage(GameCanvas.sprites[member.renderer.getValue() - GameCanvas.level.tileOffset], slotX[member.slotP] + slotDx[member.slotP] + shakeX, groundY + slotDy[member.slotP] + shakeY);
			// During the action states the HUD is hidden, and only heroes that chose command 2
			// show a marker.
			if (state == 10 || state == 12 || state == 13 || state == 14) {
				if ((state == 10 || state == 13) && actions[i][0] == 2) {
					game.drawImage(game.controller.images[47], slotX[member.slotP] + 4 + slotDx[member.slotP] + shakeX, groundY - 20 + slotDy[member.slotP] + shakeY);
				}
			} else {
				// portrait, counters and experience bar of each party member
				game.drawImage(GameCanvas.sprites[member.portrait - GameCanvas.level.tileOffset], slotWidth / 2 + slotWidth * i - GameCanvas.sprites[member.portrait - GameCanvas.level.tileOffset].getWidth() / 2, 0);
				game.drawImage(game.controller.images[3], slotWidth / 2 + slotWidth * i - game.controller.images[3].getWidth() / 2, GameCanvas.sprites[member.portrait - GameCanvas.level.tileOffset].getHeight());
				Screen.drawText(String.valueOf(member.hitPoints),
						slotWidth / 2 + slotWidth * i - game.controller.images[3].getWidth() / 2 + 20,
						GameCanvas.sprites[member.portrait - GameCanvas.level.tileOffset].getHeight() + 10,
						GameController.whiteColor);
				int color = GameController.whiteColor;
				// flashTimer only counts down while the current hero's column is drawn, and it
				// shows red on every fourth value.
				if (flashTimer > 0 && current == i) {
					--flashTimer;
					if (flashTimer % 4 == 0) {
						color = GameController.redColor;
					}
				}
				Screen.drawText(String.valueOf(member.magicPoints),
						slotWidth / 2 + slotWidth * i - game.controller.images[3].getWidth() / 2 + 20,
						GameCanvas.sprites[member.portrait - GameCanvas.level.tileOffset].getHeight() + 22, color);
				Screen.screenGraphics.setColor(GameController.redColor);
				// The bar shows experience above the previous threshold over the full next
				// threshold: level 2, experience 500 and a 40-pixel frame give (500 - 200) * 40 / 800
				// = 15 pixels.
				Screen.screenGraphics.fillRect(slotWidth / 2 + slotWidth * i - game.controller.images[3].getWidth() / 2, GameCanvas.sprites[member.portrait - GameCanvas.level.tileOffset].getHeight() + game.controller.images[3].getHeight() - 2,
					(member.experience - (member.level - 1) * (member.level - 1) * BattleScene.maxCharge)
								* game.controller.images[3].getWidth() / (member.level * member.level * BattleScene.maxCharge), 2
				);
			}
		}
		// Overlay for close and thrown attacks at the hero's position, with pose picking the
		// frame; heal actions draw sparkles on the target ally instead.
		if (state == 10) {
			if (action < 5) {
				final GameObject hero = (GameObject) queue.elementAt(current);
				if (action == 0) {
					game.drawImage(game.controller.images[40 + pose], slotX[hero.slotP] + 6 + slotDx[hero.slotP] + shakeX, groundY + 6 + slotDy[hero.slotP] + shakeY);
				}
				if (action == 2) {
					game.drawImage(game.controller.images[14 + pose], slotX[hero.slotP] + 6 + slotDx[hero.slotP] + shakeX, groundY + 6 + slotDy[hero.slotP] + shakeY);
				}
				if (action == 3) {
					game.drawImage(game.controller.images[42 + pose], slotX[hero.slotP] + 6 + slotDx[hero.slotP] + shakeX, groundY + 6 + slotDy[hero.slotP] + shakeY);
				}
				if (action == 4) {
					game.drawImage(game.controller.images[44 + pose], slotX[hero.slotP] + 6 + slotDx[hero.slotP] + shakeX, groundY + 6 + slotDy[hero.slotP] + shakeY);
				}
				if (action == 1) {
					game.drawImage(game.controller.images[37], slotX[hero.slotP] + 6 + slotDx[hero.slotP] + shakeX, groundY + 6 + slotDy[hero.slotP] + shakeY);
					if (phase == 1) {
						game.drawImage(game.controller.images[38 + pose],
								targetX + shakeX, targetY + shakeY);
					}
				}
			} else {
				if (action == 6 || action == 9) {
					final GameObject ally = (GameObject) queue.elementAt(actions[current][1]);
					for (int i = 0; i < 3; ++i) {
						game.drawImage(game.controller.images[32 + frame % 3], slotX[ally.slotP] + shakeX, groundY + i * 10 + shakeY);
					}
				}
			}
		}
		// Command bar: five icons at multiples of slotSpacing, a sixth of the screen, so they sit
		// at 1/6 to 5/6 of the width. Image 11 marks the acting hero and image 9 marks the cursor.
		if (state == 0) {
			final GameObject hero = (GameObject) queue.elementAt(current);
			for (int i = 0; i < 5; ++i) {
				game.drawImage(game.controller.images[4 + i], slotSpacing + slotSpacing * i - game.controller.images[4 + i].getWidth() / 2, GameController.screenHeight2 - fontHeight - 2);
			}
			game.drawImage(game.controller.images[11], slotX[hero.slotP] + GameCanvas.sprites[hero.renderer.getValue() - GameCanvas.level.tileOffset].getWidth() / 2, GameController.screenHeight2 - GameCanvas.sprites[hero.renderer.getValue() - GameCanvas.level.tileOffset].getHeight() - fontHeight - game.controller.images[11].getHeight());
			game.drawImage(game.controller.images[9], slotSpacing + slotSpacing * cursor - game.controller.images[9].getWidth() / 2, GameController.screenHeight2 - fontHeight - 4);
		}
		if (state == 7) {
			final GameObject selected = (GameObject) queue.elementAt(cursor);
			game.drawImage(game.controller.images[11], slotX[selected.slotP] + GameCanvas.sprites[selected.renderer.getValue() - GameCanvas.level.tileOffset].getWidth() / 2, GameController.screenHeight2 - GameCanvas.sprites[selected.renderer.getValue() - GameCanvas.level.tileOffset].getHeight() - fontHeight - game.controller.images[11].getHeight());
			game.drawBanner(GameController.screenHeight2 - 60, GameController.restoreMemberText);
		}
		if (state == 6) {
			final GameObject selected = (GameObject) units.elementAt(cursor);
			game.drawImage(game.controller.images[11], unitX[selected.pixelX] + GameCanvas.sprites[selected.renderer.getValue() - GameCanvas.level.tileOffset].getWidth() / 2, baseY - game.controller.images[11].getHeight());
			game.drawBanner(GameController.screenHeight2 - 20, GameController.selectTargetText);
		}
		if (pausing) {
			final GameObject hero = (GameObject) queue.elementAt(current);
			game.drawImage(game.controller.images[13], slotX[hero.slotP] + 4 + slotDx[hero.slotP] + shakeX, groundY + 4 + slotDy[hero.slotP] + shakeY);
		}
		if (state == 11) {
			game.drawBanner(GameController.screenHeight2 - 60, stage.text);
		}
		if (state == 8) {
			drawMenu();
		}
		if (damageTimer > 0) {
			--damageTimer;
			damageY -= 2;
			Screen.drawText(String.valueOf(damageValue), damageX, damageY, GameController.whiteColor);
		}
		if (textTimer > 0) {
			--textTimer;
			textY -= 2;
			Screen.drawText(GameController.levelUpText, textX, textY, GameController.whiteColor);
		}
		// frame counts down from 80; endBattle runs once it goes below 0, and the message is still
		// drawn on that frame.
		if (finished) {
			--frame;
			if (frame < 0) {
				endBattle();
			}
			// A null text marks a coin reward, with price holding the count.
			if (reward.text == null) {
				game.drawMessage(new String[] {
						GameController.congratsText,
						GameController.obtainedText,
						String.valueOf(reward.price),
						GameController.dragonCoinText
				}, -1);
			} else {
				game.drawMessage(new String[] {
						GameController.congratsText,
						GameController.obtainedText,
						"1 " + reward.text
				}, reward.icon);
			}
		}
	}

	/**
	 * Returns the map to normal: battleOpen off, the HUD labels restored unless game.scripted,
	 * party renderers back to set 0, and the player's renderer set to its direction at frame 0.
	 */
	private void endBattle() {
		game.battleOpen = false;
		if (!game.scripted) {
			Screen.setHud(GameController.manageLabel, GameController.menuLabel);
		}
		for (int i = 0; i < unitCount; ++i) {
			((GameObject) game.party.elementAt(i)).renderer.select(0);
		}
		((GameObject) game.player).renderer.select(game.player.
				direction);
		((GameObject) game.player).renderer.setIndex(0);
	}

	/**
	 * Negative draws are negated before returning. Callers take the result modulo n, so % 15 == 0
	 * is about a one-in-fifteen chance and % size picks an index.
	 */
	public static int nextRandomInt() {
		int nextInt;
		if ((nextInt = BattleScene.random.nextInt()) < 0) {
			nextInt = -nextInt;
		}
		return nextInt;
	}
}
