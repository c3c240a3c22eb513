/*
 * Runs the title sequence, the out-of-game menus, the credits and text screens, and the frame loop
 * that drives play. The constructor starts a thread whose run first loads archives, images and
 * menus through layoutCanvas, then asks for a repaint once per frame of at least 33 ms. update
 * draws nothing until started is set. The int state picks what drawScreen paints and how
 * onKeyPressed reads keys. State -1 with playing set hands drawing and per-frame updates to
 * gameSession. Keys are dropped while loading, while inputCooldown is above zero, or while keyHeld
 * is set, until onKeyReleased clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Title and menu screens plus the frame loop. While playing is set, drawing and per-frame updates
 * go to gameSession instead.
 */
public final class GameController extends Screen implements Refreshable, Runnable, GameScene
{

	/**
	 * Casts to RPGEngine; the constructor passes an RPGEngine, so the cast holds there.
	 */
	private void setEngine(QbiCoreEngine engine)
	{
		this.engine = (RPGEngine)engine;
	}

	/**
	 * Static, so it is shared by all instances. A movement key pressed in play sets it, and only
	 * onKeyReleased clears it. While it is set, onKeyPressed ignores every key and run calls
	 * gameSession.handleInput each frame.
	 */
	public static boolean keyHeld = false;
	public boolean started;
	/**
	 * moveDirection becomes 0, 1, 3 or 2 for in-play keys 1, 6, 2 and 5.
	 */
	public RPGEngine engine; public int moveDirection;


	/**
	 * Screen code: 1 is the title, 0 the main menu and 8 the system menu. 9, 11, 13, 15 and 16 are
	 * the other menus, 14 the info dialog, 17 the credits, 18 a text screen and -1 play.
	 */
	public int state;

	public Font font;

	public int inputCooldown;
	public static String menuLabel = "MENU";
	public static String backLabel = "BACK";
	public static String manageLabel = "管理";
	public static String gL = "G";

	public static String legT = "H";

	public static String leg = "T";

	public static String sil = "R";

	public static String def = "D";

	public static String req = "R ?";

	public static String cha = "J";

	public static String deplL = "L";

	public static String objaL = "Y";

	public static String obL = "I";

	public static String seqL = "O ";

	public static String soL = "E";

	public static String selL = "P";

	public static String moL = "E";

	public static String auL = "Q";

	public static String aL = "W";

	public static String menL = "X";

	public static String eL = "V";

	public static String qM = "S";

	public static String pM = "F";

	public static String retM = "V";

	public static String gaG2 = "Fin";

	public static String finG2 = "得到了";

	public static String finCG2 = "perdu";

	public static String[] introTexts = {"欢迎光临 !", "您想要做什么 ?", "Dormir", "R", "回复生命和法力"};

	public static String[] mainMenuItems = {"选择", "作战", "成员"};

	public static String[] statusLabels = {"等级", "经验", "生命", "法力", "Utiliser sur"};

	public static String[] shopTexts = {"欢迎光临 !", "您想要做什么 ?", "Acheter", "Vendre", "R", "您想要买什么 ?", "您想要出售什么 ?"};

	public static String cianName = "Cian";

	public static String lanfeustName = "Lanfeust";

	public static String cixiName = "Cixi";

	public static String nicoledeName = "Nicolede";

	public static String hebusName = "Hebus";

	public static String batName = "Chauve-souris";

	public static String batsName = "Chauves-souris";


	public static String selectItemText = "选择一个物品";


	public static String restoreMemberText = "恢复这个队员 ?";


	public static String selectTargetText = "请选择攻击对象！";


	public static String levelUpText = " 等级提升";


	public static String congratsText = "恭喜您";

	public static String obtainedText = "得到了";

	public static String dragonCoinText = "龙币";

	public static String congratsText2 = "恭喜您";

	public static String obtainedOneText = "得到了1个";

	public static String mixedGroupText = "混合敌人";

	public static String melc = "SAMPLETEAM汉化组";

	public static String sucht = "translator-one";

	public static String succ_v = "translator_two";

	public static String hconv = "合作汉化";

	public static String gleerz = "更多精彩游戏尽在";

	public static String moreGamesSite = "SAMPLESITE";


	public static String dLT = "D";

	public static String euch = "sur votre mobile ?";

	public static String contC = "Envoyez ";

	public static String ajoutL = "PLUS";

	public static String ab = "au ";

