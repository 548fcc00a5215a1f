/*
 * Implements several full-screen states of a canvas game: help lists, a fading text screen, a
 * save-upload flow, scrolling credits, a line-by-line text reveal, and load prompts. Each draw
 * method is called once per frame, paints its screen and polls keys, then calls setState to move
 * to another state number. The methods keep scroll offsets, fade levels and timers in shared
 * fields between frames and reset them when the screen is left. Several exits repeat the same
 * reset of the three party actors, counters and camera before returning to state 6. buildSaveData
 * turns the party and DataTable arrays into the byte payload that the upload screens hand to a
 * Session.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Besides painting, this canvas holds the party actors, per-screen scroll and timer fields, and
 * static animation sheets shared by the screen methods.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * Singleton reference; buildSaveData reads the skill and equipment tables through it rather
     * than through this.
     */
    public static GameState instance = null;
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static byte charWidth = 0;
    public static byte lineHeight = 0;
    /**
     * Current screen state number; setState changes it, and drawHelpList reads it to choose its
     * title.
     */
    private static byte state = 0;
    public static short cameraX = 0;
    public static Flags[] actors = null;
    public Flags idleFrame = null;
    public Flags attackFrame = null;
    public Flags extraActor = null;
    public static Flags activeActor = null;
    private Animation[] animations = null;
    public short[] counters = null;
    public byte menuIndex = 0;
    public boolean flash = false;
    public static boolean battleEnded = false;
    /**
     * Fifteen words that every new-game path in this class clears together with pendingFlags.
     */
    public int[] bitFields = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int bannerX = 0;
    public MathUtil hud = null;
    public boolean battleStarted = false;
    byte menuCursor = 0;
    private static short pendingFlags = 0;
    public byte nextState;
    public static AnimationSet explosionAnim;
    public static Image[] explosionFrames;
    public static AnimationSet ghostSheet;
    public static Image[] attackFrames;
    public static AnimationSet chargeAnim;
    public static Image[] chargeFrames;
    public static AnimationSet birdSheet;
    public static AnimationSet bossSheet;
    public static Image[] bossFrames;
    public static AnimationSet beamAnim;
    public static Image[] beamFrames;
    public static Image[] deathFrames;
    public static AnimationSet cursorAnim;
    public static Image[] cursorFrames;
    public static AnimationSet effectAnim;
    public static Image[] effectImages;
    public static Image[] buttonImages;
    public static AnimationSet boneAnim;
    public static Image[] cursorImages;
    public static AnimationSet boluoAnim;
    public static Image[] boluoFrames;
    public static AnimationSet altarAnim;
    public static Image[] altarFrames;
    public static AnimationSet niaoSheet;
    public static Image[] niaoFrames;
    public static AnimationSet mirrorAnim;
    public static Image[] mirrorFrames;
    private byte animState;
    private Image musicToggleImage;
    private String[] currentMenu;
    /**
     * Index of the first visible line in a scrolling list; drawHelpList and drawHelpTabs both use
     * it, so leaving a list must reset it to 0.
     */
    private int listOffset;
    /**
     * In drawHelpList this counts visible rows, not pixels: it sets the window size and the
     * largest scroll offset.
     */
    private int lineSpacing;
    private String[] menuItems;
    private String[] tabOneItems;
    private String[] controlTexts;
    private int visibleRows;
    private Session session;
    public static int fadeLevel = 0;
    private String[] helpLines;
    private String[] labels;
    /**
     * Line index of the text reveal in drawMenuList; it can run past the item count to add a pause
     * before the screen exits.
     */
    private int pageIndex;
    /**
     * Reveal step of the current line in drawMenuList, counted from 0 to 10; each step slides the
     * covering bar one character width.
     */
    private int bannerWidth;
    /**
     * Y position of the first credits line; it falls every frame, and drawCreditsScroll sets it
     * back to 300 when the text has scrolled off.
     */
    private int maxDistance;
    /**
     * Grey level used as all three RGB components for fading text; exit paths set it back to 30 so
     * the next fade starts dark.
     */
    private int frameDelay;
    /**
     * Frame counter that drives the phases of drawFadeMessage.
     */
    private int pauseTimer;
    private String[] creditsLines;
    private String[] chapterTexts;
    private boolean isDialog;
    /**
     * Entered ID text; it is emptied before every switch to state 32.
     */
    private StringBuffer idBuffer;
    /**
     * Row height of the grid in drawHexTable.
     */
    private int cellSpacing;
    /**
     * Column width of the grid in drawHexTable.
     */
    private int counter;
    private int currentChoice;
    private int choiceCount;
    public static boolean debugMode = false;
    /**
     * Read as four rows of ten, so it must hold at least 40 strings.
     */
    private String[] hexDigits;

    /**
     * Draws a scrollable text list under a title chosen by state and handles scrolling and exit.
     * Key pairs 11/2 and 13/8 move the window up and down one line, and key 18 leaves to state 6.
     */
    private void drawHelpList(Graphics graphics) {
        drawFrame(graphics, true);
        graphics.setColor(16767884);
        if (state == 12) {
            graphics.drawString("V\u1ec1", screenWidth >> 1, 8, 17);
        } else {
            graphics.drawString("Gi\u1edbi thi\u1ec7u v\u1eafn t\u1eaft", screenWidth >> 1, 8, 17);
        }
        graphics.setColor(0);
        // When every line fits, the list is drawn without arrows and the offset has no effect.
        if (currentMenu.length <= lineSpacing) {
            for (int i = 0; i < currentMenu.length; i++) {
                graphics.drawString(currentMenu[i], 120, 70 + i * lineHeight, 17);
            }
        } else {
            // The down arrow shows only at the top, the up arrow only at the bottom, and both in
            // between; blink moves each arrow by one pixel to animate it.
            if (listOffset == 0) {
                if (hud.blink(MathUtil.frameCount, 2)) {
                    DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 50, 17, DrawUtil.arrowDown);
                } else {
                    DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 49, 17, DrawUtil.arrowDown);
                }
            } else if (this.listOffset == this.currentMenu.length - this.lineSpacing) {
                if (hud.blink(MathUtil.frameCount, 2)) {
                    DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, 55, 17, DrawUtil.arrowUp);
                } else {
                    DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, 54, 17, DrawUtil.arrowUp);
                }
            } else if (hud.blink(MathUtil.frameCount, 2)) {
                DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 50, 17, DrawUtil.arrowDown);
                DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, 55, 17, DrawUtil.arrowUp);
            } else {
                DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 49, 17, DrawUtil.arrowDown);
                DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, 54, 17, DrawUtil.arrowUp);
            }
            // Draws lineSpacing lines starting at listOffset, so the offset must stay within
            // 0..length-lineSpacing to avoid an index error.
            for (int i = this.listOffset; i < this.lineSpacing + this.listOffset; i++) {
                graphics.drawString(currentMenu[i], 120, 70 + (i - this.listOffset) * lineHeight, 17);
            }
        }
        // Scrolling up is clamped at 0.
        if (consumeKeyAndClear(11) || consumeKeyAndClear(2)) {
            this.listOffset--;
            if (this.listOffset < 0) {
                this.listOffset = 0;
            }
        }
        // Scrolling down is clamped at length-lineSpacing; for example 12 lines with 8 visible
        // allow offsets 0 to 4.
        if (consumeKeyAndClear(13) || consumeKeyAndClear(8)) {
            this.listOffset++;
            if (this.listOffset > this.currentMenu.length - this.lineSpacing) {
                this.listOffset = this.currentMenu.length - this.lineSpacing;
            }
        }
        // The offset is reset so the list opens at the top next time.
        if (consumeKeyAndClear(18)) {
            this.listOffset = 0;
            setState((byte) 6);
        }
    }

    /**
     * Draws the three-tab help screen and the list of the tab chosen by animState: 0 gives
     * menuItems, 1 gives tabOneItems, anything else gives controlTexts. It reads listOffset and
     * animState but changes neither.
     */
    private void drawHelpTabs(Graphics graphics) {
        drawFrame(graphics, false);
        graphics.setColor(16767884);
        graphics.drawString("Trợ giúp", screenWidth >> 1, 8, 17);
        graphics.drawString("Giới thiệu vắn tắt", (screenWidth >> 1) - 60, 42, 17);
        graphics.drawString("Quy tắc", screenWidth >> 1, 42, 17);
        graphics.drawString("Nói rõ", (screenWidth >> 1) + 60, 42, 17);
        // The marker is left-anchored at (w/2)-30+60*(animState-1): with width 240, animState 0
        // gives x 30, 1 gives 90 and 2 gives 150, one pixel less on the other blink phase.
        if (hud.blink(MathUtil.frameCount, 2)) {
            DrawUtil.drawImage(graphics, MathUtil.tabMarkerImage, (screenWidth >> 1) - 30 + 60 * (this.animState - 1), 47, 20, DrawUtil.tabMarker);
        } else {
            DrawUtil.drawImage(graphics, MathUtil.tabMarkerImage, (screenWidth >> 1) - 31 + 60 * (this.animState - 1), 47, 20, DrawUtil.tabMarker);
        }
        String[] items = null;
        if (animState == 0) {
            items = menuItems;
        } else if (animState == 1) {
            items = tabOneItems;
        } else {
            items = controlTexts;
        }
        graphics.setColor(0);
        // Short lists are drawn whole from y 100; longer ones use the same windowed scheme as
        // drawHelpList with visibleRows as the window size.
        if (items.length <= visibleRows) {
            for (int i = 0; i < items.length; i++) {
                graphics.drawString(items[i], 120, 100 + i * lineHeight, 17);
            }
        } else {
            if (listOffset == 0) {
                if (hud.blink(MathUtil.frameCount, 2)) {
                    DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 45, 17, DrawUtil.arrowDown);
                } else {
                    DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 44, 17, DrawUtil.arrowDown);
                }
            } else if (listOffset == this.controlTexts.length - visibleRows) {
                if (hud.blink(MathUtil.frameCount, 2)) {
                    DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, 85, 17, DrawUtil.arrowUp);
                } else {
                    DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, 84, 17, DrawUtil.arrowUp);
                }
            } else if (hud.blink(MathUtil.frameCount, 2)) {
                DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 45, 17, DrawUtil.arrowDown);
                DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, 85, 17, DrawUtil.arrowUp);
            } else {
                DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 44, 17, DrawUtil.arrowDown);
                DrawUtil.drawImage(graphics, MathUtil.arrowImage, 120, 84, 17, DrawUtil.arrowUp);
            }
            for (int i = this.listOffset; i < this.visibleRows + this.listOffset; i++) {
                graphics.drawString(items[i], 120, 100 + (i - this.listOffset) * lineHeight, 17);
            }
        }
    }

    /**
     * Fades text in on a black screen and then waits for a choice. Confirm or key 17 builds the
     * save payload, starts an upload session and moves to state 27; key 18 discards the party and
     * returns to state 6.
     */
    private void drawHelpLines(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The grey rises by 10 each frame and stops at 240; starting from 30 it takes 21 frames to
        // reach 240.
        this.frameDelay += 10;
        if (this.frameDelay > 230) {
            this.frameDelay = 240;
        }
        graphics.setColor(this.frameDelay, frameDelay, frameDelay);
        for (int i = 0; i < helpLines.length; i++) {
            graphics.drawString(helpLines[i], screenWidth >> 1, 60 + i * lineHeight, 17);
        }
        // The icon sheet loads lazily, so nothing is drawn on the first frame; after that the left
        // and right 13x9 halves are drawn in the bottom corners.
        if (musicToggleImage == null) {
            musicToggleImage = ImageLoader.loadImage("/music_on-off_1.mpng");
        } else {
            DrawUtil.drawRegion(graphics, musicToggleImage, 0, 0, 13, 9, 6, screenHeight - 15, 0);
            DrawUtil.drawRegion(graphics, musicToggleImage, 13, 0, 13, 9, screenWidth - 19, screenHeight - 15, 0);
        }
        if (isConfirmPressed() || consumeKeyAndClear(17)) {
            frameDelay = 30;
            // Session.payload must be set before start so the new session has data to send.
            session = new Session();
            Session.payload = buildSaveData();
            session.start();
            setState((byte) 27);
        }
        // Same party reset as the other exits to state 6: camera, the three actors, battle flag,
        // all counters and the menu cursor.
        if (consumeKeyAndClear(18)) {
            frameDelay = 30;
            GameState.cameraX = 0;
            attackFrame = null;
            idleFrame = null;
            extraActor = null;
            GameState.battleEnded = false;
            for (short i = 0; i < counters.length; i++) {
                counters[i] = 0;
            }
            menuCursor = 0;
            setState((byte) 6);
        }
    }

    /**
     * Shows the labels and, in yellow on row 5, the password held by Session. Key 5 resets the
     * party and returns to state 6.
     */
    private void drawPasswordScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        for (int i = 0; i < labels.length; i++) {
            graphics.drawString(labels[i], 120, 60 + i * lineHeight, 17);
        }
        graphics.setColor(16776960);
        // Row 5 sits below the labels when there are five or fewer of them.
        graphics.drawString(new StringBuffer().append("Mật mã:").append(Session.password).toString(), 120, 60 + 5 * lineHeight, 17);
        graphics.setColor(16777215);
        if (hud.blink(8, 2)) {
            graphics.drawString("Theo như con số 5 trở lại menu!", 120, screenHeight - 100, 17);
        }
        if (consumeKeyAndClear(5)) {
            GameState.cameraX = 0;
            attackFrame = null;
            idleFrame = null;
            extraActor = null;
            GameState.battleEnded = false;
            for (short i = 0; i < counters.length; i++) {
                counters[i] = 0;
            }
            menuCursor = 0;
            setState((byte) 6);
        }
    }

    /**
     * Upload-failure screen: confirm or key 17 restarts the existing session and goes back to
     * state 27, and key 18 abandons the party and returns to state 6.
     */
    private void drawUploadError(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("数据上传失败！", 120, 100, 17);
        graphics.drawString("是否重新上传！", 120, 150, 17);
        if (this.musicToggleImage == null) {
            this.musicToggleImage = ImageLoader.loadImage("/music_on-off_1.mpng");
        } else {
            DrawUtil.drawRegion(graphics, musicToggleImage, 0, 0, 13, 9, 6, screenHeight - 15, 0);
            DrawUtil.drawRegion(graphics, musicToggleImage, 13, 0, 13, 9, screenWidth - 19, screenHeight - 15, 0);
        }
        if (isConfirmPressed() || consumeKeyAndClear(17)) {
            fadeLevel = 0;
            // This reuses the session created in drawHelpLines, so this screen must only be
            // reached after that session exists.
            session.start();
            setState((byte) 27);
        }
        if (consumeKeyAndClear(18)) {
            GameState.cameraX = 0;
            attackFrame = null;
            idleFrame = null;
            extraActor = null;
            GameState.battleEnded = false;
            for (short i = 0; i < counters.length; i++) {
                counters[i] = 0;
            }
            menuCursor = 0;
            setState((byte) 6);
        }
    }

    /**
     * Serializes the party and game tables as big-endian values: a 4-byte player id, five shorts
     * per actor, 18 switch shorts, then fixed counts of two-short pairs. The pair counts are 12,
     * 14, 15, 12, 19, 26, 14 and 18, giving 130 pairs. The fixed part is 4+30+36+520 = 590 bytes,
     * and each of the six trailing lists adds 2 bytes plus 4 per entry. All three actors must be
     * non-null, because only IOException is caught here; after that exception the method returns
     * null.
     */
    private byte[] buildSaveData() {
        byte[] result = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeInt(DataTable.playerId);
            // Actor order is attackFrame, idleFrame, extraActor, with level, max HP, attack,
            // defense and experience each; any reader must use the same order.
            dataStream.writeShort(attackFrame.level);
            dataStream.writeShort(attackFrame.maxHp);
            dataStream.writeShort(attackFrame.attack);
            dataStream.writeShort(attackFrame.defense);
            dataStream.writeShort(attackFrame.experience);
            dataStream.writeShort(idleFrame.level);
            dataStream.writeShort(idleFrame.maxHp);
            dataStream.writeShort(idleFrame.attack);
            dataStream.writeShort(idleFrame.defense);
            dataStream.writeShort(idleFrame.experience);
            dataStream.writeShort(extraActor.level);
            dataStream.writeShort(extraActor.maxHp);
            dataStream.writeShort(extraActor.attack);
            dataStream.writeShort(extraActor.defense);
            dataStream.writeShort(extraActor.experience);
            for (int i = 0; i < 18; i++) {
                dataStream.writeShort(DataTable.getInstance().switches[i]);
            }
            for (int i = 0; i < 12; i++) {
                dataStream.writeShort(DataTable.getInstance().itemCounts[i][0]);
                dataStream.writeShort(DataTable.getInstance().itemCounts[i][1]);
            }
            for (int i = 0; i < 14; i++) {
                dataStream.writeShort(DataTable.getInstance().weaponCounts[i][0]);
                dataStream.writeShort(DataTable.getInstance().weaponCounts[i][1]);
            }
            for (int i = 0; i < 15; i++) {
                dataStream.writeShort(DataTable.getInstance().armorCounts[i][0]);
                dataStream.writeShort(DataTable.getInstance().armorCounts[i][1]);
            }
            for (int i = 0; i < 12; i++) {
                dataStream.writeShort(DataTable.getInstance().accessoryCounts[i][0]);
                dataStream.writeShort(DataTable.getInstance().accessoryCounts[i][1]);
            }
            for (int i = 0; i < 19; i++) {
                dataStream.writeShort(DataTable.getInstance().skillLevels[i][0]);
                dataStream.writeShort(DataTable.getInstance().skillLevels[i][1]);
            }
            for (int i = 0; i < 26; i++) {
                dataStream.writeShort(DataTable.getInstance().questStates[i][0]);
                dataStream.writeShort(DataTable.getInstance().questStates[i][1]);
            }
            for (int i = 0; i < 14; i++) {
                dataStream.writeShort(DataTable.getInstance().shopStates[i][0]);
                dataStream.writeShort(DataTable.getInstance().shopStates[i][1]);
            }
            for (int i = 0; i < 18; i++) {
                dataStream.writeShort(DataTable.getInstance().eventStates[i][0]);
                dataStream.writeShort(DataTable.getInstance().eventStates[i][1]);
            }
            // Skill lists are written with a short count prefix, then two shorts per row, so every
            // row needs at least two columns.
            short attackAmCount = (short) instance.attackFrame.skills.length;
            dataStream.writeShort(attackAmCount);
            for (short i = 0; i < attackAmCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.attackFrame.skills[i][j]);
                }
            }
            short idleAmCount = (short) instance.idleFrame.skills.length;
            dataStream.writeShort(idleAmCount);
            for (short i = 0; i < idleAmCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.idleFrame.skills[i][j]);
                }
            }
            short extraAmCount = (short) instance.extraActor.skills.length;
            dataStream.writeShort(extraAmCount);
            for (short i = 0; i < extraAmCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.extraActor.skills[i][j]);
                }
            }
            // Equipment lists follow all three skill lists, again as a count and then two shorts
            // per row in the same actor order.
            short attackAuCount = (short) instance.attackFrame.equipment.length;
            dataStream.writeShort(attackAuCount);
            for (short i = 0; i < attackAuCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.attackFrame.equipment[i][j]);
                }
            }
            short idleAuCount = (short) instance.idleFrame.equipment.length;
            dataStream.writeShort(idleAuCount);
            for (short i = 0; i < idleAuCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.idleFrame.equipment[i][j]);
                }
            }
            short extraAuCount = (short) instance.extraActor.equipment.length;
            dataStream.writeShort(extraAuCount);
            for (short i = 0; i < extraAuCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.extraActor.equipment[i][j]);
                }
            }
            // The byte array is taken before the streams close, so it stays set even if closing
            // throws.
            result = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return result;
    }

    /**
     * Reveals items one line at a time behind sliding black bars, then moves to state 24. Confirm
     * first completes the reveal and then leaves on a second press; key 17 sets battleEnded, which
     * stops the automatic reveal.
     */
    private void drawMenuList(Graphics graphics, String[] items, int width, int height, byte next) {
        graphics.setColor(16767884);
        for (int i = 0; i < items.length; i++) {
            graphics.drawString(items[i], 120, 60 + i * lineHeight, 17);
        }
        graphics.setColor(0);
        if (!GameState.battleEnded) {
            // One step per frame; after 11 frames bannerWidth wraps and the next line starts. The
            // screen leaves once pageIndex exceeds length+3, so with 5 items it leaves when
            // pageIndex reaches 9, about 99 frames.
            this.bannerWidth += 1;
            if (this.bannerWidth > 10) {
                this.bannerWidth = 0;
                this.pageIndex += 1;
                if (this.pageIndex - 3 > items.length) {
                    this.bannerWidth = 0;
                    this.pageIndex = 0;
                    setState((byte) 24);
                }
            }
        }
        // Black bars cover the lines not yet revealed; the current line's bar slides right
        for (int i = this.pageIndex; i < items.length; i++) {
            if (i == this.pageIndex) {
                graphics.fillRect((screenWidth - charWidth * 10) / 2 + this.bannerWidth * charWidth, 60 + lineHeight * i, charWidth * 10, lineHeight);
            } else {
                graphics.fillRect((screenWidth - charWidth * 10) / 2, 60 + lineHeight * i, charWidth * 10, lineHeight);
            }
        }
        if (isConfirmPressed()) {
            // While any line is still hidden, the first press jumps the reveal to its end; once
            // everything is shown, a press exits.
            if (this.bannerWidth < 10 && this.pageIndex < items.length) {
                this.bannerWidth = 10;
                this.pageIndex = items.length;
            } else {
                this.bannerWidth = 0;
                this.pageIndex = 0;
                setState((byte) 24);
            }
        }
        if (consumeKeyAndClear(17)) {
            menuCursor = 0;
            GameState.battleEnded = true;
        }
    }

    /**
     * Scrolls lines upward inside a clip that starts at y 20, then goes to state next. The lines
     * move 2 pixels per frame, or 5 while key 17, 14 or 5 is reported. If next is 6, the party is
     * reset as on the other exits.
     */
    private void drawCreditsScroll(Graphics graphics, String[] lines, int x, int top, int clipWidth, int clipHeight, byte next) {
        graphics.setClip(0, 20, clipWidth, clipHeight);
        int total = lines.length;
        maxDistance -= 2;
        if (consumeKey(17) || consumeKey(14) || consumeKey(5)) {
            maxDistance -= 3;
        }
        for (int i = 0; i < total; i++) {
            // The color depends on the line's y: one color within two line heights of the bottom
            // edge, a second for the band one line above that and for lines above y 21, and a
            // third in between. A line at exactly y 21 keeps the previous line's color.
            if (this.maxDistance + this.lineHeight * i > clipHeight + 20 - (this.lineHeight << 1)) {
                graphics.setColor(3616542);
            } else if (maxDistance + lineHeight * i < clipHeight + 20 - (lineHeight << 1) + 1 && maxDistance + lineHeight * i > clipHeight + 20 - 3 * lineHeight) {
                graphics.setColor(7167292);
            } else if (maxDistance + lineHeight * i < clipHeight + 20 - 3 * lineHeight + 1 && maxDistance + lineHeight * i > 21) {
                graphics.setColor(11901795);
            } else if (maxDistance + lineHeight * i < 21) {
                graphics.setColor(7167292);
            }
            graphics.drawString(lines[i], screenWidth >> 1, maxDistance + lineHeight * i, 17);
        }
        // The scroll ends when the bottom of the last line passes above the clip top. maxDistance
        // is set back to 300 so the next run starts below the screen.
        if (maxDistance + lineHeight * total < 20) {
            maxDistance = 300;
            this.isDialog = false;
            if (next == 6) {
                GameState.cameraX = 0;
                attackFrame = null;
                idleFrame = null;
                extraActor = null;
                GameState.battleEnded = false;
                for (short i = 0; i < counters.length; i++) {
                    counters[i] = 0;
                }
                menuCursor = 0;
            }
            setState(next);
            clearKeys();
        }
    }

    /**
     * Fades lines in, holds, and fades them out, then always moves to state 26. With pauseTimer
     * counting 1..49 the grey rises by 4 from 30 to 226, holds through frame 100, falls over
     * frames 101..149 back to 30, and leaves after frame 155.
     */
    private void drawFadeMessage(Graphics graphics, String[] lines, int top, byte next) {
        this.pauseTimer += 1;
        if (this.pauseTimer < 50) {
            frameDelay += 4;
        } else if (pauseTimer > 100 && pauseTimer < 150) {
            frameDelay -= 4;
        } else if (pauseTimer > 155) {
            this.frameDelay = 30;
            this.pauseTimer = 0;
            setState((byte) 26);
            clearKeys();
        }
        graphics.setColor(frameDelay, frameDelay, frameDelay);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 120, 60 + i * lineHeight, 17);
        }
        // Confirm during the fade-in jumps to full grey 240 at the hold phase, so the later
        // fade-out ends at 44 rather than 30. Any later press leaves at once.
        if (isConfirmPressed()) {
            if (pauseTimer < 50) {
                pauseTimer = 50;
                frameDelay = 240;
            } else {
                frameDelay = 30;
                pauseTimer = 0;
                setState((byte) 26);
                clearKeys();
            }
        }
    }

    /**
     * Drops the references to each animation set and its frame array, in pairs, so the images can
     * be reclaimed. The birdSheet and ghostSheet sets are paired with deathFrames and
     * attackFrames, while buttonImages, boneAnim and cursorImages are left untouched.
     */
    private static void releaseSheets() {
        if (niaoSheet != null) {
            niaoSheet = null;
            niaoFrames = null;
        }
        if (mirrorAnim != null) {
            mirrorAnim = null;
            mirrorFrames = null;
        }
        if (altarAnim != null) {
            altarAnim = null;
            altarFrames = null;
        }
        if (cursorAnim != null) {
            cursorAnim = null;
            cursorFrames = null;
        }
        if (effectAnim != null) {
            effectAnim = null;
            effectImages = null;
        }
        if (beamAnim != null) {
            beamAnim = null;
            beamFrames = null;
        }
        if (chargeAnim != null) {
            chargeAnim = null;
            chargeFrames = null;
        }
        if (explosionAnim != null) {
            explosionAnim = null;
            explosionFrames = null;
        }
        if (birdSheet != null) {
            birdSheet = null;
            deathFrames = null;
        }
        if (ghostSheet != null) {
            ghostSheet = null;
            attackFrames = null;
        }
        if (boluoAnim != null) {
            boluoAnim = null;
            boluoFrames = null;
        }
        if (bossSheet != null) {
            bossSheet = null;
            bossFrames = null;
        }
    }

    /**
     * Recomputes max HP, attack and defense for every actor and truncates each to a short; actors
     * must be non-null with no null entries.
     */
    public static void syncActorStats() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].maxHp = (short) actors[i].calcMaxHp();
            actors[i].attack = (short) actors[i].calcAttack();
            actors[i].defense = (short) actors[i].calcDefense();
        }
    }

    /**
     * Asks whether to load a record: the text appears only once drawDialogBox returns true.
     * Confirm or key 17 clears the choice state and ID buffer and goes to state 32; key 18 starts
     * fresh data and goes to state 9.
     */
    private void drawLoadPrompt(Graphics graphics) {
        MathUtil.drawPromptBackground(graphics);
        if (hud.drawDialogBox(graphics, 20, (screenHeight >> 1) - 40, screenWidth - 40, 60)) {
            graphics.setColor(0);
            graphics.drawString("是否下载上部记录？", screenWidth >> 1, (screenHeight >> 1) - 20, 17);
        }
        if (isConfirmPressed() || consumeKeyAndClear(17)) {
            this.currentChoice = 0;
            this.choiceCount = 0;
            // The buffer is emptied one character at a time from the end, and a null buffer is
            // skipped.
            while (idBuffer != null && idBuffer.length() > 0) {
                idBuffer.deleteCharAt(idBuffer.length() - 1);
            }
            setState((byte) 32);
        }
        if (consumeKeyAndClear(18)) {
            // New-game reset shared with drawLoadSuccess and drawLoadFailed: it clears flags,
            // resets DataTable, sets cameraX to 13 (the earlier 0 is overwritten), sets
            // counters[0] to -1 and queues creditsLines as the chapter text.
            for (short i = 0; i < bitFields.length; ++i) {
                bitFields[i] = 0;
            }
            GameState.pendingFlags = 0;
            nextState = 0;
            menuIndex = -1;
            GameState.cameraX = 0;
            DataTable.getInstance().reset();
            // DataTable.reset may replace the player id, so in debug mode it is restored from the
            // value kept in Session.
            if (debugMode) {
                DataTable.playerId = Session.savedId;
            }
            flash = true;
            TileMap.offset = 0;
            counters[0] = -1;
            GameState.cameraX = 13;
            isDialog = true;
            chapterTexts = creditsLines;
            setState((byte) 9);
        }
    }

    /**
     * Draws hexDigits as a 4x10 grid centered under mid-screen, using column width counter and row
     * height cellSpacing.
     */
    private void drawHexTable(Graphics graphics) {
        graphics.setColor(0);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 10; ++j) {
                // Text is centered at 20+j*counter while the cell borders are at 10+j*counter, so
                // text sits in the middle of its cell only when counter is 20.
                graphics.drawString(this.hexDigits[i * 10 + j], 20 + j * counter, (screenHeight >> 1) + i * cellSpacing, 17);
            }
        }
        graphics.setColor(10975288);
        for (int i = 0; i < 5; ++i) {
            graphics.drawLine(10, (screenHeight >> 1) - 1 + i * cellSpacing,
                    screenWidth - 10, (screenHeight >> 1) - 1 + i * cellSpacing);
        }
        // The vertical lines at columns 1 and 9 stop after three rows, so in the bottom row
        // columns 0-1 and 8-9 form double-width cells.
        for (int i = 0; i < 11; ++i) {
            if (i != 1 && i != 9) {
                graphics.drawLine(10 + i * counter, (screenHeight >> 1) - 1,
                        10 + i * counter, (screenHeight >> 1) - 1 + 4 * cellSpacing);
            } else {
                graphics.drawLine(10 + i * counter, (screenHeight >> 1) - 1,
                        10 + i * counter, (screenHeight >> 1) - 1 + 3 * cellSpacing);
            }
        }
    }

    /**
     * Load-success screen: confirm applies the same new-game reset as drawLoadPrompt and goes to
     * state 9.
     */
    private void drawLoadSuccess(Graphics graphics) {
        MathUtil.drawResultBackground(graphics);
        graphics.setColor(16767884);
        graphics.drawString("下载成功！", screenWidth >> 1, (screenHeight >> 1) - 40, 17);
        // The hint is hidden on frames where bannerX is a multiple of 5, which makes it blink.
        if (GameState.bannerX % 5 != 0) {
            graphics.drawString("Theo như Phím 5 tiến vào trò chơi!", screenWidth >> 1, screenHeight - 60, 17);
        }
        if (isConfirmPressed()) {
            GameState.fadeLevel = 0;
            for (short i = 0; i < bitFields.length; i++) {
                bitFields[i] = 0;
            }
            GameState.pendingFlags = 0;
            nextState = 0;
            menuIndex = -1;
            GameState.cameraX = 0;
            DataTable.getInstance().reset();
            if (debugMode) {
                DataTable.playerId = Session.savedId;
            }
            flash = true;
            TileMap.offset = 0;
            counters[0] = -1;
            GameState.cameraX = 13;
            isDialog = true;
            chapterTexts = creditsLines;
            setState((byte) 9);
        }
    }

    /**
     * Load-failure screen, drawn only when the downloader is idle. Key 18 turns off debug mode and
     * goes back to ID entry in state 32; confirm or key 17 starts with default data in state 9.
     */
    private void drawLoadFailed(Graphics graphics) {
        Object image = null;
        if (Downloader.isBusy()) {
            return;
        }
        MathUtil.drawResultBackground(graphics);
        graphics.setColor(16767884);
        graphics.drawString("下载失败！", screenWidth >> 1, (screenHeight >> 1) - 40, 17);
        if (GameState.bannerX % 5 != 0) {
            graphics.drawString("是否使用默认初始值？", screenWidth >> 1, screenHeight - 60, 17);
        }
        if (consumeKeyAndClear(18)) {
            GameState.fadeLevel = 0;
            currentChoice = 0;
            choiceCount = 0;
            GameState.debugMode = false;
            while (idBuffer != null && idBuffer.length() > 0) {
                idBuffer.deleteCharAt(idBuffer.length() - 1);
            }
            setState((byte) 32);
        }
        if (isConfirmPressed() || consumeKeyAndClear(17)) {
            for (short i = 0; i < bitFields.length; i++) {
                bitFields[i] = 0;
            }
            GameState.pendingFlags = 0;
            nextState = 0;
            menuIndex = -1;
            GameState.cameraX = 0;
            DataTable.getInstance().reset();
            // Only key 18 clears debugMode, so on this path a saved debug id is still restored
            // after the reset.
            if (GameState.debugMode) {
                DataTable.playerId = Session.savedId;
            }
            flash = true;
            TileMap.offset = 0;
            counters[0] = -1;
            GameState.cameraX = 13;
            isDialog = true;
            chapterTexts = creditsLines;
            setState((byte) 9);
        }
    }
}
