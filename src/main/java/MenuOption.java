/**
 * Plain data holder; portrait starts at -1 and the constructor ignores gc.
 */
public final class MenuOption {

    public int level;
    public int firstLine;
    public boolean playerSpeaks;
    public int portrait = -1;
    public String[] labels;
    public int count;

    public MenuOption(GameCanvas gc) {
    }
}