	public static String cb = "*";

	public static String cb2 = "5 55 55 ";

	public static String k_gL = "Ou cliquez sur";

	public static String wk_w = "Orange World>Jeux";

	public static String lw = "*(Coût du SMS selon";

	public static String wlw = "votre forfait)";

	/**
	 * All menus are built in layoutCanvas and stay null until it runs.
	 */
	public static Menu startMenu;

	public static Menu mainMenu;

	public static Menu systemMenu;

	public static Menu saveMenu;

	public static Menu confirmMenu;

	public static Menu confirmMenu2;

	public static Menu infoDialog;

	public static Menu actionMenu;

	public static Menu questionMenu;

	public static MusicPlayer music;

	public boolean loading;

	/**
	 * layoutCanvas fills this so that images[i] is archive entry 40 + i. The 79 images therefore
	 * cover entries 40 to 118. Code picks them by index, for example 57 as the menu backdrop and
	 * 66 to 70 as panel and title pieces.
	 */
	public Image images[];

	public int imageCount;

	/**
	 * Start time of the latest frame from GameCanvas.currentTime, 0 before the first. run uses it
	 * for frame pacing and for adding play time.
	 */
	public long lastFrameTime;

	public static int imagesArchive_ID = 518;

	public static int dataArchive_ID = 44;

	public static int GO_TO_CIX = 16;
	public static int itemList = 17;
	public static int enemyList = 18;
	public static int characterList = 19;

	/**
	 * Read once in the constructor from getWidth and getHeight.
	 */
	public static int screenWidth2;

	public static int screenHeight2;

	public static PackedResourceFile imagesArchive;

	public static PackedResourceFile dataArchive;

	public boolean suspended;

	public int frameCounter;

	public static boolean stopped = false;

	public static boolean playing = false;

	/**
	 * Sum of the frame-to-frame intervals while playing, in the units of GameCanvas.currentTime.
	 */
	public static long totalPlayTime = 0L;

	/**
	 * Horizontal offset of a sliding menu. It is set to -100 when a menu opens, and drawMenu
	 * raises it by 10 per frame until it reaches 0.
	 */
	public int slideOffset;

	public GameCanvas gameSession;

	/**
	 * Top y of the menu panel; each menu is placed at a fixed offset below it.
	 */
	public int menuY;

	public static final int blueColor = 0x0000FF;

	public static final int whiteColor = 0xFFFFFF;

	public static final int redColor = 0xFF0000;

	public static final int blackColor = 0x000000;

	public static final int progressColor = 0x4A6789;

	public static final int darkGreenColor = 0x21271D;

	public static final int goldColor = 0xDEDFA3;

	public static final int steelBlueColor = 0x738DA4;

	public static final int greenColor = 0x456534;

	public static final int yellowColor = 0xE49634;


	public GameController(RPGEngine eng)
	{
		// Stays false until layoutCanvas has built the menus, so update draws nothing meanwhile.
		this.started = false;

		// Must be set before layoutCanvas sizes and fills images from it.
		this.imageCount = 79;

		// loading makes run call layoutCanvas once, and makes onKeyPressed drop every key until
		// layoutCanvas clears it.
		this.loading = true;

		this.menuY = 70;

		setEngine(eng);

		currentScene = this;

		// A HUD label shows during loading; layoutCanvas clears it with setHud(null, null) when
		// done.
		setHud(null, sil);

		// music and the screen sizes are static, so the latest canvas overwrites them for all
		// instances.
		this.music = new MusicPlayer();

		this.screenHeight2 = getHeight();

		this.screenWidth2 = getWidth();

		// Begin at the title sequence with its frame counter at zero.
		this.state = 1;

		this.frameCounter = 0;

		// The new thread runs run(), which loads resources before its first frame, so the
		// constructor returns before loading ends.
		startThread();
	}

