/*
 * Draws a text menu with bitmap glyphs and turns key events into action codes. addLabel fills
 * slots, centring each label by a fixed 12-pixel glyph width; handleKey moves selected or stores
 * the chosen action for consumeAction to hand out once. update steps the bounce animation and
 * draws title, labels and cursor on each call.
 */
import javax.microedition.lcdui.Image;

/**
 * Menu contains indexed labels 
 * Each label is centred horizontally within the menu width.
 */
public final class Menu {

    private GameController game;

    private final int menuWidth;
    private final int originX;
    private final int originY;

    private final String[] labels;
    private final int[] actions;
    private final int[] labelX;

    private int itemCount;
    public int selected = 0;

    private int capacity;
    public int animFrame;
    public boolean animReverse;
    private final boolean showCursor;
    private final boolean wrap;
    public int pendingAction = -1;
    public String title = null;
    private int titleX;
    private int titleY;
    private static boolean initialized = false;
    private static Image[] fontImages;
    private static Image cursorImage;
    public int glyphTick = 0;
    private final boolean animated;

    public Menu(
            GameController gc,
            int width,
            int padX,
            int x,
            int y,
            int visible,
            boolean wrapAround,
            boolean enableAnim,
            boolean enableCursor) {
        game = gc;
        originX = x;
        originY = y;
        menuWidth = width;

        itemCount = 0;
        capacity = visible;
        // Arrays get one extra slot past capacity, filled below with an empty label and action -1.
        labels = new String[capacity + 1];
        actions = new int[capacity + 1];
        labelX = new int[capacity + 1];
        wrap = wrapAround;
        animated = enableAnim;
        showCursor = enableCursor;

        labels[capacity] = "";
        actions[capacity] = -1;
        labelX[capacity] = 0;

        // The images are static and shared by every Menu, so only the first constructor call reads
        // them: archive entries 0 to 38 are glyphs and entry 39 is the cursor.
        if (!initialized) {
            fontImages = new Image[39];
            for (int i = 0; i < 39; i++) {
                fontImages[i] = PackedResourceFile.loadImage(GameController.imagesArchive, i);
            }
            cursorImage = PackedResourceFile.loadImage(GameController.imagesArchive, 39);
            initialized = true;
        }
    }

    private static int measureText(String s) {
        return s.length() * 12;
    }

    public final void setTitle(String text, int y) {
        // Centred in the menu width; for example originX 10, width 120 and a 5-letter title give
        // 10 + (120 - 60) / 2 = 40.
        titleX = originX + (menuWidth - measureText(text)) / 2;
        titleY = y;
        title = text;
    }

    public final void addLabel(String text, int action) {
        labels[itemCount] = text;
        actions[itemCount] = action;
        labelX[itemCount] = originX + (menuWidth - measureText(text)) / 2;
        itemCount++;
        // With capacity 3, the third label lands in slot 2 and itemCount drops back to 2, so a
        // fourth label would replace it.
        if (itemCount >= capacity) {
            itemCount = capacity - 1;
        }
    }

    public final int consumeAction() {
        // Returns -1 when no action is waiting; reading clears it, so each chosen action is
        // delivered once.
        int result = pendingAction;
        pendingAction = -1;
        return result;
    }

    public final void handleKey(int eventType, int keyCode) {
        // Cleared first so an earlier action does not carry over to this key; only event type 0 is
        // handled.
        pendingAction = -1;
        if (eventType == 0) {
            switch (keyCode) {
                case 1:
                case 2:
                case 50:
                case 52:
                    selected--;
                    selected = wrapIndex(selected);
                    return;
                case 5:
                case 6:
                case 54:
                case 56:
                    selected++;
                    selected = wrapIndex(selected);
                    return;
                default:
                    return;
                // Codes 8 and 53 fall out of the switch and take the selected slot's action, which
                // is 0 for a slot never filled.
                case 8:
                case 53:
            }
            pendingAction = actions[selected];
        }
    }

    private int wrapIndex(int index) {
        // With wrap, -1 becomes capacity - 1 and capacity becomes 0; without it the index clamps
        // to 0 or capacity - 1.
        if (index < 0) {
            if (wrap) {
                return capacity - Math.abs(index);
            }
            return 0;
        }
        if (index >= capacity) {
            if (wrap) {
                return Math.abs(capacity - Math.abs(index));
            }
            return capacity - 1;
        }
        return index;
    }

    public final void update() {
        // The frame counter bounces: starting at 0 unreversed, successive calls give 1, 2, 1, 0,
        // 1, 2 and so on.
        if (animReverse) {
            animFrame++;
            if (animFrame > 2) {
                animReverse = false;
                animFrame = 1;
            }
        } else {
            animFrame--;
            if (animFrame < 0) {
                animReverse = true;
                animFrame = 1;
            }
        }
        // Wrap mode shows only the selected label at originY, with the cursor just above it unless
        // capacity is 1.
        if (wrap) {
            if (title != null) {
                drawText(title, titleX, titleY);
            }
            drawText(labels[wrapIndex(selected)], labelX[wrapIndex(selected)], originY);
            if (capacity != 1) {
                Screen.drawImage(cursorImage, 5, originY - 3);
                return;
            }
            return;
        }
        if (title != null) {
            drawText(title, titleX, titleY);
        }
        // Walks all capacity rows; rows with no label added yet stay blank.
        for (int i = 0; i < capacity; i++) {
            if (i == selected && showCursor) {
                Screen.drawImage(cursorImage, 5, originY + i * 15);
            }
            drawText(labels[wrapIndex(i)], labelX[wrapIndex(i)], originY + i * 15);
        }
    }

    private void drawText(String text, int xStart, int yStart) {
        // A row with no label added yet draws nothing.
        if (text == null) {
            return;
        }
        // Glyphs are looked up in the lowercased text: letters a to z map to images 10 to 35 and
        // digits to 0 to 9, while unmatched characters such as spaces draw nothing but still take
        // their 12 pixels.
        String lower = text.toLowerCase();
        for (int i = 0; i < text.length(); i++) {
            char ch = lower.charAt(i);
            if (animated) {
                glyphTick++;
                if (glyphTick > 30000) {
                    glyphTick = 0;
                }
            }
            if (ch == '!') {
                Screen.drawImage(fontImages[37], xStart + (i * 12), yStart);
            } else if (ch == '?') {
                Screen.drawImage(fontImages[36], xStart + (i * 12), yStart);
            } else if (ch == '+') {
                Screen.drawImage(fontImages[38], xStart + (i * 12), yStart);
            } else if (ch > '`') {
                Screen.drawImage(fontImages[ch - 'a' + 10], xStart + (i * 12), yStart);
            } else if (ch >= '0' && ch <= '9') {
                Screen.drawImage(fontImages[ch - '0'], xStart + (i * 12), yStart);
            }
        }
    }
}
