/*
 * Runs the game's main Canvas and holds the state its screens share: static screen metrics, the
 * actor list, save-slot text and a numeric state changed through setState. The title screen and
 * the save-slot screen each draw and read keys in the same call. They move a cursor and then
 * either run a menu action or switch to state 9 with the chosen slot in loadStep. Resource loaders
 * turn a numeric id into a data or map file path and ignore ids that have no file. addQuest and
 * removeQuest keep the static actors array and the drawMode count in step, updateState returns the
 * session to state 6, and the visibility callbacks clear pending keys.
 */
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    public static short screenWidth = 0;

    public static short screenHeight = 0;

    /**
     * Vertical step between the two text lines of a filled save slot in drawSaveScreen.
     */
    public static byte lineHeight = 0;

    /**
     * Raised by addQuest and lowered by removeQuest, so it moves by one each time an actor kind is
     * added to or taken out of actors.
     */
    public static byte drawMode = 0;

    /**
     * Current screen id. It is read by hideNotify, where 7 and 14 have special handling, and
     * changed through setState, for example 6 after a reset and 9 when a save slot is loaded.
     */
    private static byte state = 0;

    private static int frameCount = 0;

    public static short cameraX = 0;

    public Unit2[] drawables = null;

    public NpcSprite[] allies = null;

    /**
     * Shared list of active Flags. addQuest keeps at most one entry of each kind, and updateState
     * clears every entry when the session is torn down.
     */
    public static Flags[] actors = null;

    /**
     * Created on the first addQuest(1) and reused after that, so removing and re-adding kind 1
     * appends the same object again. Cleared to null by the reset in updateState.
     */
    public Flags idleFrame = null;

    public Flags attackFrame = null;

    /**
     * Same lazy, reused instance as idleFrame, but for kind 2.
     */
    public Flags extraActor = null;

    public byte[] mapData = null;

    public static Flags activeActor = null;

    /**
     * Indexed by selectedIndex in getSelectedValue.
     */
    private short[] hitPoints;

    /**
     * Reset to zero by updateState. Entry 0 decides whether loadEnemyData loads the file for enemy
     * id 1.
     */
    public short[] counters = null;

    public boolean isRunning = false;

    /**
     * Checked against a list of values in hideNotify. When it equals any of them, hiding the
     * canvas in state 7 does not raise battleEnded. Reset to 0 by updateState.
     */
    public static short actionMode = 0;

    public static boolean busy = false;

    public static boolean dialogOpen = false;

    /**
     * Raised by hideNotify and lowered by updateState, both when menuCursor is 0 and during the
     * full reset.
     */
    public static boolean battleEnded = false;

    public static boolean hideHud = false;

    /**
     * Fifteen int slots, all cleared to 0 during the full reset in updateState.
     */
    public int[] bitFields = {0, 0, 0, 0,0,
    0, 0, 0, 0, 0,
    0, 0, 0, 0,0};

    private boolean commandMode = false;

    public MathUtil hud = null;

    /**
     * Starts at -1, so getSelectedValue would index out of range until a valid index is stored
     * here.
     */
    public static int selectedIndex = -1;

    public boolean active = false;

    /**
     * Save-slot index handed to the loading state. drawSaveScreen copies the chosen slot into it
     * just before switching to state 9.
     */
    public static int loadStep = 0;

    /**
     * Five save slots of two strings each. Column 0 holds "Không" for an empty slot or text shown
     * on the slot's second line. Column 1 is shown after the slot number. Every "is there any
     * save" check compares column 0 of all five slots with "Không".
     */
    public static String[][] saveSlots = new String[5][2];

    /**
     * Current title-menu entry. It also picks the branch in updateState, where 2 runs the full
     * reset and then sets this back to 0 or 1.
     */
    byte menuCursor = 0;

    private static short lastSoundId = 0;

    public byte nextState;

    public static Image backgroundImage = null;

    public static Image backgroundShade = null;

    public static Image[] digitImages;

    /**
     * Animation data used by drawAnimFrame: frameIndexes[0] lists the frame order, and
     * frameTimes[0][0] sets how many ticks each frame stays on screen.
     */
    private static AnimationSet animSet;

    private static Image[] animFrames;

    public static Image[] buttonImages;

    public static AnimationSet boneAnim;

    public static Image[] arrowImages;

    public static Image[] cursorImages;

    private byte[] saveData;

    int[] pathNodes;

    /**
     * Position within animSet.frameIndexes[0] for drawAnimFrame. It wraps to 0 after the last
     * entry.
     */
    private short actorSkill;

    /**
     * Counts paint calls since the last frame change in drawAnimFrame.
     */
    private short frameTick;

    private boolean drawingOverlay;

    private byte animState;

    private Image backBuffer = null;

    private Image backgroundImage2 = null;

    /**
     * Index of the selected save slot in drawSaveScreen, from 0 to slotCount - 1. It wraps at both
     * ends.
     */
    byte introFlag = 0;

    private String[] dataLines = null;

    private int pageIndex = 0;


    private int bannerWidth;

    private int fadeTimer = 0;

    private boolean isDialog = false;

    private int counter = 0;

    /**
     * Returns hitPoints at selectedIndex. selectedIndex must already hold a valid index, since the
     * default -1 would throw.
     */
    public final short getSelectedValue() { return hitPoints[selectedIndex]; }

    /**
     * Adds an actor of the given kind unless one is already present. Kinds 1 and 2 reuse their
     * lazily created Flags, and drawMode is incremented after any kind that was not present
     * before.
     */
    public final void addQuest(short questId) {

        for (int i = 0; i < actors.length; i++) {


            // Prevents duplicates: if a Flags with this kind is already in the list, nothing
            // changes, including drawMode.
            if (actors[i].kind == questId) return;
        }


        switch (questId) {
            case 1:
                if (idleFrame == null) {
                    this.idleFrame = new Flags();
                    // The instance is set up only when first created. Later calls append the
                    // object with whatever state it has at that point.
                    this.idleFrame.setup(questId, 0, 0, 15, (byte) 2);
                }
                // Appends at index actors.length, so new actors always go to the end of the list.
                actors = ImageUtil.insert(actors, (short) actors.length, this.idleFrame);
                break;
            case 2:
                if (extraActor == null) {
                    this.extraActor = new Flags();
                    this.extraActor.setup(questId, 0, 0, 15, (byte) 2);
                }
                actors = ImageUtil.insert(actors, (short) actors.length, this.extraActor);
                break;
        }

        drawMode++;

    }

    /**
     * Removes the actor whose kind matches questId and decrements drawMode. When several entries
     * match, the loop keeps the last matching index.
     */
    public static void removeQuest(short questId) {

        short index = 0;
        for (short i = 0; i < actors.length; i++) {

            if (actors[i].kind == questId) {
                index = i;
            }

        }
        // removeAt returns a new array, which replaces the static reference so every reader sees
        // the shorter list.
        Flags[] newGs = ImageUtil.removeAt(actors, index);
        actors = newGs;


        drawMode--;

    }

    /**
     * Draws the frame that frameIndexes[0][actorSkill] points to. While activeActor is in mode 20,
     * it also advances the animation on each call.
     */
    private void drawAnimFrame(Graphics graphics, int posX, int posY, int posZ, boolean flag) {
        try {
            AnimationSet.drawAnimation(graphics, animFrames, animSet, animSet.frameIndexes[0][actorSkill], 0, 0, false, false);
            if (activeActor.getMode() == 20) {
                this.frameTick++;
                // The test is strictly greater, so if frameTimes[0][0] is 3, the frame changes on
                // the 4th call after the tick counter is reset.
                if (this.frameTick > animSet.frameTimes[0][0]) {
                    this.actorSkill++;
                    this.frameTick = 0;
                    // Wraps back to the first frame after the last one. For example, with 5
                    // entries, actorSkill goes 3, 4, 0.
                    if (this.actorSkill >= animSet.frameIndexes[0].length) {
                        this.actorSkill = 0;
                    }
                }
            }
        } catch (RuntimeException e) {
            // Catching the exception here lets a bad frame index skip this frame instead of ending
            // the paint.
            e.printStackTrace();
        }
    }

    /**
     * Acts on the current menuCursor. 0 lowers battleEnded, 1 resets the overlay animation state,
     * and 2 tears down the map, battle and actor data before going to state 6.
     */
    private void updateState() {
        int i;
        switch (this.menuCursor) {
            case 0:
                if (battleEnded) {
                    battleEnded = false;
                    return;
                }
                return;
            case 1:
                this.animState = (byte) 0;
                this.drawingOverlay = true;
                return;
            case 2:
                this.drawables = null;
                this.allies = null;
                this.pathNodes = null;
                this.bannerWidth = 0;
                this.pageIndex = 0;
                dialogOpen = false;
                this.commandMode = false;
                // Clears BattleCanvas's static units and map together with this canvas's own data,
                // so the next session loads everything from scratch.
                BattleCanvas.units2 = null;
                this.mapData = null;
                backgroundImage = null;
                backgroundShade = null;
                BattleCanvas.reset();
                BattleCanvas.getInstance().mapData = null;
                resetState();
                BattleCanvas.getInstance().failCount = (short) 0;
                BattleCanvas.getInstance().actionType = (byte) 0;
                actionMode = (short) 0;
                cameraX = (short) 0;
                // Actor entries are cleared before the lazily created Flags references are
                // dropped, so an object re-added later starts out cleared.
                for (i = 0; i < actors.length; i++) {
                    actors[i].clear();
                }
                this.attackFrame = null;
                this.idleFrame = null;
                this.extraActor = null;
                battleEnded = false;
                for (short s = 0; s < this.counters.length; s = (short) (s + 1)) {
                    this.counters[s] = (short) 0;
                }
                for (short s = 0; s < this.bitFields.length; s = (short) (s + 1)) {
                    this.bitFields[s] = 0;
                }
                // After the reset, the title cursor lands on entry 1 only if some slot holds a
                // save, matching how the title menu skips entry 1 when all slots are empty.
                setState((byte) 6);
                if (saveSlots[0][0].equals("Không") && saveSlots[1][0].equals("Không") && saveSlots[2][0].equals("Không") && saveSlots[3][0].equals("Không") && saveSlots[4][0].equals("Không")) {
                    this.menuCursor = (byte) 0;
                    return;
                }
                this.menuCursor = (byte) 1;
                return;
            default:
                return;
        }
    }

    /**
     * Formats the current local time as year/month/day, two spaces, then hour:minute. Every field
     * except the year is zero-padded to two digits.
     */
    public static String currentDateTime() {
        try {
            Date date = new Date();
            date.getTime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            String nametime = "" + cal.get(1);
            // Calendar months start at 0, so the value has 1 added. The padding test is against 9
            // because stored month 8 becomes 9 and needs padding, while stored month 9 becomes 10
            // and does not.
            String nametime2 = "" + (cal.get(2) + 1);
            if (cal.get(2) < 9) {
                nametime2 = "0" + nametime2;
            }
            String nametime4 = nametime + "/" + nametime2;
            nametime2 = "" + cal.get(5);
            if (cal.get(5) < 10) {
                nametime2 = "0" + cal.get(5);
            }
            nametime = (nametime4 + "/") + nametime2;
            String time;
            // Uses the 24-hour hour field. With hour 7 and minute 5, the time part reads "07:05".
            if (cal.get(11) < 10) {
                time = "0" + cal.get(11);
            } else {
                time = "" + cal.get(11);
            }
            nametime = (nametime + "  ") + time;
            String time2;
            if (cal.get(12) < 10) {
                time2 = "0" + cal.get(12);
            } else {
                time2 = "" + cal.get(12);
            }
            return (nametime + ":") + time2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If formatting fails, this returns the same "Không" text that marks an empty save slot.
        return "Khô" + "ng";
    }

    /**
     * Draws the shared framed layout: a top bar, a body panel, a triple-line border with mirrored
     * corner images, and a 140-pixel title box centred at the top. flag chooses a single tall
     * panel or an extra band followed by a shorter panel.
     */
    private static void drawFrame(Graphics graphics, boolean flag) {
        graphics.setColor(10975288);
        graphics.fillRect(0, 0, screenWidth, 50);
        graphics.setColor(16767884);
        graphics.fillRect(0, 35, screenWidth, screenHeight);
        graphics.setColor(256);
        graphics.drawLine(0, 33, screenWidth, 33);
        graphics.setColor(16692816);
        graphics.drawLine(0, 34, screenWidth, 34);
        graphics.setColor(256);
        graphics.drawLine(0, 35, screenWidth, 35);
        if (flag) {
            MathUtil.drawPanel(graphics, 4, 38, screenWidth - 9, screenHeight - 40);
        } else {
            graphics.setColor(5061169);
            graphics.fillRect(0, 35, screenWidth, 28);
            graphics.setColor(256);
            graphics.drawLine(0, 63, screenWidth, 63);
            graphics.setColor(16692816);
            graphics.drawLine(0, 64, screenWidth, 64);
            graphics.setColor(256);
            graphics.drawLine(0, 65, screenWidth, 65);
            MathUtil.drawPanel(graphics, 4, 68, screenWidth - 9, screenHeight - 70);
        }
        graphics.setColor(256);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        graphics.setColor(16692816);
        graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        graphics.setColor(256);
        graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        graphics.drawImage(MathUtil.edgeImage, screenWidth - 3, screenHeight - 2, 40);
        graphics.drawImage(MathUtil.cornerImage, 0, 0, 0);
        ImageUtil.drawTransformed(graphics, MathUtil.cornerImage, screenWidth - MathUtil.cornerImage.getWidth(), 0, 0, ImageUtil.flipHorizontal);
        ImageUtil.drawTransformed(graphics, MathUtil.cornerImage, 0, screenHeight - MathUtil.cornerImage.getHeight(), 0, ImageUtil.flipVertical);
        ImageUtil.drawTransformed(graphics, MathUtil.cornerImage, screenWidth - MathUtil.cornerImage.getWidth(), screenHeight - MathUtil.cornerImage.getHeight(), 0, ImageUtil.flipBoth);
        // Centres the 140-wide title box. On a 240-wide screen, left is 50, so the outer rectangle
        // starts at x 54.
        int left = (screenWidth - 140) >> 1;
        graphics.setColor(256);
        graphics.drawRect(left + 4, 4, 132, 27);
        graphics.drawRect(left + 6, 6, 128, 23);
        graphics.setColor(16692816);
        graphics.drawRect(left + 5, 5, 130, 25);
        graphics.setColor(5061169);
        graphics.fillRect(left + 7, 7, 127, 22);
        graphics.drawImage(MathUtil.cornerImage, left + 4, 4, 0);
        ImageUtil.drawTransformed(graphics, MathUtil.cornerImage, (left + 4) + 140 - 7 - MathUtil.cornerImage.getWidth(), 4, 0, ImageUtil.flipHorizontal);
        ImageUtil.drawTransformed(graphics, MathUtil.cornerImage, left + 4, 32 - MathUtil.cornerImage.getHeight(), 0, ImageUtil.flipVertical);
        ImageUtil.drawTransformed(graphics, MathUtil.cornerImage, (left + 4) + 140 - 7 - MathUtil.cornerImage.getWidth(), 32 - MathUtil.cornerImage.getHeight(), 0, ImageUtil.flipBoth);
    }

    /**
     * Draws the title screen and handles its input in the same call, so each repaint both shows
     * the menu and reacts to any key press.
     */
    private void drawTitleScreen(Graphics graphics) {


        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The images load only once, on the first paint, and are kept for later frames.
        if (this.backBuffer == null) {
            this.backBuffer = ImageLoader.loadImage("/fengmian_1.mpng");
            this.backgroundImage2 = ImageLoader.loadImage("/tiao.mpng");
            ImageLoader.loadImage("/2010.mpng");
        }
        graphics.drawImage(this.backBuffer, 0, 0, 0);
        // Repeats the strip image four times, 80 pixels apart, along row 274.
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(this.backgroundImage2, i * 80, 274, 0);
        }
        // Moves the two side buttons one pixel whenever HUD flag 2 changes, which makes them
        // pulse.
        if (this.hud.hasFlag(MathUtil.hudFlags, 2)) {
            graphics.drawImage(MathUtil.buttonImage, ((screenWidth >> 1) - 50) - MathUtil.buttonImage.getWidth(), screenHeight - 45, 0);
            ImageUtil.drawTransformed(graphics, MathUtil.buttonImage, (screenWidth >> 1) + 50, screenHeight - 45, 0, ImageUtil.flipHorizontal);
        } else {
            graphics.drawImage(MathUtil.buttonImage, ((screenWidth >> 1) - 51) - MathUtil.buttonImage.getWidth(), screenHeight - 45, 0);
            ImageUtil.drawTransformed(graphics, MathUtil.buttonImage, (screenWidth >> 1) + 51, screenHeight - 45, 0, ImageUtil.flipHorizontal);
        }
        if (this.menuLabels[this.menuCursor] == "Thêm Trò chơi") {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }

        graphics.drawString(this.menuLabels[this.menuCursor], screenWidth >> 1, screenHeight - 45, 17);
        // The confirm path clears keys before running the action, so the same press is not read
        // again on the next frame.
        if (consumeKeyAndClear(17) || isConfirmPressed()) {
            clearKeys();
            handleMenuAction();
        } else if (consumeKeyAndClear(10) || consumeKeyAndClear(4)) {
            clearKeys();
            byte b2 = (byte) (this.menuCursor - 1);
            this.menuCursor = b2;
            // Skip the "continue" entry when no save slot is used
            if (b2 == 1 && saveSlots[0][0].equals("Không") && saveSlots[1][0].equals("Không") && saveSlots[2][0].equals("Không") && saveSlots[3][0].equals("Không") && saveSlots[4][0].equals("Không")) {
                this.menuCursor = (byte) (this.menuCursor - 1);
            }
            // Wrapping happens after the skip, so from entry 0 the cursor goes to the last entry.
            if (this.menuCursor < 0) {
                this.menuCursor = (byte) (this.menuLabels.length - 1);
                return;
            }
            return;
        } else if (consumeKeyAndClear(12) || consumeKeyAndClear(6)) {
            clearKeys();
            byte b2 = (byte) (this.menuCursor + 1);
            this.menuCursor = b2;
            // When every slot is empty, moving forward from entry 0 jumps straight to entry 2.
            if (b2 == 1 && saveSlots[0][0].equals("Không") && saveSlots[1][0].equals("Không") && saveSlots[2][0].equals("Không") && saveSlots[3][0].equals("Không") && saveSlots[4][0].equals("Không")) {
                this.menuCursor = (byte) (this.menuCursor + 1);
            }
            if (this.menuCursor > this.menuLabels.length - 1) {
                this.menuCursor = (byte) 0;
            }
        }
    }

    /**
     * Lists the save slots three at a time with a scroll bar, moves the selection, and loads a
     * filled slot on confirm.
     */
    private void drawSaveScreen(Graphics graphics) {
        MathUtil.drawBackdrop(graphics);
        graphics.drawImage(MathUtil.titleImage, screenWidth >> 1, 10, 17);
        graphics.drawImage(MathUtil.titleShadow, (screenWidth >> 1) - 1, 10, 17);
        MathUtil.drawPanel(graphics, 4, 45, 231, screenHeight - 100);
        graphics.setClip(5, 47, 10, 150);
        graphics.drawImage(MathUtil.scrollImage, 5, 47, 0);
        graphics.setClip(5, 190, 10, 150);
        graphics.drawImage(MathUtil.scrollImage, 5, 264, 36);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The bar runs from y 71 to 248, a span of 177. With 5 slots and scrollTop 1, it sits at
        // 71 + 177/2 = 159. The bottom position is set directly at 248.
        if (MathUtil.scrollTop == MathUtil.slotCount - 3) {
            graphics.drawImage(MathUtil.scrollBar, 6, 248, 0);
        } else {
            graphics.drawImage(MathUtil.scrollBar, 6, ((MathUtil.scrollTop * 177) / (MathUtil.slotCount - 3)) + 71, 0);
        }
        // Only the rows from scrollTop to scrollTop + 2 are drawn, each 71 pixels below the one
        // above, starting at y 50.
        for (int s = MathUtil.scrollTop; s < 3 + MathUtil.scrollTop; s++) {
            MathUtil.drawPanel(graphics, 19, 50 + (71 * (s - MathUtil.scrollTop)), 211, 67);
            graphics.setColor(10975283);
            MathUtil.drawBox(graphics, 23, 54 + (71 * (s - MathUtil.scrollTop)), 203, 59);
            graphics.setColor(0);
            if (saveSlots[s][0].equals("Không")) {
                StringBuffer stringBuffer = new StringBuffer().append("Lưu").append(s + 1).append(": ").append("Không lưu");
                graphics.drawString(stringBuffer.toString(), screenWidth >> 1, 60 + (71 * (s - MathUtil.scrollTop)), 17);
            } else {
                StringBuffer stringBuffer2 = new StringBuffer().append("Lưu").append(s + 1).append(": ").append(saveSlots[s][1]);
                graphics.drawString(stringBuffer2.toString(), screenWidth >> 1, 60 + (71 * (s - MathUtil.scrollTop)), 17);
                graphics.drawString(saveSlots[s][0], screenWidth >> 1, (60 + (71 * (s - MathUtil.scrollTop))) + lineHeight, 17);
            }
        }
        if (this.hud.hasFlag(MathUtil.hudFlags, 2)) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(10975283);
        }
        // The highlight box blinks by switching colour with HUD flag 2 and is drawn over the
        // visible row cursorRow.
        MathUtil.drawBox(graphics, 23, 54 + (71 * MathUtil.cursorRow), 203, 59);
        if (consumeKeyAndClear(11) || consumeKeyAndClear(2)) {

            this.introFlag--;
            // Moving up from the first slot wraps to the last one, showing the final three rows
            // with the cursor on the bottom row.
            if (this.introFlag < 0) {
                this.introFlag = (byte) (MathUtil.slotCount - 1);
                MathUtil.cursorRow = (byte) 2;
                MathUtil.scrollTop = (short) (MathUtil.slotCount - 3);
                return;
            }
            // Within the window, the cursor moves up a row. At the top row it scrolls the window
            // up instead, stopping at 0.
            if (--MathUtil.cursorRow < 0) {
                MathUtil.cursorRow = (byte) 0;
                if (--MathUtil.scrollTop < 0) {
                    MathUtil.scrollTop = (short) 0;
                }
            }
        }
        if (consumeKeyAndClear(13) || consumeKeyAndClear(8)) {

            this.introFlag++;
            if (this.introFlag >= MathUtil.slotCount) {
                this.introFlag = (byte) 0;
                MathUtil.cursorRow = (byte) 0;
                MathUtil.scrollTop = (short) 0;
                return;
            }
            // Moving down past the third visible row scrolls the window, and scrollTop never goes
            // beyond slotCount - 3.
            if (++MathUtil.cursorRow >= 3) {
                MathUtil.cursorRow = (byte) 2;
                if (++MathUtil.scrollTop >= MathUtil.slotCount - 3) {
                    MathUtil.scrollTop = (short) (MathUtil.slotCount - 3);
                }
            }
        }
        if (isConfirmPressed() || consumeKeyAndClear(17)) {

            // Pressing confirm on an empty slot does nothing.
            if (saveSlots[this.introFlag][0].equals("Không")) {
                return;
            }
            lastSoundId = 0;
            this.nextState = (byte) 1;
            loadStep = this.introFlag;
            setState((byte) 9);
        }
        // Key 18 goes back to state 6 without loading anything.
        if (consumeKeyAndClear(18)) {
            setState((byte) 6);
        }
    }

    /**
     * Maps an area id to its display name. Ids without a case, such as 46 to 100 or anything above
     * 104, return null.
     */
    public static String getLocationName(int id) {
        String area = null;
        switch (id) {
            case 0:
                area = "Phế mỏ";
                break;
            case 1:
                area = "Nhạc Gia trấn đông";
                break;
            case 2:
                area = "Nhạc Gia trấn";
                break;
            case 3:
                area = "Nhạc Gia trấn khách sạn";
                break;
            case 4:
                area = "Kiếm trúc cư";
                break;
            case 5:
                area = "Loan lưu dương";
                break;
            case 6:
                area = "Loan lưu âm";
                break;
            case 7:
                area = "Yêu giới chi môn 1";
                break;
            case 8:
                area = "Yêu giới chi môn 2";
                break;
            case 9:
                area = "Yêu giới chi môn 3";
                break;
            case 10:
                area = "Hồi Ức Chi Thành";
                break;
            case 11:
                area = "Côn Luân";
                break;
            case 12:
                area = "Thị trấn nhỏ vô danh Vô Danh";
                break;
            case 13:
                area = "Nội thành";
                break;
            case 14:
                area = "Ở bên trong Côn Luân";
                break;
            case 15:
                area = "Tinh Kỳ phòng";
                break;
            case 16:
                area = "Yêu giới Bích";
                break;
            case 17:
                area = "Ma giới điện";
                break;
            case 18:
                area = "Dân trạch";
                break;
            case 19:
                area = "Hứa bán tiên chỗ ở";
                break;
            case 20:
                area = "Liễu trạch";
                break;
            case 21:
                area = "Tiệm vũ khí";
                break;
            case 22:
                area = "Xà nữ phòng";
                break;
            case 23:
                area = "Vũ dân phòng";
                break;
            case 24:
                area = "Kỳ trân phòng";
                break;
            case 25:
                area = "Hắc Phong Lâm";
                break;
            case 26:
                area = "Phong ma pháp trận";
                break;
            case 27:
                area = "Cửa hàng thần bí";
                break;
            case 28:
                area = "Quần cư phòng";
                break;
            case 29:
                area = "Hành lang Khách sạn";
                break;
            case 30:
                area = "Mai tiêu cư";
                break;
            case 31:
                area = "Phế mỏ 12";
                break;
            case 32:
                area = "Phế mỏ 9";
                break;
            case 33:
                area = "Phế mỏ 3";
                break;
            case 34:
                area = "Phế mỏ 16";
                break;
            case 35:
                area = "Phế mỏ 5";
                break;
            case 36:
                area = "Phế mỏ 8";
                break;
            case 37:
                area = "Phế mỏ 6";
                break;
            case 38:
                area = "Phế 10";
                break;
            case 39:
                area = "Phế mỏ 13";
                break;
            case 40:
                area = "Phế mỏ 20";
                break;
            case 41:
                area = "Phế mỏ 15";
                break;
            case 42:
                area = "Phế mỏ 7";
                break;
            case 43:
                area = "Phế mỏ 11";
                break;
            case 44:
                area = "Phế mỏ 17";
                break;
            case 45:
                area = "Phế mỏ 18";
                break;
            case 101:
                area = "Phủ Thừa Tướng";
                break;
            case 102:
                area = "Kỹ viện";
                break;
            case 103:
                area = "Tú Lâu";
                break;
            case 104:
                area = "Vương phủ trạch";
                break;
        }
        return area;
    }



    /**
     * Loads the story file whose name matches the id, for ids 0 to 29 except 23. Any other id
     * loads nothing.
     */
    private void loadStoryData(int storyId) {
        switch (storyId) {
            case 0:
                loadAnimations("/juqing_0.dat");
                return;
            case 1:
                loadAnimations("/juqing_1.dat");
                return;
            case 2:
                loadAnimations("/juqing_2.dat");
                return;
            case 3:
                loadAnimations("/juqing_3.dat");
                return;
            case 4:
                loadAnimations("/juqing_4.dat");
                return;
            case 5:
                loadAnimations("/juqing_5.dat");
                return;
            case 6:
                loadAnimations("/juqing_6.dat");
                return;
            case 7:
                loadAnimations("/juqing_7.dat");
                return;
            case 8:
                loadAnimations("/juqing_8.dat");
                return;
            case 9:
                loadAnimations("/juqing_9.dat");
                return;
            case 10:
                loadAnimations("/juqing_10.dat");
                return;
            case 11:
                loadAnimations("/juqing_11.dat");
                return;
            case 12:
                loadAnimations("/juqing_12.dat");
                return;
            case 13:
                loadAnimations("/juqing_13.dat");
                return;
            case 14:
                loadAnimations("/juqing_14.dat");
                return;
            case 15:
                loadAnimations("/juqing_15.dat");
                return;
            case 16:
                loadAnimations("/juqing_16.dat");
                return;
            case 17:
                loadAnimations("/juqing_17.dat");
                return;
            case 18:
                loadAnimations("/juqing_18.dat");
                return;
            case 19:
                loadAnimations("/juqing_19.dat");
                return;
            case 20:
                loadAnimations("/juqing_20.dat");
                return;
            case 21:
                loadAnimations("/juqing_21.dat");
                return;
            case 22:
                loadAnimations("/juqing_22.dat");
                return;
            case 24:
                loadAnimations("/juqing_24.dat");
                return;
            case 25:
                loadAnimations("/juqing_25.dat");
                return;
            case 26:
                loadAnimations("/juqing_26.dat");
                return;
            case 27:
                loadAnimations("/juqing_27.dat");
                return;
            case 28:
                loadAnimations("/juqing_28.dat");
                return;
            case 29:
                loadAnimations("/juqing_29.dat");
                return;
            default:
                return;
        }
    }

    /**
     * Loads the enemy file for the listed ids. Id 1 is loaded only once counters[0] has reached 3,
     * and nothing loads when BattleCanvas.verifyCodeA() returns true.
     */
    private void loadEnemyData(int enemyId) {
        byte[] data = null;
        if (BattleCanvas.verifyCodeA()) {
            return;
        }
        switch (enemyId) {
            case 0:
                loadSprites("/enemy_0.dat");
                return;
            case 1:
                // This case breaks instead of returning, so it reaches the counter check after the
                // switch.
                break;
            case 5:
                loadSprites("/enemy_5.dat");
                return;
            case 6:
                loadSprites("/enemy_6.dat");
                return;
            case 7:
                loadSprites("/enemy_7.dat");
                return;
            case 8:
                loadSprites("/enemy_8.dat");
                return;
            case 9:
                loadSprites("/enemy_9.dat");
                return;
            case 16:
                loadSprites("/enemy_16.dat");
                return;
            case 25:
                loadSprites("/enemy_25.dat");
                return;
            default:
                return;
        }
        if (this.counters[0] >= 3) {
            loadSprites("/enemy_1.dat");
        }
    }

    /**
     * Loads the NPC frame file for the listed ids. The nested default switches cover 6, 7 and 13
     * to 17, and every other id, such as 5, 8 or 23, loads nothing.
     */
    private void loadNpcData(int npcId) {
        switch (npcId) {
            case 0:
                loadFrames("/NPC_0.dat");
                return;
            case 1:
                loadFrames("/NPC_1.dat");
                return;
            case 2:
                loadFrames("/NPC_2.dat");
                return;
            case 3:
                loadFrames("/NPC_3.dat");
                return;
            case 4:
                loadFrames("/NPC_4.dat");
                return;
            case 9:
                loadFrames("/NPC_9.dat");
                return;
            case 10:
                loadFrames("/NPC_10.dat");
                return;
            case 11:
                loadFrames("/NPC_11.dat");
                return;
            case 12:
                loadFrames("/NPC_12.dat");
                return;
            case 18:
                loadFrames("/NPC_18.dat");
                return;
            case 19:
                loadFrames("/NPC_19.dat");
                return;
            case 20:
                loadFrames("/NPC_20.dat");
                return;
            case 21:
                loadFrames("/NPC_21.dat");
                return;
            case 22:
                loadFrames("/NPC_22.dat");
                return;
            case 24:
                loadFrames("/NPC_24.dat");
                return;
            case 25:
                loadFrames("/NPC_25.dat");
                return;
            case 26:
                loadFrames("/NPC_26.dat");
                return;
            case 27:
                loadFrames("/NPC_27.dat");
                return;
            case 28:
                loadFrames("/NPC_28.dat");
                return;
            case 29:
                loadFrames("/NPC_29.dat");
                return;
            case 32:
                loadFrames("/NPC_32.dat");
                return;
            default:
                switch (npcId) {
                    case 6:
                        loadFrames("/NPC_6.dat");
                        return;
                    case 7:
                        loadFrames("/NPC_7.dat");
                        return;
                    default:
                        switch (npcId) {
                            case 13:
                                loadFrames("/NPC_13.dat");
                                return;
                            case 14:
                                loadFrames("/NPC_14.dat");
                                return;
                            case 15:
                                loadFrames("/NPC_15.dat");
                                return;
                            case 16:
                                loadFrames("/NPC_16.dat");
                                return;
                            case 17:
                                loadFrames("/NPC_17.dat");
                                return;
                            default:
                                return;
                        }
                }
        }
    }

    /**
     * Builds the things file path from the id, only for the ids in this list. For example, 14
     * loads "/things_14.dat".
     */
    private void loadThingData(int thingId) {
        if (thingId == 0 || thingId == 1 || thingId == 2 || thingId == 5 || thingId == 6 || thingId == 7 || thingId == 8 || thingId == 9 || thingId == 14 || thingId == 16 || thingId == 17) {
            loadLayers("/things_" + thingId + ".dat");
        }
    }

    // Several map ids share one map file
    private static void loadMap(int mapId) {
        // After aliasing, id 19 loads "/map_18.map" and id 30 loads "/map_4.map". Ids with no
        // alias keep their own number.
        int mapId2 = mapId;
        switch (mapId2) {
            case 18:
            case 19:
            case 20:
                mapId2 = 18;
                break;
            case 22:
            case 23:
            case 28:
                mapId2 = 22;
                break;
            case 27:
                mapId2 = 24;
                break;
            case 30:
                mapId2 = 4;
                break;
        }
        TileMap.getInstance().loadMap("/map_" + mapId2 + ".map");
    }

    /**
     * Runs when the canvas is hidden. In state 14, and in state 7 when no dialog, busy flag, HUD
     * hide or listed action mode is active, it raises battleEnded and resets the menu cursor.
     */
    protected final void hideNotify() {
        switch (state) {
            case 7:
                if (!battleEnded && !isDialog && !busy && actionMode != 6 && actionMode != 8 && actionMode != 9 && actionMode != 10 && actionMode != 2 && actionMode != 11 && actionMode != 21 && actionMode != 31 && actionMode != 42 && !dialogOpen && !this.active && !hideHud) {
                    battleEnded = true;
                    this.menuCursor = (byte) 0;
                }
                break;
            case 14:
                battleEnded = true;
                this.menuCursor = (byte) 0;
                break;
        }
        // Clears keys so a key still counted as held while the canvas was hidden does not fire
        // when it is shown again.
        clearKeys();
    }

    /**
     * Clears keys again on return, so input starts empty whichever callback ran last.
     */
    protected final void showNotify() {
        clearKeys();
    }
}