	public final void layoutCanvas()
	{
		// Both archives are opened and preloaded before any image is read from imagesArchive.
		imagesArchive = new PackedResourceFile("/images.bfs", this.imagesArchive_ID);

		dataArchive = new PackedResourceFile("/data.bfs", this.dataArchive_ID);

		PackedResourceFile.preload(imagesArchive);

		PackedResourceFile.preload(dataArchive);

		// The players are created before play is called on them.
		this.music.createPlayers();

		this.music.play((byte)0, 1);

		this.images = new Image[this.imageCount];

		for (int i = 0; i < this.imageCount; i++)
			this.images[i] = PackedResourceFile.loadImage(imagesArchive, 40 + i);

		// startMenu sits 40 pixels above the screen bottom; every later menu is placed at menuY
		// plus a fixed offset.
		startMenu = new Menu(this, this.screenWidth2, 50, 0, this.screenHeight2 - 40, 2, false, false, false);

		startMenu.addLabel(aL, 0);

		startMenu.addLabel(menL, 1);

		mainMenu = new Menu(this, this.screenWidth2, 50, 0, this.menuY + 10, 7, false, false, true);

		mainMenu.setTitle("", 22);

		mainMenu.addLabel(gL, 0);

		mainMenu.addLabel(legT, 1);

		mainMenu.addLabel(leg, 2);

		mainMenu.addLabel(retM, 3);

		mainMenu.addLabel(cha, 4);

		mainMenu.addLabel(def, 5);

		mainMenu.addLabel(sil, 6);

		systemMenu = new Menu(this, this.screenWidth2, 50, 0, this.menuY + 30, 4, false, false, true);

		systemMenu.setTitle(objaL, 22);

		systemMenu.addLabel(menuLabel, 0);

		systemMenu.addLabel(deplL, 1);

		systemMenu.addLabel(backLabel, 2);

		systemMenu.addLabel(sil, 3);

		saveMenu = new Menu(this, this.screenWidth2, 50, 0, this.menuY + 40, 2, false, false, true);

		saveMenu.setTitle(req, 22);

		saveMenu.addLabel(qM, 0);

		saveMenu.addLabel(pM, 1);

		actionMenu = new Menu(this, this.screenWidth2, 50, 0, this.menuY + 20, 5, false, false, false);

		actionMenu.setTitle(obL, 22);

		actionMenu.addLabel(seqL, 0);

		actionMenu.addLabel(soL, 1);

		actionMenu.addLabel(selL, 2);

		actionMenu.addLabel(moL, 3);

		actionMenu.addLabel(auL, 4);

		confirmMenu = new Menu(this, this.screenWidth2, 50, 0, this.menuY + 40, 2, false, false, true);

		confirmMenu.setTitle(eL, 22);

		confirmMenu.addLabel(qM, 0);

		confirmMenu.addLabel(pM, 1);

		confirmMenu2 = new Menu(this, this.screenWidth2, 50, 0, this.menuY + 40, 2, false, false, true);

		confirmMenu2.setTitle(legT, 22);

		confirmMenu2.addLabel(qM, 0);

		confirmMenu2.addLabel(pM, 1);

		infoDialog = new Menu(this, this.screenWidth2, 50, 0, this.menuY + 40, 2, false, false, false);

		infoDialog.setTitle(gaG2, 22);

		infoDialog.addLabel(finG2, 0);

		infoDialog.addLabel(finCG2, 0);

		questionMenu = new Menu(this, this.screenWidth2, 50, 0, this.menuY + 40, 2, false, false, true);

		questionMenu.setTitle(def + " ?", 22);

		questionMenu.addLabel(qM, 0);

		questionMenu.addLabel(pM, 1);

		// Set only after every menu exists, so update cannot reach drawScreen while a menu is
		// still null.
		this.started = true;

		this.loading = false;

		setHud(null, null);

		// In MIDP, face 0 is FACE_SYSTEM, style 0 STYLE_PLAIN and size 8 SIZE_SMALL.
		this.font = Font.getFont(0, 0, 8);

		screenGraphics.setFont(this.font);
	}


	/**
	 * Clears the static stopped flag first, because run loops until it is set.
	 */
	private void startThread()
	{
		stopped = false;

		Thread thread = new Thread(this);

		thread.start();
	}


