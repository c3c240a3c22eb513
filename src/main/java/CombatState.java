/**
 * Holds combat data in public fields; targetIndex and lastAction start at -1, selectedIndex at 0,
 * both flags false, and the constructor ignores its argument.
 */
public final class CombatState {

    public int selectedIndex = 0;
    public int targetIndex = -1;
    public int attackPower;
    public int defense;
    public int speed;
    public int experience;
    public int gold;
    public int lastAction = -1;
    public GameObject attacker;
    public GameObject defender;
    public long startTime;
    public int timer;
    public boolean finished = false;
    public boolean escaped = false;

    public CombatState(GameCanvas gc) {
    }
}
