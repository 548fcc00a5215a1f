import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * The HUD and menu helper, despite its name: the interface images, the panels and backgrounds the
 * screens are drawn on, the talk box of the story scripts, and the character menu that the right
 * soft key opens on the map.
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
    // follows the game tick, for the pulsing arrows and markers
    public static int frameCount;
    // the save-slot list: first row shown, cursor row within the three shown, number of slots
    public static short scrollTop;
    public static byte cursorRow;
    public static int slotCount = 5;
    public int timer;
    private int width;
    private int height;
    private int lineHeight;
    // the talk box: its pages and the page shown
    private String[] pages;
    private int page;
    // the animated box of drawDialogBox: its rectangle and how far it has opened
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int boxStep;

    public MathUtil(int width, int height, int charWidth, int lineHeight) {
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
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
        readSlots();
    }

    /**
     * Fills GameState.saveSlots from the record store "save", whose records 1 to 5 are the slots:
     * a written slot starts with its date and its place, and an empty record shows "Không".
     */
    static void readSlots() {
        for (int i = 0; i < GameState.saveSlots.length; i++) {
            GameState.saveSlots[i][0] = "Không";
            GameState.saveSlots[i][1] = "";
        }
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            while (store.getNumRecords() < slotCount) {
                store.addRecord(new byte[0], 0, 0);
            }
            for (int i = 0; i < slotCount; i++) {
                byte[] record = store.getRecord(i + 1);
                if (record != null && record.length > 0) {
                    DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
                    GameState.saveSlots[i][0] = data.readUTF();
                    GameState.saveSlots[i][1] = data.readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Drops what is left of an earlier game before a new one.
    public void clear() {
        pages = null;
        GameState.dialogOpen = false;
        GameState.busy = false;
    }

    public void render() {
        GameState.busy = false;
    }

    public void drawBusyOverlay(Graphics g) {
    }

    // Opens the talk box on its first page.
    public void openDialog(String[] text) {
        pages = text;
        page = 0;
        GameState.dialogOpen = true;
    }

    // OK turns the page; after the last one the box closes.
    public void refresh() {
        if (GameState.isConfirmPressed() && ++page >= pages.length) {
            GameState.dialogOpen = false;
        }
    }

    public void drawDialogOverlay(Graphics g) {
        if (pages == null || page >= pages.length) {
            return;
        }
        int top = height - 4 * lineHeight - 16;
        drawPanel(g, 4, top, width - 9, 4 * lineHeight + 10);
        String[] lines = ImageUtil.wrapText(pages[page], width - 24, 0);
        g.setColor(0);
        for (int i = 0; i < lines.length && i < 4; i++) {
            g.drawString(lines[i], 12, top + 5 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (page < pages.length - 1 && blink(frameCount, 2)) {
            ImageUtil.drawImage(g, arrowImage, width - 16, height - 12, Graphics.BOTTOM | Graphics.HCENTER, ImageUtil.arrowDown);
        }
    }

    /**
     * Draws a panel that opens from its middle row over a few frames and reports true once it is
     * fully open; a box at another place starts opening again.
     */
    public boolean drawDialogBox(Graphics g, int x, int y, int w, int h) {
        if (x != boxX || y != boxY || w != boxW || h != boxH) {
            boxX = x;
            boxY = y;
            boxW = w;
            boxH = h;
            boxStep = 0;
        }
        if (boxStep < 4) {
            boxStep++;
        }
        int shown = h * boxStep / 4;
        drawPanel(g, x, y + (h - shown) / 2, w, shown);
        return boxStep == 4;
    }

    // Alternates every other period of the counter; frameCount follows the game tick.
    public boolean blink(int counter, int period) {
        frameCount = GameState.bannerX >> 1;
        return counter / period % 2 == 0;
    }

    // The dark full-screen background of the record and save screens.
    public static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0x4d3a31);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0xfeb750);
        g.drawRect(1, 1, GameState.screenWidth - 3, GameState.screenHeight - 3);
    }

    // A light panel inside a dark and a gold line.
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x000100);
        g.drawRect(x, y, w, h);
        g.setColor(0xfeb750);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xfff0c8);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
    }

    // An outline in the colour already set.
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static void drawPromptBackground(Graphics g) {
        drawBackdrop(g);
    }

    public static void drawResultBackground(Graphics g) {
        drawBackdrop(g);
    }

    // The game ships no sounds.
    public static void playSound(byte id) {
    }
}
