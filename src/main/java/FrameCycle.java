/**
 * Keeps its own copy of the first actionCount values and cycles through them; advance wraps
 * frameIndex back to 0 after the last entry.
 */
public final class FrameCycle {

	public int frameIndex; // 当前帧索引
	public int frameCount;
	public int[] frames;

	public FrameCycle(ResourceStack renderer, int[] actions, int actionCount) {
		frames = new int[actionCount];
		for (int i = 0; i < actionCount; i++) {
			frames[i] = actions[i];
		}
		frameCount = actionCount;
		frameIndex = 0;
	}

	public final void advance() {
		frameIndex++;
		if (frameIndex >= frameCount) {
			frameIndex = 0;
		}
	}

	public final int currentFrame() {
		return frames[frameIndex];
	}
}
