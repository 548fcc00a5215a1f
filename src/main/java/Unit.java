import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An enemy (skeleton).
 */
public final class Unit extends Unit2 {
    public AnimationSet animSet;
    public Image[] images;
    // the route point the unit is heading for
    public byte pathSlot;
    public short stepCount;
    public short turnSlot;
    public int[][] pathTable = new int[0][];
    public boolean active;
    public boolean ready;
    public short stunTimer;
    public short hitTimer;
    public short castTimer;
    public short[] skillCooldowns = new short[4];
    public short[] drops = new short[4];
    public int dropCount;
    public int rewardExp;
    public short[] rewardItems = new short[4];
    public short accuracy;
    public byte side;

    public Unit() {
        route = new int[3][2];
    }

    public int getTypeIndex() {
        return 0;
    }

    public int getDodge() {
        return 0;
    }

    public int getMaxHp() {
        return 1;
    }

    public void applyStatus() {
    }

    public void setStartPosition(int x, int a, int b) {
    }

    public void paint(Graphics g) {
    }
}
