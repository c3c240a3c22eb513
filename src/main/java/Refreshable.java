/**
 * Implemented by objects that can refresh their layout
 */
public interface Refreshable {
    
    /**
     * Called by showCanvas() on the engine each time the canvas is put on screen.
     */
    void layoutCanvas();
}
