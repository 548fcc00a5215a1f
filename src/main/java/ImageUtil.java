/*
 * Static helpers shared by every screen: drawing with the MIDP Sprite transforms, plain image and
 * table loading, the game's random numbers, text wrapping and the small array helpers that CLDC
 * lacks.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
    private static final Random rnd = new Random();

    /**
     * Draws the whole image with a Sprite transform; the anchor places the transformed image, and
     * 0 means top-left.
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Draws part of the image with its top-left corner at (destX, destY). The part is cut to the
     * image, since some callers take one image's width with another's height.
     */
    public static void drawClippedImage(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform) {
        srcW = Math.min(srcW, img.getWidth() - srcX);
        srcH = Math.min(srcH, img.getHeight() - srcY);
        if (srcW > 0 && srcH > 0) {
            g.drawRegion(img, srcX, srcY, srcW, srcH, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The same strict overlap test that TileMap uses for culling.
    public static boolean inView(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return TileMap.rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    // A plain PNG from the class path, or null when it cannot be read.
    public static Image createImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image loadImage(String path) {
        return createImage(path);
    }

    /**
     * The five startup slots hold the game's sounds, which this build does not ship; a slot is
     * therefore left empty, whatever GameState.slotIndex names.
     */
    public static void preloadSlot() {
    }

    /**
     * Reads a table as a count of rows, each a short length followed by that many shorts.
     */
    public static short[][] loadData(String path) throws IOException {
        InputStream in = BattleCanvas.getResourceStream(new Object().getClass(), path);
        if (in == null) {
            throw new IOException(path);
        }
        DataInputStream data = new DataInputStream(in);
        short[][] table = new short[data.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[data.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = data.readShort();
            }
        }
        data.close();
        return table;
    }

    // The save-load path calls these to reload the shared image sets. The startup loader fills
    // them once and nothing drops them, so only the things' sheet is left to load.
    public static void loadBaseImages() {
    }

    public static void loadSkinImages() {
    }

    public static void loadIconImages() {
    }

    public static void loadBorderImages() {
    }

    public static void loadPanelImages() {
    }

    public static void loadBattleImages() {
    }

    public static void loadCursorImages() {
    }

    public static void loadFontImages() {
    }

    public static void loadThingImages() {
        Layer.loadImages();
    }

    // non-negative random numbers
    public static int random() {
        return rnd.nextInt() >>> 1;
    }

    public static int nextRandom() {
        return random();
    }

    // inclusive at both ends
    public static int randomBetween(int lo, int hi) {
        return lo + random() % (hi - lo + 1);
    }

    /**
     * Breaks text into lines no wider than width pixels in the game font, at spaces where it can
     * and inside a word only when the word alone is too wide. The last argument is unused.
     */
    public static String[] wrapText(String text, int width, int unused) {
        Font font = GameState.font;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            String word = text.substring(start, end < 0 ? text.length() : end);
            start = end < 0 ? text.length() : end + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.stringWidth(joined) <= width) {
                line.setLength(0);
                line.append(joined);
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            // a word wider than the line is cut where it overflows
            while (font.stringWidth(word) > width && word.length() > 1) {
                int cut = word.length() - 1;
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                    cut--;
                }
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static Flags[] insert(Flags[] list, short index, Flags item) {
        Flags[] result = new Flags[list.length + 1];
        System.arraycopy(list, 0, result, 0, index);
        result[index] = item;
        System.arraycopy(list, index, result, index + 1, list.length - index);
        return result;
    }

    public static Flags[] removeAt(Flags[] list, short index) {
        Flags[] result = new Flags[list.length - 1];
        System.arraycopy(list, 0, result, 0, index);
        System.arraycopy(list, index + 1, result, index, list.length - index - 1);
        return result;
    }

    // keeps the first length entries
    public static Flags[] resize(Flags[] list, int length) {
        Flags[] result = new Flags[length];
        System.arraycopy(list, 0, result, 0, Math.min(length, list.length));
        return result;
    }

    public static Unit2[] append(Unit2[] list, short index, Unit2 item) {
        Unit2[] result = new Unit2[list.length + 1];
        System.arraycopy(list, 0, result, 0, index);
        result[index] = item;
        System.arraycopy(list, index, result, index + 1, list.length - index);
        return result;
    }
}
