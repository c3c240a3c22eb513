/**
 * Holds a drawable's position, draw offset, level, visibility and grid row and column. Each
 * constructor sets one group and leaves the rest at defaults, and none keeps its GameCanvas
 * argument.
 */
public final class Sprite
{
	public int x = 0;

	public int y = 0;

	public int offsetX = 0;

	public int offsetY = 0;

	public int level = 0;

	public boolean visible;

	public int row = 0;

	public int column = 0;

	public Sprite(GameCanvas gameCanvas, int row, int column)
	{
		this.row = row;

		this.column = column;
	}


	public Sprite(GameCanvas gameCanvas, int level, boolean visible)
	{
		this.level = level;

		this.visible = visible;
	}


	public Sprite(GameCanvas gameCanvas, int level, int x, int y)
	{
		this.level = level;

		this.x = x;

		this.y = y;
	}


	public final void setPosition(int x, int y)
	{
		this.x = x;

		this.y = y;
	}
}
