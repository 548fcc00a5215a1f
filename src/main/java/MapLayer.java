/*
 * One layer of a MAP2DV1.0.0 map as TileMap.loadMap fills it: its cells stored [row][col] with a
 * Sprite transform code per cell, and the floor images of layer 0, which the scene buffer draws.
 */
import javax.microedition.lcdui.Image;

public final class MapLayer {
    // floor images of the current map, indexed by cell value - 1
    public static Image[] floorImages;
    public int index;
    public byte type;
    public byte encoding;
    public short paletteSize;
    public short[] palette;
    public short rows;
    public short cols;
    public short tileWidth;
    public short tileHeight;
    public short[][] cells;
    public byte[][] transforms;

    // Shared, so a layer 0 built by a later loadMap draws with the images loaded for its group.
    public void setFloorImages(Image[] images) {
        floorImages = images;
    }

    // The light overlay of map groups 4 and 5; publishing it stops updateLight loading it again.
    public void setLightImage(Image image) {
        TileMap.lightImages = new Image[]{image};
    }
}
