import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A fixed thing of the map from /things_N.dat, such as a chest or a mechanism: its record is its
 * instance id (slot), its kind (state) and its tile as row and column. Its value, which the story
 * scripts test and set, is kept in two bits of GameState.bitFields, word kind and position slot;
 * the thing shows the sequence of its set that matches that value. It stands in the way on its
 * tile.
 */
public final class Layer extends Unit2 {
    private static AnimationSet sheet;
    private static Image[] frames;
    public short slot;

    // the things' shared set, loaded where it is missing
    public static void loadImages() {
        if (sheet == null) {
            sheet = AnimationSet.load("/things.ct");
            frames = AnimationSet.loadImages(sheet, "/things_1.mpng", 0);
        }
    }

    // The value of thing slot of the given kind, 0 to 3.
    public static int getThingValue(int kind, int slot) {
        return (int) GameState.instance.getBits(kind, slot, 2);
    }

    public void setThing(short[] data) {
        slot = data[0];
        state = data[1];
        setTile(data[2], data[3]);
        TileMap.getInstance().setTile(tileY, tileX, (short) 1);
        onMap = true;
        loadImages();
    }

    public void update() {
        int value = getThingValue(state, slot);
        if (sequence != value) {
            startSequence((short) value);
        }
    }

    public boolean isVisible() {
        return onMap;
    }

    public void paint(Graphics g) {
        if (onMap) {
            drawAnimationFrame(g, sheet, frames);
        }
    }
}
