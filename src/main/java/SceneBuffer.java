/*
 * The screen-sized off-screen buffer that holds the floor layer. World pixel (x, y) lives at
 * (x mod width, y mod height), so scrolling repaints only the strips that come into view and
 * paintScene copies the buffer out in four parts split at (splitX, splitY).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SceneBuffer {
    public static SceneBuffer shared;
    public Image image;
    public Graphics graphics;
    public TileMap map;
    public short width;
    public short height;
    public boolean dirty;
    public int splitX;
    public int splitY;
    private int lastX;
    private int lastY;

    public void scrollTo(int camX, int camY) {
        int dx = camX - lastX;
        int dy = camY - lastY;
        if (dirty || Math.abs(dx) >= width || Math.abs(dy) >= height) {
            paintWorld(camX, camY, width, height);
            dirty = false;
        } else {
            // the column strip that came into view, then the row strip
            if (dx > 0) {
                paintWorld(lastX + width, camY, dx, height);
            } else if (dx < 0) {
                paintWorld(camX, camY, -dx, height);
            }
            if (dy > 0) {
                paintWorld(camX, lastY + height, width, dy);
            } else if (dy < 0) {
                paintWorld(camX, camY, width, -dy);
            }
        }
        lastX = camX;
        lastY = camY;
        splitX = mod(camX, width);
        splitY = mod(camY, height);
    }

    public void drawPart(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
        if (w > 0 && h > 0) {
            g.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Paints a world rectangle, split where it wraps around the buffer's edges.
    private void paintWorld(int worldX, int worldY, int w, int h) {
        int x = worldX;
        while (x < worldX + w) {
            int bufX = mod(x, width);
            int partW = Math.min(worldX + w - x, width - bufX);
            int y = worldY;
            while (y < worldY + h) {
                int bufY = mod(y, height);
                int partH = Math.min(worldY + h - y, height - bufY);
                map.paintRegion(graphics, x, y, partW, partH, bufX, bufY);
                y += partH;
            }
            x += partW;
        }
    }

    private static int mod(int a, int b) {
        return ((a % b) + b) % b;
    }
}
