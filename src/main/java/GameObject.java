/*
 * One record type holds the fields for every kind of map object, and its type value decides which
 * of them mean anything; LevelLoader reads only the fields that belong to each type. The
 * constructor sets -1 sentinels and defaults, and it creates a renderer for only a few types.
 * scaledCopy builds a stronger type-4 copy from a template. moveToward closes the gap to a target
 * one axis at a time and can pick a facing entry on the renderer.
 */
import java.util.Vector;

public class GameObject {
	public int speed;
	public int stepSize;
	public int type;
	public ResourceStack renderer;
	public int frameCount;
	public int variant;
	public int triggerId;
	public boolean visible;
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	public int defense;
	public int healHitPoints;
	public int healMagicPoints;
	public int experience;
	public boolean active;
	public int magicCost;
	public int maxHitPoints;
	public int maxMagicPoints;
	public int hitPoints;
	public int magicPoints;
	public int attack;
	public int magic;
	public int level;
	public int portrait;
	public int price;
	public int innPrice;
	public int health;
	public int[] enemyIds;
	public int tileX;
	public int tileY;
	public int pixelX;
	public int pixelY;
	public int index;
	public int icon;
	public String text;
	public String name;
	public Vector messages;
	public int itemIndex;
	public int slotP;
	public int slotQ;
	public int destinationLevel;
	public int requiredItem;
	public int forbiddenItem;
	public int requiredCoins;
	public int lockedEvent;
	public int spanX;
	public int spanY;
	public boolean flipped;
	public int[] requiredSpeakers;
	public boolean looping;
	public boolean solid;
	public boolean enabled;
	public boolean reverse;
	public Vector items;
	public boolean persistent;

	/**
	 * -1 marks unset slots, bounds, icon and triggerId. Only types 4, 8 and 12 get a renderer
	 * here; others leave it null.
	 */
	public GameObject(int type) {
		// These defaults hold unless LevelLoader reads a value other than -1 for a type-12 record;
		// a Walker raises stepSize to 4.
		speed = 5;
		stepSize = 2;
		triggerId = -1;
		visible = true;
		boundLeft = -1;
		boundTop = -1;
		boundRight = -1;
		boundBottom = -1;
		experience = 0;
		level = 1;
		tileX = 0;
		tileY = 0;
		icon = -1;
		text = null;
		slotP = -1;
		slotQ = -1;
		destinationLevel = -1;
		requiredItem = -1;
		forbiddenItem = -1;
		requiredCoins = -1;
		lockedEvent = -1;
		flipped = false;
		requiredSpeakers = null;
		looping = true;
		solid = false;
		enabled = false;
		reverse = false;
		spanX = -1;
		spanY = -1;
		this.type = type;
		if ((type == 4) || (type == 8) || (type == 12)) {
			renderer = new ResourceStack();
			frameCount = 1;
		}
	}

	/**
	 * Multiplies stats by scale + 1, e.g. hitPoints 10 with scale 2 gives 30. The copy is type 4
	 * with this sprite's first frame list, so the source needs a renderer.
	 */
	public final GameObject scaledCopy(int scale) {
		GameObject copy = new GameObject(4);
		copy.text = text;
		copy.hitPoints = hitPoints + (hitPoints * scale);
		copy.attack = attack + (attack * scale);
		copy.defense = defense + (defense * scale);
		copy.renderer.push(renderer.getEntries(0));
		copy.renderer.select(0);
		return copy;
	}

	/**
	 * Returns true when it moved and false only when already on the target, so callers repeat it
	 * until it returns false. X is closed first, then Y: from (0,0) toward (4,2) with stepSize 2
	 * it visits (2,0), (4,0), (4,2). With animate set, it selects renderer index 2 for +x, 3 for
	 * -x, 0 for -y and 1 for +y, so animate needs a non-null renderer.
	 */
	public final boolean moveToward(int targetX, int targetY, boolean animate) {
		if (pixelX < targetX) {
			pixelX += stepSize;
			if (animate) {
				renderer.setIndex(2);
			}
		} else if (pixelX > targetX) {
			pixelX -= stepSize;
			if (animate) {
				renderer.setIndex(3);
			}
		} else if (pixelY > targetY) {
			pixelY -= stepSize;
			if (animate) {
				renderer.setIndex(0);
			}
		} else if (pixelY < targetY) {
			pixelY += stepSize;
			if (animate) {
				renderer.setIndex(1);
			}
		} else {
			return false;
		}
		return true;
	}
}
