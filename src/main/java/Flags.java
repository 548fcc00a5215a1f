import javax.microedition.lcdui.Graphics;

/*
 * A party member (skeleton).
 */
public final class Flags extends Unit2 {
    public byte status;
    public short[] buffIds = new short[4];
    public short[] debuffIds = new short[4];
    public boolean hitFlag;
    public boolean defending;
    public boolean keepSelected;
    public boolean acted;
    public short targetIndex = -1;
    public boolean needsDraw;
    public boolean flagged;
    public boolean hovered;
    public boolean enabled;
    public short maxHp;
    public short attack;
    public short defense;
    public short experience;
    public short[][] skills = new short[0][2];
    public short[][] equipment = new short[0][2];

    public void setBounds(short kind, int row, int col, int unused, byte dir) {
        state = kind;
    }

    public void update() {
    }

    public void updateState() {
    }

    public void battleTick() {
        tickTimers();
    }

    public void prepareForBattle() {
    }

    public void setPosition(int x, int a, int b) {
    }

    public void setHp(int value) {
        hp = (short) value;
    }

    public int calcMaxHp() {
        return maxHp;
    }

    public int calcAttack() {
        return attack;
    }

    public int calcDefense() {
        return defense;
    }

    public void clear() {
    }

    public void paint(Graphics g) {
    }
}
