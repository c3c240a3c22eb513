import java.util.Vector;

/**
 * Sprite holding a list of objects.
 */
public final class ObjectList extends GameObject {
    
    public Vector objects = new Vector();
    
    /**
     * The gc argument is not used; 666 goes straight to the GameObject constructor.
     */
    public ObjectList(GameCanvas gc) {
        super(666);
    }
}
