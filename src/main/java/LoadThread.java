public final class LoadThread extends Thread {

    private final GameController game;

    public LoadThread(GameController gc) {
        game = gc;
    }

    /**
     * Saves first, then sets state -1 and the playing flag before setting the HUD labels.
     */
    public final void run() {
        game.gameSession.saveGame();
        game.state = -1;
        GameController.playing = true;
        Screen.setHud(GameController.manageLabel, GameController.menuLabel);
    }
}