	/**
	 * Paints the screen for the current state; update calls it only when not playing.
	 */
	private void drawScreen()
	{
		switch (this.state)
		{
			// frameCounter rises once per frame. Frames 1–3 are black, 4–6 show image 72 and 7–9
			// image 71. From frame 10 on, images 71 and 1 are drawn and startMenu runs.
			case 1:
				this.frameCounter++;

				screenGraphics.setColor(blackColor);

				screenGraphics.fillRect(0, 0, this.screenWidth2, this.screenHeight2);

				if (this.frameCounter > 9)
				{
					drawImage(this.images[71], this.screenWidth2 / 2 - this.images[71].getWidth() / 2, 10);

					drawImage(this.images[1], this.screenWidth2 / 2 - this.images[1].getWidth() / 2, 10);

					startMenu.update();
				}
				else if (this.frameCounter > 6)
				{
					drawImage(this.images[71], this.screenWidth2 / 2 - this.images[71].getWidth() / 2, 10);
				}
				else if (this.frameCounter > 3)
				{
					drawImage(this.images[72], this.screenWidth2 / 2 - this.images[72].getWidth() / 2, 10);
				}
				break;

			// The counter stops rising once it passes 12. From 0: values 1–3 draw nothing, 4–6
			// image 71, 7–9 image 72, 10–13 black, then the menu. Only the title and the info
			// dialog reset the counter, so other returns show the menu at once.
			case 0:
				if (this.frameCounter > 12)
				{
					drawMenu(mainMenu);
				}
				else if (++this.frameCounter > 9)
				{
					screenGraphics.setColor(blackColor);

					screenGraphics.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
				}
				else if (this.frameCounter > 6)
				{
					drawImage(this.images[72], 0, 0);
				}
				else if (this.frameCounter > 3)
				{
					drawImage(this.images[71], 0, 0);
				}
				break;

			case 8:
				drawMenu(systemMenu);

				break;

			case 9:
				drawMenu(saveMenu);

				break;

			case 11:
				drawMenu(confirmMenu);

				break;

			case 13:
				drawMenu(confirmMenu2);

				break;

			case 14:
				drawMenu(infoDialog);

				break;

			case 15:
				drawMenu(actionMenu);

				break;

			case 16:
				drawMenu(questionMenu);

				break;

			// Each line is centred: x is half the screen width minus half the string width. For
			// example, 176 and 60 give x = 58.
			case 17:
				screenGraphics.setColor(blackColor);

				screenGraphics.fillRect(0, 0, this.screenWidth2, this.screenHeight2);

				drawImage(this.images[77], this.screenWidth2 / 2 - this.images[77].getWidth() / 2, 10);

				drawText(melc, this.screenWidth2 / 2 - this.font.stringWidth(melc) / 2, this.screenHeight2 - 90, blueColor);

				drawText(sucht, this.screenWidth2 / 2 - this.font.stringWidth(sucht) / 2, this.screenHeight2 - 75, blueColor);

				drawText(succ_v, this.screenWidth2 / 2 - this.font.stringWidth(succ_v) / 2, this.screenHeight2 - 60, blueColor);

				drawText(hconv, this.screenWidth2 / 2 - this.font.stringWidth(hconv) / 2, this.screenHeight2 - 45, blueColor);

				drawText(gleerz, this.screenWidth2 / 2 - this.font.stringWidth(gleerz) / 2, this.screenHeight2 - 25, blueColor);

				drawText(moreGamesSite, this.screenWidth2 / 2 - this.font.stringWidth(moreGamesSite) / 2, this.screenHeight2 - 10, blueColor);

				break;

			// Rows mixing two colours centre the combined width of their pieces. Later pieces are
			// then shifted by the widths before them. With contC of width a and ajoutL of width b,
			// the first starts at w/2 - (a+b)/2 and the second a pixels to its right.
			case 18:
				screenGraphics.setColor(blackColor);

				screenGraphics.fillRect(0, 0, this.screenWidth2, this.screenHeight2);

				drawImage(this.images[0], this.screenWidth2 / 2 - (this.font.stringWidth(ab) + this.font.stringWidth(cb2)) / 2 - 40, 90);

				drawImage(this.images[78], 2, this.screenHeight2 - 40);

				drawText(dLT, this.screenWidth2 / 2 - this.font.stringWidth(dLT) / 2, 10, whiteColor);

				drawText(euch, this.screenWidth2 / 2 - this.font.stringWidth(euch) / 2, 25, whiteColor);

				drawText(contC, this.screenWidth2 / 2 - (this.font.stringWidth(contC) + this.font.stringWidth(ajoutL)) / 2, 50, whiteColor);

				drawText(ajoutL, this.screenWidth2 / 2 - (this.font.stringWidth(contC) + this.font.stringWidth(ajoutL)) / 2 + this.font.stringWidth(contC), 50, yellowColor);

				drawText(ab, this.screenWidth2 / 2 - (this.font.stringWidth(ab) + this.font.stringWidth(cb2)) / 2, 65, whiteColor);

				drawText(cb2, this.screenWidth2 / 2 - (this.font.stringWidth(ab) + this.font.stringWidth(cb2)) / 2 + this.font.stringWidth(ab), 65, yellowColor);

				drawText(cb, this.screenWidth2 / 2 - (this.font.stringWidth(ab) + this.font.stringWidth(cb2)) / 2 + this.font.stringWidth(ab) + this.font.stringWidth(cb2), 65, whiteColor);

				drawText(k_gL, this.screenWidth2 / 2 - this.font.stringWidth(k_gL) / 2, 90, whiteColor);

				drawText(wk_w, this.screenWidth2 / 2 - this.font.stringWidth(wk_w) / 2, 105, whiteColor);

				drawText(lw, this.screenWidth2 / 2 - this.font.stringWidth(lw) / 2, this.screenHeight2 - 25, whiteColor);

				drawText(wlw, this.screenWidth2 / 2 - this.font.stringWidth(wlw) / 2, this.screenHeight2 - 10, whiteColor);

				break;
		}
	}


