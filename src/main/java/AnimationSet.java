/*
 * A sprite animation set read from a .ct file, with the drawing of its frames. The file holds a
 * short sequence count; per sequence a short step count and, per step, the frame id and its hold
 * time as shorts; then a short frame count and, per frame, seven shorts: the image index, the
 * source rectangle (x, y, width, height) and the offset of its top-left corner from the sprite's
 * foot point. Frame images come from one .mpng (index 0) or from the members of a .pkg.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimationSet {
    // [sequence][step]: the frame shown at that step and the ticks it is held for
    public short[][] frameIndices;
    public short[][] frameDurations;
    // [frame]: image, srcX, srcY, width, height, offsetX, offsetY
    private short[][] parts;
    // the images this set's frames index, kept for a drawer handed none
    private Image[] images;

    /**
     * Reads a .ct file; a missing or broken file gives an empty set, which draws nothing.
     */
    public static AnimationSet load(String path) {
        AnimationSet set = new AnimationSet();
        set.frameIndices = new short[0][];
        set.frameDurations = new short[0][];
        set.parts = new short[0][];
        try {
            DataInputStream data = new DataInputStream(BattleCanvas.getResourceStream(new Object().getClass(), path));
            short[][] indices = new short[data.readShort()][];
            short[][] durations = new short[indices.length][];
            for (int s = 0; s < indices.length; s++) {
                indices[s] = new short[data.readShort()];
                durations[s] = new short[indices[s].length];
                for (int i = 0; i < indices[s].length; i++) {
                    indices[s][i] = data.readShort();
                    durations[s][i] = data.readShort();
                }
            }
            short[][] frameParts = new short[data.readShort()][7];
            for (int f = 0; f < frameParts.length; f++) {
                for (int i = 0; i < 7; i++) {
                    frameParts[f][i] = data.readShort();
                }
            }
            data.close();
            set.frameIndices = indices;
            set.frameDurations = durations;
            set.parts = frameParts;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return set;
    }

    // the frames of a set in one image file; the last argument is always 0
    public static Image[] loadImages(AnimationSet set, String path, int unused) {
        Image[] frames = {ImageLoader.loadImage(path)};
        bindFrames(set, frames, null);
        return frames;
    }

    // the frames of a set from the package members whose names start with prefix
    public static Image[] loadFrames(AnimationSet set, String pkgPath, String prefix) {
        byte[][] members = ImageLoader.readPackage(pkgPath, prefix, false);
        Image[] frames = new Image[members.length];
        for (int i = 0; i < members.length; i++) {
            frames[i] = Image.createImage(members[i], 0, members[i].length);
        }
        bindFrames(set, frames, null);
        return frames;
    }

    public static void bindFrames(AnimationSet set, Image[] frames, Object unused) {
        set.images = frames;
    }

    /**
     * Draws one frame with its foot point at (x, y); flipX mirrors it about that point, flipY
     * turns it upside down about it.
     */
    public static void drawFrame(Graphics g, Image[] frames, AnimationSet set, int frameId, int x, int y, boolean flipX, boolean flipY) {
        if (frames == null) {
            frames = set.images;
        }
        short[] p = set.parts[frameId];
        Image img = frames[p[0]];
        int w = Math.min(p[3], img.getWidth() - p[1]);
        int h = Math.min(p[4], img.getHeight() - p[2]);
        int left = flipX ? x - p[5] - w : x + p[5];
        int top = flipY ? y - p[6] - h : y + p[6];
        int transform = (flipX ? Sprite.TRANS_MIRROR : 0) ^ (flipY ? Sprite.TRANS_MIRROR_ROT180 : 0);
        g.drawRegion(img, p[1], p[2], w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
