import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/*
 * The HUD and menu helper, despite its name: the interface images, the panels and backgrounds the
 * screens are drawn on, the talk box of the story scripts, the character menu that the right
 * soft key opens on the map, and the save slots that its last entry writes and the title loads.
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
    public static Image softLeftImage;
    public static Image softRightImage;
    public static Image scrollArrowImage;
    // follows the game tick, for the pulsing arrows and markers
    public static int frameCount;
    // the save-slot list: first row shown, cursor row within the three shown, number of slots
    public static short scrollTop;
    public static byte cursorRow;
    public static int slotCount = 5;
    public int menuTicks;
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
    // the character menu: its page (0 the entries, then one page per entry), the entry chosen,
    // the party member shown, the row chosen on the page, and the equipment slot being changed
    // (-1 while the slots themselves are chosen)
    private int menuPage;
    private int menuEntry;
    private int member;
    private int row;
    private int equipSlot;
    private static final String[] ENTRIES = {"Trạng thái", "Vật phẩm", "Trang bị", "Kỹ năng", "Lưu trữ"};
    private static final String[] SLOTS = {"Vũ khí", "Áo giáp", "Trang sức"};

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
        softLeftImage = ImageLoader.loadImage("/menu/soft_left_1.mpng");
        softRightImage = ImageLoader.loadImage("/menu/soft_right_1.mpng");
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

    /**
     * Runs the character menu for one tick: menuTicks counts the ticks since the right soft key opened
     * it, and the first tick starts on the entry list.
     */
    public void runCharacterMenu() {
        if (menuTicks++ == 0) {
            menuPage = 0;
            menuEntry = 0;
            member = 0;
            row = 0;
            equipSlot = -1;
        }
        menuKeys();
    }

    // Draws the character menu over the whole screen, with its soft keys: OK and back.
    public void drawCharacterMenu(Graphics g) {
        drawBackdrop(g);
        g.drawImage(titleImage, width >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        g.drawString(menuPage == 0 ? "Nhân vật" : ENTRIES[menuPage - 1], width >> 1, 14, Graphics.TOP | Graphics.HCENTER);
        drawPanel(g, 4, 45, width - 9, height - 75);
        drawMenuPage(g);
        g.drawImage(softLeftImage, 0, height - softLeftImage.getHeight(), 0);
        g.drawImage(softRightImage, width - softRightImage.getWidth(), height - softRightImage.getHeight(), 0);
    }

    // Opens the talk box on its first page.
    public void openDialog(String[] text) {
        pages = text;
        page = 0;
        GameState.dialogOpen = true;
    }

    // OK turns the page; after the last one the box closes.
    public void turnDialogPage() {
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
            ImageUtil.drawImage(g, arrowImage, width - 16, height - 12, Graphics.BOTTOM | Graphics.HCENTER, Sprite.TRANS_NONE);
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
        frameCount = GameState.tickCount >> 1;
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

    // The keys on the character menu's page shown; at most one key counts each tick.
    private void menuKeys() {
        int step = 0;
        int side = 0;
        if (GameState.consumeKeyAndClear(11) || GameState.consumeKeyAndClear(2)) {
            step = -1;
        } else if (GameState.consumeKeyAndClear(13) || GameState.consumeKeyAndClear(8)) {
            step = 1;
        } else if (GameState.consumeKeyAndClear(10) || GameState.consumeKeyAndClear(4)) {
            side = -1;
        } else if (GameState.consumeKeyAndClear(12) || GameState.consumeKeyAndClear(6)) {
            side = 1;
        }
        boolean ok = GameState.isConfirmPressed() || GameState.consumeKeyAndClear(17);
        boolean back = GameState.consumeKeyAndClear(18);
        Flags[] party = GameState.actors;
        // left and right pass to the next member of the party on the pages about one member
        if (side != 0 && menuPage >= 1 && menuPage <= 4 && equipSlot < 0) {
            member = wrap(member + side, party.length);
            row = 0;
        }
        switch (menuPage) {
            case 0:
                menuEntry = wrap(menuEntry + step, ENTRIES.length);
                if (ok) {
                    menuPage = menuEntry + 1;
                    row = 0;
                    scrollTop = 0;
                    cursorRow = 0;
                }
                if (back) {
                    closeMenu();
                }
                return;
            case 2:
                short[] held = DataTable.getInstance().heldItems();
                row = wrap(row + step, held.length);
                if (ok && held.length > 0) {
                    party[member].useItem(held[row]);
                    // an item used up leaves the list
                    row = wrap(row, DataTable.getInstance().heldItems().length);
                }
                break;
            case 3:
                if (equipSlot >= 0) {
                    // row 0 takes the piece off, the others are the pieces held for the slot
                    short[] pieces = DataTable.getInstance().heldEquipment(equipSlot);
                    row = wrap(row + step, pieces.length + 1);
                    if (ok) {
                        party[member].equip(equipSlot, row == 0 ? -1 : pieces[row - 1]);
                    }
                    if (ok || back) {
                        row = equipSlot;
                        equipSlot = -1;
                    }
                    return;
                }
                row = wrap(row + step, SLOTS.length);
                if (ok) {
                    equipSlot = row;
                    row = 0;
                }
                break;
            case 4:
                row = wrap(row + step, party[member].skills.length);
                break;
            case 5:
                if (step != 0) {
                    // the same moves as on the title's slot list: three of the slots are shown
                    int slot = wrap(scrollTop + cursorRow + step, slotCount);
                    if (slot < scrollTop) {
                        scrollTop = (short) slot;
                    } else if (slot > scrollTop + 2) {
                        scrollTop = (short) (slot - 2);
                    }
                    cursorRow = (byte) (slot - scrollTop);
                }
                if (ok) {
                    try {
                        writeSlot(scrollTop + cursorRow);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        if (back) {
            menuPage = 0;
        }
    }

    // value brought into 0 .. count - 1, going round at both ends; 0 for an empty list
    private static int wrap(int value, int count) {
        return count == 0 ? 0 : (value % count + count) % count;
    }

    // The right soft key on the entries: the members stand again and the game goes on.
    private void closeMenu() {
        GameState.busy = false;
        for (int i = 0; i < GameState.actors.length; i++) {
            GameState.actors[i].setMode((byte) 0);
            GameState.actors[i].pickAnimation();
        }
    }

    private void drawMenuPage(Graphics g) {
        int step = lineHeight + 4;
        if (menuPage == 0) {
            g.setColor(0);
            for (int i = 0; i < ENTRIES.length; i++) {
                g.drawString(ENTRIES[i], width >> 1, 60 + i * step, Graphics.TOP | Graphics.HCENTER);
            }
            drawCursor(g, 60 + menuEntry * step);
            return;
        }
        if (menuPage == 5) {
            drawSlots(g);
            return;
        }
        Flags who = GameState.actors[member];
        DataTable table = DataTable.getInstance();
        // the member shown, with the arrows to the others
        g.setColor(0);
        g.drawString(BattleCanvas.NAMES[who.state], width >> 1, 52, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(scrollArrowImage, 14, 52, 0);
        ImageUtil.drawImage(g, scrollArrowImage, width - 20, 52, 0, Sprite.TRANS_MIRROR);
        int top = 52 + step;
        switch (menuPage) {
            case 1:
                AnimationSet.drawFrame(g, who.images, who.animSet, who.animSet.frameIndices[0][0], 44, top + 3 * step, false, false);
                String[] lines = {"Cấp: " + who.level, "HP: " + who.hp + "/" + who.maxHp, "MP: " + who.mp + "/" + who.calcMaxMp(),
                        "Công: " + who.attack, "Thủ: " + who.defense, "Kinh nghiệm: " + who.experience};
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], 84, top + i * step, 0);
                }
                break;
            case 2:
                g.drawString("HP " + who.hp + "/" + who.maxHp + "  MP " + who.mp + "/" + who.calcMaxMp(), width >> 1, top, Graphics.TOP | Graphics.HCENTER);
                short[] held = table.heldItems();
                String[] items = new String[held.length];
                for (int i = 0; i < held.length; i++) {
                    items[i] = table.itemStrings[held[i]] + " x" + table.getCount(held[i]);
                }
                drawList(g, items, row, top + step, 9);
                break;
            case 3:
                g.drawString("Công " + who.attack + "  Thủ " + who.defense + "  HP " + who.hp + "/" + who.maxHp, width >> 1, top, Graphics.TOP | Graphics.HCENTER);
                String[] slots = new String[SLOTS.length];
                for (int i = 0; i < slots.length; i++) {
                    int id = who.worn(i);
                    slots[i] = SLOTS[i] + ": " + (id < 0 ? "-" : table.equipStrings[id]);
                }
                drawList(g, slots, equipSlot < 0 ? row : equipSlot, top + step, 3);
                if (equipSlot >= 0) {
                    short[] pieces = table.heldEquipment(equipSlot);
                    String[] choices = new String[pieces.length + 1];
                    choices[0] = "Tháo ra";
                    for (int i = 0; i < pieces.length; i++) {
                        choices[i + 1] = table.equipStrings[pieces[i]] + " x" + table.equipmentCount(pieces[i]);
                    }
                    drawList(g, choices, row, top + 5 * step, 5);
                }
                break;
            default:
                String[] skills = new String[who.skills.length];
                for (int i = 0; i < skills.length; i++) {
                    skills[i] = BattleCanvas.skillName(who.skills[i][0]) + " (" + who.skills[i][1] + ")";
                }
                drawList(g, skills, row, top + step, 9);
                break;
        }
    }

    /**
     * Draws at most rows lines from y top, scrolled so that the chosen one shows, with the cursor on
     * it; an empty list reads "Không có".
     */
    private void drawList(Graphics g, String[] lines, int chosen, int top, int rows) {
        int step = lineHeight + 4;
        g.setColor(0);
        if (lines.length == 0) {
            g.drawString("Không có", width >> 1, top, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int first = chosen < rows ? 0 : chosen - rows + 1;
        for (int i = first; i < lines.length && i < first + rows; i++) {
            g.drawString(lines[i], 16, top + (i - first) * step, 0);
        }
        if (first > 0) {
            ImageUtil.drawImage(g, arrowImage, width >> 1, top - 8, Graphics.TOP | Graphics.HCENTER, Sprite.TRANS_MIRROR_ROT180);
        }
        if (first + rows < lines.length) {
            ImageUtil.drawImage(g, arrowImage, width >> 1, top + rows * step - 4, Graphics.TOP | Graphics.HCENTER, Sprite.TRANS_NONE);
        }
        drawCursor(g, top + (chosen - first) * step);
    }

    // The blinking box around the row chosen, in the colours of the title's slot list.
    private void drawCursor(Graphics g, int y) {
        g.setColor(blink(GameState.tickCount, 2) ? 0xffffff : 0xa77833);
        drawBox(g, 10, y - 2, width - 21, lineHeight + 3);
    }

    // The five slots, three at a time, drawn as on the title's slot list.
    private void drawSlots(Graphics g) {
        g.drawImage(scrollImage, 5, 47, 0);
        g.drawImage(scrollBar, 6, scrollTop * 177 / (slotCount - 3) + 71, 0);
        for (int s = scrollTop; s < scrollTop + 3; s++) {
            int y = 50 + 71 * (s - scrollTop);
            drawPanel(g, 19, y, 211, 67);
            g.setColor(0);
            if (GameState.saveSlots[s][0].equals("Không")) {
                g.drawString("Lưu" + (s + 1) + ": Không lưu", width >> 1, y + 10, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("Lưu" + (s + 1) + ": " + GameState.saveSlots[s][1], width >> 1, y + 10, Graphics.TOP | Graphics.HCENTER);
                g.drawString(GameState.saveSlots[s][0], width >> 1, y + 10 + lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setColor(blink(GameState.tickCount, 2) ? 0xffffff : 0xa77833);
        drawBox(g, 23, 54 + 71 * cursorRow, 203, 59);
    }

    /**
     * Writes the game into record slot + 1 of the store "save" and the slot's label into
     * GameState.saveSlots. The record: the date and the place (what readSlots reads), the bytes of
     * GameState.buildSaveData, then what those leave out: the location, the leading member's
     * position (x, y), facing and kind, the kinds of the members in the party in their order, the
     * HP and MP of the hero and of the two companions, the counters and the bitFields.
     */
    static void writeSlot(int slot) throws Exception {
        GameState game = GameState.instance;
        String date = GameState.currentDateTime();
        String place = GameState.getLocationName(GameState.locationId);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(date);
        out.writeUTF(place);
        out.write(game.buildSaveData());
        out.writeShort(GameState.locationId);
        Flags leader = GameState.activeActor;
        out.writeShort(leader.posX);
        out.writeShort(leader.posY);
        out.writeByte(leader.direction);
        out.writeShort(leader.state);
        out.writeShort(GameState.actors.length);
        for (int i = 0; i < GameState.actors.length; i++) {
            out.writeShort(GameState.actors[i].state);
        }
        Flags[] party = {game.firstMember, game.secondMember, game.thirdMember};
        for (int i = 0; i < party.length; i++) {
            out.writeShort(party[i].hp);
            out.writeShort(party[i].mp);
        }
        for (int i = 0; i < game.counters.length; i++) {
            out.writeShort(game.counters[i]);
        }
        for (int i = 0; i < game.bitFields.length; i++) {
            out.writeInt(game.bitFields[i]);
        }
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("save", true);
        store.setRecord(slot + 1, record, 0, record.length);
        store.closeRecordStore();
        GameState.saveSlots[slot][0] = date;
        GameState.saveSlots[slot][1] = place;
    }

    /**
     * Puts back the game of record slot + 1, as writeSlot wrote it, before the loader's save path
     * runs: it builds the party anew and leaves the saved location in GameState.savedLocation.
     */
    static void loadSlot(int slot) throws Exception {
        GameState game = GameState.instance;
        RecordStore store = RecordStore.openRecordStore("save", true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot + 1)));
        store.closeRecordStore();
        in.readUTF();
        in.readUTF();
        Flags[] party = new Flags[3];
        for (short kind = 0; kind < party.length; kind++) {
            party[kind] = new Flags();
            party[kind].setup(kind, 0, 0, 15, (byte) 3);
        }
        game.firstMember = party[0];
        game.secondMember = party[1];
        game.thirdMember = party[2];
        DataTable.readRecord(in, party[0], party[1], party[2]);
        GameState.savedLocation = in.readShort();
        int x = in.readShort();
        int y = in.readShort();
        byte dir = in.readByte();
        Flags leader = party[in.readShort()];
        GameState.actors = new Flags[in.readShort()];
        for (int i = 0; i < GameState.actors.length; i++) {
            GameState.actors[i] = party[in.readShort()];
        }
        GameState.partySize = (byte) GameState.actors.length;
        for (int i = 0; i < party.length; i++) {
            party[i].hp = in.readShort();
            party[i].mp = in.readShort();
        }
        for (int i = 0; i < game.counters.length; i++) {
            game.counters[i] = in.readShort();
        }
        for (int i = 0; i < game.bitFields.length; i++) {
            game.bitFields[i] = in.readInt();
        }
        leader.posX = x;
        leader.posY = y;
        leader.syncTile();
        leader.setDirection(dir);
        leader.onMap = true;
        GameState.activeActor = leader;
    }
}
