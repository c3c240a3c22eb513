/*
 * Full-screen MIDP canvas that owns an off-screen back buffer. The current scene draws into it,
 * and paint copies it to the display with two optional HUD strings along the bottom. Scenes draw
 * through the static drawText and drawImage helpers, so setPosition must run first to create the
 * buffer. Key codes are mapped and forwarded to currentScene. A paint does its work only while
 * needsRepaint is set, and it clears the flag afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screen extends Canvas implements CommandListener {
	public static Graphics screenGraphics = null;
	public static Image backBuffer = null;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean needsRepaint = false;
	public static GameScene currentScene = null; // 当前界面
	private static String hudLeft;
	private static String hudRight;
	/**
	 * 16777215 is 0xFFFFFF, white in RGB.
	 */
	public static int hudColor = 16777215;

	public Screen() {
		setCommandListener(this);
		setFullScreenMode(true);
	}

	public final void setPosition(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		backBuffer = Image.createImage(screenWidth, screenHeight);
		screenGraphics = backBuffer.getGraphics();
	}

	/**
	 * The scene updates into the back buffer before the buffer is copied, so this paint shows that
	 * frame. When needsRepaint is false, nothing is drawn.
	 */
	public void paint(Graphics graphics) {
		if (needsRepaint) {
			if (currentScene != null) {
				currentScene.update();
			}
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (hudLeft != null) {
				graphics.setColor(hudColor);
				// The HUD text's top sits one default-font height above the bottom edge. The
				// right-hand string is placed the same way, ending at the right edge.
				graphics.drawString(hudLeft, 0, screenHeight - Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
			}

			if (hudRight != null) {
				graphics.setColor(hudColor);
				graphics.drawString(hudRight, screenWidth - Font.getDefaultFont().stringWidth(hudRight), screenHeight - Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
			}

			needsRepaint = false;
		}
	}

	public static void drawText(String text, int x, int y, int color) {
		screenGraphics.setColor(color);

		// The text's top is drawn 12 pixels above y.
		screenGraphics.drawString(text, x, y - 12, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImage(Image image, int x, int y) {
		screenGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void keyPressed(int keyCode) {
		keyCode = mapKey(keyCode);

		if (currentScene != null) {
			currentScene.onKeyPressed(keyCode);
		}
	}

	/**
	 * The mapped code is not passed on, so scenes only learn that some key was released.
	 */
	public void keyReleased(int keyCode) {
		keyCode = mapKey(keyCode);

		if (currentScene != null) {
			currentScene.onKeyReleased();
		}
	}

	/**
	 * Directional and fire keys return Canvas game-action constants. Any other key returns its raw
	 * keyCode unchanged.
	 */
	public final int mapKey(int keyCode) {
		// soft keys (-6, -7) are not translated to game actions
		int action = (keyCode != -6 && keyCode != -7) ? getGameAction(keyCode) : keyCode;

		switch (action) {
		case Canvas.UP:
			return Canvas.UP;
		case Canvas.DOWN:
			return Canvas.DOWN;
		case Canvas.LEFT:
			return Canvas.LEFT;
		case Canvas.RIGHT:
			return Canvas.RIGHT;
		case Canvas.FIRE:
			return Canvas.FIRE;
		}
		return keyCode;
	}

	public static void setHud(String left, String right) {
		hudLeft = left;
		hudRight = right;
	}

	public void commandAction(Command command, Displayable d) {}
}
