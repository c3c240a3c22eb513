public final class LoadThread extends Thread {

    private final GameCanvas2 game;

    public LoadThread(GameCanvas2 gc) {
        game = gc;
    }

    /**
     * Saves first, then sets state -1 and the battle flag before setting the HUD labels.
     */
    public final void run() {
        game.gameSession.saveGame();
        game.state = -1;
        GameCanvas2.inBattle = true;
        GameCanvas3.setHud(GameCanvas2.manageLabel, GameCanvas2.menuLabel);
    }
}
