/*
 * Registers int arrays as FrameCycle entries, each push returning its index from 0 up. select or
 * getEntries makes one entry current; getValue, setIndex, getIndex and advance all act on that
 * current entry, which stays null until the first selection.
 */
import java.util.Vector;

/**
 * ResourceStack that multiplexes FrameCycle tables by index.
 * Each registered FrameCycle holds an int[] of keyframe values
 * and a current frame index.
 */
public final class ResourceStack {

    public int count;
    public Vector entries;
    public FrameCycle current = null;

    public ResourceStack() {
        entries = new Vector<>();
        count = 0;
    }

    public final int push(int[] source) {
        int length = source.length;
        FrameCycle newEntry = new FrameCycle(this, source, length);
        entries.addElement(newEntry);
        count++;
        return count - 1;
    }

    public final int[] getEntries(int index) {
        // An index at or past count keeps the previous current entry; unlike select, this does not
        // reset the frame index.
        if (index < count) {
            current = (FrameCycle) entries.elementAt(index);
        }
        return current.frames;
    }

    public final int getValue() {
        return current.currentFrame();
    }

    public final void setIndex(int index) {
        current.frameIndex = index;
    }

    public final int getIndex() {
        return current.frameIndex;
    }

    public final boolean select(int index) {
        if (index < count) {
            current = (FrameCycle) entries.elementAt(index);
            current.frameIndex = 0;
            return true;
        }
        return false;
    }

    public final void advance() {
        current.advance();
    }
}
