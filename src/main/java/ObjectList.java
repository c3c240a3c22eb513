import java.util.Vector;

/**
 * Sprite holding a list of objects.
 */
public final class ObjectList extends Sprite2 {
    
    public Vector items2 = new Vector();
    
    /**
     * The gc argument is not used; 666 goes straight to the Sprite2 constructor.
     */
    public ObjectList(GameCanvas gc) {
        super(666);
    }
}