	/**
	 * Draws the backdrop, the panel that slides in from the left, and the title banner that slides
	 * in from the right. It then lets the menu run once the slide is over.
	 */
	private void drawMenu(Menu menu)
	{
		screenGraphics.setColor(blackColor);

		screenGraphics.fillRect(0, 0, this.screenWidth2, this.screenHeight2);

		drawImage(this.images[57], this.screenWidth2 / 2 - this.images[57].getWidth() / 2, this.screenHeight2 / 2 - this.images[57].getHeight() / 2);

		// extra width the title banner needs beyond its base image
		int size = 12 * menu.title.length() - this.images[69].getWidth();

		// Example: a three-character title and a 30-pixel image 69 give 36 - 30 = 6, so each side
		// piece sits 3 pixels further out. A negative result is clamped to 0.
		if (size < 0)
		{
			size = 0;
		}

		// The three panel pieces stack downward from menuY and move with slideOffset.
		drawImage(this.images[66], this.screenWidth2 / 2 - this.images[66].getWidth() / 2 + this.slideOffset, this.menuY);

		drawImage(this.images[67], this.screenWidth2 / 2 - this.images[67].getWidth() / 2 + this.slideOffset, this.menuY + this.images[66].getHeight());

		drawImage(this.images[68], this.screenWidth2 / 2 - this.images[68].getWidth() / 2 + this.slideOffset, this.menuY + this.images[66].getHeight() + this.images[67].getHeight());

		// The main menu shows logo image 1 in place of the title banner.
		if (this.state == 0)
		{
			drawImage(this.images[1], this.screenWidth2 / 2 - this.images[1].getWidth() / 2, 10);
		}
		else
		{
			// Title pieces move by -slideOffset, so they start to the right and meet the centre as
			// the panel does.
			drawImage(this.images[69], this.screenWidth2 / 2 - this.images[69].getWidth() / 2 - this.slideOffset, 20);

			drawImage(this.images[69], this.screenWidth2 / 2 - this.images[69].getWidth() / 2 - this.slideOffset - 5 - size / 2, 20);

			drawImage(this.images[70], this.screenWidth2 / 2 - this.images[70].getWidth() / 2 - this.slideOffset + 5 + size / 2, 20);
		}

		// slide the menu in before it takes input
		if (this.slideOffset < 0)
		{
			// From -100 this takes ten frames, and menu.update runs only after that.
			this.slideOffset += 10;
		}
		else
		{
			menu.update();
		}
	}


	/**
	 * Draws one frame. It draws nothing before layoutCanvas finishes or while suspended, and
	 * otherwise calls drawScreen or gameSession.render. Any exception skips the frame silently.
	 */
	public final void update()
	{
		try
		{
			if (needsRepaint)
			{
				// run sets needsRepaint every frame; it is cleared here whether or not anything is
				// drawn.
				needsRepaint = false;
			}

			if (!this.started)
			{
				return;
			}

			if (this.suspended)
			{
				return;
			}

			if (!playing)
			{
				drawScreen();
			}
			else
			{
				this.gameSession.render();
			}
		}
		catch (Exception e) {
		}
	}


