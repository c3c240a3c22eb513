public final class VerifyThread extends Thread {

    private final GameController game;

    public VerifyThread(GameController gc) {
        game = gc;
    }

    public final void run() {
        // A successful load enters state -1 with the play timer reset; a failed one returns to
        // state 0 with slideOffset -100.
        if (game.gameSession.loadGame()) {
            game.state = -1;
            GameController.playing = true;
            GameController.totalPlayTime = 0L;
        } else {
            game.state = 0;
            game.slideOffset = -100;
        }
    }
}
