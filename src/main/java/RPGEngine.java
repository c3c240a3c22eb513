/**
 * Final MIDlet to start your RPG project
 */
public final class RPGEngine extends QbiCoreEngine {

    /**
     * Start the game. Any prepare things to do here
     */
    public void startGame() {
        // The hook runs before initialize() replaces the current canvas.
        prepare();
        initialize(new GameController(this));
    }

    /**
     * Shows the current canvas again.
     */
    public void continueGame() {
        // Shows the existing canvas again without creating a new one.
        resume();
    }
}