	/**
	 * Creates a new GameCanvas at the given level and starts LoaderThread when showLoading is set,
	 * VerifyThread otherwise. Each thread is given this controller. state and playing are left
	 * unchanged here, and exceptions are swallowed.
	 */
	private void enterGame(boolean showLoading, int level)
	{
		try
		{
			setHud(manageLabel, menuLabel);

			this.gameSession = new GameCanvas(this);

			this.gameSession.currentLevel = level;

			if (showLoading)
			{
				LoaderThread loader = new LoaderThread(this);

				loader.start();
			}
			else
			{
				VerifyThread verifier = new VerifyThread(this);

				verifier.start();
			}
		}
		catch (Exception e) {
		}
	}


	/**
	 * Routes one press by state to the matching menu's handleKey and consumeAction, then acts on
	 * the returned entry id.
	 */
	public final void onKeyPressed(int keyCode)
	{
		if (this.loading) return;

		if (this.inputCooldown > 0) return;

		if (keyHeld) return;

		switch (this.state)
		{
			// Either start-menu entry leads to the main menu and resets frameCounter, so state 0
			// replays its intro.
			case 1:
				startMenu.handleKey(0, keyCode);

				int selection = startMenu.consumeAction();

				if ((selection == 0) || (selection == 1))
				{
					this.state = 0;

					this.slideOffset = -100;

					this.frameCounter = 0;
				}
				break;

			// Entries: 0 starts a session at level 0 with LoaderThread, 1 opens confirmMenu2, 2
			// starts a session at level GO_TO_CIX (16), 3 opens confirmMenu, 4 the credits, 5
			// questionMenu and 6 saveMenu. Every menu state entered here gets slideOffset -100;
			// the credits screen does not slide.
			case 0:
				mainMenu.handleKey(0, keyCode);

				selection = mainMenu.consumeAction();

				if (selection == 0)
				{
					enterGame(true, 0);
				}
				else if (selection == 1)
				{
					setHud(null, backLabel);

					this.state = 13;

					this.slideOffset = -100;
				}
				else if (selection == 2)
				{
					enterGame(true, this.GO_TO_CIX);
				}
				else if (selection == 3)
				{
					setHud(null, backLabel);

					this.state = 11;

					this.slideOffset = -100;
				}
				else if (selection == 4)
				{
					this.state = 17;

					setHud(null, backLabel);
				}
				else if (selection == 5)
				{
					setHud(null, backLabel);

					this.state = 16;

					this.slideOffset = -100;
				}
				else if (selection == 6)
				{
					setHud(null, backLabel);

					this.state = 9;

					this.slideOffset = -100;
				}

				break;

			// Reached from play with key -7. Entry 0 returns to the main menu and entry 1 opens
			// actionMenu on levels 4 and 5, or starts a LoadThread otherwise. Entry 2 resumes play
			// and entry 3 opens saveMenu.
			case 8:
				systemMenu.handleKey(0, keyCode);

				selection = systemMenu.consumeAction();

				if (selection == 0)
				{
					this.state = 0;

					setHud(null, null);

					this.slideOffset = -100;
				}
				else if (selection == 1)
				{
					if ((this.gameSession.currentLevel == 4) || (this.gameSession.currentLevel == 5))
					{
						this.state = 15;
					}
					else
					{
						LoadThread loadThread = new LoadThread(this);

						loadThread.start();
					}
				}
				else if (selection == 2)
				{
					// Resume play: state -1 routes keys to the game, and playing hands drawing
					// back to gameSession.
					this.state = -1;

					playing = true;

					// The HUD is restored only when no battle or script is running.
					if ((!this.gameSession.battleOpen) && (!this.gameSession.scripted))
					{
						setHud(manageLabel, menuLabel);
					}
				}
				else if (selection == 3)
				{
					this.state = 9;

					setHud(null, backLabel);

					this.slideOffset = -100;
				}

				break;

			case 9:
				saveMenu.handleKey(0, keyCode);

				selection = saveMenu.consumeAction();

				// Entry 0 ends the application through syncEngine.
				if (selection == 0)
				{
					syncEngine();
				}
				else if (selection == 1)
				{
					setHud(null, null);

					this.state = 0;

					this.slideOffset = -100;
				}

				break;

			case 11:
				confirmMenu.handleKey(0, keyCode);

				selection = confirmMenu.consumeAction();

				// Entry 0 turns music on, and entry 1 turns it off and stops it. Key -7 leaves
				// music as is, and is checked only when neither entry was chosen. All three return
				// to the main menu.
				if (selection == 0)
				{
					this.music.enabled = true;

					setHud(null, null);

					this.state = 0;

					this.slideOffset = -100;
				}
				else if (selection == 1)
				{
					this.music.enabled = false;

					this.music.stop();

					setHud(null, null);

					this.state = 0;

					this.slideOffset = -100;
				}
				else if (keyCode == -7)
				{
					setHud(null, null);

					this.state = 0;

					this.slideOffset = -100;
				}

				break;

			case 13:
				confirmMenu2.handleKey(0, keyCode);

				selection = confirmMenu2.consumeAction();

				// Entry 0 starts a level-0 session with VerifyThread instead of LoaderThread.
				if (selection == 0)
				{
					enterGame(false, 0);
				}
				else if ((selection == 1) || (keyCode == -7))
				{
					this.state = 0;

					this.slideOffset = -100;

					setHud(null, null);
				}
				break;

			case 14:
				infoDialog.handleKey(0, keyCode);

				selection = infoDialog.consumeAction();

				if (selection == 0)
				{
					this.state = 0;

					this.slideOffset = -100;

					this.frameCounter = 0;
				}
				break;

			case 15:
				// Any key returns to the system menu; actionMenu is never given the key here.
				this.state = 8;

				break;

			case 16:
				questionMenu.handleKey(0, keyCode);

				selection = questionMenu.consumeAction();

				// If openPortal returns true the application exits; otherwise text screen 18 is
				// shown.
				if (selection == 0)
				{
					if (this.engine.openPortal())
					{
						syncEngine();
					}
					else
					{
						this.state = 18;
					}
				}
				else if ((selection == 1) || (keyCode == -7))
				{
					setHud(null, null);

					this.state = 0;

					this.slideOffset = -100;
				}

				break;

			case -1:
				// in-game keys
				switch (keyCode)
				{
					case -6:
						// -6 closes the innermost overlay first: the inn, then the shop,
						// then the menu, then a battle in state 8. A shop submenu steps back
						// to its top level before the shop closes. With nothing open and no
						// script running, -6 opens the menu.
						if (this.gameSession.innOpen)
						{
							this.gameSession.innOpen = false;

							setHud(manageLabel, menuLabel);
						}
						else
						{
							if (this.gameSession.shopOpen)
								if (this.gameSession.menuState == 0)
								{
									this.gameSession.shopOpen = false;

									setHud(manageLabel, menuLabel);
								}
								else
								{
									this.gameSession.menuState = 0;

									this.gameSession.menuCursor = 0;
								}
							else if ((this.gameSession.menuState == 0) && (this.gameSession.menuOpen))
							{
								this.gameSession.menuOpen = false;

								setHud(manageLabel, menuLabel);
							}
							else if ((this.gameSession.battleOpen) && (this.gameSession.battle.state == 8))
							{
								this.gameSession.battle.state = 0;

								this.gameSession.battle.step = 0;

								setHud(null, null);
							}
							else if ((!this.gameSession.battleOpen) && (!this.gameSession.scripted))
							{
								this.gameSession.openMenu();
							}
						}

						break;

					case -7:
						if (this.gameSession.scripted)
							break;

						this.state = 8;

						this.slideOffset = -100;

						setHud(null, null);

						// Clearing playing stops updateTurn and returns drawing to drawScreen.
						// gameSession is kept, so play can resume from the system menu.
						playing = false;

						break;

					// 42 equals Canvas.KEY_STAR.
					case 42:
						// This flips the flag without calling stop.
						this.music.enabled = (!this.music.enabled);

						break;

					// 1, 6, 2 and 5 equal Canvas.UP, DOWN, LEFT and RIGHT. Setting keyHeld blocks
					// further presses until the key is released.
					case 1:
						keyHeld = true;

						this.moveDirection = 0;

						break;

					case 6:
						keyHeld = true;

						this.moveDirection = 1;

						break;

					case 2:
						keyHeld = true;

						this.moveDirection = 3;

						break;

					case 5:
						keyHeld = true;

						this.moveDirection = 2;

						break;

					// 8 equals Canvas.FIRE.
					case 8:
						this.gameSession.handleFire();

						break;
				}

				// While an overlay is open, each press gets exactly one handleInput here; free
				// movement instead repeats once per frame from run. Key 8 is left out because
				// handleFire has already handled it.
				if ((((this.gameSession.battleOpen) || (this.gameSession.menuOpen) || (this.gameSession.shopOpen) || (this.gameSession.innOpen)) && (8 != keyCode)))

					this.gameSession.handleInput();

				break;

			// These screens leave only on key -7.
			case 17:
				if (keyCode == -7)
				{
					setHud(null, null);

					this.state = 0;

					this.slideOffset = -100;
				}

				break;

			case 18:
				if (keyCode == -7)
				{
					setHud(null, null);

					this.state = 0;

					this.slideOffset = -100;
				}
				break;
		}
	}


