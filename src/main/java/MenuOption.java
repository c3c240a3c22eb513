/**
 * Plain data holder; currentIndex starts at -1 and the constructor ignores gc.
 */
public final class MenuOption {

    public int level;
    public int cost;
    public boolean unlocked;
    public int currentIndex = -1;
    public String[] labels;
    public int count;

    public MenuOption(GameCanvas gc) {
    }
}
