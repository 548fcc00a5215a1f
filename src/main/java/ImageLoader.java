/*
 * Loads the game's .mpng images. An .mpng here is an ordinary PNG file, and a .pkg package is a
 * short member count followed, per member, by its name (UTF), its byte length (int) and its bytes.
 * Every loader returns null when the image cannot be read, so a loader step can run again.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static Image loadImage(String path) {
        return ImageUtil.createImage(path);
    }

    // a battle background is a single full-screen image
    public static Image loadBackground(String path) {
        return loadImage(path);
    }

    public static Image loadPackedImage(String pkgPath, String name) {
        byte[][] members = readPackage(pkgPath, name, true);
        return members.length == 0 ? null : Image.createImage(members[0], 0, members[0].length);
    }

    /**
     * The members of a package whose names start with prefix (or equal it, when whole is set), in
     * package order; an unreadable package gives none.
     */
    static byte[][] readPackage(String pkgPath, String prefix, boolean whole) {
        java.util.Vector found = new java.util.Vector();
        try {
            InputStream in = BattleCanvas.getResourceStream(new Object().getClass(), pkgPath);
            DataInputStream data = new DataInputStream(in);
            int count = data.readShort();
            for (int i = 0; i < count; i++) {
                String name = data.readUTF();
                byte[] bytes = new byte[data.readInt()];
                data.readFully(bytes);
                if (whole ? name.equals(prefix) : name.startsWith(prefix)) {
                    found.addElement(bytes);
                }
            }
            data.close();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        byte[][] result = new byte[found.size()][];
        found.copyInto(result);
        return result;
    }
}
