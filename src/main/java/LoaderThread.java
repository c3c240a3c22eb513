public final class LoaderThread extends Thread {
	private final GameController owner;

	public LoaderThread(GameController owner) {
		this.owner = owner;
	}

	/**
	 * The flags are set only after enterLevel() returns, so they mark loading as finished.
	 */
	public final void run() {

		owner.gameSession.enterLevel();

		owner.state = -1;
		GameController.playing = true;
		GameController.totalPlayTime = 0L;
	}
}
