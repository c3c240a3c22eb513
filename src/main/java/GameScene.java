/**
 * Contract for a screen that updates, takes keys and is sized.
 */
public interface GameScene {

	public void update();

	public void onKeyPressed(int key);

	public void onKeyReleased();

	void setPosition(int width, int height);

	public int getWidth();

	public int getHeight();
}
