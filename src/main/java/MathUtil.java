import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The HUD and menu helper (skeleton).
 */
public final class MathUtil {
    public static Image avatarImage;
    public static Image dialogCornerA;
    public static Image dialogCornerB;
    public static Image icon;
    public static Image cornerImage;
    public static Image edgeImage;
    public static Image buttonImage;
    public static Image titleImage;
    public static Image titleShadow;
    public static Image scrollImage;
    public static Image scrollBar;
    public static Image arrowImage;
    public static Image tabMarkerImage;
    public static Image selectorImage;
    public static Image cornerLeftImage;
    public static Image cornerRightImage;
    public static Image scrollArrowImage;
    public static int frameCount;
    public static short scrollTop;
    public static byte cursorRow;
    public static int slotCount = 5;
    public int timer;

    public MathUtil(int width, int height, int charWidth, int lineHeight) {
    }

    // Loads the interface pieces; the pause-menu corners and the portrait come from the loader.
    public void init() {
        icon = ImageLoader.loadImage("/menu/icon_1.mpng");
        cornerImage = ImageLoader.loadImage("/menu/corner_1.mpng");
        edgeImage = ImageLoader.loadImage("/menu/edge_1.mpng");
        buttonImage = ImageLoader.loadImage("/menu/button_1.mpng");
        titleImage = ImageLoader.loadImage("/menu/title_1.mpng");
        titleShadow = ImageLoader.loadImage("/menu/title_shadow_1.mpng");
        scrollImage = ImageLoader.loadImage("/menu/scroll_1.mpng");
        scrollBar = ImageLoader.loadImage("/menu/scroll_bar_1.mpng");
        arrowImage = ImageLoader.loadImage("/menu/arrow_1.mpng");
        tabMarkerImage = ImageLoader.loadImage("/menu/tab_marker_1.mpng");
        selectorImage = ImageLoader.loadImage("/menu/selector_1.mpng");
        cornerLeftImage = ImageLoader.loadImage("/menu/soft_left_1.mpng");
        cornerRightImage = ImageLoader.loadImage("/menu/soft_right_1.mpng");
        scrollArrowImage = ImageLoader.loadImage("/menu/scroll_arrow_1.mpng");
    }

    public void clear() {
    }

    public void render() {
        GameState.busy = false;
    }

    public void drawBusyOverlay(Graphics g) {
    }

    public void refresh() {
        GameState.dialogOpen = false;
    }

    public void drawDialogOverlay(Graphics g) {
    }

    public boolean drawDialogBox(Graphics g, int x, int y, int w, int h) {
        return true;
    }

    public boolean blink(int counter, int period) {
        return (counter / period) % 2 == 0;
    }

    public static void drawBackdrop(Graphics g) {
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static void drawPromptBackground(Graphics g) {
    }

    public static void drawResultBackground(Graphics g) {
    }

    public static void playSound(byte id) {
    }
}
