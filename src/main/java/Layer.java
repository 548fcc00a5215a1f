import javax.microedition.lcdui.Graphics;

/*
 * A fixed object of the map from /things_N.dat (skeleton).
 */
public final class Layer extends Unit2 {
    public short slot;

    public static void loadImages() {
    }

    public static int getLayerValue(int kind, int slot) {
        return 0;
    }

    public void setEntries(short[] data) {
        slot = data[0];
        state = data[1];
    }

    public void update() {
    }

    public boolean isVisible() {
        return blocked;
    }

    public void paint(Graphics g) {
    }
}