	/**
	 * Accepts the next press again and stops run's per-frame handleInput.
	 */
	public final void onKeyReleased()
	{
		keyHeld = false;
	}


	// splits text into lines that fit maxWidth, breaking at newlines or spaces
	public static String[] wrapText(String text, int maxWidth)
	{
		// prevBreak is where the current line starts, i the scan position and fittingBreak the
		// last index that still fits.
		int prevBreak = 0;

		int i = 0;

		int fittingBreak = 0;

		int n = text.length();

		Font font_ = Font.getDefaultFont();

		Vector lines = new Vector();

		int k = 0;

		// Empty text yields an empty array.
		while (i < n - 1)
		{
			int w = 0;

			// Grows the line while its width + 5 < maxWidth, and stops before passing a newline.
			// Example: 6-pixel characters, maxWidth 20 and "ab cd" give widths 6, 12 and 18, then
			// 23 fails, so i = 3.
			while ((i < n) && (w + 5 < maxWidth))
			{
				k = 0;

				if (text.charAt(i) == '\n')
				{
					k = 1;

					break;
				}

				i++;

				w = font_.stringWidth(text.substring(prevBreak, i));
			}

			fittingBreak = i;

			// Continuing the example: lastIndexOf(' ', 3) = 2 and i++ makes 3, so the first line
			// is "ab " with its space kept. The next pass reaches the end, sets i = 4 and yields
			// "cd".
			if (i < n - 1)
			{
				// With k set, lastIndexOf('\n', i) returns i itself, so the newline ends its own
				// line.
				if (k != 0)
				{
					i = text.lastIndexOf('\n', i);
				}
				else
				{
					i = text.lastIndexOf(' ', i);
				}
			}
			else
			{
				i = n - 1;
			}

			// When no space or newline follows the previous break, lastIndexOf lands at or before
			// it (at -1 on the first line), so fall back to a hard break at fittingBreak.
			if ((i < 0) || ((i <= prevBreak) && (prevBreak != 0)))
			{
				i = fittingBreak;
			}

			i++;

			lines.addElement(text.substring(prevBreak, i));

			prevBreak = i;
		}

		// A break one character before the end leaves that character for a line of its own.
		if (prevBreak < n)
		{
			lines.addElement(text.substring(prevBreak));
		}

		// copyInto moves the collected lines into an array of exact size.
		String[] strs = new String[lines.size()];

		lines.copyInto(strs);

		return strs;
	}


