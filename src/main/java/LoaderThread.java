public final class LoaderThread extends Thread {
	private final GameCanvas2 owner;

	public LoaderThread(GameCanvas2 owner) {
		this.owner = owner;
	}

	/**
	 * The flags are set only after load() returns, so they mark loading as finished.
	 */
	public final void run() {

		owner.gameSession.load();

		owner.state = -1;
		GameCanvas2.inBattle = true;
		GameCanvas2.totalBattleTime = 0L;
	}
}
