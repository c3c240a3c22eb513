import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet class for J2ME games/applications.
 */
public class QbiCoreEngine extends MIDlet implements Refreshable {

    /**
     * showCanvas() calls layoutCanvas() on this object, so replacing it changes who lays out the
     * shown canvas.
     */
    public Refreshable engine; //instance refreshed when the canvas is shown
    public GameScene canvas; //hold one canvas
    public static int launchCount = 0; //non-zero once startApp has run

    /**
     * Method which initialise your application. Define the engine and the first canvas
     * @param canvas the canvas to show
     */
    public void initialize(GameScene canvas) {
        // Set before showCanvas() can run, because showCanvas() dereferences engine without a null
        // check.
        engine = this;
        this.canvas = canvas;
        Display.getDisplay(this);
        layoutCanvas();
    }

    /**
     * Open the portal page in the platform browser; returns false if the request failed
     */
    public boolean openPortal() {
        try {
            // Any exception, including ConnectionNotFoundException, makes this return false.
            platformRequest("http://portal.example/return");
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Close your application
     */
    public void exitApp() {
        notifyDestroyed();
    }

    /**
     * Layout your canvas game
     */
    public void layoutCanvas() {
        // Passes the canvas's own width and height, so layout follows the screen the canvas
        // reports.
        canvas.setPosition(canvas.getWidth(), canvas.getHeight()); //canvas height an width of the application
    }   

    /**
     * Show the canvas in the screen
     */
    public void showCanvas() {
        // The cast throws ClassCastException unless the GameScene given to initialize() is a
        // Canvas at runtime.
        Display.getDisplay(this).setCurrent((Canvas) canvas);
        engine.layoutCanvas();
    }

    /**
     * Starts loading on the first launch, otherwise resumes
     */
    public void startApp() {
        // launchCount is static, so only the first startApp() starts the loading thread; later
        // calls after a pause only show the canvas again.
        if (launchCount == 0) {
            new GameCanvas(this, 0).startThread();
            launchCount++;
        } else {
            resume();
        }
    }

    /**
     * Nothing is released on pause; the second branch of startApp() brings the canvas back.
     */
    public void pauseApp() {
    }

    public void destroyApp(boolean destroy_fast) {
    }

    /**
     * Hook called before a new game canvas is installed
     */
    public void prepare() {
    }

    /**
     * Resume the application
     */
    public void resume() {
        showCanvas();
    }
}