	public final void run()
	{
		// An exception anywhere ends the loop and the thread silently; stopped is left as it was.
		try
		{
			// Resource loading runs on this thread, before the first frame.
			if (this.loading)
			{
				layoutCanvas();
			}

			int frameCount = 0;

			while (!stopped)
			{
				long previousTime = this.lastFrameTime;

				this.lastFrameTime = GameCanvas.currentTime();

				needsRepaint = true;

				// Only while playing does play time grow and updateTurn advance the session. Held
				// movement keys repeat through handleInput only while no overlay is open.
				if (playing)
				{
					totalPlayTime += this.lastFrameTime - previousTime;

					if (keyHeld)
					{
						if ((!this.gameSession.battleOpen) && (!this.gameSession.menuOpen) && (!this.gameSession.shopOpen) && (!this.gameSession.innOpen))
						{
							this.gameSession.handleInput();
						}
					}

					this.gameSession.updateTurn();
				}

				repaint();

				long now = GameCanvas.currentTime();

				// Example: 20 ms of work leads to a 13 ms sleep, while 33 ms or more goes straight
				// on. This holds the loop to about 30 frames per second at most.
				int elapsed = (int)(now - this.lastFrameTime);

				// keep each frame at least 33 ms long
				if (elapsed < 33)
				{
					try
					{
						Thread.sleep(33 - elapsed);
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			return;
		}
		catch (Exception e) {
		}
	}


	/**
	 * Calls engine.exitApp. saveMenu entry 0 uses it, and so does questionMenu when openPortal
	 * returns true.
	 */
	private void syncEngine()
	{
		this.engine.exitApp();
	}
}
