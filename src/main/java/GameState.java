/*
 * A full-screen MIDP canvas that also implements Runnable and acts as the game's central hub. It
 * holds the current state code, screen and font metrics, and a large pool of static sprite sheets
 * and frame arrays. It also holds per-instance arrays for drawable units, layers, actors and map
 * data. The constructor publishes the canvas and its MIDlet through static fields, switches to
 * full-screen, measures the screen and a small system font, and then calls setState(51). Because
 * so much is static, other classes can reach the shared state through GameState.instance and the
 * class fields without being passed a reference.
 */
/*
 * Drives every screen from one MIDP Canvas. paint dispatches on the static screen id state, and
 * each branch both draws and polls keys, so most input handling and screen changes happen during
 * drawing. Startup runs timed logos (3), a prompt with music icons (4), then an incremental loader
 * (15) that fills one group of static images, animation sets and data tables per frame, shared
 * with BattleCanvas, MathUtil and DataTable, before it hands over to the title screen (6).
 * Gameplay (7) layers battle, HUD and dialog drawing by flags. After the switch, either an overlay
 * dialog or the battleEnded menu is drawn on top.
 */
/*
 * Drives one fixed-rate game tick on a MIDP Canvas: it reads keys, updates the world for the
 * current mode, then repaints and sleeps so that each tick lasts at least 80 ms. Input goes to the
 * first open layer in order: the help overlay, then the battle-end menu, then, while active is
 * false and state is 7, world play. World play dispatches on actionMode to BattleCanvas steps, or
 * else walks enemy units and allies along their routes, advances the trigger scripts and
 * checks exitTable portals. Most shared state is static (actors, activeActor, actionMode, busy,
 * battleEnded), so other classes drive this loop by setting those fields between ticks.
 */
/*
 * Runs the game's main canvas. Key events become bits in an input mask that the rest of the code
 * polls, numbered screen states switch through setState, and the hud path paints the location
 * banner and plays scripted animation effects. A level loads a little at a time: each drawLoading
 * call runs one step and paints a progress bar. keyPressed and keyReleased set and clear bits in
 * heldKeys, and keyPressed also copies the mask into latchedKeys. The consumeKey family reads
 * both masks. Most state is static and shared with TileMap, ImageUtil and BattleCanvas.
 */
/*
 * Loads level data from binary resources and keeps a camera cursor and packed flag words for a
 * Canvas. Three loaders each read a DataInputStream of shorts and UTF strings. The first builds
 * the frame type list and the patrolling Unit actors, caching shared sprite sheets in static
 * fields. The second builds Layer objects, and the third builds Animation tables. findEntity
 * resolves a state and alt pair through the static instance to an actor, an ally or a fixed frame.
 * moveToward and syncView step the cursor and keep the TileMap camera centred on it, while setBits
 * and getBits pack small values into bitFields.
 */
/*
 * Drives a battle screen one frame at a time through a state machine keyed on the static
 * actionMode. The states run in order: a closing black transition, several frames of loading and
 * placing units, an opening transition, and then play handed to BattleCanvas. Later states show
 * the victory or defeat sequence and the rewards, and a final state resets everything. State
 * passes between frames through static fields such as actors, BattleCanvas.enemies, the
 * lazily loaded animation caches and resultFrameCount, so each state relies on the earlier ones having
 * run. The party's status bytes are saved when loading starts and put back during the reset.
 */
/*
 * Runs the game's main Canvas and holds the state its screens share: static screen metrics, the
 * actor list, save-slot text and a numeric state changed through setState. The title screen and
 * the save-slot screen each draw and read keys in the same call. They move a cursor and then
 * either run a menu action or switch to state 9 with the chosen slot in slotToLoad. Resource loaders
 * turn a numeric id into a data or map file path and ignore ids that have no file. addPartyMember and
 * removePartyMember keep the static actors array and the partySize count in step, updateState returns the
 * session to state 6, and the visibility callbacks clear pending keys.
 */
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
/*
 * Holds the game's animation resources in static fields, so every GameState instance shares one
 * copy. Each AnimationSet field is paired with the Image[] declared right after it. releaseImages
 * walks those pairs and drops both references of each pair together. As a MIDP Canvas that also
 * implements Runnable, the class can both draw to the screen and serve as the body of a thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Acts both as the display surface, through Canvas, and as a task that a Thread can run, through
 * Runnable; gameThread is the field kept for that thread.
 */
/**
 * Besides painting, this canvas holds the party actors, per-screen scroll and timer fields, and
 * static animation sheets shared by the screen methods.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * Assigned in the constructor from its argument, so it stays null until the first GameState is
     * built.
     */
    public static MIDlet midlet = null;
    /**
     * Set to this in the constructor, so it always refers to the most recently constructed canvas;
     * creating a second GameState replaces the first here.
     */
	/**
	 * Static handle to the running canvas; the enemy chase code reaches pathFinder.findPath
	 * through it rather than through this.
	 */
    /**
     * Singleton read by the static findEntity; it must be assigned before findEntity runs, because
     * every branch except the (-1, -1) shortcut dereferences it.
     */
    /**
     * Singleton reference; buildSaveData reads the skill and equipment tables through it rather
     * than through this.
     */
    public static GameState instance = null;
    private long frameTime = 0;
	/**
	 * run keeps looping only while this field refers to the thread executing it, so assigning
	 * another thread or null ends the loop after the current tick.
	 */
	/**
	 * Set once by start. stop only clears this reference.
	 */
    private Thread gameThread = null;
    /**
     * Filled by casting getWidth() to short; a width above 32767 would wrap negative, though
     * screen sizes are far below that.
     */
	// 游戏显示区域的宽度
    public static short screenWidth = 0;
	// 游戏显示区域的高度
    public static short screenHeight = 0;
    public static Font font = null;
    /**
     * charWidth and lineHeight are int font metrics narrowed to byte, so any metric above 127
     * would wrap to a negative value.
     */
	/**
	 * Used with lineHeight for text wrapping and layout. For example, the help text in state 9 is
	 * wrapped to screenWidth minus two character widths.
	 */
    public static byte charWidth = 0;
    /**
     * Vertical step between the two text lines of a filled save slot in drawSaveScreen.
     */
    public static byte lineHeight = 0;
    /**
     * Raised by addPartyMember and lowered by removePartyMember, so it moves by one each time an actor kind is
     * added to or taken out of actors.
     */
    public static byte partySize = 0;
    /**
     * Private and static, so every instance shares one state code; the constructor changes it only
     * through setState.
     */
	/**
	 * Current screen id read by the switch in paint; branches change it through setState, and an
	 * id with no case draws only the background and the trailing overlays.
	 */
	/**
	 * Only the value 7 gets per-tick work in run; portal hits change it through setState(9), which
	 * stops world updates until it is set back to 7.
	 */
    /**
     * Current screen id. It is read by hideNotify, where 7 and 14 have special handling, and
     * changed through setState, for example 6 after a reset and 9 when a save slot is loaded.
     */
    /**
     * Current screen state number; setState changes it, and drawHelpList reads it to choose its
     * title.
     */
    private static byte state = 0;
	/**
	 * Bit mask of the keys held down: keyPressed sets a key's bit and keyReleased clears it.
	 */
    private static int heldKeys = 0;
	/**
	 * Latched copy of heldKeys, taken on each key press and never updated on release. A short
	 * tap therefore stays visible until consumeKey or clearKeys removes it.
	 */
    private static int latchedKeys = 0;
    public static short locationId = 0;
    /**
     * Starts at -1, which lies outside every valid array index, unlike the other counters here,
     * which start at zero.
     */
    public static short savedLocation = -1;
    /**
     * These arrays, and the static actors array, start null and are only read safely after other
     * code fills them in.
     */
	/**
	 * Every party member, ally, dynamic and fixed sprite, in one array. buildDrawList fills it and
	 * sortDrawables orders it.
	 */
    public Unit2[] drawables = null;
	/**
	 * Indexed from fixedCount-1 down to 0 for updates; the script visibility check instead
	 * searches the whole array by state and slot.
	 */
    public Layer[] fixedSprites = null;
    /**
     * Enemy Unit objects that are reused when non-null: the loading step copies them into
     * BattleCanvas.enemies instead of creating new ones, and creates new units only for slots
     * past their length.
     */
    private Unit[] mapEnemies = null;
    public NpcSprite[] allies = null;
    /**
     * Static, unlike the neighbouring unit and sprite arrays, so it is shared across instances
     * rather than owned by one canvas.
     */
	/**
	 * The party; activeActor is the member under player control and must be one of these for party
	 * switching to find its successor.
	 */
	/**
	 * Always three party members once loading step 70 has run. Slot 0 becomes activeActor.
	 */
    /**
     * Shared list of active Flags. addPartyMember keeps at most one entry of each kind, and updateState
     * clears every entry when the session is torn down.
     */
    public static Flags[] actors = null;
    /**
     * Created on the first addPartyMember(1) and reused after that, so removing and re-adding kind 1
     * appends the same object again. Cleared to null by the reset in updateState.
     */
    public Flags secondMember = null;
    public Flags firstMember = null;
    /**
     * Same lazy, reused instance as secondMember, but for kind 2.
     */
    public Flags thirdMember = null;
    /**
     * One enemy type byte per enemy slot; its length sets how many enemies the loading step
     * builds.
     */
    public byte[] mapData = null;
    /**
     * Returned directly by findEntity for the pair (-1, -1).
     */
    public static Flags activeActor = null;
    private short fixedCount = 0;
    private short enemyCount = 0;
    /**
     * One entry per frame record read by loadEnemies; each is the sign-extended low byte of the
     * stored short, and its value decides which shared sheet gets loaded.
     */
    public short[] frameTypes;
    /**
     * Parallel to mapEnemies: hitPoints[i] holds the first short of actor i's record.
     */
    /**
     * Indexed by selectedIndex in getSelectedValue.
     */
    private short[] hitPoints;
    public short allyCount = 0;
    private Animation[] scripts = null;
	/**
	 * Set in loading step 5 to ten entries; state 7 draws rightKeyImage only while counters[0] is below
	 * 38.
	 */
	/**
	 * Script counters: the gate row of each animation script and the counter-range conditions
	 * index into this array, and counters[0] must be below 38 for key 18 to start the busy
	 * sequence.
	 */
	/**
	 * Script variables. Animation end rows write into them, and counters[0] has special values: 32
	 * leaves the map through state 24, and -1 places the cursor at 200,208 after loading.
	 */
    /**
     * Reset to zero by updateState. Entry 0 decides whether loadEnemyData loads the file for enemy
     * id 1.
     */
    public short[] counters = null;
    public short playingScript = 0;
    private short auxCount = 0;
	/**
	 * Set when a script fires; while true, world play only re-sorts drawables, so movement,
	 * scripts and portals are frozen until other code clears it.
	 */
	/**
	 * True while the animation at scripts[playingScript] is being played by drawHud.
	 */
    public boolean scriptPlaying = false;
	/**
	 * Widens the next script pass to the scripts from auxCount up to the end, and blocks
	 * portals for that tick; run clears it at the end of every world tick, so it lasts a single
	 * pass.
	 */
    public boolean isRunning = false;
	/**
	 * Height of the black bars at the top and bottom of the hud, at three pixels per unit.
	 */
    public byte barHeight = 0;
    public boolean blackScreen = false;
    public Vector effects = null;
    public TextLoader textLoader = null;
	/**
	 * Each row describes a portal: three entry tiles as tileY/tileX pairs at columns 0-5, a camera
	 * value at 6, a destination tile at 7 and 8, a facing at 9 and a cooldown at 10 that must
	 * reach 0 before the row can fire.
	 */
    public short[][] exitTable = null;
    public Graphics graphics = null;
    /**
     * One of the few object fields created eagerly at construction time, so it is never null while
     * the other object fields still are.
     */
    public InputState pathFinder = new InputState();
    public boolean needsRedraw2 = false;
	/**
	 * Nonzero values hand the tick to a battle step (5, 6 or 9) instead of world play; the chase
	 * code sets it to 1 when an enemy touches the active actor.
	 */
    /**
     * Checked against a list of values in hideNotify. When it equals any of them, hiding the
     * canvas in state 7 does not raise battleEnded. Reset to 0 by updateState.
     */
    public static short actionMode = 0;
    private static int flashPhase = 0;
    public static boolean busy = false;
    public static boolean dialogOpen = false;
	/**
	 * When set, paint ends by drawing the three-item menu over a tiled dimming layer, and state 7
	 * stops drawing its corner icons.
	 */
    /**
     * Raised by hideNotify and lowered by updateState, both when menuCursor is 0 and during the
     * full reset.
     */
    public static boolean battleEnded = false;
    public static boolean hideHud = false;
    /**
     * Fifteen int slots, all zero to start; an index from 0 to 14 is valid.
     */
    /**
     * Fifteen packed words for setBits and getBits, so valid indices are 0 to 14; each word holds
     * 32 one-bit or 16 two-bit slots.
     */
    /**
     * Fifteen ints that the reset state zeroes only after a defeat.
     */
    /**
     * Fifteen int slots, all cleared to 0 during the full reset in updateState.
     */
    /**
     * Fifteen words that every new-game path in this class clears together with loadingStep.
     */
    public int[] bitFields = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,0,0,0};
	/**
	 * While true, the direction keys pan the TileMap camera and the rest of world play is skipped.
	 */
    private boolean mapOpen = false;
    public static byte difficulty = 0;
    public static int tickCount = 0;
    public static int frameCycle = 0;
    private static boolean wasFirePressed = false;
    public MathUtil hud = null;
	/**
	 * Index in mapEnemies of the enemy that set actionMode to 1 in the current tick; it stays -1
	 * until an enemy does so.
	 */
    /**
     * Starts at -1, so getSelectedValue would index out of range until a valid index is stored
     * here.
     */
    public static int selectedIndex = -1;
    public boolean active = false;
    public boolean battleStarted = false;
    /**
     * Seven entries, so valid indices run from 0 to 6.
     */
    private String[] menuLabels = {"Chơi mới", "Đọc lưu trữ", "Thêm Trò chơi", "Trợ giúp", "Về", "Giới thiệu vắn tắt", "Thoát trò chơi"};
    /**
     * Save-slot index handed to the loading state. drawSaveScreen copies the chosen slot into it
     * just before switching to state 9.
     */
    public static int slotToLoad = 0;
    /**
     * Five rows of two strings each; every element is null until it is assigned.
     */
    /**
     * Five save slots of two strings each. Column 0 holds "Không" for an empty slot or text shown
     * on the slot's second line. Column 1 is shown after the slot number. Every "is there any
     * save" check compares column 0 of all five slots with "Không".
     */
    public static String[][] saveSlots = new String[5][2];
	/**
	 * Row of the three-item menu drawn in the highlight colour; paint indexes a three-element
	 * array with it, so it must stay within 0 to 2. Reset to 0 when loading completes.
	 */
    /**
     * Current title-menu entry. It also picks the branch in updateState, where 2 runs the full
     * reset and then sets this back to 0 or 1.
     */
    byte menuCursor = (byte)0;
	/**
	 * Step number of the loader in state 15 (62 marks completion) and of the level loader in
	 * state 9: each frame runs the case equal to it and sets the next step, and the progress bar
	 * is scaled from it.
	 */
    private static short loadingStep = 0;
	/**
	 * Zero loads the level in locationId. Any other value loads savedLocation, reloads the shared
	 * image sets, then copies savedLocation into locationId.
	 */
    public byte loadingSave = 0x00;
    /**
     * Ten entries. Some spell accented letters with combining-mark escapes, such as a base letter
     * followed by U+0301, instead of precomposed characters. For those strings, length() counts
     * more chars than the glyphs drawn, so measuring by char count overestimates their width.
     */
    private static String[] helpTexts = {"Chiến đấu lúc nhân vật chính có thể sử dụng diệu thủ không không kỹ năng, co\u0301 th\u00ea\u0309 đạt được phong phú đạo cụ hoặc trang bị.", "Viêm khắc băng, băng Khắc Lôi, Lôi khắc hỏa.", "Kính trạng thái có thể bắn ngược người chơi sở hữu t\u00e2\u0301t ca\u0309 công kích hiệu quả, đạo cụ xé trời chùy co\u0301 th\u00ea\u0309 phá kính trạng thái.", "Ẩn trạng thái có thể bỏ qua người chơi sở hữu t\u00e2\u0301t ca\u0309 công kích hiệu quả, đạo cụ Tán Hoa Thiên nữ co\u0301 th\u00ea\u0309 phá kính trạng thái.", "Tiên thuật có thể thông qua số lần sử dụng để đề thăng đẳng cấp.", "Phong trạng thái có thể bỏ qua người chơi sở hữu t\u00e2\u0301t ca\u0309 công kích hiệu quả, đạo cụ Giải Chú Thảo co\u0301 th\u00ea\u0309 phá hư kính trạng thái.", "Đả bại Chùy Tử đại Vương có thể đạt được huyền thiết, năm cái huyền thiết có thể hợp thành chung cực vũ khí.", "Trên người mang chút ít đạo cụ giải trừ trạng thái, trăm lợi mà không có hại.", "Lúc Chiến đấu có biểu tượng trên đầu, ấn 5 có thể có thêm vào công kích hoặc phòng ngự.", "Sử dụng trạng thái đạo cụ nhiều có thể tăng thuộc tính chiến đấu một lúc."};
    private static String[] loadingText = null;
    /**
     * Cursor position in the coordinates passed to TileMap.centerCamera; moveToward walks it and
     * syncView keeps the camera on it.
     */
    public int cursorX;
    public int cursorY;
    public static Image backgroundImage = null;
    public static Image backgroundShade = null;
    private static Image activeMarkImage = null;
    public static Image selectPointerImage = null;
    /**
     * Sheets and frame images are static, so every GameState shares them and each sheet loads at
     * most once; loadEnemies tests only the AnimationSet field before loading both halves of a
     * pair.
     */
    public static AnimationSet enemyMaoqiuAnim;
    public static Image[] enemyMaoqiuFrames;
    public static AnimationSet enemyJiangshiAnim;
    public static Image[] enemyJiangshiFrames;
    public static AnimationSet enemyHamaAnim;
    public static Image[] enemyHamaFrames;
    public static AnimationSet skillBingAnim;
    public static Image[] skillBingImages;
    public static AnimationSet woundedAnim;
    public static Image[] woundedFrames;
    public static AnimationSet huoEffectAnim;
    public static Image[] huoEffectFrames;
    public static Image[] monsterFrames;
    /**
     * monsterAnim and monsterFrames are handed to every actor built by loadEnemies but are never
     * assigned here, so they must be set before it runs.
     */
    public static AnimationSet monsterAnim;
    public static AnimationSet huangAnim;
    public static AnimationSet enemyHuayaoAnim;
    public static AnimationSet emoteAnim;
    public static Image[] emoteFrames;
    public static AnimationSet enemyKuiyaoAnim;
    public static Image[] enemyKuiyaoFrames;
    /**
     * Animation data used by drawAnimFrame: frameIndexes[0] lists the frame order, and
     * frameTimes[0][0] sets how many ticks each frame stays on screen.
     */
    private static AnimationSet compassAnim;
    private static Image[] compassFrames;
    public static AnimationSet huiAnim;
    public static Image[] huiImages;
    public static AnimationSet enemyHuohuAnim;
    public static Image[] enemyHuohuFrames;
    public static Image[] huangFrames;
    public static Image[] enemyHuayaoFrames;
    public static AnimationSet xuAnim;
    public static Image[] xuFrames;
    public static AnimationSet xuanbingAnim;
    public static Image[] xuanbingFrames;
    public static AnimationSet huayuzhenAnim;
    public static Image[] huayuzhenFrames;
    public static AnimationSet leiAnim;
    public static Image[] leiFrames;
    public static AnimationSet yujianAnim;
    public static Image[] yujianFrames;
    public static AnimationSet yujianqunAnim;
    public static AnimationSet juqiAnim;
    public static Image[] juqiImages;
    public static AnimationSet shuiliaoAnim;
    public static Image[] shuiliaoFrames;
    public static AnimationSet biantaoAnim;
    public static Image[] biantaoImages;
    public static AnimationSet fireAnim;
    public static Image[] fireFrames;
    public static AnimationSet anqiAnim;
    public static Image[] anqiImages;
    public static AnimationSet enemyLiaoriAnim;
    public static Image[] enemyLiaoriFrames;
    public static AnimationSet enemyXuehunjiAnim;
    public static Image[] enemyXuehunjiFrames;
   /**
    * Fields come in set/frames pairs, for example poisonAnim with frames1 and rockAnim with
    * buttonImages; releaseImages always clears the two members of a pair in the same step.
    */
    public static AnimationSet poisonAnim;
    public static Image[] frames1;
    public static AnimationSet sheet2;
    public static Image[] frames2;
    public static AnimationSet rockAnim;
    public static Image[] buttonImages;
    public static AnimationSet lightSheet;
    public static Image[] frames4;
    public static AnimationSet leafAnim;
    public static Image[] frames5;
    public static AnimationSet boneAnim;
    public static Image[] frames6;
    public static AnimationSet darkAnim;
    public static Image[] darkFrames;
    public static AnimationSet sheet8;
    public static Image[] frames8;
    public static AnimationSet sheet9;
    public static Image[] frames9;
    public static AnimationSet sheet10;
    public static Image[] frames10;
    public static AnimationSet needsRedraw;
    public static Image[] frames11;
    public static AnimationSet numberAnim;
    public static Image[] bannerFrames;
    public static AnimationSet flameAnim;
    public static Image[] arrowImages;
    public static AnimationSet boltAnim;
    public static Image[] boltFrames;
    public static AnimationSet glassAnim;
    public static Image[] buttonImages2;
    public static AnimationSet buffAnim;
    public static Image[] frames16;
    public static AnimationSet cloudAnim;
    public static Image[] cloudFrames;
    public static AnimationSet sheet18;
    public static Image[] frames18;
    public static AnimationSet hamaImages;
    public static Image[] frames19;
    public static AnimationSet sheet20;
    public static Image[] cursorImages;
    public static AnimationSet rightSpriteFlags;
    public static Image[] effectFrames;
    public static AnimationSet boluoAnim;
    public static Image[] boluoFrames;
    public static AnimationSet xingAnim;
    public static Image[] xingFrames;
    public static Image battleUiImage = null;
    public static AnimationSet enemyFeifeiAnim;
    public static Image[] enemyFeifeiFrames;
    public static AnimationSet enemyNiaorenAnim;
    public static Image[] enemyNiaorenFrames;
    public static AnimationSet enemyShenvAnim;
    public static Image[] enemyShenvFrames;
    public static int currentActor = 0;
    private static short animCounter = 0;
    /**
     * maxDelay and minDelay are static defaults shared by all instances; maxDelay, at 130, is ten
     * times minDelay, at 13.
     */
    private static short maxDelay = 130;
    private static short minDelay = 13;
    private byte[] saveData;
    public static short[] spawnTable;
    private int bannerOffsetX = 240;
    private int shakeOffsetA = 0;
    private int shakeOffsetB = 0;
    private int shakeOffsetC = 0;
    int[] pathNodes = null;
    /**
     * Position within compassAnim.frameIndices[0] for drawAnimFrame. It wraps to 0 after the last
     * entry.
     */
    private short compassFrame = 0;
    /**
     * Counts paint calls since the last frame change in drawAnimFrame.
     */
    private short compassTicks = 0;
    private short gravity = 0;
	/**
	 * When true, paint draws the dialog panel after the switch and returns, so the battleEnded
	 * menu is not drawn.
	 */
    private boolean helpOpen = false;
	/**
	 * Tab index on screen 11, cycled through 0 to 2 with wrap-around in both directions.
	 */
    private byte helpTab = 0;
    private Image backBuffer = null;
    private Image backgroundImage2 = null;
    private Image musicIconImage;
    private Image musicToggleImage;
    /**
     * Index of the selected save slot in drawSaveScreen, from 0 to slotCount - 1. It wraps at both
     * ends.
     */
    byte slotCursor = 0;
    public static Image exitMarkImage = null;
    public static Image exitArrowImage = null;
    public static Image fiveKeyImage = null;
    public static Image triangleImage = null;
    private static Image rightKeyImage = null;
    public static Image leftKeyImage = null;
    /**
     * Seventeen entries; the empty strings split the text into blank-separated groups when it is
     * shown line by line.
     */
    private String[] creditTexts = new String[]{"Côn Luân kỳ hiệp truyện 2", "1.0.0", "示例网", "Trong quốc Đi\u0323a Khu độc nhất vô nhị phát hành.", "示例工作室版权所有，", "Hạ nổi danh điện thoại trò chơi nhãn hiệu.", "", "简介", "(Nasdaq: XMPL)", "Có trong danh thủ quốc gia cơ giải trí tiên phong", "Môn hộ cùng trong quốc vượt lên đầu 2. 5", "G无线增值服务提供商", "www.publisher.example", "Phục vụ khách hàng điện thoại:", "010-00000000", "service@publisher.example", ""};
    private String[] currentMenu = null;
	/**
	 * First visible row of controlTexts on screen 11; it goes back to 0 on every tab change and
	 * when the screen is left.
	 */
    /**
     * Index of the first visible line in a scrolling list; drawHelpList and drawHelpTabs both use
     * it, so leaving a list must reset it to 0.
     */
    private int listOffset = 0;
    /**
     * In drawHelpList this counts visible rows, not pixels: it sets the window size and the
     * largest scroll offset.
     */
    private int visibleLines = 9;
    private String[] menuItems = new String[]{"Giảng thuật xoắn xuýt tại Côn Luân tiên","Cảnh cùng Yêu giới tầm đó, xỏ xuyên qua","Phàm nhân cùng yêu quái hai đời ân oán","Tình cừu câu chuyện."};
    private String[] introTexts = new String[]{"Khống chế nhân vật chính dẫn đầu đồng đội chiến đấu","Xông mê cung yêu ma, cứu vớt","Côn Luân, tìm thân thế nhân vật chính","Chi mê."};
    /**
     * Twenty-eight entries in two groups, each ending with an empty string; index 12 separates
     * them and the last entry ends the second.
     */
    private String[] controlTexts = new String[]{"Hệ thống giao diện", "trên/ số  2 :", "Hướng lên lựa chọn", "xuống /số  8", "Hướng phía dưới lựa chọn", "trái/số 4", "Phía bên trái\t", "phải/số  6", "Hướng phải lựa chọn", "Phím mềm trái /bốn hướng phím chính giữa", "Phím 5: xác định", "Phím phải : phản hồi", "", "C\u01b0\u0309a s\u00f4\u0309", "trên/ số  2 :", "Hướng lên di động", "xuống /số  8", "Di động xuống dưới", "trái/số 4", "Nhích qua bên trái", "phải/số  6", "Hướng phải di động", "Bốn hướng phím chính giữa xác nhận phím", "/phím 5 ：", "Gây ra cơ quan hoặc mở ra đối thoại", "phím #: mở/đóng bản đồ", "Phím Trái : menu", "Phím Phải :  menu nv", ""};
    private int visibleRows = 8;
    private Session session = null;
	/**
	 * Polled by states 27 and 33: 0 keeps the waiting text, 1 and any other value lead to
	 * different next screens. Cleared to 0 just before a Session is started.
	 */
    public static int sessionResult = 0;
    /**
     * helpLines and labels hold fixed text of six and four lines; only helpLines starts with a
     * blank entry.
     */
    private String[] helpLines = new String[]{"", "上传通关记录就能在", "《 Côn Luân kỳ hiệp truyền - hạ thiên 》", "Sử dụng nên ghi chép tiếp tục trò chơi", "", "是否上传？"};
    private String[] labels = new String[]{"记录上传成功，请牢记", "Trở xuống đích mật mã, dùng cho tại", "《 Côn Luân kỳ hiệp truyền - hạ thiên 》", "下载您的记录。"};
    private String[] endingTexts = null;
    /**
     * Thirty-two entries, where empty strings act as spacer rows between role headings.
     */
    private String[] creditLines = new String[]{"Thiết kế", "Thành viên 1", "Thành viên 2", "", "Chương trình xếp đặt thiết kế", "Thành viên 3", "Thành viên 4", "Thành viên 5", "Thành viên 6", "", "Mỹ thuật tạo hình xếp đặt thiết kế", "Thành viên 7", "Thành viên 8", "Thành viên 9", "", "Khảo thí", "Thành viên 10", "Thành viên 11", "", "Công cụ", "Thành viên 12", "", "", "Khai phát Studio tổng giám đốc", "Thành viên 13", "", "Giám chế", "Thành viên 14", "", "", "Người chế tác", "Thành viên 9"};
    private String[] dataLines = new String[]{"《 Côn Luân kỳ hiệp truyền —— trang trước 》", "Đến đây là kết thúc,", "Cảm tạ ngài ủng hộ.", "Thỉnh sử dụng", "《 Côn Luân kỳ hiệp truyền —— hạ thiên 》", "Tiếp tục tiến hành"};
    /**
     * Line index of the text reveal in drawMenuList; it can run past the item count to add a pause
     * before the screen exits.
     */
    private int revealLine = 0;
    /**
     * Reveal step of the current line in drawMenuList, counted from 0 to 10; each step slides the
     * covering bar one character width.
     */
    private int revealStep = 0;
    /**
     * Y position of the first credits line; it falls every frame, and drawCreditsScroll sets it
     * back to 300 when the text has scrolled off.
     */
    private int scrollY = 300;
    /**
     * Grey level used as all three RGB components for fading text; exit paths set it back to 30 so
     * the next fade starts dark.
     */
    private int greyLevel = 30;
    /**
     * Frame counter that drives the phases of drawFadeMessage.
     */
    private int fadeFrames = 0;
    private Image logoImage = null;
    private int fadeTimer = 0;
    /**
     * A single-element array, giving one mutable long slot that can be updated in place.
     */
	/**
	 * timeStamps[0] holds the time the current logo started showing and is zeroed once that logo's
	 * delay has passed.
	 */
    private long[] timeStamps = new long[1];
    private String[] creditsLines = new String[]{"Việt hóa by Kha","Hoàng Phủ Lân tiếp tục hành trình,", "Cùng mỹ nữ Ôn Nhã,Liễu Phỉ Yên,", "Tiến đến Yêu giới,", "Tìm kiếm Yêu Vương,","Cũng bởi vì", "Nguyên do Xuất hiện yêu khí.", "Việc là do ai làm. . .", "Thân phận Nhân vật thần bí Tinh Kỳ;", "Mục đích Yêu Vương;", "Thủ phạm;", "Mời chơi gâm. . ."};
    private String[] chapterTexts = null;
    private boolean showingChapterText = false;
    private String chapterTitle = "Tiếp phần 1";
    /**
     * Created empty and reused, so text can be appended and cleared without building new String
     * objects.
     */
	/**
	 * ID typed on screen 32, held to at most 10 characters by the keypad logic.
	 */
    /**
     * Entered ID text; it is emptied before every switch to state 32.
     */
    private StringBuffer idBuffer = new StringBuffer();
	/**
	 * Vertical pixel step between keypad rows, used to place the selector image.
	 */
    /**
     * Row height of the grid in drawHexTable.
     */
    private int rowHeight = 22;
	/**
	 * Horizontal pixel step between keypad columns, used to place the selector image.
	 */
    /**
     * Column width of the grid in drawHexTable.
     */
   /**
    * Instance field, unlike the shared static resources above, so each GameState keeps its own
    * value.
    */
    private int columnWidth = 22;
	/**
	 * Keypad row on screen 32, kept within 0 to 3.
	 */
    private int keypadRow = 0;
	/**
	 * Keypad column on screen 32, kept within 0 to 9; in row 3, columns 1 and 9 are skipped.
	 */
    private int keypadColumn = 0;
    public static boolean recordDownloaded=false;
    /**
     * Forty entries despite the name: the digits 0 to 9, the letters A to Z, and four word labels
     * placed among the letters.
     */
	/**
	 * Labels appended to idBuffer, indexed by column + row * 10; the highest index that can be
	 * appended is 37, because 38 submits and 39 is never selectable.
	 */
    /**
     * Read as four rows of ten, so it must hold at least 40 strings.
     */
    private String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "Xo\u0301a", "Trừ", "U", "V", "W", "X", "Y", "Z", "Phát", "Tiễn đưa"};
	public static short savedIndex = -1;
	public boolean suspended = false;
	/**
	 * Set to each value 0 through 4 right before each ImageUtil.preloadSlot call in this class,
	 * and set back to 0 afterwards in most places.
	 */
	public static int slotIndex = 0;
	public static Image[] guardFrames;
	public static AnimationSet healAnim;
	public static Image[] healFrames;
	public static Image[] buffFrames;
	public static AnimationSet smokeAnim;
	public static Image[] dustFrames;
	public static Image[] smokeFrames;
	public static AnimationSet flashAnim;
	public static AnimationSet windAnim;
	public static Image[] flashFrames;
	public static Image[] windFrames;
	public static AnimationSet starAnim;
	private Image helpImage;
	private String[] tipStrings;
	private int pageCount;
	/**
	 * Which logo the timer in state 3 is waiting on; it counts up to 2, then is reset to 0 on
	 * leaving.
	 */
	private int logoIndex;
    private short mSkillType = 0;
    private short[] mValueTable;
    private Animation[] mIcon_idx = null;
    public boolean m_bEnableExit = false;
    /**
     * Counts the frames of the closing transition, from 1 to 2; it is set back to 0 when the
     * screen is fully covered.
     */
    private static int closeStrips = 0;
    public boolean m_bSelectBack = false;
    /**
     * Sub-step of the loading state, from 0 to 3; it advances once per frame so the loading work
     * is spread over four frames.
     */
    private static short battleLoadStep = 0;
    /**
     * Animation sets and their images are loaded on first use and shared by every enemy whose type
     * maps to them; the reset state clears only the two background images, not these caches.
     */
    public static AnimationSet maoqiuAnim;
    public static Image[] maoqiuFrames;
    public static AnimationSet jiangshiAnim;
    public static Image[] jiangshiFrames;
    public static AnimationSet hamaAnim;
    public static Image[] hamaFrames;
    public static AnimationSet unitAnim;
    public static AnimationSet castAnim;
    public static AnimationSet huayaoAnim;
    public static AnimationSet hurtAnim;
    public static AnimationSet kuiyaoAnim;
    public static Image[] kuiyaoFrames;
    private static AnimationSet skillAnim;
    public static AnimationSet huohuAnim;
    public static Image[] huohuFrames;
    public static Image[] huayaoFrames;
    public static AnimationSet missAnim;
    public static AnimationSet debuffAnim;
    public static AnimationSet liaoriAnim;
    public static Image[] liaoriFrames;
    public static AnimationSet xuehunjiAnim;
    public static Image[] xuehunjiFrames;
    public static AnimationSet itemAnim;
    public static AnimationSet reviveAnim;
    public static AnimationSet escapeAnim;
    public static AnimationSet bossAnim;
    public static Image[] bossImages;
    public static AnimationSet trapAnim;
    public static AnimationSet boluodawangAnim;
    public static Image[] boluodawangFrames;
    public static Image menu_board = null;
    public static AnimationSet feifeiAnim;
    public static Image[] feifeiFrames;
    public static AnimationSet niaorenAnim;
    public static Image[] niaorenFrames;
    public static AnimationSet shenvAnim;
    public static Image[] shenvFrames;
    /**
     * NPC looks, each set with its frames, loaded by NpcSprite.configure the first time an NPC of
     * that look is placed.
     */
    public static AnimationSet huizhaoAnim;
    public static Image[] huizhaoFrames;
    public static AnimationSet huanzulaorenAnim;
    public static Image[] huanzulaorenFrames;
    public static AnimationSet laobanAnim;
    public static Image[] laobanFrames;
    public static AnimationSet hanzunvAnim;
    public static Image[] hanzunvFrames;
    public static AnimationSet hanzunanAnim;
    public static Image[] hanzunanFrames;
    public static AnimationSet shiweinanAnim;
    public static Image[] shiweinanFrames;
    public static AnimationSet shiweinvAnim;
    public static Image[] shiweinvFrames;
    public static AnimationSet qingyangAnim;
    public static Image[] qingyangFrames;
    public static AnimationSet xingqiAnim;
    public static Image[] xingqiFrames;
    public static AnimationSet nandiziAnim;
    public static Image[] nandiziFrames;
    public static AnimationSet situnanAnim;
    public static Image[] situnanFrames;
    public static AnimationSet nvdiziAnim;
    public static Image[] nvdiziFrames;
    public static AnimationSet zhanglaoAnim;
    public static Image[] zhanglaoFrames;
    public static AnimationSet xiaonanhaiAnim;
    public static Image[] xiaonanhaiFrames;
    public static AnimationSet siduanAnim;
    public static Image[] siduanFrames;
    public static AnimationSet dianxiaoerAnim;
    public static Image[] dianxiaoerFrames;
    public static AnimationSet daoshiAnim;
    public static Image[] daoshiFrames;
    public static AnimationSet xiaonvhaiAnim;
    public static Image[] xiaonvhaiFrames;
    public static AnimationSet hanzunv2Anim;
    public static Image[] hanzunv2Frames;
    public static AnimationSet nanchidaoAnim;
    public static Image[] nanchidaoFrames;
    public static AnimationSet zhouchiyanAnim;
    public static Image[] zhouchiyanFrames;
    /**
     * While above 0, TileMap.paintScene drops the scene buffer and draws nothing.
     */
    public static int pauseCount = 0;
    public static int show = 0;
    /**
     * Frame counter shared by the victory, defeat and reward states; most other states and the
     * reset set it back to 0.
     */
    private static short resultFrameCount = 0;
    /**
     * Both values are passed to BattleCanvas.slideTo while the opening transition runs.
     */
    private static short openingScrollTarget = 130;
    private static short openingScrollSpeed = 13;
    /**
     * Copy of each party member's status byte, taken when loading starts and written back in the
     * reset state, which then sets it to null.
     */
    private byte[] savedStatuses;
    /**
     * Filled during loading with an index order that depends on the party size, e.g. {1, 0, 2} for
     * three members.
     */
    public static short[] memberOrder;
    /**
     * Horizontal position that slides left by 80 each victory frame until it reaches its clamp.
     */
    private int victoryBannerX;
    /**
     * Rightward offsets of the black boxes that cover the three defeat text lines; as an offset
     * grows, more of its line shows.
     */
    private int lineCoverX1;
    private int lineCoverX2;
    private int lineCoverX3;
    /**
     * ARGB buffer of screenWidth*screenHeight pixels, used to lay a darkening overlay over the
     * defeat screen.
     */
    int[] fadeOverlay;
    private short m_seat_num2;
    byte book_number;
    public static Image numimg = null;
    public static Image numimg2 = null;
    private String[] helpText;
    private String[] skillDesc;
    private String[] desc;
    private int yPos;
    private int menu_bar;
    private int selOpt;
    private int maxMenuItems;
    private int fgYPos;
    private int xPos2;

    /**
     * Builds the canvas for the given MIDlet. The order matters because each step relies on the
     * previous one. Full-screen mode is set first so the measured size covers the whole display.
     * The static references are published before setState runs, and the font metrics are computed
     * before the initial state is entered.
     */
    public GameState(MIDlet app) {
        // local tables; never read
        short[] tableHigh = {200, 6, 4, 200, 19, 2, 201, 23, 3, 201, 9, 17, 202, 0, 25, 202, 20, 25};
        short[] tableMid = {100, 12, 3, 100, 19, 8, 101, 9, 10, 101, 5, 29, 102, 9, 23, 102, 13, 26};
        short[] tableLow = {0, 13, 6, 1, 13, 6, 2, 13, 6};
        setFullScreenMode(true);
        // Published before setState is called, so code that state setup reaches through
        // GameState.instance finds this object rather than null.
        instance = this;
        midlet = app;
        // The same narrowing to short applies to both dimensions; for example, a display 240 wide
        // stores 240 unchanged.
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        // width of a full-width glyph, used for text layout
        charWidth = (byte) (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).charWidth('国');
        // Read from the font that the previous line stored, so this line must stay after it.
        lineHeight = (byte) font.getHeight();
        // The last step, so that the screen size, font, charWidth and lineHeight are all set
        // before the state code 51 takes effect.
        setState((byte) 51);
    }

	/**
	 * Runs once per repaint. It stores the Graphics in the graphics field for helper methods, sets
	 * the shared font and fills the background before dispatching on state. Because branches read
	 * and clear keys here, input only advances as repaints arrive.
	 */
	protected final void paint(Graphics graphics) {
		this.graphics = graphics;
		graphics.setFont(font);
		fillBackground(graphics);
		switch (state) {
		// 启动Logo
		case 3: {
			// Logo screen: a white fill with whatever logoImage holds centred on it.
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (logoImage != null) {
				graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
			}
			// Delay for the current index: 0 and 1 wait 1000 ms and 2 waits 3000 ms. After logo_1
			// loads, logoIndex is 2, so it stays 3 seconds unless a key skips it.
			int logoDelay = logoIndex == 0 ? 1000 : logoIndex == 1 ? 1000 : 3000;
			boolean elapsed;
			// Elapsed becomes true once timeStamps[0] + delay is reached. Zeroing timeStamps[0] keeps
			// every later check elapsed until a new start time is stored.
			if (timeStamps[0] + logoDelay > System.currentTimeMillis()) {
				elapsed = false;
			} else {
				timeStamps[0] = 0L;
				elapsed = true;
			}
			// A key press ends the wait the same way as the delay running out.
			if (!elapsed && !hasKeyInput()) {
				break;
			}
			// Loads logo_0 and then logo_1, restarting the timer for each. After the last logo's
			// delay, control moves to the loader state 15.
			if (logoIndex < 2) {
				timeStamps[0] = System.currentTimeMillis();
				logoImage = ImageUtil.createImage("/logo_" + logoIndex + ".png");
				logoIndex++;
				// Only on the first change, when logoIndex has just become 1, are slots 0 to 4
				// preloaded through slotIndex.
				if (logoIndex == 1) {
					slotIndex = 0;
					ImageUtil.preloadSlot();
					slotIndex = 1;
					ImageUtil.preloadSlot();
					slotIndex = 2;
					ImageUtil.preloadSlot();
					slotIndex = 3;
					ImageUtil.preloadSlot();
					slotIndex = 4;
					ImageUtil.preloadSlot();
					slotIndex = 0;
				}
				break;
			}
			// Drops the logo image and resets the index before leaving, so the sequence starts
			// over from index 0 if this state is entered again.
			logoImage = null;
			logoIndex = 0;
			setState((byte) 15);
			break;
		}
		case 4:
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Each image is loaded on the first frame that finds it null and drawn from the next
			// frame on, so the first frame shows only the black fill.
			if (musicIconImage != null) {
				graphics.drawImage(musicIconImage, screenWidth >> 1, (screenHeight >> 1) - musicIconImage.getHeight(), 17);
				graphics.setColor(14978141);
				graphics.drawString("Mở âm thanh?", screenWidth >> 1, (screenHeight >> 1) + 10, 17);
			} else {
				musicIconImage = ImageLoader.loadImage("/music-ico_1.mpng");
			}

			if (musicToggleImage != null) {
				// Draws the left and right 13 x 9 halves of musicToggleImage at the two bottom
				// corners.
				ImageUtil.drawClippedImage(graphics, musicToggleImage, 0, 0, 13, 9, 6, screenHeight - 15, Sprite.TRANS_NONE);
				ImageUtil.drawClippedImage(graphics, musicToggleImage, 13, 0, 13, 9, screenWidth - 19, screenHeight - 15, Sprite.TRANS_NONE);
			} else {
				musicToggleImage = ImageLoader.loadImage("/music_on-off_1.mpng");
			}

			// Both answers lead to the loader state 15; only key 18 also clears all pending keys.
			if (consumeKeyAndClear(17) || isConfirmPressed()) {
				setState((byte) 15);
			}
			if (consumeKeyAndClear(18)) {
				setState((byte) 15);
				clearKeys();
			}
			break;
		case 6:
			drawTitleScreen(graphics);
			break;
		// 游戏状态
		case 7:
			// Battle rendering and the busy overlay return at once, which also skips the
			// helpOpen and battleEnded drawing at the end of paint.
			if (battleStarted) {
				BattleScene.getInstance().render(graphics);
				return;
			}
			if (busy) {
				hud.drawCharacterMenu(graphics);
				return;
			}
			// actionMode 0 and 1 draw the HUD, and any non-zero mode also calls drawField, so mode
			// 1 gets both layers.
			if (actionMode < 2) {
				drawHud(graphics);
			}

			if (actionMode != 0) {
				drawField(graphics);
			}

			if (dialogOpen) {
				hud.drawDialogOverlay(graphics);
			}
			// Corner icons show only with no menu, no busy state, no dialog, actionMode below 1
			// and hideHud clear. triangleImage is then always drawn, while rightKeyImage also needs
			// mapOpen and scriptPlaying false and counters[0] below 38.
			if (!battleEnded && !busy && !dialogOpen && actionMode < 1) {
				if (!hideHud) {
					graphics.drawImage(triangleImage, 0, screenHeight - triangleImage.getHeight(), 0);
					if (!mapOpen && !scriptPlaying && counters[0] < 38) {
						graphics.drawImage(rightKeyImage, screenWidth - rightKeyImage.getWidth(), screenHeight - rightKeyImage.getHeight(), 0);
					}
				}
			}
			break;
		case 9:
			drawLoading(graphics);
			break;
		case 11:
			drawHelpTabs(graphics);
			// Each key pair acts alike: 10/4 and 12/6 step the tab back or forward with wrap and
			// reset the scroll, 11/2 and 13/8 scroll between 0 and controlTexts.length -
			// visibleRows, and 18 resets both and returns to state 6.
			if (consumeKeyAndClear(10) || consumeKeyAndClear(4)) {
				listOffset = 0;
				helpTab--;
				if (helpTab < 0) {
					helpTab = 2;
				}
			}

			if (consumeKeyAndClear(12) || consumeKeyAndClear(6)) {
				listOffset = 0;
				helpTab++;
				if (helpTab > 2) {
					helpTab = 0;
				}
			}

			if (consumeKeyAndClear(11) || consumeKeyAndClear(2)) {
				listOffset--;
				if (listOffset < 0) {
					listOffset = 0;
				}
			}

			if (consumeKeyAndClear(13) || consumeKeyAndClear(8)) {
				listOffset++;
				if (listOffset > controlTexts.length - visibleRows) {
					listOffset = (controlTexts.length - visibleRows);
				}
			}

			if (consumeKeyAndClear(18)) {
				helpTab = 0;
				listOffset = 0;
				setState((byte) 6);
			}
			break;
		case 12:
			drawHelpList(graphics);
			break;
		case 14:
			drawMenuList(graphics, null, 60, 10, (byte) 24);
			graphics.drawImage(triangleImage, 0, screenHeight - triangleImage.getHeight(), 0);
			break;
		case 15:
			try {
				fillBackground(graphics);
				graphics.setColor(14594641);
				graphics.drawRect(18, screenHeight - 40, 203, 8);
				graphics.setColor(0xff << 16);
				// Bar width is loadingStep * 200 / 62, capped at the 200-pixel inner width. For
				// example, step 30 gives 6000 / 62 = 96 pixels, and the label shows 3000 / 62 = 48
				// percent.
				if (loadingStep * 200 / 62 < 200) {
					graphics.fillRect(20, screenHeight - 38, loadingStep * 200 / 62, 5);
				} else {
					graphics.fillRect(20, screenHeight - 38, 200, 5);
				}

				graphics.setColor(14059336);
				if (loadingStep * 100 / 62 < 100) {
					graphics.drawString("Việt Hóa By Tran - " + loadingStep * 100 / 62 + "%", screenWidth >> 1,
							screenHeight - 3 - lineHeight - 40, 17);
				} else {
					graphics.drawString("Đang load 100%", screenWidth >> 1, screenHeight - 3 - lineHeight - 40, 17);
				}

				// 每帧加载一部分资源
				switch (loadingStep) {
				// Step numbers skip values (3 goes to 5, 16 to 20, and so on), so the bar jumps
				// unevenly; steps 6, 22 and 42 only rewind. If a step throws before it sets
				// loadingStep, the catch leaves the step unchanged and it runs again next frame.
				// Images are loaded only while their field is null, so a rerun keeps images
				// already loaded.
				case 0:
					if (fiveKeyImage == null)
						fiveKeyImage = ImageLoader.loadImage("/5key_1.mpng");
					if (triangleImage == null)
						triangleImage = ImageLoader.loadImage("/sanjiao_1.mpng");
					if (rightKeyImage == null)
						rightKeyImage = ImageLoader.loadImage("/youjian_1.mpng");
					if (leftKeyImage == null)
						leftKeyImage = ImageLoader.loadImage("/fire/zuojian_1.mpng");
					if (MathUtil.avatarImage == null)
						MathUtil.avatarImage = ImageLoader.loadImage("/xuetiao-touxiang_1.mpng");
					if (exitMarkImage == null)
						exitMarkImage = ImageLoader.loadImage("/map_07_1.mpng");
					if (exitArrowImage == null)
						exitArrowImage = ImageLoader.loadImage("/map_08_1.mpng");
					if (BattleCanvas.shadowImage == null)
						BattleCanvas.shadowImage = ImageLoader.loadImage("/yingzi_1.mpng");
					loadingStep = 1;
					break;
				case 1:
					// Preloads slots 0 to 4 again, then loads the dialog corner images that the
					// battleEnded menu at the end of paint draws.
					slotIndex = 0;
					ImageUtil.preloadSlot();
					slotIndex = 1;
					ImageUtil.preloadSlot();
					slotIndex = 2;
					ImageUtil.preloadSlot();
					slotIndex = 3;
					ImageUtil.preloadSlot();
					slotIndex = 4;
					ImageUtil.preloadSlot();
					slotIndex = 0;
					if (MathUtil.dialogCornerA == null)
						MathUtil.dialogCornerA = ImageLoader.loadImage("/duihuajiao_A_1.mpng");
					if (MathUtil.dialogCornerB == null)
						MathUtil.dialogCornerB = ImageLoader.loadImage("/duihuajiao_B_1.mpng");
					loadingStep = 2;
					break;
				case 2:
					if (BattleCanvas.targetCursorImage == null)
						BattleCanvas.targetCursorImage = ImageLoader.loadImage("/fire/select_1.mpng");
					// Equipment and item tables and their strings are stored on the DataTable
					// instance, while skill, magic and effect tables go into static fields.
					DataTable.getInstance().equipData = ImageUtil.loadData("/roledata/zhuangbei.dat");
					DataTable.getInstance().itemData = ImageUtil.loadData("/roledata/daoju.dat");
					DataTable.getInstance().equipStrings = DataTable.loadStrings("/roledata/zhuangbei_string.dat");
					DataTable.getInstance().itemStrings = DataTable.loadStrings("/roledata/daoju_string.dat");
					DataTable.mofaStrings = DataTable.loadStrings("/roledata/RoleMoFa_string.dat");
					DataTable.skillStrings = DataTable.loadStrings("/roledata/RoleSkill_string.dat");
					DataTable.effectData = ImageUtil.loadData("/roledata/xiaoguo.dat");
					loadingStep = 3;
					break;
				case 3:
					if (BattleCanvas.immuneImage == null)
						BattleCanvas.immuneImage = ImageLoader.loadImage("/fire/mianyi_1.mpng");
					// This pass preloads slots 0 to 4 but does not set slotIndex back afterwards,
					// so slotIndex stays 4 after this step.
					slotIndex = 0;
					ImageUtil.preloadSlot();
					slotIndex = 1;
					ImageUtil.preloadSlot();
					slotIndex = 2;
					ImageUtil.preloadSlot();
					slotIndex = 3;
					ImageUtil.preloadSlot();
					slotIndex = 4;
					ImageUtil.preloadSlot();
					loadingStep = 5;
					break;
				case 5:
					if (BattleCanvas.smallDigitsImage == null)
						BattleCanvas.smallDigitsImage = ImageLoader.loadImage("/fire/xiaoshuzi_1.mpng");
					// Creates the counters array, the effects list and the text loader that
					// gameplay reads later.
					counters = new short[10];
					effects = new Vector<Object>();
					textLoader = new TextLoader();
					loadingStep = 6;
					break;
				case 6:
					loadingStep = 7;
					break;
				case 7:
					if (BattleCanvas.digitsImage == null)
						BattleCanvas.digitsImage = ImageLoader.loadImage("/fire/shuzi_2_1.mpng");
					loadingStep = 8;
					break;
				case 8:
					if (BattleCanvas.iceElementIcon == null)
						BattleCanvas.iceElementIcon = ImageLoader.loadImage("/fire/shuxing_bing_1.mpng");
					if (BattleCanvas.textImage == null)
						BattleCanvas.textImage = ImageLoader.loadImage("/fire/wenzi_4_1.mpng");
					if (BattleCanvas.fireElementIcon == null)
						BattleCanvas.fireElementIcon = ImageLoader.loadImage("/fire/shuxing_huo_1.mpng");
					if (BattleCanvas.thunderElementIcon == null)
						BattleCanvas.thunderElementIcon = ImageLoader.loadImage("/fire/shuxing_lei_1.mpng");
					if (BattleCanvas.noElementIcon == null)
						BattleCanvas.noElementIcon = ImageLoader.loadImage("/fire/shuxing_wu_1.mpng");
					loadingStep = 9;
					break;
				case 9:
					if (activeMarkImage == null)
						activeMarkImage = ImageLoader.loadImage("/jihuobiaozhi_1.mpng");
					if (selectPointerImage == null)
						selectPointerImage = ImageLoader.loadImage("/xuanzhemobiao_1.mpng");
					if (battleUiImage == null)
						battleUiImage = ImageLoader.loadImage("/fire/zhandouui1_1.mpng");

					BattleCanvas.initialize();
					BattleCanvas.loadImages();

					loadingStep = 10;
					break;
				case 10:
					// These two images come out of the /ui.pkg package through loadPackedImage
					// instead of from separate files.
					if (BattleCanvas.checkMarkImage == null)
						BattleCanvas.checkMarkImage = ImageLoader.loadPackedImage("/ui.pkg", "duihao_1.mpng");
					if (BattleCanvas.backImage == null)
						BattleCanvas.backImage = ImageLoader.loadPackedImage("/ui.pkg", "fanhui_1.mpng");
					loadingStep = 11;
					break;
				case 11:
					if (BattleCanvas.progressBarSprite == null)
						BattleCanvas.progressBarSprite = ImageLoader.loadImage("/fire/UI016_1.mpng");
					if (BattleCanvas.keyIcon == null)
						BattleCanvas.keyIcon = ImageLoader.loadImage("/fire/anjian_1.mpng");
					loadingStep = 12;
					break;
				case 12:
					if (BattleCanvas.huayaoHead == null)
						BattleCanvas.huayaoHead = ImageLoader.loadImage("/head/huayao_1.mpng");
					if (BattleCanvas.feifeiHead == null)
						BattleCanvas.feifeiHead = ImageLoader.loadImage("/head/feifei_1.mpng");
					if (BattleCanvas.hamaHead == null)
						BattleCanvas.hamaHead = ImageLoader.loadImage("/head/hama_1.mpng");
					if (BattleCanvas.huangHead == null)
						BattleCanvas.huangHead = ImageLoader.loadImage("/fire/UI_Fight_HeadATB_huang_1.mpng");
					if (BattleCanvas.wenhuiHead == null)
						BattleCanvas.wenhuiHead = ImageLoader.loadImage("/fire/UI_Fight_HeadATB_wenhui_1.mpng");
					if (BattleCanvas.xuHead == null)
						BattleCanvas.xuHead = ImageLoader.loadImage("/fire/UI_Fight_HeadATB_xu_1.mpng");
					if (BattleCanvas.turnFrameImage == null)
						BattleCanvas.turnFrameImage = ImageLoader.loadImage("/fire/kuang_1.mpng");
					loadingStep = 13;
					break;
				case 13:
					if (BattleCanvas.cornerMarkImage == null)
						BattleCanvas.cornerMarkImage = ImageLoader.loadImage("/fire/jiao_1.mpng");
					if (BattleCanvas.activateImage == null)
						BattleCanvas.activateImage = ImageLoader.loadImage("/fire/jihuo_1.mpng");
					loadingStep = 14;
					break;
				case 14:
					if (BattleCanvas.enemyHpBar == null)
						BattleCanvas.enemyHpBar = ImageLoader.loadImage("/fire/hpTiaoEnemy_1.mpng");
					if (BattleCanvas.hpBar == null)
						BattleCanvas.hpBar = ImageLoader.loadImage("/fire/hpTiao_1.mpng");
					if (BattleCanvas.mpBar == null)
						BattleCanvas.mpBar = ImageLoader.loadImage("/fire/mpTiao_1.mpng");
					if (BattleCanvas.xpBar == null)
						BattleCanvas.xpBar = ImageLoader.loadImage("/fire/xpTiao_1.mpng");
					if (BattleCanvas.black30Image == null)
						BattleCanvas.black30Image = ImageLoader.loadImage("/fire/black30_1.mpng");
					if (BattleCanvas.black50Image == null)
						BattleCanvas.black50Image = ImageLoader.loadImage("/fire/black50_1.mpng");
					if (BattleCanvas.white50Image == null)
						BattleCanvas.white50Image = ImageLoader.loadImage("/fire/white50_1.mpng");
					loadingStep = 15;
					break;
				case 15:
					BattleCanvas.roleStats = ImageUtil.loadData("/roledata/RoleProperties.dat");
					BattleCanvas.unitStats = ImageUtil.loadData("/roledata/EnemyProperties.dat");
					BattleCanvas.dropTable = ImageUtil.loadData("/roledata/diaobao.dat");
					loadingStep = 16;
					break;
				case 16:
					DataTable.roleSkill = ImageUtil.loadData("/roledata/RoleSkill.dat");
					DataTable.fashuData = ImageUtil.loadData("/roledata/RoleFashu.dat");
					loadingStep = 20;
					break;
				case 20:
					// The HUD helper is built from the measured screen and font sizes. State 7
					// calls drawCharacterMenu and drawDialogOverlay on it, so gameplay needs this
					// step to have run.
					hud = new MathUtil(screenWidth, screenHeight, charWidth, lineHeight);
					hud.init();
					loadingStep = 21;
					break;
				case 21:
					// Each effect pairs an animation set loaded from a .ct file with its frame
					// images, and loadImages receives the set the frames belong to.
					huangAnim = AnimationSet.load("/huang.ct");
					huangFrames = AnimationSet.loadImages(huangAnim, "/huang_0_1.mpng", 0);
					xuAnim = AnimationSet.load("/xu.ct");
					xuFrames = AnimationSet.loadImages(xuAnim, "/xu_0_1.mpng", 0);
					loadingStep = 22;
					break;
				case 22:
					loadingStep = 28;
					break;
				case 28:
					huiAnim = AnimationSet.load("/hui.ct");
					huiImages = AnimationSet.loadImages(huiAnim, "/hui_0_1.mpng", 0);
					loadingStep = 30;
					break;
				case 30:
					woundedAnim = AnimationSet.load("/effect_wounded.ct");
					woundedFrames = AnimationSet.loadImages(woundedAnim, "/effect_wounded_1.mpng", 0);
					loadingStep = 32;
					break;
				case 32:
					xuanbingAnim = AnimationSet.load("/xuanbing.ct");
					xuanbingFrames = AnimationSet.loadImages(xuanbingAnim, "/xuanbing_1.mpng", 0);
					huayuzhenAnim = AnimationSet.load("/huayuzhen.ct");
					huayuzhenFrames = AnimationSet.loadImages(huayuzhenAnim, "/huayuzhen_1.mpng", 0);
					loadingStep = 36;
					break;
				case 36:
					leiAnim = AnimationSet.load("/lei.ct");
					leiFrames = AnimationSet.loadImages(leiAnim, "/lei_1.mpng", 0);
					yujianAnim = AnimationSet.load("/yujiandan.ct");
					yujianFrames = AnimationSet.loadImages(yujianAnim, "/yujian_1.mpng", 0);
					loadingStep = 38;
					break;
				case 38:
					yujianqunAnim = AnimationSet.load("/yujianqun.ct");
					// yujianqunAnim reuses yujianFrames instead of loading its own, so step 36, which loads
					// yujianFrames, must come before this step.
					AnimationSet.bindFrames(yujianqunAnim, yujianFrames, null);
					huoEffectAnim = AnimationSet.load("/effect_huo.ct");
					huoEffectFrames = AnimationSet.loadImages(huoEffectAnim, "/effect_huo_1.mpng", 0);
					loadingStep = 40;
					break;
				case 40:
					juqiAnim = AnimationSet.load("/juqi.ct");
					juqiImages = AnimationSet.loadImages(juqiAnim, "/juqi_1.mpng", 0);
					shuiliaoAnim = AnimationSet.load("/shuiliao.ct");
					shuiliaoFrames = AnimationSet.loadImages(shuiliaoAnim, "/shuiliao_1.mpng", 0);
					loadingStep = 42;
					break;
				case 42:
					loadingStep = 44;
					break;
				case 44:
					biantaoAnim = AnimationSet.load("/biantao.ct");
					biantaoImages = AnimationSet.loadImages(biantaoAnim, "/biantao_1.mpng", 0);
					fireAnim = AnimationSet.load("/huo.ct");
					fireFrames = AnimationSet.loadImages(fireAnim, "/huo_1.mpng", 0);
					loadingStep = 48;
					break;
				case 48:
					anqiAnim = AnimationSet.load("/anqi.ct");
					anqiImages = AnimationSet.loadImages(anqiAnim, "/anqi_1.mpng", 0);
					loadingStep = 52;
					break;
				case 52:
					compassAnim = AnimationSet.load("/MapCompass.ct");
					// The compass frames are read from a package with loadFrames rather than
					// from a single image file.
					compassFrames = AnimationSet.loadFrames(compassAnim, "/MapCompass.pkg", "f");
					boluoAnim = AnimationSet.load("/boluodawang.ct");
					boluoFrames = AnimationSet.loadImages(boluoAnim, "/boluodawang_0_1.mpng", 0);
					skillBingAnim = AnimationSet.load("/skillbing.ct");
					skillBingImages = AnimationSet.loadImages(skillBingAnim, "/skillbing_1_1.mpng", 0);
					loadingStep = 56;
					break;
				case 56:
					monsterAnim = AnimationSet.load("/YD1.ct");
					monsterFrames = AnimationSet.loadImages(monsterAnim, "/guaiwu_0_1.mpng", 0);// 怪物
					emoteAnim = AnimationSet.load("/effect_biaoqing.ct");
					emoteFrames = AnimationSet.loadImages(emoteAnim, "/biaoqing_0_1.mpng", 0);
					loadingStep = 60;
					break;
				case 60:
					xingAnim = AnimationSet.load("/xing.ct");
					xingFrames = AnimationSet.loadImages(xingAnim, "/xing_0_1.mpng", 0);
					loadingStep = 62;
					break;
				default:
					break;
				}

				// After the last step sets 62, memory is collected, the step counter and menu
				// cursor are reset, and the title screen state 6 takes over. The counter is 0
				// again for any later loader run.
				if (loadingStep == 62) {
					System.gc();
					loadingStep = 0;
					menuCursor = 0;
					setState((byte) 6);
				}
				// Discards any keys pressed during loading so they do not carry into the next
				// screen.
				clearKeys();
			} catch (Exception e) {
				// A failed step is printed but does not leave the loader state.
				e.printStackTrace();
			}
			break;
		case 23:
			drawSaveScreen(graphics);
			break;
		case 24:
			drawCreditsScroll(graphics, creditLines, 0, 20, screenWidth, screenHeight - 40, (byte) 6);
			break;
		case 25:
			drawFadeMessage(graphics, dataLines, 60, (byte) 26);
			break;
		case 26:
			drawHelpLines(graphics);
			break;
		// Polls sessionResult every frame: 0 shows a waiting message, 1 goes to state 28 and any other
		// value goes to state 29.
		case 27:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			if (sessionResult == 0) {
				graphics.drawString("\u6570\u636e\u4e0a\u4f20\u4e2d", 120, 100, 17);
			} else if (sessionResult == 1) {
				setState((byte) 28);
			} else {
				setState((byte) 29);
			}
			break;
		case 28:
			drawPasswordScreen(graphics);
			break;
		case 29:
			drawUploadError(graphics);
			break;
		case 30:
			drawHelpList(graphics);
			break;
		case 31:
			drawLoadPrompt(graphics);
			break;
		// 输入id总体画面
		case 32:
			// ID entry screen: a 4 x 10 grid of cells where the selected cell index is column +
			// row * 10.
			MathUtil.drawBackdrop(graphics);
			MathUtil.drawPanel(graphics, 14, screenHeight / 4 - 5, screenWidth - 29, 30);
			MathUtil.drawPanel(graphics, 4, (screenHeight >> 1) - 5, screenWidth - 9, 96);
			graphics.setColor(16767884);
			graphics.drawString("\u8bf7\u8f93\u5165\u4e0a\u90e8\u8bb0\u5f55ID\u53f7", screenWidth >> 1, 40, 17);
			graphics.setColor(0);
			// While fewer than 10 characters are typed, a caret blinks after the ID; a full ID is
			// shown without it.
			if (idBuffer.length() < 10) {
				if (tickCount % 4 != 0) {
					graphics.drawString("ID: " + idBuffer + "_", 40, screenHeight / 4, 0);
				} else {
					graphics.drawString("ID: " + idBuffer, 40, screenHeight / 4, 0);
				}
			} else {
				graphics.drawString("ID: " + idBuffer, 40, screenHeight / 4, 0);
			}
			drawHexTable(graphics);
			// The selector sits at x = 20 + column * columnWidth and y = half the screen height + row
			// * rowHeight - 8. For example, column 3 and row 1 with columnWidth 20 and rowHeight
			// 24 put it at (80, half + 16).
			graphics.drawImage(MathUtil.selectorImage, 20 + keypadColumn * columnWidth, (screenHeight >> 1) + keypadRow * rowHeight - 8, 0);
			// Left wraps across rows. From column 0 of row 0 it goes to column 9 of row 3, which
			// then shifts to 8 because row 3 has no cells at columns 1 and 9.
			if (consumeKeyAndClear(10) || consumeKeyAndClear(4)) {
				keypadColumn--;
				if (keypadRow == 3 && (keypadColumn == 1 || keypadColumn == 9)) {
					keypadColumn--;
				}

				if (keypadColumn < 0) {
					keypadColumn = 9;
					keypadRow--;
					if (keypadRow < 0) {
						keypadRow = 3;
					}
					if (keypadRow == 3 && (keypadColumn == 1 || keypadColumn == 9)) {
						keypadColumn--;
					}
				}
			}
			// Right from row 3, column 8 skips 9, overflows to 10 and wraps to column 0 of the
			// next row, which is row 0.
			if (consumeKeyAndClear(12) || consumeKeyAndClear(6)) {
				keypadColumn++;
				if (keypadRow == 3 && (keypadColumn == 1 || keypadColumn == 9)) {
					keypadColumn++;
				}

				if (keypadColumn > 9) {
					keypadColumn = 0;
					keypadRow++;
					if (keypadRow > 3) {
						keypadRow = 0;
					}
					if (keypadRow == 3 && (keypadColumn == 1 || keypadColumn == 9)) {
						keypadColumn--;
					}
				}
			}
			// Moving up or down into row 3 at column 1 or 9 shifts the selection left, to 0 or 8.
			if (consumeKeyAndClear(11) || consumeKeyAndClear(2)) {
				keypadRow--;
				if (keypadRow < 0) {
					keypadRow = 3;
				}
				if (keypadRow == 3 && (keypadColumn == 1 || keypadColumn == 9)) {
					keypadColumn--;
				}
			}
			if (consumeKeyAndClear(13) || consumeKeyAndClear(8)) {
				keypadRow++;
				if (keypadRow > 3) {
					keypadRow = 0;
				}
				if (keypadRow == 3 && (keypadColumn == 1 || keypadColumn == 9)) {
					keypadColumn--;
				}
			}
			if (isConfirmPressed() || consumeKeyAndClear(17)) {
				// Cell 30 deletes the last character, cell 38 submits, and any other cell appends
				// hexDigits at its index while fewer than 10 characters are held.
				if (keypadColumn + keypadRow * 10 == 30) {
					if (idBuffer != null && idBuffer.length() > 0) {
						idBuffer.deleteCharAt(idBuffer.length() - 1);
					}
				} else if (keypadColumn + keypadRow * 10 == 38) {
					// Submitting needs exactly 10 characters. This break leaves the switch, so the
					// key 18 check below is skipped for this frame.
					if (idBuffer.length() < 10) {
						break;
					}
					// sessionResult is cleared before the session starts, so state 33 begins with its
					// waiting text; the typed ID is stored in Session.recordId as a String.
					sessionResult = 0;
					Session.recordId = idBuffer + "";
					session = new Session();
					session.start();
					setState((byte) 33);
				} else if (idBuffer.length() < 10) {
					idBuffer.append((hexDigits[keypadColumn + keypadRow * 10]));
				}
			}
			// Key 18 returns to state 31.
			if (consumeKeyAndClear(18)) {
				setState((byte) 31);
			}
			break;
		// 载入数据
		case 33:
			// Same polling as state 27: value 1 sets recordDownloaded and goes to state 34, and any other
			// non-zero value clears recordDownloaded and goes to state 35.
			MathUtil.drawBackdrop(graphics);
			if (sessionResult == 0) {
				graphics.setColor(16767884);
				graphics.drawString("\u6570\u636e\u4e0b\u8f7d\u4e2d\u2026\u2026", screenWidth >> 1, (screenHeight >> 1) - 40, 17);
			} else if (sessionResult == 1) {
				recordDownloaded = true;
				setState((byte) 34);
			} else {
				recordDownloaded = false;
				setState((byte) 35);
			}
			break;
		case 34:
			drawLoadSuccess(graphics);
			break;
		case 35:
			drawLoadFailed(graphics);
			break;
		// States 50 to 53 hand their drawing to StartupScreens.
		case 50:
			StartupScreens.getInstance().drawSplash(graphics);
			break;
		case 51:
			StartupScreens.getInstance().drawLogo(graphics);
			break;
		case 52:
			StartupScreens.getInstance().drawExitMenu(graphics);
			break;
		case 53:
			StartupScreens.getInstance().drawExitPrompt(graphics);
			break;
		default:
			break;
		}

		// When both are set, the overlay dialog is drawn instead of the battleEnded menu.
		if (helpOpen) {
			drawHelpTabs(graphics);
			return;
		}
		if (battleEnded) {
			int column;
			int row;

			// 遮罩
			for (column = 0; column < 13; column++) {
				// Covers the screen with a 13 x 17 grid of 19-pixel tiles of
				// BattleCanvas.black50Image, which is 247 x 323 pixels in total, before the menu box
				// is drawn.
				for (row = 0; row < 17; row++) {
					graphics.drawImage(BattleCanvas.black50Image, column * 19, row * 19, 0);
				}
			}

			int width;
			int height;

			// The box is six characters wide and three lines plus 20 pixels tall, centred on
			// screen. For example, charWidth 12 and lineHeight 16 on a 240 x 320 screen give a 72
			// x 68 box at (84, 126).
			width = charWidth * 6;
			height = lineHeight * 3 + 10 + 10;
			int x = (screenWidth - width) / 2;
			int y = (screenHeight - height) / 2;

			// 外框
			graphics.setClip(x, y, width, height);
			// Four nested fills, each clipped to its own rectangle and inset by one to four
			// pixels, build the frame layers from the outside in.
			graphics.setColor(10975288);
			graphics.fillRect(x, y, width, height);

			// 内框
			graphics.setClip(x + 1, y + 1, width - 2, height - 2);
			graphics.setColor(16767884);
			graphics.fillRect(x + 1, y + 1, width - 2, height - 2);

			// 内框
			graphics.setClip(x + 2, y + 3, width - 4, height - 5);
			graphics.setColor(2);
			graphics.fillRect(x + 2, y + 3, width - 4, height - 5);

			graphics.setClip(x + 3, y + 4, width - 6, height - 7);
			graphics.setColor(5061169);
			graphics.fillRect(x + 3, y + 4, width - 6, height - 7);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			// dialogCornerA goes on the top-left corner and dialogCornerB, anchored bottom-left,
			// on the bottom-left corner; the right-hand corners are drawn through drawClippedImage
			// with Sprite.TRANS_MIRROR.
			graphics.drawImage(MathUtil.dialogCornerA, x, y, 0);
			graphics.drawImage(MathUtil.dialogCornerB, x, y + height, 36);

			ImageUtil.drawClippedImage(graphics, MathUtil.dialogCornerA, 0, 0, MathUtil.dialogCornerA.getWidth(),
					MathUtil.dialogCornerA.getHeight(), x + width - MathUtil.dialogCornerA.getWidth(), y,
					Sprite.TRANS_MIRROR);
			ImageUtil.drawClippedImage(graphics, MathUtil.dialogCornerB, 0, 0, MathUtil.dialogCornerB.getWidth(),
					MathUtil.dialogCornerB.getHeight(), x + width - MathUtil.dialogCornerB.getWidth(),
					y + height - MathUtil.dialogCornerB.getHeight(), Sprite.TRANS_MIRROR);

			// The clip is reset to the whole screen so the menu text and corner icons are not cut
			// off by the last frame clip.
			graphics.setClip(0, 0, screenWidth, screenHeight);

			// The three rows are spaced one lineHeight apart, starting 10 pixels below the top of
			// the box.
			String[] menuItems = { "Tiếp tục", "Trợ giúp", "Menu chính" };

			graphics.setColor(10916732);
			graphics.drawString(menuItems[0], screenWidth >> 1, y + 10, 17);
			graphics.drawString(menuItems[1], screenWidth >> 1, y + 10 + lineHeight, 17);
			graphics.drawString(menuItems[2], screenWidth >> 1, y + 10 + (lineHeight << 1), 17);

			// The entry at menuCursor is drawn again in the highlight colour over its normal text.
			graphics.setColor(13359316);
			graphics.drawString(menuItems[menuCursor], screenWidth >> 1, y + 10 + lineHeight * menuCursor, 17);
			// The corner images are drawn last so they sit above the dimming layer.
			graphics.drawImage(MathUtil.softLeftImage, 0, screenHeight - MathUtil.softLeftImage.getHeight(), 0);
			graphics.drawImage(MathUtil.softRightImage, screenWidth - MathUtil.softRightImage.getWidth(),
					screenHeight - MathUtil.softRightImage.getHeight(), 0);
		}

	}

	// Key codes passed to consumeKey/consumeKeyAndClear are the game's own codes.
	public final void run() {
		// Each pass is one tick; the time taken at its start is used at the end to work out how
		// long to sleep.
		while (this.gameThread == Thread.currentThread()) {
			Unit unit = null;
			long now = BattleCanvas.currentTime();
			// dropCount counts down one per tick to 0, and enemies can only start an encounter
			// once it has reached 0.
			if (BattleCanvas.encounterCooldown > 0)
				BattleCanvas.encounterCooldown--;
			// Wraps at 10000 so that the counter stays small; it counts ticks across every mode,
			// including paused ones.
			if (++tickCount >= 10000)
				tickCount = 0;
			if (helpOpen) {
				// Codes 10 and 4 are treated as the same key; the page index helpTab steps back,
				// wrapping from 0 to 2, and the scroll position restarts at the top of the new
				// page.
				if (consumeKeyAndClear(10)||consumeKeyAndClear(4)) {
					listOffset = 0;
					helpTab--;
					if (helpTab < 0)
						helpTab = 2;
				}
				// Steps the page forward with a wrap from 2 back to 0, so the overlay always shows
				// one of three pages.
				if (consumeKeyAndClear(12)||consumeKeyAndClear(6)) {
					listOffset = 0;
					helpTab++;
					if (helpTab > 2)
						helpTab = 0;
				}
				// Scrolls up by one row, never above row 0.
				if (consumeKeyAndClear(11)||consumeKeyAndClear(2)) {
					listOffset--;
					if (listOffset < 0)
						listOffset = 0;
				}
				// Scrolls down by one row; the limit is set so the last page of visibleRows rows
				// still fills the view.
				if (consumeKeyAndClear(13)||consumeKeyAndClear(8)) {
					listOffset++;
					if (listOffset > controlTexts.length - visibleRows)
						listOffset = controlTexts.length - visibleRows;
				}

				// Closing the overlay resets its page and scroll position and leaves the
				// battle-end menu cursor on entry 1.
				if (consumeKeyAndClear(18)) {
					helpOpen = false;
					helpTab = 0;
					menuCursor=1;
					listOffset = 0;
				}
			} 
			else if (battleEnded) {
				// Confirm applies the highlighted entry through updateState; code 18 instead
				// forces entry 0 before applying it, and each handled key clears the buffered keys
				// so a single press counts once.
				if(consumeKeyAndClear(17)||isConfirmPressed())
				{
					updateState();
					clearKeys();
				}
				else if(consumeKeyAndClear(18))
				{
					menuCursor = 0;
					updateState();
					clearKeys();
				}
				else if(consumeKeyAndClear(11)||consumeKeyAndClear(2))
				{
					// The menu has three entries, 0 to 2, and the cursor wraps at both ends.
					menuCursor--;
					if(menuCursor<0)
						menuCursor=2;
					clearKeys();
				}
				else if(consumeKeyAndClear(13)||consumeKeyAndClear(8))
				{
					menuCursor++;
					if(menuCursor>2)
						menuCursor=0;
					clearKeys();
				}
			} 
			else if (!active) {
				// Only state 7 runs world logic; in every other state the tick still repaints and
				// sleeps.
				switch (state) {

				// showingChapterText blocks all world play while it is set.
				case 7: {
					if (!showingChapterText) {
						if (actionMode > 0) {
							switch (actionMode) {
							// averageLevel at -1 marks that it has not been computed yet, so the
							// average and the saved display stats are worked out only once per
							// battle rather than on every tick.
							case 6: {
								if (BattleCanvas.getInstance().averageLevel == -1) {

									BattleCanvas.getInstance().computeAverageLevel();
									BattleCanvas.getInstance().saveOldLevels();

								}
								break;
							}
							// Battle tick: every party member gets battleTick, then each active
							// unit's stun, hit and cast timers and its skill cooldowns drop by one
							// and stop at 0, before BattleCanvas.updateState runs for the tick.
							case 5: {
								int i = 0, j = 0;
								for (i = 0; i < actors.length; i++)
									actors[i].battleTick();
								for (i = 0; i < BattleCanvas.enemies.length; i++) {
									if ((unit = BattleCanvas.enemies[i]).active) {
										if (unit.stunTimer > 0)
											unit.stunTimer--;
										if (unit.hitTimer > 0)
											unit.hitTimer--;
										if (unit.castTimer > 0)
											unit.castTimer--;
										for (j = 0; j < unit.skillCooldowns.length; j++)
											if (unit.skillCooldowns[j] > 0)
												unit.skillCooldowns[j]--;
										switch (unit.getMode()) {
										// A ready unit in mode 7 moves to mode 4; a status value
										// of -1 is turned into 0 first, so mode 4 never starts
										// with that value at -1.
										case 7: {
											if (unit.cycleDone) {
												if (unit.statusTimers[Unit2.FACE_UP] == -1)
													unit.statusTimers[Unit2.FACE_UP] = 0;
												unit.setMode((byte) 4);
											}
											break;
										}
										// A ready unit in mode 13 is dropped from later battle
										// ticks by clearing active.
										case 13: {
											if (unit.cycleDone)
												unit.active = false;
											break;
										}
										default:
											break;
										}
									}
								}
								BattleCanvas.getInstance().updateState();
								break;
							}
							case 9: {
								BattleCanvas.getInstance().updateStage();
								break;
							}
							default: {
							}
							}
						} 
						else if (dialogOpen) {
							// While a dialog is open the HUD handles the tick and nothing in the
							// world moves.
							hud.turnDialogPage();
						} 
						else {
							// Key 18 starts the busy sequence only when no sequence, camera
							// panning or fired script is in progress and counters[0] is below 38;
							// it resets the HUD timer, plays sound 99 and puts every party member
							// into mode 4.
							if (!busy && !mapOpen && !scriptPlaying && state==7 &&counters[0]<(38)&&consumeKeyAndClear(18)) {
								busy = true;
								hud.menuTicks = 0;
								MathUtil.playSound((byte) 99);
								short i = 0;
								for (i = 0; i < actors.length; i++) {
									actors[i].setMode((byte) 4);
									actors[i].pickAnimation();
								}
							}
							// Once busy, the HUD renders every tick and world play stays suspended
							// until other code clears busy.
							if (busy) {
								hud.runCharacterMenu();
							} 
							else {
								// Code 17 opens the battle-end menu at entry 0 unless hideHud is
								// set.
								if(consumeKeyAndClear(17)&&!hideHud)
								{
									menuCursor=0;
									battleEnded = true;
									clearKeys();
								}
								else 
								{
									if(mapOpen)
									{
										// Each press of these codes pans the camera 13 units; the
										// axis and sign follow the same key pairs the overlay
										// uses.
										if(consumeKey(11)||consumeKey(2))TileMap.getInstance().moveCamera(0, -13);
										else if(consumeKey(13)||consumeKey(8))TileMap.getInstance().moveCamera(0, 13);
										else if(consumeKey(10)||consumeKey(4))TileMap.getInstance().moveCamera(-13, 0);
										else if(consumeKey(12)||consumeKey(6))TileMap.getInstance().moveCamera(13, 0);
										else if(consumeKeyAndClear(18)||consumeKeyAndClear(16)||isConfirmPressed())
										{
											mapOpen=false;
											clearKeys();
										}
										
									}
									else
									{
										// A fired script freezes the world: the tick only keeps
										// the draw order up to date.
										if (scriptPlaying) {
											sortDrawables();
										} 
										else {
											// Enemies are scanned from the last index down, and
											// the scan stops as soon as one of them starts an
											// encounter, so at most one enemy can trigger it per
											// tick.
											if (enemyCount > 0) {
												for (int i = enemyCount
														- 1; i >= 0; i--) {
													Unit enemy = null;
													// Only units flagged onMap and in mode 1 move or
													// react.
													if ((enemy = mapEnemies[i]).onMap) {
														switch (enemy.getMode()) {
														case 1: {
															
															// chaseDelay is a per-unit delay; the unit checks the
															// player's distance only when it is already 0, so
															// after a reset it waits 30 ticks.
															if(enemy.chaseDelay>0)enemy.chaseDelay--;
															else
															{
																// An encounter needs the unit within 24 px
																// horizontally and 14 px vertically of the active
																// actor and no drop delay left; otherwise, within 50
																// px on both axes, a unit that is not already
																// chasing or returning starts chasing with a new
																// step count.
																int posX=activeActor.posX,posY=activeActor.posY;
																if (Math.abs(posX - enemy.posX) <= 24
																		&& Math.abs(posY - enemy.posY) <= 14 && BattleCanvas.encounterCooldown==0) {
																	enemy
																			.setMode((byte) 100);
																	actionMode = 1;
																} 
																else if(enemy.routeMode!=4&&enemy.routeMode!=3&&Math.abs(posX-enemy.posX)<=50&&Math.abs(posY-enemy.posY)<=50)
																{
																	enemy.routeMode=3;
																	enemy.stepCount=0;
																	enemy.pickAnimation();
																}
															}
															// If getMode no longer reports 1 (for example after
															// the encounter switch to mode 100), the unit gets
															// chaseDelay 30 and mode 1 back and skips movement for
															// this tick.
															if(enemy.getMode()!=1)
															{
																enemy.chaseDelay=30;
																enemy.setMode((byte) 1);
																break;
															}
															// routeMode is the patrol cycle: 1 waits, 2 walks
															// straight to a route point, 3 chases the active
															// actor along a path, 4 walks back along a path to
															// the route point.
															switch(enemy.routeMode)
															{
																case 1:
																{
																	// After 3 waiting ticks the unit picks one of its
																	// three route points at random and starts walking;
																	// it only picks a new animation when the chosen slot
																	// changed.
																	enemy.waitCount++;
																	if(enemy.waitCount>=3)
																	{
																		enemy.waitCount=0;
																		enemy.routeMode=2;
																		byte oldSlot = enemy.pathSlot;
																		enemy.pathSlot=(byte) (ImageUtil.nextRandom()%3);
																		if(oldSlot!=enemy.pathSlot)
																		{
																			enemy.pickAnimation();
																		}
																	}
																	break;
																}
																case 2:
																{
																	// Reaching the route point exactly ends the walk;
																	// this exact test relies on the one-pixel snap
																	// further down, because truncated steps can stop
																	// just short of the target.
																	if(enemy.posX==enemy.route[enemy.pathSlot][0]&&enemy.posY==enemy.route[enemy.pathSlot][1])
																	{
																		enemy.routeMode=1;
																		enemy.waitCount=0;
																		enemy.pickAnimation();
																	}
																	else
																	{
																		// The step length is the remaining distance capped
																		// at Unit2.MAX_STEPS[speedRow][0], so the unit never
																		// overshoots; MathTable.angle takes the y difference
																		// first, and each trig value is multiplied by that
																		// length and divided by 4096.
																		int distance=MathTable.sqrt((enemy.route[enemy.pathSlot][0]-enemy.posX)*(enemy.route[enemy.pathSlot][0]-enemy.posX)+(enemy.route[enemy.pathSlot][1]-enemy.posY)*(enemy.route[enemy.pathSlot][1]-enemy.posY));
																		if(distance>Unit2.MAX_STEPS[enemy.speedRow][0])	distance=Unit2.MAX_STEPS[enemy.speedRow][0];	
																		int degrees=MathTable.angle(enemy.route[enemy.pathSlot][1]-enemy.posY, enemy.route[enemy.pathSlot][0]-enemy.posX);
																		int moveX=distance*MathTable.cos(degrees*25736/360)/4096;
																		// The y step takes the opposite sign of the sine
																		// term, unlike the x step.
																		int moveY=-distance*MathTable.sin(degrees*25736/360)/4096;
																		byte oldDirection=enemy.direction;
																		// steerToward may change the facing, and the
																		// animation is replaced only when it actually did.
																		enemy.steerToward(moveX, moveY);
																		if(oldDirection!=enemy.direction)
																		{
																			enemy.pickAnimation();
																		}
																		enemy.moveStep((short)moveX, (short) moveY);
																		// Within one pixel on both axes the position snaps
																		// onto the target so the equality test above can
																		// succeed; for example 99,50 against a target of
																		// 100,50 becomes 100,50.
																		if(Math.abs(enemy.posX-enemy.route[enemy.pathSlot][0])<=1&&Math.abs(enemy.posY-enemy.route[enemy.pathSlot][1])<=1)
																		{
																			enemy.posX=enemy.route[enemy.pathSlot][0];
																			enemy.posY=enemy.route[enemy.pathSlot][1];
																		}
																		// Keeps the unit's tile coordinates in step with its
																		// new pixel position, which later path searches and
																		// checks read.
																		enemy.syncTile();
																	}
																	break;
																}
																case 3:
																{
																	// A chase lasts 50 steps and then the unit switches
																	// to returning to its route point (mode 4) with a
																	// fresh step count.
																	if(enemy.stepCount>=50)
																	{
																		enemy.stepCount=0;
																		enemy.routeMode=4;
																	}
																	else
																	{
																		// The path to the active actor is re-planned every
																		// 10 steps, and also when the current path has been
																		// walked to its end, so the chase follows a moving
																		// target.
																		if(enemy.stepCount%10==0||enemy.pathIndex>=enemy.pathTable.length)
																		{
																			enemy.pathTable=instance.pathFinder.findPath(enemy.tileX, enemy.tileY,activeActor.tileX, activeActor.tileY);
																			enemy.pathIndex=0;
																		}
																			enemy.stepCount++;
																		// An empty path means no route was found; the unit
																		// stays in place but keeps counting steps, so it
																		// still gives up after 50.
																		if(enemy.pathTable.length==0)
																		{
																			enemy.pathIndex=0;
																		}
																		else
																		{
																			// Path nodes are tile coordinates; times 24 plus 12
																			// aims at the centre of a 24-pixel tile, so tile 3,5
																			// becomes pixel 84,132.
																			int nextX=enemy.pathTable[enemy.pathIndex][0]*24+12;
																			int nextY=enemy.pathTable[enemy.pathIndex][1]*24+12;
																			int distance=MathTable.sqrt((nextX-enemy.posX)*(nextX-enemy.posX)+(nextY-enemy.posY)*(nextY-enemy.posY));
																			if(distance>Unit2.MAX_STEPS[enemy.speedRow][0])	distance=Unit2.MAX_STEPS[enemy.speedRow][0];	
																			int degrees=MathTable.angle(nextY-enemy.posY, nextX-enemy.posX);
																			int moveX=distance*MathTable.cos(degrees*25736/360)/4096;
																			int moveY=-distance*MathTable.sin(degrees*25736/360)/4096;
																			byte oldDirection=enemy.direction;
																			enemy.steerToward(moveX, moveY);
																			if(oldDirection!=enemy.direction)
																			{
																				enemy.pickAnimation();
																			}
																			enemy.moveStep((short)moveX, (short) moveY);
																			// Landing on a node moves the unit on to the next
																			// one; running past the end triggers a re-plan at
																			// the next tick.
																			if(Math.abs(enemy.posX-nextX)<=1&&Math.abs(enemy.posY-nextY)<=1)
																			{
																				enemy.posX=nextX;
																				enemy.posY=nextY;
																				enemy.pathIndex+=1;
																			}
																			enemy.syncTile();
																		}
																	}
																	break;
																}
																case 4:
																{
																	// The return path is planned only once, when
																	// stepCount is 0; stepCount then goes to 1 so later
																	// ticks follow the stored path.
																	if(enemy.stepCount==0)
																	{
																		enemy.stepCount++;
																		InputState finder=instance.pathFinder;
																		int fromX=enemy.tileX;
																		int fromY=enemy.tileY;
																		TileMap.getInstance();
																		// The route point is given in pixels, so it goes
																		// through pixelToTile for x and pixelToCell for y
																		// before the path search.
																		int targetX=TileMap.pixelToTile(enemy.route[enemy.pathSlot][0]);
																		TileMap.getInstance();
																		enemy.pathTable=finder.findPath(fromX, fromY,targetX, TileMap.pixelToCell(enemy.route[enemy.pathSlot][1]));
																		enemy.pathIndex=0;
																	}
																	// No route home resets stepCount to 0, so the path
																	// search runs again on the next tick.
																	if(enemy.pathTable.length==0)
																	{
																		enemy.pathIndex=0;
																		enemy.stepCount=0;
																	}
																	else
																	{
																		int nextX=enemy.pathTable[enemy.pathIndex][0]*24+12;
																		int nextY=enemy.pathTable[enemy.pathIndex][1]*24+12;
																		int distance=MathTable.sqrt((nextX-enemy.posX)*(nextX-enemy.posX)+(nextY-enemy.posY)*(nextY-enemy.posY));
																		if(distance>Unit2.MAX_STEPS[enemy.speedRow][0])	distance=Unit2.MAX_STEPS[enemy.speedRow][0];	
																		int degrees=MathTable.angle(nextY-enemy.posY, nextX-enemy.posX);
																		int moveX=distance*MathTable.cos(degrees*25736/360)/4096;
																		int moveY=-distance*MathTable.sin(degrees*25736/360)/4096;
																		byte oldDirection=enemy.direction;
																		enemy.steerToward(moveX, moveY);
																		if(oldDirection!=enemy.direction)
																		{
																			enemy.pickAnimation();
																		}
																		enemy.moveStep((short)moveX, (short) moveY);
																		if(Math.abs(enemy.posX-nextX)<=1&&Math.abs(enemy.posY-nextY)<=1)
																		{
																			enemy.posX=nextX;
																			enemy.posY=nextY;
																			enemy.pathIndex+=1;
																			// Reaching the last node ends the return, and the
																			// unit goes back to waiting at its route point (mode
																			// 1).
																			if(enemy.pathIndex>=enemy.pathTable.length)
																			{
																				enemy.pathIndex=0;
																				enemy.stepCount=0;
																				enemy.routeMode=1;
																				enemy.waitCount=0;
																				enemy.pickAnimation();
																			}
																		}
																		enemy.syncTile();
																	}
																	break;
																}
																default:
																	break;
															}
															
															break;
														}
														default:
															break;
														}
													}
													// The encounter hands the tick to battle setup:
													// selectedIndex records which unit triggered it, and
													// the remaining enemies are not processed.
													if(actionMode==1)
													{
														selectedIndex=i;

														break;
													}
												}
											}
											// Allies patrol between two waypoints and, unlike
											// enemies, never chase or start encounters.
											if (allyCount > 0) {
												for (int i = allyCount
														- 1; i >= 0; i--) {
													NpcSprite ally = null;
													if ((ally = allies[i]).onMap) {
														switch (ally.getMode()) {
														case 1: {
															switch(ally.routeMode)
															{
																case 1:
																{
																	ally.waitCount++;
																	if(ally.waitCount>=3)
																	{
																		ally.waitCount=0;
																		ally.routeMode=2;
																		byte oldWaypoint = ally.waypointIndex;
																		// After 3 waiting ticks the ally picks waypoint 0 or
																		// 1 at random; the animation only changes when the
																		// choice differs from the previous one.
																		ally.waypointIndex=(byte) (ImageUtil.nextRandom()%2);
																		if(oldWaypoint!=ally.waypointIndex)
																		{
																			ally.pickAnimation();
																		}
																	}
																	break;
																}
																case 2:
																{
																	if(ally.posX==ally.waypoints[ally.waypointIndex][0]&&ally.posY==ally.waypoints[ally.waypointIndex][1])
																	{
																		ally.routeMode=1;
																		ally.waitCount=0;
																		ally.pickAnimation();
																	}
																	else
																	{
																		int distance=MathTable.sqrt((ally.waypoints[ally.waypointIndex][0]-ally.posX)*(ally.waypoints[ally.waypointIndex][0]-ally.posX)+(ally.waypoints[ally.waypointIndex][1]-ally.posY)*(ally.waypoints[ally.waypointIndex][1]-ally.posY));
																		if(distance>Unit2.MAX_STEPS[ally.speedRow][0])	distance=Unit2.MAX_STEPS[ally.speedRow][0];	
																		int degrees=MathTable.angle(ally.waypoints[ally.waypointIndex][1]-ally.posY, ally.waypoints[ally.waypointIndex][0]-ally.posX);
																		int moveX=distance*MathTable.cos(degrees*25736/360)/4096;
																		int moveY=-distance*MathTable.sin(degrees*25736/360)/4096;
																		byte oldDirection=ally.direction;
																		ally.steerToward(moveX, moveY);
																		if(oldDirection!=ally.direction)
																		{
																			ally.pickAnimation();
																		}
																		// The float-free step is cut to shorts because
																		// allowedStep and stepInDirection take short
																		// amounts.
																		short stepY=(short) moveY;
																		short stepX=(short) moveX;
																		// how far the sprite may actually move along each axis
																		short[] allowed={0, 0};
																		// Direction codes as the code passes them: 2 for
																		// positive y, 0 for negative y, 1 for positive x, 3
																		// for negative x, each with a positive magnitude and
																		// the sign put back on the result.
																		if(stepX==0)
																		{
																			if(stepY>0)allowed[1]=ally.allowedStep(stepY, (byte) 2);
																			else if(stepY<0)allowed[1]=(short) -ally.allowedStep((short) -stepY, (byte) 0);
																		}
																		else if(stepY==0)
																		{
																			if(stepX>0)allowed[0]=ally.allowedStep(stepX, (byte) 1);
																			else if(stepX<0)allowed[0]=(short) -ally.allowedStep((short) -stepX, (byte) 3);
																		}
																		else if(Math.abs(stepX)<=Math.abs(stepY))
																		{
																			// With both axes moving, the smaller one is tried
																			// first; for stepX 3 and stepY -5, x is checked with
																			// code 1 for 3, then y with code 0 for 5.
																			if(stepX>0)allowed[0]=ally.allowedStep(stepX, (byte) 1);
																			else if(stepX<0)allowed[0]=(short) -ally.allowedStep((short) -stepX, (byte) 3);
																			if(stepY>0)allowed[1]=ally.allowedStep(stepY, (byte) 2);
																			else if(stepY<0)allowed[1]=(short) -ally.allowedStep((short) -stepY, (byte) 0);
																		}
																		else
																		{
																			if(stepY>0)allowed[1]=ally.allowedStep(stepY, (byte) 2);
																			else if(stepY<0)allowed[1]=(short) -ally.allowedStep((short) -stepY, (byte) 0);
																			if(stepX>0)allowed[0]=ally.allowedStep(stepX, (byte) 1);
																			else if(stepX<0)allowed[0]=(short) -ally.allowedStep((short) -stepX, (byte) 3);
																		}
																		// Only when both axes are allowed in full does the
																		// move go through stepInDirection, in the same axis
																		// order as the check.
																		if(allowed[0]==stepX&&allowed[1]==stepY)
																		{
																			if(stepX==0)
																			{
																				if(stepY>0)ally.stepInDirection(stepY, (byte) 2);
																				else if(stepY<0)ally.stepInDirection((short) -stepY, (byte) 0);
																			}
																			else if(stepY==0)
																			{
																				if(stepX>0)ally.stepInDirection(stepX, (byte) 1);
																				else if(stepX<0)ally.stepInDirection((short) -stepX, (byte) 3);
																			}
																			else if(Math.abs(stepX)<=Math.abs(stepY))
																			{
																				if(stepX>0)ally.stepInDirection(stepX, (byte) 1);
																				else if(stepX<0)ally.stepInDirection((short) -stepX, (byte) 3);
																				if(stepY>0)ally.stepInDirection(stepY, (byte) 2);
																				else if(stepY<0)ally.stepInDirection((short) -stepY, (byte) 0);
																			}
																			else
																			{
																				if(stepY>0)ally.stepInDirection(stepY, (byte) 2);
																				else if(stepY<0)ally.stepInDirection((short) -stepY, (byte) 0);
																				if(stepX>0)ally.stepInDirection(stepX, (byte) 1);
																				else if(stepX<0)ally.stepInDirection((short) -stepX, (byte) 3);
																			}
																		}
																		else
																		{
																			// A partly blocked move adds just the allowed
																			// amounts straight to the position, so the ally
																			// slides along whatever stopped it.
																			ally.posX+=allowed[0];
																			ally.posY+=allowed[1];
																		}
																		// The same one-pixel snap as for enemies, so the
																		// exact waypoint test can end the walk.
																		if(Math.abs(ally.posX-ally.waypoints[ally.waypointIndex][0])<=1&&Math.abs(ally.posY-ally.waypoints[ally.waypointIndex][1])<=1)
																		{
																			ally.posX=ally.waypoints[ally.waypointIndex][0];
																			ally.posY=ally.waypoints[ally.waypointIndex][1];
																		}
																		ally.syncTile();
																	}
																	break;
																}
																default:
																	break;
															}
															break;
														}
														default:
															break;
														}
													}
												}
											}
											// Every party member updates each tick, not only the
											// active one.
											for (int i = actors.length - 1; i >= 0; i--) {
												if (actors[i] != null) {
													actors[i].update();
												}
											}
											// The cursor follows the active actor after it has
											// moved this tick.
											cursorX=activeActor.posX;
											cursorY=activeActor.posY;
											if (fixedCount > 0) {
												for (int i = fixedCount
														- 1; i >= 0; i--)
													fixedSprites[i].update();
											}
											// Trigger scripts run only while no script has fired;
											// normally the pass covers scripts auxCount-1 down
											// to 0, and when isRunning is set it covers the rest
											// of the array instead.
											if (scripts != null
													&& !scriptPlaying) {
												int startIdx = auxCount - 1;
												short endIdx = 0;
												if (isRunning) {
													startIdx = scripts.length - 1;
													endIdx = auxCount;
												}
												for (int scriptIndex = startIdx; scriptIndex >= endIdx; scriptIndex--)
													if (scripts[scriptIndex].script[0][0] < 0
															|| counters[scripts[scriptIndex].script[0][0]] == scripts[scriptIndex].script[0][1]) {
														scripts[scriptIndex]
																.rewind();
														boolean fired = false;
														// A row whose column 2 is 2 fires straight away,
														// with the position moved two rows on and no area
														// check.
														switch (scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][2]) {
														case 2:
															scripts[scriptIndex].scriptPos += 2;
															fired = true;
															break;
														default:
															// Otherwise the next row holds a trigger area, its
															// type in column 0.
															scripts[scriptIndex].scriptPos++;
															boolean inArea = false;
															// trigger area check against the active actor
															switch (scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][0]) {
															// Type 0 matches wherever the active actor stands.
															case 0:
																inArea = true;
																break;
															case 1:
																// Type 1 holds groups of four values read from the
																// end of the row: start row, start column, row span
																// and column span in tiles; any group containing the
																// actor's tile matches, so a row of length 5 has
																// exactly one group.
																for (int i = scripts[scriptIndex].script[scripts[scriptIndex].scriptPos].length - 1; i >= 2; i -= 4)
																	if (activeActor.tileY >= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i - 3]
																			&& activeActor.tileY <= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i
																					- 3]
																					+ scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i
																							- 1]
																			&& activeActor.tileX >= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i
																					- 2]
																			&& activeActor.tileX <= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i
																					- 2]
																					+ scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i]) {
																		inArea = true;
																		break;
																	}
																break;
															case 2:
																// Type 2 is a circle in pixels: centre at columns 1
																// and 2 and radius at column 3, measured to the
																// actor's pixel position.
																int distance = MathTable.sqrt(
																				(activeActor.posX - scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1])
																						* (activeActor.posX - scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1])
																						+ (activeActor.posY - scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][2])
																						* (activeActor.posY - scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][2]));
																if (distance <= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][3])
																	inArea = true;
																break;
															case 3:
																// Type 3 lists exact tiles as tileY/tileX pairs read
																// from the end of the row.
																for (int i = scripts[scriptIndex].script[scripts[scriptIndex].scriptPos].length - 1; i >= 2; i -= 2)
																	if (activeActor.tileY == scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i - 1]
																			&& activeActor.tileX == scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i]) {
																		inArea = true;
																		break;
																	}
																break;
															case 4:
																// Type 4 is the pixel version of type 1, except that
																// x comes before y: start x, start y, width and
																// height.
																for (int i = scripts[scriptIndex].script[scripts[scriptIndex].scriptPos].length - 1; i >= 2; i -= 4)
																	if (activeActor.posX >= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i - 3]
																			&& activeActor.posX <= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i
																					- 3]
																					+ scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i
																							- 1]
																			&& activeActor.posY >= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i
																					- 2]
																			&& activeActor.posY <= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i
																					- 2]
																					+ scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i]) {
																		inArea = true;
																		break;
																	}
																break;
															default:
																break;
															}
															if (inArea) {
																scripts[scriptIndex].scriptPos++;
																// After a matching area, a row starting with -100
																// fires the script without conditions.
																if (scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][0] == -100) {
																	scripts[scriptIndex].scriptPos++;
																	fired = true;
																	break;
																}
																// Otherwise that row's first value is the number of
																// condition rows that follow; they are checked in
																// order and checking stops at the first failure.
																int count = scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][0];
																boolean conditionsMet = true;
																scripts[scriptIndex].scriptPos++;
																
																// every listed condition must hold
																for (int condition = 0; condition < count; condition++) {
																	switch (scripts[scriptIndex]
																			.script[scripts[scriptIndex].scriptPos][0]) {
																	case 0: {
																		// Condition 0: the party member whose state equals
																		// column 1 must be in mode 20; a negative value
																		// checks the active actor instead, and when no
																		// member matches, the condition passes.
																		if (scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1] < 0 && activeActor.getMode() != 20) {
																			conditionsMet = false;
																			break;
																		}
																		for (int i = actors.length - 1; i >= 0; i--)
																			if (actors[i].state == scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1]) {
																				if (actors[i].getMode() != 20)
																					conditionsMet = false;
																				break;
																			}
																		break;
																	}
																	case 1: {
																		// Condition 1: counters[column 1] must lie inside at
																		// least one inclusive low/high pair from column 2
																		// on; for pairs 0,2 and 5,9 a counter of 6 passes
																		// and 3 fails.
																		short counterValue = instance.counters[scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1]];
																		boolean inRange = false;
																		for (int i = 2; i < scripts[scriptIndex].script[scripts[scriptIndex].scriptPos].length; i += 2)
																			if (counterValue >= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i] && counterValue <= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i + 1]) {
																				inRange = true;
																				break;
																			}
																		if (!inRange)
																			conditionsMet = false;
																		break;
																	}
																	case 2: {
																		// Condition 2 compares Layer.getThingValue(column 1,
																		// column 2) with column 3 and may also require a
																		// visible fixed sprite; kinds 0, 4 and 6 skip the
																		// value and always need visibility, while kinds 1
																		// and 9 need the value and visibility only when
																		// column 4 is 1.
																		int checkVisibility = 0;
																		switch (scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1]) {
																		case 0:
																		case 4:
																		case 6:
																			checkVisibility = 1;
																			break;
																		case 1:
																		case 9:
																			if (Layer.getThingValue(
																					scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1],
																							scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][2]) != scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][3]) {
																				conditionsMet = false;
																				break;
																			} else if (scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][4] == 1)
																				checkVisibility = 1;
																			break;
																		case 7:
																			// Kind 7 checks the layer value when column 4 is 0
																			// and otherwise only visibility.
																			if (scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][4] == 0) {
																				if (Layer.getThingValue(
																						scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1],
																						scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][2]) != scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][3]) {
																					conditionsMet = false;
																					break;
																				}
																			} else
																				checkVisibility = 1;
																			break;
																		default:if (Layer
																				.getThingValue(
																				scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1],
																						scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][2]) != scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][3]) {
																			conditionsMet = false;
																			break;
																		}
																		}
																		if (conditionsMet) {
																			// The visibility check stops at the first fixed
																			// sprite whose state and slot match columns 1 and 2;
																			// if none matches, the condition passes.
																			if (checkVisibility == 1)
																				for (int i = instance.fixedSprites.length - 1; i >= 0; i--)
																					if (instance.fixedSprites[i].state == scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1]
																							&& instance.fixedSprites[i].slot == scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][2]) {
																						if (!instance.fixedSprites[i]
																								.isVisible())
																							conditionsMet = false;
																						break;
																					}
																		}
																		break;
																	}
																	case 3:
																		// Condition 3 passes only when the portal row given
																		// in column 1 has cooldown 0.
																		if (instance.exitTable[scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1]][10] > 0)
																			conditionsMet = false;
																		break;
																	case 4:
																		// Condition 4 reads DataTable.getCount(column 1):
																		// with column 2 at 0 the count must be 0, otherwise
																		// it must be at least column 2, so a required 3
																		// passes with a count of 3 or more.
																		if (scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][2] == 0
																				&& DataTable
																						.getInstance()
																						.getCount(
																								scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1]) != 0)
																			conditionsMet = false;
																		else if (scripts[scriptIndex]
																				.script[scripts[scriptIndex].scriptPos][2] > DataTable
																				.getInstance()
																				.getCount(
																						scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1]))
																			conditionsMet = false;
																		break;
																	case 5: {
																		// Condition 5 looks up an entity by columns 1 and 2;
																		// the value -99 requires it off the map, 99 requires
																		// it on the map, and any other value does not check it.
																		Unit2 target = findEntity(
																				scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1],
																				scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][2]);
																		switch (scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][3]) {
																		case -99:
																			if (target.onMap)
																				conditionsMet = false;
																			break;
																		case 99:
																			if (!target.onMap)
																				conditionsMet = false;
																			break;
																		default:
																			break;
																		}
																		break;
																	}
																	case 6:
																		// Condition 6 requires the active actor's state to
																		// equal column 1.
																		if (scripts[scriptIndex]
																				.script[scripts[scriptIndex].scriptPos][1] != activeActor.state)
																			conditionsMet = false;
																		break;
																	case 7: {
																		// Condition 7 is the inverse of condition 1: the
																		// counter must fall outside every pair.
																		short counterValue = instance.counters[scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][1]];
																		boolean outsideAll = true;
																		for (int i = 2; i < scripts[scriptIndex].script[scripts[scriptIndex].scriptPos].length; i += 2)
																			if (counterValue >= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i] && counterValue <= scripts[scriptIndex].script[scripts[scriptIndex].scriptPos][i + 1]) {
																				outsideAll = false;
																				break;
																			}
																		if (!outsideAll)
																			conditionsMet = false;
																		break;
																	}
																	default:
																		break;
																	}
																	// A failed condition leaves conditionsMet false, so the
																	// script does not fire on this tick.
																	if (!conditionsMet)
																		break;
																	scripts[scriptIndex].scriptPos++;
																}

																// All conditions held, so the position moves past
																// the last condition row to the script's actions.
																if (conditionsMet) {
																	scripts[scriptIndex]
																			.scriptPos++;
																	fired = true;
																}
															}
														}
														// Firing freezes the world for the following ticks,
														// records which animation fired in playingScript and
														// clears the active actor's needsDraw and flagged
														// marks; only one script can fire per tick.
														if (fired) {
															scriptPlaying = true;
															playingScript = (short) scriptIndex;
															activeActor.needsDraw = false;
															activeActor.flagged = false;
															break;
														}
													}
											}
											// Portals are checked only when no script fired and
											// isRunning was not set.
											if (!scriptPlaying && !isRunning) {
												if (exitTable != null)
													for (int i = exitTable.length
															- 1; i >= 0; i--) {
														// A portal in cooldown loses one tick and cannot
														// fire in the same pass.
														if (exitTable[i][10] > 0)
															exitTable[i][10]--;
														else {
															// Standing on any of the row's three entry tiles
															// moves the actor to the destination tile at columns
															// 7 and 8 in mode 0, facing column 9, and sets
															// locationId from column 6; the break means only one
															// portal fires per tick.
															if (activeActor.tileY == exitTable[i][0]
																	&& activeActor.tileX == exitTable[i][1]) {
																// State 9 is not handled in run, so world play
																// pauses until other code sets the state back to 7.
																setState((byte) 9);
																activeActor.tileY = exitTable[i][7];
																activeActor.tileX = exitTable[i][8];
																activeActor
																		.setMode((byte) 0);
																activeActor
																		.setDirection((byte) exitTable[i][9]);
																activeActor
																		.pickAnimation();
																activeActor
																		.setTile(
																				activeActor.tileY,
																				activeActor.tileX);
																locationId = exitTable[i][6];
																break;
															} else if (activeActor.tileY == exitTable[i][2]
																	&& activeActor.tileX == exitTable[i][3]) {
																setState((byte) 9);
																activeActor.tileY = exitTable[i][7];
																activeActor.tileX = exitTable[i][8];
																activeActor
																		.setMode((byte) 0);
																activeActor
																		.setDirection((byte) exitTable[i][9]);
																activeActor
																		.pickAnimation();
																activeActor
																		.setTile(
																				activeActor.tileY,
																				activeActor.tileX);
																locationId = exitTable[i][6];
																break;
															} else if (activeActor.tileY == exitTable[i][4]
																	&& activeActor.tileX == exitTable[i][5]) {
																setState((byte) 9);
																activeActor.tileY = exitTable[i][7];
																activeActor.tileX = exitTable[i][8];
																activeActor
																		.setMode((byte) 0);
																activeActor
																		.setDirection((byte) exitTable[i][9]);
																activeActor
																		.pickAnimation();
																activeActor
																		.setTile(
																				activeActor.tileY,
																				activeActor.tileX);
																locationId = exitTable[i][6];
																break;
															}
														}
													}
											}
											 
											// Limits the widened script pass to a single tick.
											isRunning = false;
											// The view sync runs before sorting, after all
											// positions for this tick are final.
											syncView();
											sortDrawables();
											
											// Code 16 enters camera panning, starting the focus at
											// half the active actor's pixel position and clamped
											// by clampCamera.
											if(consumeKeyAndClear(16))
											{
												mapOpen=true;
												TileMap.getInstance().focusX=activeActor.posX>>1;
												TileMap.getInstance().focusY=activeActor.posY>>1;
												TileMap.getInstance().clampCamera();
												clearKeys();
											}
											// switch control to the next party member
											if(consumeKeyAndClear(0))
											{
												clearKeys();									
												// Switching needs more than one party member and an
												// active actor in mode 0, so it cannot interrupt
												// another mode.
												if(actors.length!=1&&activeActor.getMode()==0)
												{
													int nextIndex=0;
													// nextIndex ends as one past the active actor's index and
													// wraps to 0 past the end; with 3 members and the
													// active one at index 2, nextIndex goes to 3 and wraps to
													// 0. If no member matches, nextIndex equals the length, no
													// index equals it and no switch happens.
													for (int i = 0; i < actors.length; i++) {
														nextIndex++;
														if (activeActor.state==actors[i].state) {
															if (nextIndex > actors.length - 1)
																nextIndex = 0;
															break;
														}
													}
													// The next member takes over the old actor's
													// position, tile and facing in mode 0.
													for (int i = actors.length-1; i>=0; i--)
													{
														if(i==nextIndex)
														{
															actors[i].posX=activeActor.posX;
															actors[i].posY=activeActor.posY;
															actors[i].tileX=activeActor.tileX;
															actors[i].tileY=activeActor.tileY;
															actors[i].setDirection(activeActor.direction);
															actors[i].setMode((byte) 0);
															actors[i].pickAnimation();
															// dirty and onMap move from the old actor to the
															// new one, so only the controlled member carries
															// them.
															actors[i].dirty=true;
															actors[i].onMap=true;
															activeActor.dirty=false;
															activeActor.onMap=false;
															// The static activeActor changes here, so later
															// checks in this tick and the next tick's chase and
															// script checks use the new member.
															activeActor=actors[i];
															cursorX=activeActor.posX;
															cursorY=activeActor.posY;
															syncView();
															break;
														}
													}
												}
											}
										}																						
									}
								}
	
							}
						}
					}
					break;
				}
				default:
					break;
				}
			}
			// serviceRepaints blocks until the queued paint has run, so drawing time counts toward
			// the tick measured below.
			repaint();
			serviceRepaints();
			
			frameTime = BattleCanvas.currentTime() - now;
			try {
				// The tick lasts at least 80 ms: 30 ms of work leads to a 50 ms sleep, and 80 ms
				// or more means no sleep.
				if (frameTime < 80) {
					Thread.sleep(80 - frameTime);
				}
				// The post-increment means frameCycle counts 0 up to 7 and then resets: an old
				// value of 6 becomes 7, and an old value of 7 becomes 0.
				frameCycle = (frameCycle++) > 6 ? 0 : frameCycle;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Digit keys 0 to 9 (codes 48 to 57) set bits 0 to 9, '*' sets bit 15, '#' sets bit 16, and
	 * codes -6, -7 and -8 set bits 17, 18 and 20. Code -10 is ignored. For example, pressing '3'
	 * (51) sets 0x08, which is bit 3.
	 */
	protected final void keyPressed(int keyCode) {
		if (activeActor != null) {
			activeActor.hovered = false;
		}
		// Returning here also skips the game-action mapping and the copy into latchedKeys.
		if (keyCode == -10) {
			return;
		} else {
			switch (keyCode) {
			case -8:
				heldKeys |= 0x100000;
				break;
			case -7:
				heldKeys |= 0x40000;
				break;
			case -6:
				heldKeys |= 0x20000;
				break;
			case Canvas.KEY_POUND:
				heldKeys |= 0x10000;
				break;
			case Canvas.KEY_STAR:
				heldKeys |= 0x8000;
				break;
			case Canvas.KEY_NUM0:
				heldKeys |= 0x01;
				break;
			case Canvas.KEY_NUM1:
				heldKeys |= 0x02;
				break;
			case Canvas.KEY_NUM2:
				heldKeys |= 0x04;
				break;
			case Canvas.KEY_NUM3:
				heldKeys |= 0x08;
				break;
			case Canvas.KEY_NUM4:
				heldKeys |= 0x10;
				break;
			case Canvas.KEY_NUM5:
				heldKeys |= 0x20;
				break;
			case Canvas.KEY_NUM6:
				heldKeys |= 0x40;
				break;
			case Canvas.KEY_NUM7:
				heldKeys |= 0x80;
				break;
			case Canvas.KEY_NUM8:
				heldKeys |= 0x100;
				break;
			case Canvas.KEY_NUM9:
				heldKeys |= 0x200;
				break;
			default:
				break;
			}
		}
		// the soft keys and the digit keys 2, 4, 5, 6, 8 are not mapped to game actions here
		if (keyCode != -6 && keyCode != -7 && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM4
				&& keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.KEY_NUM5)
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				heldKeys |= 0x800;
				break;

			case Canvas.LEFT:
				heldKeys |= 0x400;
				break;

			case Canvas.RIGHT:
				heldKeys |= 0x1000;
				break;

			case Canvas.DOWN:
				heldKeys |= 0x2000;
				break;

			case Canvas.FIRE:
				heldKeys |= 0x4000;
				break;

			default:
				break;
			}
		// Copying the whole mask means every key still held is latched again, not only the new
		// one.
		latchedKeys = heldKeys;
	}

	/**
	 * Clears the same bits keyPressed set, in heldKeys only, so a latched press survives its
	 * release. Unlike keyPressed, the game-action bits are cleared for every key code, so
	 * releasing any key mapped to that action clears the bit.
	 */
	protected final void keyReleased(int keyCode) {
		if (activeActor != null) {
			activeActor.hovered = false;
		}
		if (keyCode == -10) {
			return;
		} else {
			switch (keyCode) {
			case -8:
				heldKeys &= 0xffefffff;
				break;
			case -7:
				heldKeys &= 0xfffbffff;
				break;
			case -6:
				heldKeys &= 0xfffdffff;
				break;
			case Canvas.KEY_POUND:
				heldKeys &= 0xfffeffff;
				break;
			case Canvas.KEY_STAR:
				heldKeys &= 0xffff7fff;
				break;
			case Canvas.KEY_NUM0:
				heldKeys &= 0xfffffffe;
				break;
			case Canvas.KEY_NUM1:
				heldKeys &= 0xfffffffd;
				break;
			case Canvas.KEY_NUM2:
				heldKeys &= 0xfffffffb;
				break;
			case Canvas.KEY_NUM3:
				heldKeys &= 0xfffffff7;
				break;
			case Canvas.KEY_NUM4:
				heldKeys &= 0xffffffef;
				break;
			case Canvas.KEY_NUM5:
				heldKeys &= 0xffffffdf;
				break;
			case Canvas.KEY_NUM6:
				heldKeys &= 0xffffffbf;
				break;
			case Canvas.KEY_NUM7:
				heldKeys &= 0xffffff7f;
				break;
			case Canvas.KEY_NUM8:
				heldKeys &= 0xfffffeff;
				break;
			case Canvas.KEY_NUM9:
				heldKeys &= 0xfffffdff;
				break;
			default:
				break;
			}
		}
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			heldKeys &= 0xfffff7ff;
			break;

		case Canvas.LEFT:
			heldKeys &= 0xfffffbff;
			break;

		case Canvas.RIGHT:
			heldKeys &= 0xffffefff;
			break;

		case Canvas.DOWN:
			heldKeys &= 0xffffdfff;
			break;

		case Canvas.FIRE:
			heldKeys &= 0xffffbfff;
			break;

		default:
			break;
		}
	}

	/**
	 * Only creates a thread when none is referenced, so calling start twice does not start a
	 * second thread.
	 */
	public final void start() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final synchronized void stop() {
		gameThread = null;
	}

	private static void fillBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The state byte is stored before the side effects run. State 6 drops the map buffers and
	 * lighting images and resets the location, tint and overlay. State 9 picks a random help text
	 * for the loading screen.
	 */
	public static void setState(byte newState) {
		state = newState;
		switch (newState) {
		case 6:
			TileMap.getInstance();
			TileMap.mapBuffer = null;
			SceneBuffer.shared = null;
			releaseImages();
			locationId = 0;
			TileMap.lightImages = null;
			savedLocation = -1;
			locationId = 0;
			TileMap.tint = 0;
			TileMap.getInstance().overlayMode = 0;
			return;
		case 7:
		default:
			return;
		case 9:
			// randomBetween is given the inclusive range 0 to length-1 of helpTexts.
			int index = ImageUtil.randomBetween(0, helpTexts.length - 1);
			loadingText = ImageUtil.wrapText(GameState.helpTexts[index],
					screenWidth - (charWidth << 1), 0);
			break;
		}
	}

	public static byte getState() {
		return state;
	}

	public final void exitGame() {
		stop();
		midlet.notifyDestroyed();
	}

	public static void clearKeys() {
		latchedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * Checks the latched mask first and clears only that bit there. If the key is still held in
	 * heldKeys, it keeps returning true without clearing, so a held key repeats on every call.
	 */
	public static boolean consumeKey(int bit) {
		if ((latchedKeys >>> bit & 1) == 1) {
			latchedKeys &= ~(1 << bit);
			return true;
		}
		if ((heldKeys >>> bit & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as consumeKey, but any hit wipes both masks. One confirmation therefore cannot
	 * trigger a second check in the same frame.
	 */
	public static boolean consumeKeyAndClear(int bit) {
		if ((latchedKeys >>> bit & 1) == 1) {
			latchedKeys &= ~(1 << bit);
			clearKeys();
			return true;
		}
		if ((heldKeys >>> bit & 1) == 1) {
			clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Reports any pending or held key and discards all input when it does.
	 */
	public static boolean hasKeyInput() {
		if (latchedKeys == 0 && heldKeys == 0) {
			return false;
		}
		clearKeys();
		return true;
	}

	/**
	 * Accepts fire (bit 14) or the '5' key (bit 5).
	 */
	public static boolean isConfirmPressed() {
		if (!consumeKeyAndClear(14) && !consumeKeyAndClear(5)) {
			return false;
		}
		return true;
	}

	/**
	 * Draws the scene with its location banner and overlays. While a script is running it advances
	 * that script and swallows all key input.
	 */
	private void drawHud(Graphics g) {
		if (showingChapterText) {
			drawCreditsScroll(g, chapterTexts, 0, 20, screenWidth,
					screenHeight - 40, (byte) 7);
			return;
		}
		TileMap.getInstance().paintScene(g);
		if (mapOpen) {
			TileMap.getInstance().paintMap(g);
		}
		// The banner width follows the location name. For example, with charWidth 6 and a
		// five-letter name, textWidth is 40, so the border lines run from x 33 to 70 and the right
		// edge sits at x 75 to 77.
		int textWidth = charWidth * getLocationName(locationId).length() + 10;
		g.setColor(0x0);
		g.drawLine(33, 9, textWidth + 30, 9);
		g.drawLine(33, 33, textWidth + 30, 33);
		g.drawLine(textWidth + 35 + 2, 12, textWidth + 35 + 2, 30);
		g.setColor(0xfeb74f);
		g.drawLine(33, 10, textWidth + 30, 10);
		g.drawLine(33, 32, textWidth + 30, 32);
		g.drawLine(textWidth + 35 + 1, 12, textWidth + 35 + 1, 30);
		g.setColor(0x492400);
		g.drawLine(33, 11, textWidth + 30, 11);
		g.drawLine(33, 31, textWidth + 30, 31);
		g.drawLine(textWidth + 35, 12, textWidth + 35, 30);
		g.setColor(0x4d3a31);
		g.fillRect(35, 12, textWidth, 19);
		drawAnimFrame(g, 0, 0, 0, false);
		ImageUtil.drawClippedImage(
				g,
				MathUtil.icon,
				0,
				0,
				MathUtil.icon.getWidth(),
				MathUtil.icon.getHeight(),
				textWidth + 38 - MathUtil.icon.getWidth(),
				9,
				Sprite.TRANS_MIRROR);
		ImageUtil.drawClippedImage(g, MathUtil.icon, 0, 0, MathUtil.icon
				.getWidth(), MathUtil.icon.getHeight(), textWidth + 38
				- MathUtil.icon.getWidth(), 34 - MathUtil.icon.getHeight(),
				Sprite.TRANS_ROT180);
		g.setColor(0xffdb8c);
		g.drawString(GameState.getLocationName(locationId),
				35 + textWidth / 2, 13, Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (barHeight > 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, barHeight * 3);
			g.fillRect(0, screenHeight - barHeight * 3, screenWidth,
					barHeight * 3);
		}
		if (blackScreen) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (scriptPlaying) {
			Effect effect;
			// The loop runs backwards so removeElementAt does not skip the element that slides
			// into the freed index.
			for (int i = effects.size() - 1; i >= 0; i--) {
				(effect = (Effect) effects.elementAt(i))
						.update(battleEnded);
				if (effect.finished) {
					effects.removeElementAt(i);
				}
			}
			if (!battleEnded) {
				Animation animation;
				Effect newEffect;
				// A row starting with -100 ends the script. If script[0][0] is non-negative, it
				// names the counter that receives the value at animation.column of the row after
				// the end marker.
				if ((animation = scripts[playingScript]).script[animation.scriptPos][0] == -100) {
					animation.scriptPos++;
					if (animation.script[0][0] >= 0) {
						try {
							instance.counters[animation.script[0][0]] = animation.script[animation.scriptPos][animation.column];
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
					instance.scriptPlaying = false;
					instance.playingScript = 0;
				} else if (!animation.started) {
					// The loop ends only once a row with a non-zero first value starts the
					// animation. Rows starting with 0 each add an effect and rely on nextRow to
					// move forward.
					while (!animation.started) {
						if (animation.script[animation.scriptPos][0] < 0) {
							if (!animation.started) {
								animation.started = true;
								(newEffect = new Effect())
										.setData(animation.script[animation.scriptPos]);
								instance.effects.addElement(newEffect);
							}
						} else if (animation.script[animation.scriptPos][0] == 0) {
							(newEffect = new Effect())
									.setData(animation.script[animation.scriptPos]);
							instance.effects.addElement(newEffect);
							animation.nextRow();
						} else if (!animation.started) {
							animation.started = true;
							(newEffect = new Effect())
									.setData(animation.script[animation.scriptPos]);
							instance.effects.addElement(newEffect);
						}
					}
				}
				// The effects are cleared only when the script has just finished, so none from it
				// carry over.
				if (!scriptPlaying) {
					effects.removeAllElements();
				}
				clearKeys();
			}
			return;
		}
		// When the script has set counters[0] to 32, the map buffers are dropped before switching
		// to state 24.
		if (counters[0] == 32) {
			TileMap.getInstance();
			TileMap.mapBuffer = null;
			SceneBuffer.shared = null;
			GameState.setState((byte) 24);
		}
	}

	/**
	 * A selection-style sort that leaves the smallest (posY, posX) at the end. The array ends up
	 * in descending posY order, with ties broken by descending posX. For example, posY 5, 9, 7
	 * becomes 9, 7, 5.
	 */
	private void sortDrawables() {
		Unit2 sprite = null;
		for (int i = drawables.length - 1; i > 0; i--) {
			if ((sprite = drawables[i]) != null) {
				for (int j = i - 1; j >= 0; j--) {
					if (sprite.posY > drawables[j].posY || sprite.posY == drawables[j].posY
							&& sprite.posX > drawables[j].posX) {
						sprite = drawables[j];
						drawables[j] = drawables[i];
						drawables[i] = sprite;
					}
				}
			}
		}
	}

	public final Animation getCurrentScript() {
		// Returns null whenever BattleCanvas.verifyCodeB returns true.
		if (BattleCanvas.verifyCodeB()) {
			return null;
		}
		return scripts[playingScript];
	}

	/**
	 * Runs the menu entry chosen by menuCursor. Entry 0 discards the party and the hud before
	 * state 31, so the next level load builds a new party in step 70.
	 */
	private void handleMenuAction() {
		switch (menuCursor) {
		case 0:
			actors = null;
			secondMember = null;
			thirdMember = null;
			firstMember = null;
			hud.clear();
			GameState.recordDownloaded = false;
			GameState.setState((byte) 31);
			return;
		case 1:
			slotCursor = 0;
			MathUtil.scrollTop = 0;
			MathUtil.cursorRow = 0;
			GameState.setState((byte) 23);
			return;
		case 2:
			try {
				// The platform request is made before the game is stopped and destroyed. A
				// ConnectionNotFoundException is ignored.
				midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
			}
			catch (ConnectionNotFoundException connectionNotFoundException) {
			}
			exitGame();
			break;
		case 3:
			GameState.setState((byte) 11);
			helpTab = 0;
			return;
		case 4:
			currentMenu = creditTexts;
			GameState.setState((byte) 12);
			return;
		case 5:
			// The chapter title is wrapped to ten character widths for state 30.
			currentMenu = ImageUtil.wrapText(chapterTitle, charWidth * 10, 0);
			GameState.setState((byte) 30);
			return;
		case 6:
			GameState.setState((byte) 52);
			return;
		default:
		}
	}

	// Loads a level step by step, one step per call, while drawing the progress bar.
	private void drawLoading(Graphics g) {
		// loadingStep is both the step number and the percentage shown. Any exception thrown
		// before a step updates it leaves the value unchanged, so that step runs again on the next
		// call.
		try {
			GameState.fillBackground(g);
			g.setColor(14594641);
			g.drawRect(18, GameState.screenHeight - 40, 203, 8);
			g.setColor(16711680);
			// The bar is two pixels per percent, capped at 200. For example, step 40 draws an
			// 80-pixel bar.
			if (GameState.loadingStep * 200 / 100 < 200) {
				g.fillRect(20, GameState.screenHeight - 38, GameState.loadingStep * 200 / 100, 5);
			} else {
				g.fillRect(20, GameState.screenHeight - 38, 200, 5);
			}
			g.setColor(14059336);
			if (GameState.loadingStep * 100 / 100 < 100) {
				g.drawString("Việt Hóa By Minh - " + GameState.loadingStep * 100 / 100 + "%", GameState.screenWidth >> 1,
						GameState.screenHeight - 43 - GameState.lineHeight, 17);
			} else {
				g.drawString("Đang load 100%", GameState.screenWidth >> 1, GameState.screenHeight - 43 - GameState.lineHeight, 17);
			}
			if (GameState.loadingText != null) {
				for (int i = 0; i < GameState.loadingText.length; i++) {
					g.drawString(GameState.loadingText[i], GameState.charWidth, 40 + i * GameState.lineHeight,
							20);
				}
			}
			GameState.releaseImages();
			if (loadingSave == 0) {
				switch (GameState.loadingStep) {
				case 0:
					if (TileMap.instance != null) {
						TileMap.getInstance();
						TileMap.invalidateBuffer();
					}
					TileMap.mapReady = false;
					TileMap.tint = 0;
					// Locations 10, 11 and 12 use tint 4 and are marked ready straight away.
					if (locationId == 10 || locationId == 11 || locationId == 12) {
						TileMap.tint = 4;
						TileMap.mapReady = true;
					}
					GameState.loadingStep = 1;
					break;
				case 1:
					GameState.releaseSheets();
					reset();
					GameState.loadingStep = 10;
					break;
				case 10:
					scripts = null;
					loadStoryData(locationId);
					backBuffer = null;
					backgroundImage2 = null;
					GameState.loadingStep = 20;
					break;
				case 20:
					mapEnemies = null;
					allies = null;
					GameState.loadMap(locationId);
					exitTable = null;
					// Locations 11, 12 and 26 load no exit grid.
					if (locationId != 11 && locationId != 12 && locationId != 26) {
						TileMap.getInstance();
						TileMap.loadExitTable("/exit_" + locationId + ".dat");
					}
					GameState.loadingStep = 30;
					break;
				case 30:
					TileMap.getInstance().buildMainEntries();
					TileMap.getInstance().buildSecondaryEntries();
					GameState.loadingStep = 40;
					break;
				case 40:
					short oldId = TileMap.getInstance().mapId;
					TileMap.getInstance().setMapId(locationId);
					TileMap.getInstance().loadFloorImages();
					// Tile images and lighting are reloaded only when the map id actually changes.
					// Floor images are loaded every time on this path.
					if (oldId != TileMap.getInstance().mapId) {
						TileMap.getInstance().loadTileImages();
						TileMap.getInstance().updateLight();
					}
					GameState.loadingStep = 50;
					break;
				case 50:
					TileMap.getInstance().loadOverlayImages();
					TileMap.getInstance();
					TileMap.getInstance().initSprites();
					GameState.loadingStep = 60;
					break;
				case 60:
					allyCount = 0;
					allies = null;
					enemyCount = 0;
					loadEnemyData(locationId);
					loadNpcData(locationId);
					fixedSprites = null;
					fixedCount = 0;
					loadThingData(locationId);
					GameState.loadingStep = 70;
					break;
				case 70:
					// The party is built only once. Later loads keep the existing members and
					// their state.
					if (firstMember == null) {
						actors = new Flags[3];
						partySize = 3;
						firstMember = new Flags();
						firstMember.state = 0;
						secondMember = new Flags();
						secondMember.state = 1;
						thirdMember = new Flags();
						thirdMember.state = 2;
						firstMember.setup((short) 0, 5, 8, 15,
								(byte) 3);
						secondMember.setup((short) 1, 5, 8,
								15, (byte) 3);
						thirdMember.setup((short) 2, 5, 8, 15,
								(byte) 3);
						activeActor = firstMember;
						firstMember.onMap = true;
						actors[0] = firstMember;
						actors[1] = secondMember;
						actors[2] = thirdMember;
						Session.applyRecord(firstMember, secondMember, thirdMember);
					}
					GameState.loadingStep = 80;
					break;
				case 80:
					buildDrawList();
					effects.removeAllElements();
					GameState.loadingStep = 90;
					break;
				case 90:
					// A counters[0] of -1 puts the cursor at a fixed point. Otherwise the cursor
					// follows the active member, which must already exist.
					if (counters[0] == -1) {
						cursorX = 200;
						cursorY = 208;
					} else {
						cursorX = activeActor.posX;
						cursorY = activeActor.posY;
						activeActor.placeOnMap();
					}
					syncView();
					GameState.loadingStep = 100;
					break;
				case 100:
					if (locationId == 0) {
						TileMap.mapReady = true;
					}
					System.gc();
					BattleCanvas.units = null;
					activeActor.enabled = false;
					activeActor.hovered = false;
					clearKeys();
					GameState.setState((byte) 7);
					// Resetting to 0 lets the next load start from the beginning.
					GameState.loadingStep = 0;
					clearKeys();
					return;
				}
			} else {
				switch (GameState.loadingStep) {
				case 0:
					// the chosen slot's game is put back first, the location it names included
					MathUtil.loadSlot(slotToLoad);
					blackScreen = false;
					TileMap.getInstance();
					TileMap.invalidateBuffer();
					GameState.loadingStep = 1;
					return;
				case 1:
					GameState.releaseSheets();
					TileMap.getInstance().overlayMode = 0;
					reset();
					GameState.loadingStep = 10;
					return;
				case 10:
					backBuffer = null;
					backgroundImage2 = null;
					ImageUtil.loadBaseImages();
					ImageUtil.loadSkinImages();
					ImageUtil.loadIconImages();
					ImageUtil.loadBorderImages();
					ImageUtil.loadPanelImages();
					GameState.loadingStep = 20;
					return;
				case 20:
					ImageUtil.loadBattleImages();
					ImageUtil.loadCursorImages();
					ImageUtil.loadFontImages();
					GameState.loadingStep = 30;
					return;
				case 30:
					TileMap.tint = 0;
					TileMap.mapReady = false;
					// Same tint rule as the other path, applied to the destination savedLocation.
					if (savedLocation == 10 || savedLocation == 11 || savedLocation == 12) {
						TileMap.tint = 4;
						TileMap.mapReady = true;
					}
					scripts = null;
					effects.removeAllElements();
					GameState.loadingStep = 40;
					return;
				case 40:
					loadStoryData(savedLocation);
					mapEnemies = null;
					allies = null;
					GameState.loadingStep = 50;
					return;
				case 50:
					GameState.loadMap(savedLocation);
					exitTable = null;
					if (savedLocation != 11 && savedLocation != 12 && savedLocation != 26) {
						TileMap.getInstance();
						TileMap.loadExitTable("/exit_" + savedLocation + ".dat");
					}
					GameState.loadingStep = 60;
					return;
				case 60:
					TileMap.getInstance().buildMainEntries();
					TileMap.getInstance().buildSecondaryEntries();
					GameState.loadingStep = 65;
					return;
				case 65:
					short oldId = TileMap.getInstance().mapId;
					TileMap.getInstance().setMapId(savedLocation);
					if (oldId != TileMap.getInstance().mapId) {
						TileMap.getInstance().loadFloorImages();
						TileMap.getInstance().loadTileImages();
					}
					GameState.loadingStep = 70;
					return;
				case 70:
					TileMap.getInstance().updateLight();
					TileMap.getInstance().loadOverlayImages();
					TileMap.getInstance();
					TileMap.getInstance().initSprites();
					GameState.loadingStep = 75;
					return;
				case 75:
					allyCount = 0;
					allies = null;
					enemyCount = 0;
					loadEnemyData(savedLocation);
					loadNpcData(savedLocation);
					GameState.loadingStep = 80;
					return;
				case 80:
					fixedSprites = null;
					fixedCount = 0;
					ImageUtil.loadThingImages();
					loadThingData(savedLocation);
					GameState.loadingStep = 85;
					return;
				case 85:
					buildDrawList();
					// activeActor is the leader of the party that MathUtil.loadSlot built at step 0.
					cursorX = activeActor.posX;
					cursorY = activeActor.posY;
					activeActor.placeOnMap();
					syncView();
					GameState.loadingStep = 90;
					return;
				case 90:
					// From here on the loaded level counts as the current location, and later
					// loads take the loadingSave 0 path again.
					locationId = savedLocation;
					loadingSave = 0;
					GameState.loadingStep = 100;
					return;
				case 100:
					System.gc();
					BattleCanvas.units = null;
					activeActor.enabled = false;
					activeActor.hovered = false;
					clearKeys();
					GameState.setState((byte) 7);
					GameState.loadingStep = 0;
					clearKeys();
				default:
					return;
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Slots are filled as fixed sprites, then dynamic actors, then allies, then the party, and the
	 * whole array is sorted afterwards. actors must be non-null, and each list must hold at least
	 * as many entries as its count.
	 */
	public final void buildDrawList() {
		int index = 0;
		drawables = new Unit2[fixedCount + enemyCount
				+ allyCount + actors.length];
		if (fixedCount > 0) {
			for (int i = 0; i < fixedCount; i++) {
				drawables[index] = fixedSprites[i];
				index++;
			}
		}
		if (enemyCount > 0) {
			for (int i = 0; i < enemyCount; i++) {
				drawables[index] = mapEnemies[i];
				index++;
			}
		}
		if (allyCount > 0) {
			for (int i = 0; i < allyCount; i++) {
				drawables[index] = allies[i];
				index++;
			}
		}
		for (int i = 0; i < actors.length; i++) {
			drawables[index] = actors[i];
			index++;
		}
		sortDrawables();
	}

	/**
	 * Reads a short count, then for each ally a short length followed by that many shorts, which
	 * become the data passed to configure. allyCount is assigned before anything else is read. An
	 * IOException partway through therefore leaves the new count with whatever allies held before.
	 */
	private void loadNpcs(String path) {
		try {
			InputStream inputStream = BattleCanvas.getResourceStream(new Object().getClass(), path);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			allyCount = dataInputStream.readShort();
			short[][] allyPackedData = new short[allyCount][];
			for (int i = 0; i < allyCount; i++) {
				short size = dataInputStream.readShort();
				allyPackedData[i] = new short[size];
				for (int j = 0; j < size; j++) {
					allyPackedData[i][j] = dataInputStream.readShort();
				}
			}
			allies = new NpcSprite[allyCount];
			for (int i = 0; i < allyCount; i++) {
				allies[i] = new NpcSprite();
				allies[i].configure(allyPackedData[i]);
			}
			dataInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    // Reads the frame type list, loading each needed sprite sheet once, then the patrolling actors.
    private void loadEnemies(String name) {
        try {
            // Any read failure is caught below and printed, which can leave frameTypes or
            // mapEnemies only partly filled.
            InputStream stream = BattleCanvas.getResourceStream(new Object().getClass(), name);
            DataInputStream reader = new DataInputStream(stream);
            short typeCount = reader.readShort();
            this.frameTypes = new short[typeCount];
            for (int i = 0; i < typeCount; i++) {
                // The (byte) cast keeps only the low eight bits: a stored 300 becomes 44, and a
                // stored 200 becomes -56, which matches no case.
                this.frameTypes[i] = (byte) reader.readShort();
                // Several codes share one sheet; the first code that needs it loads the .ct set
                // and its image frames, and later codes find the field non-null and skip.
                switch (this.frameTypes[i]) {
                    case 3:
                    case 9:
                        if (enemyHamaAnim == null) {
                            enemyHamaAnim = AnimationSet.load("/hama.ct");
                            enemyHamaFrames = AnimationSet.loadImages(enemyHamaAnim, "/hama_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 4:
                    case 15:
                    case 18:
                        if (enemyMaoqiuAnim == null) {
                            enemyMaoqiuAnim = AnimationSet.load("/maoqiu.ct");
                            enemyMaoqiuFrames = AnimationSet.loadImages(enemyMaoqiuAnim, "/maoqiu_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 5:
                    case 14:
                    case 17:
                        if (enemyNiaorenAnim == null) {
                            enemyNiaorenAnim = AnimationSet.load("/niaoren.ct");
                            enemyNiaorenFrames = AnimationSet.loadImages(enemyNiaorenAnim, "/niaoren_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 6:
                    case 13:
                    case 16:
                    case 22:
                        if (enemyShenvAnim == null) {
                            enemyShenvAnim = AnimationSet.load("/shenv.ct");
                            enemyShenvFrames = AnimationSet.loadImages(enemyShenvAnim, "/shenv_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 7:
                    case 11:
                    case 12:
                        if (enemyJiangshiAnim == null) {
                            enemyJiangshiAnim = AnimationSet.load("/jiangshi.ct");
                            enemyJiangshiFrames = AnimationSet.loadImages(enemyJiangshiAnim, "/jiangshi_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 8:
                    case 10:
                    case 20:
                    case 21:
                    case 24:
                        if (enemyHuohuAnim == null) {
                            enemyHuohuAnim = AnimationSet.load("/huohu.ct");
                            enemyHuohuFrames = AnimationSet.loadImages(enemyHuohuAnim, "/huohu_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 19:
                    case 23:
                        if (enemyHuayaoAnim == null) {
                            enemyHuayaoAnim = AnimationSet.load("/huayao.ct");
                            enemyHuayaoFrames = AnimationSet.loadImages(enemyHuayaoAnim, "/huayao_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 31:
                        if (enemyKuiyaoAnim == null) {
                            enemyKuiyaoAnim = AnimationSet.load("/kuiyao.ct");
                            enemyKuiyaoFrames = AnimationSet.loadImages(enemyKuiyaoAnim, "/kuiyao_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 32:
                        if (boluoAnim == null) {
                            boluoAnim = AnimationSet.load("/boluodawang.ct");
                            boluoFrames = AnimationSet.loadImages(boluoAnim, "/boluodawang_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 33:
                    case 34:
                        if (enemyXuehunjiAnim == null) {
                            enemyXuehunjiAnim = AnimationSet.load("/xuehunji.ct");
                            enemyXuehunjiFrames = AnimationSet.loadImages(enemyXuehunjiAnim, "/xuehunji_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                        if (enemyLiaoriAnim == null) {
                            enemyLiaoriAnim = AnimationSet.load("/liaori.ct");
                            enemyLiaoriFrames = AnimationSet.loadImages(enemyLiaoriAnim, "/liaori_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                        if (enemyFeifeiAnim == null) {
                            enemyFeifeiAnim = AnimationSet.load("/feifei.ct");
                            enemyFeifeiFrames = AnimationSet.loadImages(enemyFeifeiAnim, "/feifei_0_1.mpng", 0);
                            break;
                        }
                        break;
                    // Codes that are not listed, such as 0 to 2, 25 to 30, 39 and 40, load
                    // nothing.
                    default:
                        break;
                }
            }
            // Actor records follow the frame list, seven shorts each: hit points, the start tile
            // pair, then two waypoint pairs stored row before column.
            this.enemyCount = reader.readShort();
            this.mapEnemies = new Unit[this.enemyCount];
            this.hitPoints = new short[this.enemyCount];
            for (short i = 0; i < this.mapEnemies.length; i = (short) (i + 1)) {
                this.hitPoints[i] = reader.readShort();
                this.mapEnemies[i] = new Unit();
                short startRow = reader.readShort();
                short startCol = reader.readShort();
                short firstRow = reader.readShort();
                short firstCol = reader.readShort();
                short secondRow = reader.readShort();
                short secondCol = reader.readShort();
                this.mapEnemies[i].state = -1;
                this.mapEnemies[i].dirty = false;
                this.mapEnemies[i].boundX = 10;
                this.mapEnemies[i].boundY = 5;
                this.mapEnemies[i].pad = 43;
                this.mapEnemies[i].animSet = monsterAnim;
                this.mapEnemies[i].images = monsterFrames;
                this.mapEnemies[i].setFrames();
                this.mapEnemies[i].onMap = true;
                this.mapEnemies[i].speedRow = 0;
                // setTile must run before the route points are filled, because route[0] copies
                // the posX and posY it produces.
                this.mapEnemies[i].setTile(startRow, startCol);
                // Route points: start position, then two waypoints at tile centres (24 px tiles)
                this.mapEnemies[i].route[0][0] = this.mapEnemies[i].posX;
                this.mapEnemies[i].route[0][1] = this.mapEnemies[i].posY;
                // Column firstCol gives x and row firstRow gives y; for example firstCol = 2 and
                // firstRow = 5 give the point (60, 132).
                this.mapEnemies[i].route[1][0] = (firstCol * 24) + 12;
                this.mapEnemies[i].route[1][1] = (firstRow * 24) + 12;
                this.mapEnemies[i].route[2][0] = (secondCol * 24) + 12;
                this.mapEnemies[i].route[2][1] = (secondRow * 24) + 12;
                // Route mode, mode and direction are all set before pickAnimation, so it chooses
                // from the final state.
                this.mapEnemies[i].routeMode = 2;
                this.mapEnemies[i].setMode((byte) 1);
                this.mapEnemies[i].setDirection((byte) 2);
                this.mapEnemies[i].pickAnimation();
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a count of layers, each a length-prefixed list of shorts, and hands each list to a new
     * Layer through setThing.
     */
    private void loadThings(String name) {
        try {
            InputStream stream = BattleCanvas.getResourceStream(new Object().getClass(), name);
            DataInputStream reader = new DataInputStream(stream);
            this.fixedCount = reader.readShort();
            // Every list is read before any Layer is created, so a truncated file throws before
            // fixedSprites is replaced, though fixedCount has already been updated.
            short[][] layerData = new short[this.fixedCount][];
            for (int i = 0; i < this.fixedCount; i++) {
                short length = reader.readShort();
                layerData[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    layerData[i][j] = reader.readShort();
                }
            }
            this.fixedSprites = new Layer[this.fixedCount];
            // Layers are built from last to first, but each one still lands at its own index i.
            for (int i = this.fixedCount - 1; i >= 0; i--) {
                this.fixedSprites[i] = new Layer();
                this.fixedSprites[i].setThing(layerData[i]);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads animCount scripts; each has a row count, each row is a length-prefixed list of
     * shorts stored in script, and an optional name list follows.
     */
    private void loadScripts(String name) {
        try {
            InputStream stream = BattleCanvas.getResourceStream(new Object().getClass(), name);
            DataInputStream reader = new DataInputStream(stream);
            short animCount = reader.readShort();
            this.scripts = new Animation[animCount];
            for (int i = 0; i < animCount; i++) {
                short nameCount;
                this.scripts[i] = new Animation();
                short rowCount = reader.readShort();
                this.scripts[i].script = new short[rowCount][];
                for (int j = 0; j < rowCount; j++) {
                    this.scripts[i].script[j] = new short[reader.readShort()];
                    for (int k = 0; k < this.scripts[i].script[j].length; k++) {
                        this.scripts[i].script[j][k] = reader.readShort();
                    }
                }
                // A name list follows only when the marker string is not "null"
                String marker = reader.readUTF();
                // When the marker is "null", no count or names are read and names keeps whatever
                // Animation gave it; any other marker is compared and then discarded.
                if (!marker.equals("null")) {
                    nameCount = reader.readShort();
                    this.scripts[i].lines = new String[nameCount];
                    for (int j = 0; j < this.scripts[i].lines.length; j++) {
                        this.scripts[i].lines[j] = reader.readUTF();
                    }
                }
            }
            // A trailing short after the last animation fills auxCount, which reset later clears
            // to 0.
            this.auxCount = reader.readShort();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on state and instanceId. The pair (-1, -1) gives activeActor. Types 0, 1 and 2 give
     * firstMember, secondMember and thirdMember whatever alt is. Types 50 and above search only
     * allies, and types 3 to 49 search mapEnemies and then allies. Any other negative pair returns
     * null.
     */
    public static Unit2 findEntity(int type, int alt) {
        int i;
        Unit2 result = null;
        if (type == -1 && alt == -1) {
            return activeActor;
        }
        if (type >= 3) {
            if (type >= 50) {
                // Allies are scanned downward from allyCount - 1, so when several match, the one
                // at the highest index is returned.
                for (i = instance.allyCount - 1; i >= 0; i--) {
                    if (instance.allies[i].state == type && instance.allies[i].instanceId == alt) {
                        return instance.allies[i];
                    }
                }
            } else {
                // The matching actor is kept, but the ally loop below still runs and wins on a
                // match, so an actor comes back only when no ally shares its state and instanceId.
                for (i = instance.mapEnemies.length - 1; i >= 0; i--) {
                    if (instance.mapEnemies[i].state == type && instance.mapEnemies[i].instanceId == alt) {
                        result = instance.mapEnemies[i];
                        break;
                    }
                }
                for (i = instance.allyCount - 1; i >= 0; i--) {
                    if (instance.allies[i].state == type && instance.allies[i].instanceId == alt) {
                        return instance.allies[i];
                    }
                }
            }
        } else {
            switch (type) {
                case 0:
                    result = instance.firstMember;
                    break;
                case 1:
                    result = instance.secondMember;
                    break;
                case 2:
                    result = instance.thirdMember;
                    break;
            }
        }
        return result;
    }

    /**
     * Clears the progress fields; a barHeight of -1 becomes 10, and any other value becomes 0.
     */
    private void reset() {
        this.playingScript = 0;
        this.scriptPlaying = false;
        this.isRunning = false;
        if (this.barHeight == -1) {
            this.barHeight = 10;
        } else {
            this.barHeight = 0;
        }
        this.auxCount = 0;
    }

    public final void syncView() {
        // Called after every cursor change in moveToward, so the camera never lags the cursor.
        TileMap.getInstance().centerCamera(this.cursorX, this.cursorY);
    }

    // Steps the cursor at most speed pixels toward the target; returns true once it is reached.
    public final boolean moveToward(int targetX, int targetY, short speed) {
        // Stays true unless the move is unfinished, so callers repeat the call each frame until it
        // returns true.
        boolean arrived = true;
        if (this.cursorX == targetX && this.cursorY == targetY) {
            syncView();
        } else {
            // The camera is first centred on the target, so the view it would have on arrival can
            // be recorded for comparison below.
            TileMap.getInstance().centerCamera(targetX, targetY);
            int oldCameraX = TileMap.cameraX;
            int oldCameraY = TileMap.cameraY;
            // Example: with the cursor at (0, 0), target (30, 40) and speed 10, the distance of 50
            // is clamped to a 10-pixel step.
            int dist = MathTable.sqrt(((targetX - this.cursorX) * (targetX - this.cursorX)) + ((targetY - this.cursorY) * (targetY - this.cursorY)));
            if (dist > speed) {
                dist = speed;
            }
            int angle = MathTable.angle(targetY - this.cursorY, targetX - this.cursorX);
            // The angle is multiplied by 25736 / 360 before the cos and sin lookups, so 90 becomes
            // 6434, and dividing by 4096 scales the product back down to pixels.
            int stepX = dist * MathTable.cos(angle * 25736 / 360) / 4096;
            int stepY = dist * MathTable.sin(angle * 25736 / 360) / 4096;
            stepY = -stepY;
            this.cursorX += stepX;
            this.cursorY += stepY;
            syncView();
            // If centring on the new cursor gives the same camera as centring on the target, the
            // view cannot change any further, so the cursor snaps to the target and the move ends.
            if (oldCameraX == TileMap.cameraX && oldCameraY == TileMap.cameraY) {
                this.cursorX = targetX;
                this.cursorY = targetY;
                syncView();
            } else if (Math.abs(targetX - this.cursorX) <= 1 && Math.abs(targetY - this.cursorY) <= 1) {
                this.cursorX = targetX;
                this.cursorY = targetY;
                syncView();
            } else {
                arrived = false;
            }
        }
        return arrived;
    }

    // bitMode 1 stores one-bit values, bitMode 2 stores two-bit values at slot position
    public final void setBits(int index, int position, int value, int bitMode) {
        switch (bitMode) {
            case 1:
                // Clears the bit, then adds value, so value must be 0 or 1, because a 2 would
                // carry into the next bit. Example: position 4 with value 1 adds 16.
                this.bitFields[index] = (this.bitFields[index] & (~(1 << position))) + (value << position);
                return;
            case 2:
                // Slot position covers bits 2*position and 2*position+1, so positions 0 to 15 fit
                // an int. Example: position 3 with value 2 clears mask 192 and adds 128.
                this.bitFields[index] = (this.bitFields[index] & (~(3 << (position << 1)))) + (value << (position << 1));
                return;
            default:
                // Modes other than 1 and 2 leave bitFields unchanged.
                return;
        }
    }

    public final long getBits(int index, int position, int bitMode) {
        switch (bitMode) {
            case 1:
                return (this.bitFields[index] >> position) & 1;
            case 2:
                // The mask keeps the result in 0 to 3 even at position 15, where the signed shift
                // copies the sign bit.
                return (this.bitFields[index] >> (position << 1)) & 3;
            default:
                // Unknown modes always read as 0.
                return 0;
        }
    }

    /**
     * Called once per frame with the screen Graphics; each case draws its frame and may set
     * actionMode so the next frame runs a different case, and cases that return at once skip
     * nothing after the switch because nothing follows it.
     */
    private void drawField(Graphics graphics) {
        int finished;
        int i;
        switch (GameState.actionMode) {
            case 1: {
                // close the screen from top and bottom in two steps
				graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
				++closeStrips;
                final int halfHeight = screenHeight / 2;
                final int lastFrame = 2;
                final int stripHeight = halfHeight / 2;
                // Each frame adds one strip of a quarter of the screen height at the top and
                // bottom; with screenHeight 320 the strip is 80, so frame 1 covers 80 rows at each
                // edge and frame 2 covers 160, which meets in the middle.
                graphics.fillRect(0, 0, screenWidth, closeStrips * stripHeight);
				// The height given here runs past the bottom edge, but the clip set above keeps
				// the fill on screen.
				graphics.fillRect(0, screenHeight - closeStrips * stripHeight, screenWidth, screenHeight);
				// On the second frame the counter goes back to 0, so the next battle's transition
				// starts again from one strip.
				if(closeStrips == lastFrame) {
					closeStrips = 0;
					finished = 1;
				} else {
					finished = 0;
				}
				if(finished != 0) {
					GameState.actionMode = 2;
					return;
				}
				break;
            }
            case 2: {
				try {
                    // 图片资源加载
					switch (battleLoadStep) {
						case 0: {
							// mapId picks a background pair; values with no case, such as 2,
							// 5 or 7, leave the images as they were. Each image loads only while
							// null, and the reset state nulls both, so every battle loads its own
							// pair.
							switch (DataManager.getInstance().mapId) {
								case 0: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadBackground("/Fight_beijing-1_1.mpng");
                                    }

									if (backgroundShade == null) {
										backgroundShade = ImageLoader.loadBackground("/Fight_beijingB-1_1.mpng");
                                    }
                                } break;

								case 1: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadBackground("/Fight_beijing-0_1.mpng");
                                    }

									if (backgroundShade == null) {
										backgroundShade = ImageLoader.loadBackground("/Fight_beijingB-0_1.mpng");
                                    }
                                } break;

								case 3: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadBackground("/Fight_beijing-2_1.mpng");
                                    }

									if (backgroundShade == null) {
										backgroundShade = ImageLoader.loadBackground("/Fight_beijingB-2_1.mpng");
                                    }
                                } break;

								case 4: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadBackground("/Fight_beijing-3_1.mpng");
                                    }

									if (backgroundShade == null) {
										backgroundShade = ImageLoader.loadBackground("/Fight_beijingB-3_1.mpng"); 
                                    }
                                } break;

								case 6: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadBackground("/Fight_beijing-4_1.mpng");
                                    }

									if (backgroundShade == null) {
										backgroundShade = ImageLoader.loadBackground("/Fight_beijingB-4_1.mpng");
									}
                                } break;

								case 8: {
									if (backgroundImage == null) {
										backgroundImage = ImageLoader.loadBackground("/Fight_beijing-5_1.mpng");
                                    }

									if (backgroundShade == null) {
										backgroundShade = ImageLoader.loadBackground("/Fight_beijingB-5_1.mpng");
                                    }
                                } break;

                                default:
                                    break;
                            }

							// Snapshot of the party's status bytes, one per member, restored in
							// the reset state; the reset reads it without a null check, so this
							// sub-step must run before the reset.
							savedStatuses = new byte[3];
							for (i = 0; i < GameState.actors.length; ++i)
								savedStatuses[i] = GameState.actors[i].status;

                            // 清空所有按键
                            clearKeys();

                           BattleCanvas.getInstance().pickEnemies();
                            break;
                        }
                        case 1: {
							// Party members take slot indexes 0, 1 and 2; the enemies are numbered
							// from 3 further down so the two ranges never overlap.
							for (i = 0; i < GameState.actors.length; ++i) {
								GameState.actors[i].prepareForBattle();
								GameState.actors[i].slotIndex = (short) i;
							}
							final byte[] enemyTypes = mapData;
							// The enemy array is created only when null; the reset state nulls it,
							// so each battle sizes it from mapData.
							if (BattleCanvas.enemies == null)
								BattleCanvas.enemies = new Unit[enemyTypes.length];
							// With no reusable units, every slot gets a new Unit. Otherwise the
							// reusable units fill the first slots and new ones fill any rest: e.g.
							// 4 types and 2 reusable units give slots 0 and 1 reused and slots 2
							// and 3 new. In both branches every slot then takes its type from
							// mapData.
							if (mapEnemies == null) {
								for (int j = 0; j < BattleCanvas.enemies.length; ++j) {
									BattleCanvas.enemies[j] = new Unit();
									BattleCanvas.enemies[j].state = enemyTypes[j];
                                }
							} else {
								if (BattleCanvas.enemies.length > mapEnemies.length) {
									for (int j = 0; j < mapEnemies.length; ++j)
										BattleCanvas.enemies[j] = mapEnemies[j];
									for (int j = mapEnemies.length; j < BattleCanvas.enemies.length; ++j)
										BattleCanvas.enemies[j] = new Unit();
								} else {
									for (int j = 0; j < BattleCanvas.enemies.length; ++j)
										BattleCanvas.enemies[j] = mapEnemies[j];
                                }
								for (int j = 0; j < BattleCanvas.enemies.length; ++j)
									BattleCanvas.enemies[j].state = enemyTypes[j];
                            }
							for (int j = 0; j < BattleCanvas.enemies.length; ++j) {
								Unit2 entry = BattleCanvas.enemies[j];
								byte enemyLevel = 0;
                                // Maps the enemy type to a level; a type not listed, e.g. 25 or
                                // 39, leaves level 0, and type 10 gives 20.
                                switch(BattleCanvas.enemies[j].state) {
                                    case 3: case 4: case 5: case 24: {
                                        enemyLevel = 15;
                                    } break;
                                    case 6: case 7: case 8: {
                                        enemyLevel = 17;
                                    } break;
                                    case 9: case 10: case 11: {
                                        enemyLevel = 20;
                                    } break;
                                    case 12: case 13: case 14: {
                                        enemyLevel = 24;
                                    } break;
                                    case 15: case 16: case 17: {
                                        enemyLevel = 27;
                                    } break;
                                    case 18: case 19: case 20: {
                                        enemyLevel = 30;
                                    } break;
                                    case 21: case 22: case 23: {
                                        enemyLevel = 34;
                                    } break;
                                    case 31: {
                                        enemyLevel = 15;
                                    } break;
                                    case 32: {
                                        enemyLevel = 23;
                                    } break;
                                    case 33: {
                                        enemyLevel = 28;
                                    } break;
                                    case 34: {
                                        enemyLevel = 33;
                                    } break;
                                    case 35: {
                                        enemyLevel = 28;
                                    } break;
                                    case 36: {
                                        enemyLevel = 35;
                                    } break;
                                    case 37: {
                                        enemyLevel = 32;
                                    } break;
                                    case 38: {
                                        enemyLevel = 32;
                                    } break;
                                    case 41: {
                                        enemyLevel = 17;
                                    } break;
                                    case 42: {
                                        enemyLevel = 24;
                                    } break;
                                    case 43: {
                                        enemyLevel = 27;
                                    } break;
                                    case 44: {
                                        enemyLevel = 29;
                                    } break;
                                    case 45: {
                                        enemyLevel = 33;
                                    } break;
                                }
								entry.level = enemyLevel;

								BattleCanvas.enemies[j].slotIndex = (short)(j + 3);
								Unit unit = BattleCanvas.enemies[j];
								// Clears the drop list to -1 and the count to 0, so no drops
								// remain from a reused unit.
								for (int k = 0; k < unit.drops.length; ++k)
									unit.drops[k] = -1;
								unit.dropCount = 0;
								// Several types share one animation set, e.g. types 3 and 9 both
								// use the hama set. The set and its images load on first use
								// through the assignment inside the call. A type with no case
								// keeps whatever animSet and images the unit already had.
								switch (unit.state) {
									case 3:
									case 9:
										if (GameState.hamaAnim == null) {
											GameState.hamaFrames = AnimationSet.loadImages(GameState.hamaAnim = AnimationSet.load("/hama.ct"), "/hama_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.hamaAnim;
										unit.images = GameState.hamaFrames;
										break;

									case 4:
									case 15:
									case 18:
										if (GameState.maoqiuAnim == null) {
											GameState.maoqiuFrames = AnimationSet.loadImages(GameState.maoqiuAnim = AnimationSet.load("/maoqiu.ct"), "/maoqiu_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.maoqiuAnim;
										unit.images = GameState.maoqiuFrames;
										break;

									case 5:
									case 14:
									case 17:
										if (GameState.niaorenAnim == null) {
											GameState.niaorenFrames = AnimationSet.loadImages(GameState.niaorenAnim = AnimationSet.load("/niaoren.ct"), "/niaoren_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.niaorenAnim;
										unit.images = GameState.niaorenFrames;
										break;

									case 6:
									case 13:
									case 16:
									case 22:
										if (GameState.shenvAnim == null) {
											GameState.shenvFrames = AnimationSet.loadImages(GameState.shenvAnim = AnimationSet.load("/shenv.ct"), "/shenv_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.shenvAnim;
										unit.images = GameState.shenvFrames;
										break;

									case 7:
									case 11:
									case 12:
										if (GameState.jiangshiAnim == null) {
											GameState.jiangshiFrames = AnimationSet.loadImages(GameState.jiangshiAnim = AnimationSet.load("/jiangshi.ct"), "/jiangshi_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.jiangshiAnim;
										unit.images = GameState.jiangshiFrames;
										break;

									case 8:
									case 10:
									case 20:
									case 21:
									case 24:
										if (GameState.huohuAnim == null) {
											GameState.huohuFrames = AnimationSet.loadImages(GameState.huohuAnim = AnimationSet.load("/huohu.ct"), "/huohu_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.huohuAnim;
										unit.images = GameState.huohuFrames;
										break;

									case 19:
									case 23:
										if (GameState.huayaoAnim == null) {
											GameState.huayaoFrames = AnimationSet.loadImages(GameState.huayaoAnim = AnimationSet.load("/huayao.ct"), "/huayao_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.huayaoAnim;
										unit.images = GameState.huayaoFrames;
										break;

									case 31:
										if (GameState.kuiyaoAnim == null) {
											GameState.kuiyaoFrames = AnimationSet.loadImages(GameState.kuiyaoAnim = AnimationSet.load("/kuiyao.ct"), "/kuiyao_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.kuiyaoAnim;
										unit.images = GameState.kuiyaoFrames;
										break;

									case 32:
										if (GameState.boluodawangAnim == null) {
											GameState.boluodawangFrames = AnimationSet.loadImages(GameState.boluodawangAnim = AnimationSet.load("/boluodawang.ct"), "/boluodawang_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.boluodawangAnim;
										unit.images = GameState.boluodawangFrames;
										break;

									case 33:
									case 34:
										if (GameState.xuehunjiAnim == null) {
											GameState.xuehunjiFrames = AnimationSet.loadImages(GameState.xuehunjiAnim = AnimationSet.load("/xuehunji.ct"), "/xuehunji_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.xuehunjiAnim;
										unit.images = GameState.xuehunjiFrames;
										break;

                                    case 35:
                                    case 36:
                                    case 37:
                                    case 38: {
                                        if (GameState.liaoriAnim == null) {
                                            GameState.liaoriFrames = AnimationSet.loadImages(GameState.liaoriAnim = AnimationSet.load("/liaori.ct"), "/liaori_0_1.mpng", 0);
                                        }

                                        unit.animSet = GameState.liaoriAnim;
                                        unit.images = GameState.liaoriFrames;
                                        break;
                                    }

									case 41:
									case 42:
									case 43:
									case 44:
									case 45:
										if (GameState.feifeiAnim == null) {
											GameState.feifeiFrames = AnimationSet.loadImages(GameState.feifeiAnim = AnimationSet.load("/feifei.ct"), "/feifei_0_1.mpng", 0);
                                        }

										unit.animSet = GameState.feifeiAnim;
										unit.images = GameState.feifeiFrames;
										break;
                                }
								// setFrames runs after the animation set is assigned, so it
								// works on the set just chosen.
								unit.setFrames();
								unit.onMap = true;
								unit.side = 0;
								unit.setMode((byte)4);
								unit.setDirection((byte)2);
								// Accuracy is the complement of dodge, e.g. dodge 15 gives
								// accuracy 85.
								unit.accuracy = (short)(100 - unit.getDodge());

								BattleCanvas.enemies[j].hp = (short)BattleCanvas.enemies[j].getMaxHp();
								BattleCanvas.enemies[j].onMap = true;
								BattleCanvas.loadEnemyData(BattleCanvas.enemies[j].state);
								// Column 17 of the enemy's table row, as an absolute value, picks
								// an effectData row, and column 3 of that row gives the timer
								// length. That value is read for every enemy, so the absolute
								// value must always be a valid effectData index. Only rows 3, 4, 12,
								// 13, 14 and 17 start the enemy with a status timer.
								int effectRow = Math.abs(BattleCanvas.unitStats[unit.getTypeIndex()][17]);
								short timerLength = DataTable.effectData[effectRow][3];
								switch (effectRow) {
									case 4: {
										// statusTimerIndex is set to the same timer index just before
										// each applyStatus call.
										unit.statusTimers[Unit2.STAND_DOWN] = timerLength;
										BattleCanvas.statusTimerIndex = Unit2.STAND_DOWN;
										unit.applyStatus();
                                    } break;

									case 3: {
										unit.statusTimers[0] = timerLength;
										BattleCanvas.statusTimerIndex = 0;
										unit.applyStatus();
                                    } break;

									case 17: {
										// This timer is set to -1 instead of the table value.
										unit.statusTimers[Unit2.SHOOT] = -1;
										BattleCanvas.statusTimerIndex = Unit2.SHOOT;
										unit.applyStatus();
                                    } break;

									case BattleCanvas.SEALED: {
										unit.statusTimers[Unit2.SEALED_TIMER] = timerLength;
										BattleCanvas.statusTimerIndex = Unit2.SEALED_TIMER;
										unit.applyStatus();
                                    } break;

									case BattleCanvas.MIRROR: {
										unit.statusTimers[Unit2.MIRROR_TIMER] = timerLength;
										BattleCanvas.statusTimerIndex = Unit2.MIRROR_TIMER;
										unit.applyStatus();
                                    } break;

                                    case BattleCanvas.HIDDEN: {
										unit.statusTimers[Unit2.HIDDEN_TIMER] = timerLength;
										BattleCanvas.statusTimerIndex = Unit2.HIDDEN_TIMER;
										unit.applyStatus();
                                    } break;
                                }
                            }

                            // The positions below read BattleCanvas.middleY, backY, frontY
                            // and related fields, so they come after these two calls.
                            BattleCanvas.getInstance().initBattle();
                           BattleCanvas.getInstance().initLayout();

                            // 调整角色位置
							switch (GameState.actors.length) {
								case 1:
									GameState.actors[0].setPosition(287, BattleCanvas.middleY, BattleCanvas.middleDepth);
									GameState.memberOrder = new short[1];
									GameState.memberOrder[0] = 0;
									break;

								case 2:
									GameState.actors[0].setPosition(287, BattleCanvas.middleY, BattleCanvas.middleDepth);
									GameState.actors[1].setPosition(307, BattleCanvas.backY, BattleCanvas.backDepth);

									GameState.memberOrder = new short[2];
									GameState.memberOrder[0] = 1;
									GameState.memberOrder[1] = 0;
									break;

								case 3:
									GameState.actors[0].setPosition(295, BattleCanvas.middleY, BattleCanvas.middleDepth);
									GameState.actors[1].setPosition(312, BattleCanvas.backY, BattleCanvas.backDepth);
									GameState.actors[2].setPosition(280, BattleCanvas.frontY, BattleCanvas.frontDepth);

									GameState.memberOrder = new short[3];
									GameState.memberOrder[0] = 1;
									GameState.memberOrder[1] = 0;
									GameState.memberOrder[2] = 2;

									break;
                            }

							// Up to four enemies are placed, each on one of the three row, column
							// and box lines; a fifth enemy or more gets no start position here.
							switch (BattleCanvas.enemies.length) {
								case 1:
									BattleCanvas.enemies[0].setStartPosition(462, BattleCanvas.middleY, BattleCanvas.middleDepth);
									break;

								case 2:
									BattleCanvas.enemies[0].setStartPosition(496, BattleCanvas.backY, BattleCanvas.backDepth);
									BattleCanvas.enemies[1].setStartPosition(462, BattleCanvas.middleY, BattleCanvas.middleDepth);
									break;

								case 3:
									BattleCanvas.enemies[2].setStartPosition(455, BattleCanvas.frontY, BattleCanvas.frontDepth);
									BattleCanvas.enemies[0].setStartPosition(496, BattleCanvas.backY, BattleCanvas.backDepth);
									BattleCanvas.enemies[1].setStartPosition(462, BattleCanvas.middleY, BattleCanvas.middleDepth);
									break;
		
								case 4:
									BattleCanvas.enemies[2].setStartPosition(472, BattleCanvas.middleY, BattleCanvas.middleDepth);
									BattleCanvas.enemies[0].setStartPosition(510, BattleCanvas.middleY, BattleCanvas.middleDepth);

									BattleCanvas.enemies[1].setStartPosition(491, BattleCanvas.backY, BattleCanvas.backDepth);
									BattleCanvas.enemies[3].setStartPosition(455, BattleCanvas.frontY, BattleCanvas.frontDepth);
									break;
                            }

							BattleCanvas.setState((byte) 0);
							break;
                        }
						case 2: {
							// turn order: hero, party members, then enemies
							BattleCanvas.units = null;
							BattleCanvas.units = new Unit2[1];
							BattleCanvas.units[0] = firstMember;
							for (i = 1; i < GameState.actors.length; ++i)
								BattleCanvas.units = ImageUtil.append(BattleCanvas.units, (short)BattleCanvas.units.length, GameState.actors[i]);
							for (i = 0; i < BattleCanvas.enemies.length; ++i)
								BattleCanvas.units = ImageUtil.append(BattleCanvas.units, (short)BattleCanvas.units.length, BattleCanvas.enemies[i]);

							BattleCanvas.sortUnits(BattleCanvas.units);
							BattleCanvas.activeUnitIndex = 0;
                            break;
                        }
                    }

                    // Advances after every sub-step; after sub-step 3 the counter passes 3, goes
                    // back to 0, and the opening transition starts.
                    if (++battleLoadStep > 3) {
                        battleLoadStep = 0;
                        GameState.actionMode = 3;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                return;
			}

            case 3: {
				BattleCanvas.getInstance().drawBattle(graphics);
				BattleCanvas.getInstance();
				// While slideTo returns false, the screen stays black except for a band in the
				// middle that widens with BattleCanvas.transitionStep, which this code only reads
				// and resets.
				if(!BattleCanvas.slideTo(openingScrollTarget, openingScrollSpeed)) {
					// open the screen from the middle
					final int step = BattleCanvas.transitionStep;
					final int steps = 4;
    			graphics.setClip(0, 0, screenWidth, screenHeight);
				final int halfHeight = screenHeight / 2;
				final int stripHeight = halfHeight / steps;
				graphics.setColor(0);
				// With screenHeight 320 there are four strips of 40; at step 2 the top fill covers
				// rows 0 to 80 and the bottom fill starts at row 240, leaving rows 80 to 240
				// visible.
				graphics.fillRect(0, 0, screenWidth, screenHeight / 2 - step * stripHeight);
				graphics.fillRect(0, screenHeight / 2 + step * stripHeight, screenWidth, screenHeight);
            	} else {

            		// Sets the step back to 0 so the next opening transition starts closed.
            		BattleCanvas.transitionStep = 0;
				GameState.actionMode = 4;
            	}

                return;
            }

            case 4: {
				BattleCanvas.getInstance().drawBattle(graphics);
				// Lasts one frame: it sets the BattleCanvas state and moves on to state 5, which
				// only redraws the background; code outside this method has to change actionMode to
				// leave state 5.
				BattleCanvas.setState((byte)1);
				GameState.actionMode = 5;

                return;
            }

            case 5: {
				BattleCanvas.getInstance().drawBattle(graphics);
                break;
            }

            case 6: {
				BattleCanvas.getInstance().drawBattle(graphics);
				BattleCanvas.delayFrames = 30;
				// Clears the selection flag of the zone the player picked, if there is one.
				if (mapEnemies != null && selectedIndex >= 0) mapEnemies[selectedIndex].selected = false;
				// The frame count grows only while battleEnded is false, so the reward step waits
				// until that flag clears.
				if (!GameState.battleEnded)
					GameState.resultFrameCount++;
				int slide = 80;
				victoryBannerX -= slide;
				// The shift is applied to the difference, so on a screen 240 wide the position
				// stops at (240 - 143) / 2 = 48.
				if (victoryBannerX <= screenWidth - 143 >> 1) {
					victoryBannerX = screenWidth - 143 >> 1;
                }

				graphics.setColor(16711680);
				graphics.drawString("Chi\u1ebfn \u0111\u1ea5u Th\u1eafng L\u1ee3i", 100, 100, 0);

                // After more than 10 frames and once slideTo finishes, the rewards are applied
                // once, the position is reset for next time, and the reward state starts with the
                // counter at 0.
                if (GameState.resultFrameCount > 10 && BattleCanvas.getInstance().slideTo(-135, 8)) {
					 victoryBannerX = 240;

                    // 战斗胜利领奖
                    BattleCanvas.getInstance().applyRewards();
                    BattleCanvas.getInstance().resetBox();
                    GameState.actionMode = 8;
                    GameState.resultFrameCount = 0;
                }

                // Keys are cleared on every victory frame, so any input during the sequence is
                // dropped.
                clearKeys();
                break;
            }

            case 7: {
				BattleCanvas.getInstance().drawBattle(graphics);
				// frame holds the count after the increment; the first frame of this state sees
				// 1.
				final short frame = ++GameState.resultFrameCount;
				// The overlay buffer is created only during the first 17 frames; from frame 18 on,
				// after a full defeat, it is released.
				if (fadeOverlay == null && frame < 18) {
					fadeOverlay = new int[screenWidth * screenHeight];
                }

				// The defeat messages appear only when every hero is dead; otherwise this state
				// only fades and counts up to its exit.
				if (frame >= 2 && BattleCanvas.allHeroesDead) {
					graphics.setColor(16711680);
					graphics.drawString("Chi\u1ebfn \u0111\u1ea5u th\u1ea5t b\u1ea1i", 100, 100, 0);
                }

				if (BattleCanvas.allHeroesDead) {
					// From frame 18 the screen is cleared to black, and the three lines appear at
					// frames 18, 26 and 36. Each line sits under a 110×20 black box that starts 30
					// pixels left of the line's anchor and slides right by its offset.
					if (frame >= 18) {
						fadeOverlay = null;
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						graphics.setColor(16642505);
						graphics.drawString("Th\u01b0\u1eddng t\u1ea1i giang h\u1ed3 ", screenWidth >> 1, (screenHeight >> 1) - 50, 17);
						graphics.setColor(0);
						graphics.fillRect((screenWidth >> 1) - 30 + lineCoverX1, (screenHeight >> 1) - 50, 110, 20);
                    }

					if (frame >= 26) {
						graphics.setColor(16642505);
						graphics.drawString("N\u00e0o c\u00f3 kh\u00f4ng m\u1ea5t tay", (screenWidth >> 1) + 20, (screenHeight >> 1) - 30, 17);
						graphics.setColor(0);
						graphics.fillRect((screenWidth >> 1) + 20 - 30 + lineCoverX2, (screenHeight >> 1) - 30, 110, 20);
                    }

					if (frame >= 36) {
						graphics.setColor(16642505);
						graphics.drawString("Th\u1ec9nh l\u1ea1i t\u1edbi qua", screenWidth >> 1, screenHeight >> 1, 17);
						graphics.setColor(0);
						graphics.fillRect((screenWidth >> 1) - 30 + lineCoverX3, screenHeight >> 1, 110, 20);
                    }
                }

				// Sets all three offsets back to 0 once the last box has moved past the screen
				// width; at frame 52 they are set equal to screenWidth, which does not trigger
				// this.
				if (lineCoverX3 > screenWidth) {
					lineCoverX1 = 0;
					lineCoverX2 = 0;
					lineCoverX3 = 0;
                }

				// darken the screen step by step through the alpha channel
				if (frame == 10) {
					for (int k = fadeOverlay.length - 1; k >= 0; --k)
						fadeOverlay[k] = 1073741824;
				} else if (frame == 12) {
					for (int k = fadeOverlay.length - 1; k >= 0; --k)
						fadeOverlay[k] = Integer.MIN_VALUE;
				} else if (frame == 14) {
					for (int k = fadeOverlay.length - 1; k >= 0; --k)
						fadeOverlay[k] = -1073741824;
				} else if (frame == 16) {
					for (int k = fadeOverlay.length - 1; k >= 0; --k)
						fadeOverlay[k] = -16777216;
                }

				if (fadeOverlay != null) {
					// Draws the whole screen at the origin, with alpha applied, using the screen
					// width as the scan length.
					graphics.drawRGB(fadeOverlay, 0, screenWidth,
                        0,
                        0,
                        screenWidth,
                        screenHeight,
                        true
                    );
                }

				// Each box starts sliding on even frameCycle values only, at frames 18, 30 and
				// 42, moving charWidth each step, so the lines show at half speed, one after
				// another.
				if (GameState.resultFrameCount >= 18 && frameCycle % 2 == 0) {
					lineCoverX1 += GameState.charWidth;
                }

				if (GameState.resultFrameCount >= 30 && frameCycle % 2 == 0) {
					lineCoverX2 += GameState.charWidth;
                }

				if (GameState.resultFrameCount >= 42 && frameCycle % 2 == 0) {
					lineCoverX3 += GameState.charWidth;
                }

				// From frame 52 all boxes sit at screenWidth, showing every line in full.
				if (GameState.resultFrameCount >= 52) {
					lineCoverX1 = screenWidth;
					lineCoverX2 = screenWidth;
					lineCoverX3 = screenWidth;
                }

				// A key press or more than 70 frames ends the defeat screen and starts the reset
				// state with all offsets at 0.
				if (hasKeyInput() || GameState.resultFrameCount > 70) {
					GameState.resultFrameCount = 0;
					lineCoverX1 = 0;
					lineCoverX2 = 0;
					lineCoverX3 = 0;
					GameState.actionMode = 99;
                }

				BattleCanvas.delayFrames = 30;
				break;
            }

			case 8: {
					GameState.resultFrameCount++;
					// Sets the BattleCanvas state again on every frame; the reward message appears
					// only after the sixth frame.
					BattleCanvas.setState((byte)58);
					BattleCanvas.getInstance().drawBattle(graphics);
					if(GameState.resultFrameCount > 6) BattleCanvas.getInstance().drawRewardMessage(graphics);
					break;
				}

            case 9: {
                GameState.resultFrameCount = 0;
                BattleCanvas.getInstance().drawBattle(graphics);
                clearKeys();
                break;
            }
            case 10: {
                GameState.resultFrameCount = 0;
                BattleCanvas.getInstance().drawBattle(graphics);
                BattleCanvas.getInstance().drawSkillDialog(graphics);
                break;
            }
            case 11: {
                GameState.resultFrameCount = 0;
                BattleCanvas.getInstance().drawBattle(graphics);
                // The y position cycles through 230, 231 and 232 with tickCount, making the image
                // bob; with anchor 0 its left edge sits at the screen centre.
                graphics.drawImage(GameState.numimg2, screenWidth >> 1, 230 + GameState.tickCount % 3, 0);
				GameState.activeActor.selected = true;
                break;
            }
            case 99: {
                // The reset runs once and ends in actionMode 0.
                BattleCanvas.resetState();
                // 状态重置
				for (int u = 0; u < GameState.actors.length; ++u) {
					GameState.actors[u].setMode((byte)0);
					GameState.actors[u].pickAnimation();
                }
				// Puts back each member's status byte taken when loading started; this needs
				// savedStatuses to still hold an entry for every member.
				for (int u = 0; u < GameState.actors.length; ++u)
					GameState.actors[u].status = this.savedStatuses[u];
				this.savedStatuses = null;
				for (int u = 0; u < GameState.actors.length; ++u) {
					for (int k = 0; k < GameState.actors[u].statusTimers.length; ++k)
						GameState.actors[u].statusTimers[k] = 0;
					// A member with 0 or less HP comes back with 1.
					if (GameState.actors[u].hp <= 0)
						GameState.actors[u].hp = 1;
					for (int k = 0; k < GameState.actors[u].buffIds.length; ++k)
						GameState.actors[u].buffIds[k] = -1;
					for (int k = 0; k < GameState.actors[u].debuffIds.length; ++k)
						GameState.actors[u].debuffIds[k] = -1;
					GameState.actors[u].hitFlag = false;
					GameState.actors[u].defending = false;
					GameState.actors[u].setMode((byte)0);
					GameState.actors[u].pickAnimation();
					// Members marked keepSelected keep their selection through the reset.
					if (!GameState.actors[u].keepSelected) {
						GameState.actors[u].selected = false;
                    }

					GameState.actors[u].acted = false;
					GameState.actors[u].targetIndex = -1;
					// Applies the HP again through setHp after the other fields are reset.
					GameState.actors[u].setHp(GameState.actors[u].hp);
                }

				for (int u = 0; u < BattleCanvas.enemies.length; ++u) {
					for (int k = 0; k < BattleCanvas.enemies[u].drops.length; ++k)
						BattleCanvas.enemies[u].drops[k] = -1;
					for (int k = 0; k < BattleCanvas.enemies[u].statusTimers.length; ++k)
						BattleCanvas.enemies[u].statusTimers[k] = 0;
					final Unit enemy = BattleCanvas.enemies[u];
                    enemy.rewardExp = 0;
					for (int k = 0; k < enemy.rewardItems.length; ++k)
						enemy.rewardItems[k] = 0;
					// Returns each enemy to fixed defaults: type -1, bounds 10 and 5, pad 43,
					// the default animation, side 1 and action 1.
					enemy.state = -1;
					enemy.boundX = 10;
					enemy.boundY = 5;
					enemy.pad = 43;
					enemy.animSet = GameState.monsterAnim;
					enemy.images = GameState.monsterFrames;
					enemy.setFrames();
					enemy.side = 1;
					enemy.setMode((byte)1);
					enemy.setDirection((byte)2);
					enemy.pickAnimation();
					// When battleResult is 1, the drop counts and the result stay as they are; any
					// other result clears both.
					if (BattleCanvas.battleResult != 1) {
						BattleCanvas.enemies[u].dropCount = 0;
						BattleCanvas.battleResult = 0;
                    }
                }
				// Removes one member per pass until actors has partySize entries, e.g. 3 members
				// and partySize 1 need two passes and leave 1.
				for (int u = GameState.actors.length; u > GameState.partySize; --u) {
					GameState.actors = ImageUtil.resize(GameState.actors, GameState.actors.length - 1);
                }

				BattleCanvas.getInstance().scrollX = -300;
				BattleCanvas.turnCount = 0;
				BattleCanvas.getInstance().m_vsSceneType = null;
				BattleCanvas.actionPlaying = false;
				BattleCanvas.getInstance().selectedIndex = -1;
				BattleCanvas.getInstance();
				BattleCanvas.listTop = 0;
				GameState.resultFrameCount = 0;
				GameState.actionMode = 0;
				BattleCanvas.battleId = -1;
				// Nulling the enemy array and the backgrounds makes the next battle rebuild them
				// in its loading state.
				BattleCanvas.enemies = null;
				GameState.backgroundImage = null;
				GameState.backgroundShade = null;
				BattleCanvas.units = null;
				// Only after a defeat does the reset also call setState(6), drop the hero
				// references and clear the camera, the battle flags, counters and bitFields.
				if (BattleCanvas.allHeroesDead) {
					setState((byte) 6);
					this.menuCursor = 0;
					GameState.locationId = 0;
					this.firstMember = null;
					this.secondMember = null;
					this.thirdMember = null;
					GameState.battleEnded = false;
					for (int u = 0; u < this.counters.length; ++u)
						this.counters[u] = 0;
					for (int u = 0; u < this.bitFields.length; ++u) {
						this.bitFields[u] = 0;
                    }
					BattleCanvas.allHeroesDead = false;
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns hitPoints at selectedIndex. selectedIndex must already hold a valid index, since the
     * default -1 would throw.
     */
    public final short getSelectedValue() { return hitPoints[selectedIndex]; }

    /**
     * Adds an actor of the given kind unless one is already present. Kinds 1 and 2 reuse their
     * lazily created Flags, and partySize is incremented after any kind that was not present
     * before.
     */
    public final void addPartyMember(short kind) {

        for (int i = 0; i < actors.length; i++) {


            // Prevents duplicates: if a Flags with this kind is already in the list, nothing
            // changes, including partySize.
            if (actors[i].state == kind) return;
        }


        switch (kind) {
            case 1:
                if (secondMember == null) {
                    this.secondMember = new Flags();
                    // The instance is set up only when first created. Later calls append the
                    // object with whatever state it has at that point.
                    this.secondMember.setup(kind, 0, 0, 15, (byte) 2);
                }
                // Appends at index actors.length, so new actors always go to the end of the list.
                actors = ImageUtil.insert(actors, (short) actors.length, this.secondMember);
                break;
            case 2:
                if (thirdMember == null) {
                    this.thirdMember = new Flags();
                    this.thirdMember.setup(kind, 0, 0, 15, (byte) 2);
                }
                actors = ImageUtil.insert(actors, (short) actors.length, this.thirdMember);
                break;
        }

        partySize++;

    }

    /**
     * Removes the actor of the given kind and decrements partySize. When several entries
     * match, the loop keeps the last matching index.
     */
    public static void removePartyMember(short kind) {

        short index = 0;
        for (short i = 0; i < actors.length; i++) {

            if (actors[i].state == kind) {
                index = i;
            }

        }
        // removeAt returns a new array, which replaces the static reference so every reader sees
        // the shorter list.
        actors = ImageUtil.removeAt(actors, index);


        partySize--;

    }

    /**
     * Draws the frame that frameIndices[0][compassFrame] points to. While activeActor is in mode 20,
     * it also advances the animation on each call.
     */
    private void drawAnimFrame(Graphics graphics, int posX, int posY, int posZ, boolean flag) {
        try {
            AnimationSet.drawFrame(graphics, compassFrames, compassAnim, compassAnim.frameIndices[0][compassFrame], 0, 0, false, false);
            if (activeActor.getMode() == 20) {
                this.compassTicks++;
                // The test is strictly greater, so if frameDurations[0][0] is 3, the frame changes on
                // the 4th call after the tick counter is reset.
                if (this.compassTicks > compassAnim.frameDurations[0][0]) {
                    this.compassFrame++;
                    this.compassTicks = 0;
                    // Wraps back to the first frame after the last one. For example, with 5
                    // entries, compassFrame goes 3, 4, 0.
                    if (this.compassFrame >= compassAnim.frameIndices[0].length) {
                        this.compassFrame = 0;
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
                this.helpTab = (byte) 0;
                this.helpOpen = true;
                return;
            case 2:
                this.drawables = null;
                this.allies = null;
                this.pathNodes = null;
                this.revealStep = 0;
                this.revealLine = 0;
                dialogOpen = false;
                this.mapOpen = false;
                // Clears BattleCanvas's static units and map together with this canvas's own data,
                // so the next session loads everything from scratch.
                BattleCanvas.enemies = null;
                this.mapData = null;
                backgroundImage = null;
                backgroundShade = null;
                BattleCanvas.reset();
                BattleCanvas.getInstance().mapData = null;
                reset();
                BattleCanvas.getInstance().failCount = (short) 0;
                BattleCanvas.getInstance().actionType = (byte) 0;
                actionMode = (short) 0;
                locationId = (short) 0;
                // Actor entries are cleared before the lazily created Flags references are
                // dropped, so an object re-added later starts out cleared.
                for (i = 0; i < actors.length; i++) {
                    actors[i].clear();
                }
                this.firstMember = null;
                this.secondMember = null;
                this.thirdMember = null;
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
            String result = "" + cal.get(Calendar.YEAR);
            // Calendar months start at 0, so the value has 1 added. The padding test is against 9
            // because stored month 8 becomes 9 and needs padding, while stored month 9 becomes 10
            // and does not.
            String part = "" + (cal.get(Calendar.MONTH) + 1);
            if (cal.get(Calendar.MONTH) < 9) {
                part = "0" + part;
            }
            String yearMonth = result + "/" + part;
            part = "" + cal.get(Calendar.DAY_OF_MONTH);
            if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
                part = "0" + cal.get(Calendar.DAY_OF_MONTH);
            }
            result = (yearMonth + "/") + part;
            String hour;
            // Uses the 24-hour hour field. With hour 7 and minute 5, the time part reads "07:05".
            if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
                hour = "0" + cal.get(Calendar.HOUR_OF_DAY);
            } else {
                hour = "" + cal.get(Calendar.HOUR_OF_DAY);
            }
            result = (result + "  ") + hour;
            String minute;
            if (cal.get(Calendar.MINUTE) < 10) {
                minute = "0" + cal.get(Calendar.MINUTE);
            } else {
                minute = "" + cal.get(Calendar.MINUTE);
            }
            return (result + ":") + minute;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If formatting fails, this returns the same "Không" text that marks an empty save slot.
        return "Khô" + "ng";
    }

    /**
     * Draws the shared framed layout: a top bar, a body panel, a triple-line border with mirrored
     * corner images, and a 140-pixel title box centred at the top. singlePanel chooses a single tall
     * panel or an extra band followed by a shorter panel.
     */
    private static void drawFrame(Graphics graphics, boolean singlePanel) {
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
        if (singlePanel) {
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
        ImageUtil.drawImage(graphics, MathUtil.cornerImage, screenWidth - MathUtil.cornerImage.getWidth(), 0, 0, Sprite.TRANS_MIRROR);
        ImageUtil.drawImage(graphics, MathUtil.cornerImage, 0, screenHeight - MathUtil.cornerImage.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
        ImageUtil.drawImage(graphics, MathUtil.cornerImage, screenWidth - MathUtil.cornerImage.getWidth(), screenHeight - MathUtil.cornerImage.getHeight(), 0, Sprite.TRANS_ROT180);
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
        ImageUtil.drawImage(graphics, MathUtil.cornerImage, (left + 4) + 140 - 7 - MathUtil.cornerImage.getWidth(), 4, 0, Sprite.TRANS_MIRROR);
        ImageUtil.drawImage(graphics, MathUtil.cornerImage, left + 4, 32 - MathUtil.cornerImage.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
        ImageUtil.drawImage(graphics, MathUtil.cornerImage, (left + 4) + 140 - 7 - MathUtil.cornerImage.getWidth(), 32 - MathUtil.cornerImage.getHeight(), 0, Sprite.TRANS_ROT180);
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
        if (this.hud.blink(MathUtil.frameCount, 2)) {
            graphics.drawImage(MathUtil.buttonImage, ((screenWidth >> 1) - 50) - MathUtil.buttonImage.getWidth(), screenHeight - 45, 0);
            ImageUtil.drawImage(graphics, MathUtil.buttonImage, (screenWidth >> 1) + 50, screenHeight - 45, 0, Sprite.TRANS_MIRROR);
        } else {
            graphics.drawImage(MathUtil.buttonImage, ((screenWidth >> 1) - 51) - MathUtil.buttonImage.getWidth(), screenHeight - 45, 0);
            ImageUtil.drawImage(graphics, MathUtil.buttonImage, (screenWidth >> 1) + 51, screenHeight - 45, 0, Sprite.TRANS_MIRROR);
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
            this.menuCursor = (byte) (this.menuCursor - 1);
            // Skip the "continue" entry when no save slot is used
            if (this.menuCursor == 1 && saveSlots[0][0].equals("Không") && saveSlots[1][0].equals("Không") && saveSlots[2][0].equals("Không") && saveSlots[3][0].equals("Không") && saveSlots[4][0].equals("Không")) {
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
            this.menuCursor = (byte) (this.menuCursor + 1);
            // When every slot is empty, moving forward from entry 0 jumps straight to entry 2.
            if (this.menuCursor == 1 && saveSlots[0][0].equals("Không") && saveSlots[1][0].equals("Không") && saveSlots[2][0].equals("Không") && saveSlots[3][0].equals("Không") && saveSlots[4][0].equals("Không")) {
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
        for (int slot = MathUtil.scrollTop; slot < 3 + MathUtil.scrollTop; slot++) {
            MathUtil.drawPanel(graphics, 19, 50 + (71 * (slot - MathUtil.scrollTop)), 211, 67);
            graphics.setColor(10975283);
            MathUtil.drawBox(graphics, 23, 54 + (71 * (slot - MathUtil.scrollTop)), 203, 59);
            graphics.setColor(0);
            if (saveSlots[slot][0].equals("Không")) {
                StringBuffer label = new StringBuffer().append("Lưu").append(slot + 1).append(": ").append("Không lưu");
                graphics.drawString(label.toString(), screenWidth >> 1, 60 + (71 * (slot - MathUtil.scrollTop)), 17);
            } else {
                StringBuffer label = new StringBuffer().append("Lưu").append(slot + 1).append(": ").append(saveSlots[slot][1]);
                graphics.drawString(label.toString(), screenWidth >> 1, 60 + (71 * (slot - MathUtil.scrollTop)), 17);
                graphics.drawString(saveSlots[slot][0], screenWidth >> 1, (60 + (71 * (slot - MathUtil.scrollTop))) + lineHeight, 17);
            }
        }
        if (this.hud.blink(MathUtil.frameCount, 2)) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(10975283);
        }
        // The highlight box blinks by switching colour with HUD flag 2 and is drawn over the
        // visible row cursorRow.
        MathUtil.drawBox(graphics, 23, 54 + (71 * MathUtil.cursorRow), 203, 59);
        if (consumeKeyAndClear(11) || consumeKeyAndClear(2)) {

            this.slotCursor--;
            // Moving up from the first slot wraps to the last one, showing the final three rows
            // with the cursor on the bottom row.
            if (this.slotCursor < 0) {
                this.slotCursor = (byte) (MathUtil.slotCount - 1);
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

            this.slotCursor++;
            if (this.slotCursor >= MathUtil.slotCount) {
                this.slotCursor = (byte) 0;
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
            if (saveSlots[this.slotCursor][0].equals("Không")) {
                return;
            }
            loadingStep = 0;
            this.loadingSave = (byte) 1;
            slotToLoad = this.slotCursor;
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
                loadScripts("/juqing_0.dat");
                return;
            case 1:
                loadScripts("/juqing_1.dat");
                return;
            case 2:
                loadScripts("/juqing_2.dat");
                return;
            case 3:
                loadScripts("/juqing_3.dat");
                return;
            case 4:
                loadScripts("/juqing_4.dat");
                return;
            case 5:
                loadScripts("/juqing_5.dat");
                return;
            case 6:
                loadScripts("/juqing_6.dat");
                return;
            case 7:
                loadScripts("/juqing_7.dat");
                return;
            case 8:
                loadScripts("/juqing_8.dat");
                return;
            case 9:
                loadScripts("/juqing_9.dat");
                return;
            case 10:
                loadScripts("/juqing_10.dat");
                return;
            case 11:
                loadScripts("/juqing_11.dat");
                return;
            case 12:
                loadScripts("/juqing_12.dat");
                return;
            case 13:
                loadScripts("/juqing_13.dat");
                return;
            case 14:
                loadScripts("/juqing_14.dat");
                return;
            case 15:
                loadScripts("/juqing_15.dat");
                return;
            case 16:
                loadScripts("/juqing_16.dat");
                return;
            case 17:
                loadScripts("/juqing_17.dat");
                return;
            case 18:
                loadScripts("/juqing_18.dat");
                return;
            case 19:
                loadScripts("/juqing_19.dat");
                return;
            case 20:
                loadScripts("/juqing_20.dat");
                return;
            case 21:
                loadScripts("/juqing_21.dat");
                return;
            case 22:
                loadScripts("/juqing_22.dat");
                return;
            case 24:
                loadScripts("/juqing_24.dat");
                return;
            case 25:
                loadScripts("/juqing_25.dat");
                return;
            case 26:
                loadScripts("/juqing_26.dat");
                return;
            case 27:
                loadScripts("/juqing_27.dat");
                return;
            case 28:
                loadScripts("/juqing_28.dat");
                return;
            case 29:
                loadScripts("/juqing_29.dat");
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
                loadEnemies("/enemy_0.dat");
                return;
            case 1:
                // This case breaks instead of returning, so it reaches the counter check after the
                // switch.
                break;
            case 5:
                loadEnemies("/enemy_5.dat");
                return;
            case 6:
                loadEnemies("/enemy_6.dat");
                return;
            case 7:
                loadEnemies("/enemy_7.dat");
                return;
            case 8:
                loadEnemies("/enemy_8.dat");
                return;
            case 9:
                loadEnemies("/enemy_9.dat");
                return;
            case 16:
                loadEnemies("/enemy_16.dat");
                return;
            case 25:
                loadEnemies("/enemy_25.dat");
                return;
            default:
                return;
        }
        if (this.counters[0] >= 3) {
            loadEnemies("/enemy_1.dat");
        }
    }

    /**
     * Loads the NPC frame file for the listed ids. The nested default switches cover 6, 7 and 13
     * to 17, and every other id, such as 5, 8 or 23, loads nothing.
     */
    private void loadNpcData(int npcId) {
        switch (npcId) {
            case 0:
                loadNpcs("/NPC_0.dat");
                return;
            case 1:
                loadNpcs("/NPC_1.dat");
                return;
            case 2:
                loadNpcs("/NPC_2.dat");
                return;
            case 3:
                loadNpcs("/NPC_3.dat");
                return;
            case 4:
                loadNpcs("/NPC_4.dat");
                return;
            case 9:
                loadNpcs("/NPC_9.dat");
                return;
            case 10:
                loadNpcs("/NPC_10.dat");
                return;
            case 11:
                loadNpcs("/NPC_11.dat");
                return;
            case 12:
                loadNpcs("/NPC_12.dat");
                return;
            case 18:
                loadNpcs("/NPC_18.dat");
                return;
            case 19:
                loadNpcs("/NPC_19.dat");
                return;
            case 20:
                loadNpcs("/NPC_20.dat");
                return;
            case 21:
                loadNpcs("/NPC_21.dat");
                return;
            case 22:
                loadNpcs("/NPC_22.dat");
                return;
            case 24:
                loadNpcs("/NPC_24.dat");
                return;
            case 25:
                loadNpcs("/NPC_25.dat");
                return;
            case 26:
                loadNpcs("/NPC_26.dat");
                return;
            case 27:
                loadNpcs("/NPC_27.dat");
                return;
            case 28:
                loadNpcs("/NPC_28.dat");
                return;
            case 29:
                loadNpcs("/NPC_29.dat");
                return;
            case 32:
                loadNpcs("/NPC_32.dat");
                return;
            default:
                switch (npcId) {
                    case 6:
                        loadNpcs("/NPC_6.dat");
                        return;
                    case 7:
                        loadNpcs("/NPC_7.dat");
                        return;
                    default:
                        switch (npcId) {
                            case 13:
                                loadNpcs("/NPC_13.dat");
                                return;
                            case 14:
                                loadNpcs("/NPC_14.dat");
                                return;
                            case 15:
                                loadNpcs("/NPC_15.dat");
                                return;
                            case 16:
                                loadNpcs("/NPC_16.dat");
                                return;
                            case 17:
                                loadNpcs("/NPC_17.dat");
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
            loadThings("/things_" + thingId + ".dat");
        }
    }

    // Several map ids share one map file
    private static void loadMap(int mapId) {
        // After aliasing, id 19 loads "/map_18.map" and id 30 loads "/map_4.map". Ids with no
        // alias keep their own number.
        int mapFileId = mapId;
        switch (mapFileId) {
            case 18:
            case 19:
            case 20:
                mapFileId = 18;
                break;
            case 22:
            case 23:
            case 28:
                mapFileId = 22;
                break;
            case 27:
                mapFileId = 24;
                break;
            case 30:
                mapFileId = 4;
                break;
        }
        TileMap.getInstance().loadMap("/map_" + mapFileId + ".map");
    }

    /**
     * Runs when the canvas is hidden. In state 14, and in state 7 when no dialog, busy flag, HUD
     * hide or listed action mode is active, it raises battleEnded and resets the menu cursor.
     */
    protected final void hideNotify() {
        switch (state) {
            case 7:
                if (!battleEnded && !showingChapterText && !busy && actionMode != 6 && actionMode != 8 && actionMode != 9 && actionMode != 10 && actionMode != 2 && actionMode != 11 && actionMode != 21 && actionMode != 31 && actionMode != 42 && !dialogOpen && !this.active && !hideHud) {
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
        if (currentMenu.length <= visibleLines) {
            for (int i = 0; i < currentMenu.length; i++) {
                graphics.drawString(currentMenu[i], 120, 70 + i * lineHeight, 17);
            }
        } else {
            // The down arrow shows only at the top, the up arrow only at the bottom, and both in
            // between; blink moves each arrow by one pixel to animate it.
            if (listOffset == 0) {
                if (hud.blink(MathUtil.frameCount, 2)) {
                    ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 50, 17, Sprite.TRANS_NONE);
                } else {
                    ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 49, 17, Sprite.TRANS_NONE);
                }
            } else if (this.listOffset == this.currentMenu.length - this.visibleLines) {
                if (hud.blink(MathUtil.frameCount, 2)) {
                    ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, 55, 17, Sprite.TRANS_MIRROR_ROT180);
                } else {
                    ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, 54, 17, Sprite.TRANS_MIRROR_ROT180);
                }
            } else if (hud.blink(MathUtil.frameCount, 2)) {
                ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 50, 17, Sprite.TRANS_NONE);
                ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, 55, 17, Sprite.TRANS_MIRROR_ROT180);
            } else {
                ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 49, 17, Sprite.TRANS_NONE);
                ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, 54, 17, Sprite.TRANS_MIRROR_ROT180);
            }
            // Draws visibleLines lines starting at listOffset, so the offset must stay within
            // 0..length-visibleLines to avoid an index error.
            for (int i = this.listOffset; i < this.visibleLines + this.listOffset; i++) {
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
        // Scrolling down is clamped at length-visibleLines; for example 12 lines with 8 visible
        // allow offsets 0 to 4.
        if (consumeKeyAndClear(13) || consumeKeyAndClear(8)) {
            this.listOffset++;
            if (this.listOffset > this.currentMenu.length - this.visibleLines) {
                this.listOffset = this.currentMenu.length - this.visibleLines;
            }
        }
        // The offset is reset so the list opens at the top next time.
        if (consumeKeyAndClear(18)) {
            this.listOffset = 0;
            setState((byte) 6);
        }
    }

    /**
     * Draws the three-tab help screen and the list of the tab chosen by helpTab: 0 gives
     * menuItems, 1 gives introTexts, anything else gives controlTexts. It reads listOffset and
     * helpTab but changes neither.
     */
    private void drawHelpTabs(Graphics graphics) {
        drawFrame(graphics, false);
        graphics.setColor(16767884);
        graphics.drawString("Trợ giúp", screenWidth >> 1, 8, 17);
        graphics.drawString("Giới thiệu vắn tắt", (screenWidth >> 1) - 60, 42, 17);
        graphics.drawString("Quy tắc", screenWidth >> 1, 42, 17);
        graphics.drawString("Nói rõ", (screenWidth >> 1) + 60, 42, 17);
        // The marker is left-anchored at (w/2)-30+60*(helpTab-1): with width 240, helpTab 0
        // gives x 30, 1 gives 90 and 2 gives 150, one pixel less on the other blink phase.
        if (hud.blink(MathUtil.frameCount, 2)) {
            ImageUtil.drawImage(graphics, MathUtil.tabMarkerImage, (screenWidth >> 1) - 30 + 60 * (this.helpTab - 1), 47, 20, Sprite.TRANS_NONE);
        } else {
            ImageUtil.drawImage(graphics, MathUtil.tabMarkerImage, (screenWidth >> 1) - 31 + 60 * (this.helpTab - 1), 47, 20, Sprite.TRANS_NONE);
        }
        String[] items = null;
        if (helpTab == 0) {
            items = menuItems;
        } else if (helpTab == 1) {
            items = introTexts;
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
                    ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 45, 17, Sprite.TRANS_NONE);
                } else {
                    ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 44, 17, Sprite.TRANS_NONE);
                }
            } else if (listOffset == items.length - visibleRows) {
                if (hud.blink(MathUtil.frameCount, 2)) {
                    ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, 85, 17, Sprite.TRANS_MIRROR_ROT180);
                } else {
                    ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, 84, 17, Sprite.TRANS_MIRROR_ROT180);
                }
            } else if (hud.blink(MathUtil.frameCount, 2)) {
                ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 45, 17, Sprite.TRANS_NONE);
                ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, 85, 17, Sprite.TRANS_MIRROR_ROT180);
            } else {
                ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, screenHeight - 44, 17, Sprite.TRANS_NONE);
                ImageUtil.drawImage(graphics, MathUtil.arrowImage, 120, 84, 17, Sprite.TRANS_MIRROR_ROT180);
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
        this.greyLevel += 10;
        if (this.greyLevel > 230) {
            this.greyLevel = 240;
        }
        graphics.setColor(this.greyLevel, greyLevel, greyLevel);
        for (int i = 0; i < helpLines.length; i++) {
            graphics.drawString(helpLines[i], screenWidth >> 1, 60 + i * lineHeight, 17);
        }
        // The icon sheet loads lazily, so nothing is drawn on the first frame; after that the left
        // and right 13x9 halves are drawn in the bottom corners.
        if (musicToggleImage == null) {
            musicToggleImage = ImageLoader.loadImage("/music_on-off_1.mpng");
        } else {
            ImageUtil.drawClippedImage(graphics, musicToggleImage, 0, 0, 13, 9, 6, screenHeight - 15, 0);
            ImageUtil.drawClippedImage(graphics, musicToggleImage, 13, 0, 13, 9, screenWidth - 19, screenHeight - 15, 0);
        }
        if (isConfirmPressed() || consumeKeyAndClear(17)) {
            greyLevel = 30;
            // Session.payload must be set before start so the new session has data to send.
            session = new Session();
            Session.payload = buildSaveData();
            session.start();
            setState((byte) 27);
        }
        // Same party reset as the other exits to state 6: camera, the three actors, battle flag,
        // all counters and the menu cursor.
        if (consumeKeyAndClear(18)) {
            greyLevel = 30;
            GameState.locationId = 0;
            firstMember = null;
            secondMember = null;
            thirdMember = null;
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
        if (hud.blink(MathUtil.frameCount, 2)) {
            graphics.drawString("Theo như con số 5 trở lại menu!", 120, screenHeight - 100, 17);
        }
        if (consumeKeyAndClear(5)) {
            GameState.locationId = 0;
            firstMember = null;
            secondMember = null;
            thirdMember = null;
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
            ImageUtil.drawClippedImage(graphics, musicToggleImage, 0, 0, 13, 9, 6, screenHeight - 15, 0);
            ImageUtil.drawClippedImage(graphics, musicToggleImage, 13, 0, 13, 9, screenWidth - 19, screenHeight - 15, 0);
        }
        if (isConfirmPressed() || consumeKeyAndClear(17)) {
            sessionResult = 0;
            // This reuses the session created in drawHelpLines, so this screen must only be
            // reached after that session exists.
            session.start();
            setState((byte) 27);
        }
        if (consumeKeyAndClear(18)) {
            GameState.locationId = 0;
            firstMember = null;
            secondMember = null;
            thirdMember = null;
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
    byte[] buildSaveData() {
        byte[] result = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeInt(DataTable.playerId);
            // Actor order is firstMember, secondMember, thirdMember, with level, max HP, attack,
            // defense and experience each; any reader must use the same order.
            dataStream.writeShort(firstMember.level);
            dataStream.writeShort(firstMember.maxHp);
            dataStream.writeShort(firstMember.attack);
            dataStream.writeShort(firstMember.defense);
            dataStream.writeShort(firstMember.experience);
            dataStream.writeShort(secondMember.level);
            dataStream.writeShort(secondMember.maxHp);
            dataStream.writeShort(secondMember.attack);
            dataStream.writeShort(secondMember.defense);
            dataStream.writeShort(secondMember.experience);
            dataStream.writeShort(thirdMember.level);
            dataStream.writeShort(thirdMember.maxHp);
            dataStream.writeShort(thirdMember.attack);
            dataStream.writeShort(thirdMember.defense);
            dataStream.writeShort(thirdMember.experience);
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
            short attackSkillCount = (short) instance.firstMember.skills.length;
            dataStream.writeShort(attackSkillCount);
            for (short i = 0; i < attackSkillCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.firstMember.skills[i][j]);
                }
            }
            short idleSkillCount = (short) instance.secondMember.skills.length;
            dataStream.writeShort(idleSkillCount);
            for (short i = 0; i < idleSkillCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.secondMember.skills[i][j]);
                }
            }
            short extraSkillCount = (short) instance.thirdMember.skills.length;
            dataStream.writeShort(extraSkillCount);
            for (short i = 0; i < extraSkillCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.thirdMember.skills[i][j]);
                }
            }
            // Equipment lists follow all three skill lists, again as a count and then two shorts
            // per row in the same actor order.
            short attackEquipmentCount = (short) instance.firstMember.equipment.length;
            dataStream.writeShort(attackEquipmentCount);
            for (short i = 0; i < attackEquipmentCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.firstMember.equipment[i][j]);
                }
            }
            short idleEquipmentCount = (short) instance.secondMember.equipment.length;
            dataStream.writeShort(idleEquipmentCount);
            for (short i = 0; i < idleEquipmentCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.secondMember.equipment[i][j]);
                }
            }
            short extraEquipmentCount = (short) instance.thirdMember.equipment.length;
            dataStream.writeShort(extraEquipmentCount);
            for (short i = 0; i < extraEquipmentCount; i++) {
                for (short j = 0; j < 2; j++) {
                    dataStream.writeShort(instance.thirdMember.equipment[i][j]);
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
            // One step per frame; after 11 frames revealStep wraps and the next line starts. The
            // screen leaves once revealLine exceeds length+3, so with 5 items it leaves when
            // revealLine reaches 9, about 99 frames.
            this.revealStep += 1;
            if (this.revealStep > 10) {
                this.revealStep = 0;
                this.revealLine += 1;
                if (this.revealLine - 3 > items.length) {
                    this.revealStep = 0;
                    this.revealLine = 0;
                    setState((byte) 24);
                }
            }
        }
        // Black bars cover the lines not yet revealed; the current line's bar slides right
        for (int i = this.revealLine; i < items.length; i++) {
            if (i == this.revealLine) {
                graphics.fillRect((screenWidth - charWidth * 10) / 2 + this.revealStep * charWidth, 60 + lineHeight * i, charWidth * 10, lineHeight);
            } else {
                graphics.fillRect((screenWidth - charWidth * 10) / 2, 60 + lineHeight * i, charWidth * 10, lineHeight);
            }
        }
        if (isConfirmPressed()) {
            // While any line is still hidden, the first press jumps the reveal to its end; once
            // everything is shown, a press exits.
            if (this.revealStep < 10 && this.revealLine < items.length) {
                this.revealStep = 10;
                this.revealLine = items.length;
            } else {
                this.revealStep = 0;
                this.revealLine = 0;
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
        scrollY -= 2;
        if (consumeKey(17) || consumeKey(14) || consumeKey(5)) {
            scrollY -= 3;
        }
        for (int i = 0; i < total; i++) {
            // The color depends on the line's y: one color within two line heights of the bottom
            // edge, a second for the band one line above that and for lines above y 21, and a
            // third in between. A line at exactly y 21 keeps the previous line's color.
            if (this.scrollY + this.lineHeight * i > clipHeight + 20 - (this.lineHeight << 1)) {
                graphics.setColor(3616542);
            } else if (scrollY + lineHeight * i < clipHeight + 20 - (lineHeight << 1) + 1 && scrollY + lineHeight * i > clipHeight + 20 - 3 * lineHeight) {
                graphics.setColor(7167292);
            } else if (scrollY + lineHeight * i < clipHeight + 20 - 3 * lineHeight + 1 && scrollY + lineHeight * i > 21) {
                graphics.setColor(11901795);
            } else if (scrollY + lineHeight * i < 21) {
                graphics.setColor(7167292);
            }
            graphics.drawString(lines[i], screenWidth >> 1, scrollY + lineHeight * i, 17);
        }
        // The scroll ends when the bottom of the last line passes above the clip top. scrollY
        // is set back to 300 so the next run starts below the screen.
        if (scrollY + lineHeight * total < 20) {
            scrollY = 300;
            this.showingChapterText = false;
            if (next == 6) {
                GameState.locationId = 0;
                firstMember = null;
                secondMember = null;
                thirdMember = null;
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
     * Fades lines in, holds, and fades them out, then always moves to state 26. With fadeFrames
     * counting 1..49 the grey rises by 4 from 30 to 226, holds through frame 100, falls over
     * frames 101..149 back to 30, and leaves after frame 155.
     */
    private void drawFadeMessage(Graphics graphics, String[] lines, int top, byte next) {
        this.fadeFrames += 1;
        if (this.fadeFrames < 50) {
            greyLevel += 4;
        } else if (fadeFrames > 100 && fadeFrames < 150) {
            greyLevel -= 4;
        } else if (fadeFrames > 155) {
            this.greyLevel = 30;
            this.fadeFrames = 0;
            setState((byte) 26);
            clearKeys();
        }
        graphics.setColor(greyLevel, greyLevel, greyLevel);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 120, 60 + i * lineHeight, 17);
        }
        // Confirm during the fade-in jumps to full grey 240 at the hold phase, so the later
        // fade-out ends at 44 rather than 30. Any later press leaves at once.
        if (isConfirmPressed()) {
            if (fadeFrames < 50) {
                fadeFrames = 50;
                greyLevel = 240;
            } else {
                greyLevel = 30;
                fadeFrames = 0;
                setState((byte) 26);
                clearKeys();
            }
        }
    }

    /**
     * Drops the references to each animation set and its frame array, in pairs, so the images can
     * be reclaimed. The enemyHuayaoAnim and enemyJiangshiAnim sets are paired with enemyHuayaoFrames and
     * enemyJiangshiFrames, while buttonImages, boneAnim and cursorImages are left untouched.
     */
    private static void releaseSheets() {
        if (enemyNiaorenAnim != null) {
            enemyNiaorenAnim = null;
            enemyNiaorenFrames = null;
        }
        if (enemyShenvAnim != null) {
            enemyShenvAnim = null;
            enemyShenvFrames = null;
        }
        if (enemyFeifeiAnim != null) {
            enemyFeifeiAnim = null;
            enemyFeifeiFrames = null;
        }
        if (enemyLiaoriAnim != null) {
            enemyLiaoriAnim = null;
            enemyLiaoriFrames = null;
        }
        if (enemyXuehunjiAnim != null) {
            enemyXuehunjiAnim = null;
            enemyXuehunjiFrames = null;
        }
        if (enemyHuohuAnim != null) {
            enemyHuohuAnim = null;
            enemyHuohuFrames = null;
        }
        if (enemyHamaAnim != null) {
            enemyHamaAnim = null;
            enemyHamaFrames = null;
        }
        if (enemyMaoqiuAnim != null) {
            enemyMaoqiuAnim = null;
            enemyMaoqiuFrames = null;
        }
        if (enemyHuayaoAnim != null) {
            enemyHuayaoAnim = null;
            enemyHuayaoFrames = null;
        }
        if (enemyJiangshiAnim != null) {
            enemyJiangshiAnim = null;
            enemyJiangshiFrames = null;
        }
        if (boluoAnim != null) {
            boluoAnim = null;
            boluoFrames = null;
        }
        if (enemyKuiyaoAnim != null) {
            enemyKuiyaoAnim = null;
            enemyKuiyaoFrames = null;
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
            this.keypadRow = 0;
            this.keypadColumn = 0;
            // The buffer is emptied one character at a time from the end, and a null buffer is
            // skipped.
            while (idBuffer != null && idBuffer.length() > 0) {
                idBuffer.deleteCharAt(idBuffer.length() - 1);
            }
            setState((byte) 32);
        }
        if (consumeKeyAndClear(18)) {
            // New-game reset shared with drawLoadSuccess and drawLoadFailed: it clears flags,
            // resets DataTable, sets locationId to 13 (the earlier 0 is overwritten), sets
            // counters[0] to -1 and queues creditsLines as the chapter text.
            for (short i = 0; i < bitFields.length; ++i) {
                bitFields[i] = 0;
            }
            GameState.loadingStep = 0;
            loadingSave = 0;
            barHeight = -1;
            GameState.locationId = 0;
            DataTable.getInstance().reset();
            // DataTable.reset may replace the player id, so in debug mode it is restored from the
            // value kept in Session.
            if (recordDownloaded) {
                DataTable.playerId = Session.savedId;
            }
            blackScreen = true;
            TileMap.tint = 0;
            counters[0] = -1;
            GameState.locationId = 13;
            showingChapterText = true;
            chapterTexts = creditsLines;
            setState((byte) 9);
        }
    }

    /**
     * Draws hexDigits as a 4x10 grid centered under mid-screen, using columnWidth and
     * rowHeight.
     */
    private void drawHexTable(Graphics graphics) {
        graphics.setColor(0);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 10; ++j) {
                // Text is centered at 20+j*columnWidth while the cell borders are at 10+j*columnWidth, so
                // text sits in the middle of its cell only when columnWidth is 20.
                graphics.drawString(this.hexDigits[i * 10 + j], 20 + j * columnWidth, (screenHeight >> 1) + i * rowHeight, 17);
            }
        }
        graphics.setColor(10975288);
        for (int i = 0; i < 5; ++i) {
            graphics.drawLine(10, (screenHeight >> 1) - 1 + i * rowHeight,
                    screenWidth - 10, (screenHeight >> 1) - 1 + i * rowHeight);
        }
        // The vertical lines at columns 1 and 9 stop after three rows, so in the bottom row
        // columns 0-1 and 8-9 form double-width cells.
        for (int i = 0; i < 11; ++i) {
            if (i != 1 && i != 9) {
                graphics.drawLine(10 + i * columnWidth, (screenHeight >> 1) - 1,
                        10 + i * columnWidth, (screenHeight >> 1) - 1 + 4 * rowHeight);
            } else {
                graphics.drawLine(10 + i * columnWidth, (screenHeight >> 1) - 1,
                        10 + i * columnWidth, (screenHeight >> 1) - 1 + 3 * rowHeight);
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
        // The hint is hidden on frames where tickCount is a multiple of 5, which makes it blink.
        if (GameState.tickCount % 5 != 0) {
            graphics.drawString("Theo như Phím 5 tiến vào trò chơi!", screenWidth >> 1, screenHeight - 60, 17);
        }
        if (isConfirmPressed()) {
            GameState.sessionResult = 0;
            for (short i = 0; i < bitFields.length; i++) {
                bitFields[i] = 0;
            }
            GameState.loadingStep = 0;
            loadingSave = 0;
            barHeight = -1;
            GameState.locationId = 0;
            DataTable.getInstance().reset();
            if (recordDownloaded) {
                DataTable.playerId = Session.savedId;
            }
            blackScreen = true;
            TileMap.tint = 0;
            counters[0] = -1;
            GameState.locationId = 13;
            showingChapterText = true;
            chapterTexts = creditsLines;
            setState((byte) 9);
        }
    }

    /**
     * Load-failure screen, drawn only when the downloader is idle. Key 18 turns off debug mode and
     * goes back to ID entry in state 32; confirm or key 17 starts with default data in state 9.
     */
    private void drawLoadFailed(Graphics graphics) {
        if (Session.isBusy()) {
            return;
        }
        MathUtil.drawResultBackground(graphics);
        graphics.setColor(16767884);
        graphics.drawString("下载失败！", screenWidth >> 1, (screenHeight >> 1) - 40, 17);
        if (GameState.tickCount % 5 != 0) {
            graphics.drawString("是否使用默认初始值？", screenWidth >> 1, screenHeight - 60, 17);
        }
        if (consumeKeyAndClear(18)) {
            GameState.sessionResult = 0;
            keypadRow = 0;
            keypadColumn = 0;
            GameState.recordDownloaded = false;
            while (idBuffer != null && idBuffer.length() > 0) {
                idBuffer.deleteCharAt(idBuffer.length() - 1);
            }
            setState((byte) 32);
        }
        if (isConfirmPressed() || consumeKeyAndClear(17)) {
            for (short i = 0; i < bitFields.length; i++) {
                bitFields[i] = 0;
            }
            GameState.loadingStep = 0;
            loadingSave = 0;
            barHeight = -1;
            GameState.locationId = 0;
            DataTable.getInstance().reset();
            // Only key 18 clears recordDownloaded, so on this path a saved debug id is still restored
            // after the reset.
            if (GameState.recordDownloaded) {
                DataTable.playerId = Session.savedId;
            }
            blackScreen = true;
            TileMap.tint = 0;
            counters[0] = -1;
            GameState.locationId = 13;
            showingChapterText = true;
            chapterTexts = creditsLines;
            setState((byte) 9);
        }
    }

   // Drops the loaded animation sets together with their frame images.
   private static void releaseImages() {
      // The check is on the AnimationSet, so a frame array is cleared only when its set is
      // non-null; if poisonAnim is already null while frames1 still holds images, frames1 is left
      // untouched.
      if (poisonAnim != null) {
         poisonAnim = null;
         frames1 = null;
      }

      if (sheet2 != null) {
         sheet2 = null;
         frames2 = null;
      }

      if (rockAnim != null) {
         rockAnim = null;
         buttonImages = null;
      }

      if (lightSheet != null) {
         lightSheet = null;
         frames4 = null;
      }

      if (leafAnim != null) {
         leafAnim = null;
         frames5 = null;
      }

      if (boneAnim != null) {
         boneAnim = null;
         frames6 = null;
      }

      if (darkAnim != null) {
         darkAnim = null;
         darkFrames = null;
      }

      if (sheet8 != null) {
         sheet8 = null;
         frames8 = null;
      }

      if (sheet9 != null) {
         sheet9 = null;
         frames9 = null;
      }

      if (sheet10 != null) {
         sheet10 = null;
         frames10 = null;
      }

      // needsRedraw is one of the AnimationSet fields, handled the same way as the others and
      // paired with frames11.
      if (needsRedraw != null) {
         needsRedraw = null;
         frames11 = null;
      }

      if (numberAnim != null) {
         numberAnim = null;
         bannerFrames = null;
      }

      if (flameAnim != null) {
         flameAnim = null;
         arrowImages = null;
      }

      if (boltAnim != null) {
         boltAnim = null;
         boltFrames = null;
      }

      if (glassAnim != null) {
         glassAnim = null;
         buttonImages2 = null;
      }

      if (buffAnim != null) {
         buffAnim = null;
         frames16 = null;
      }

      if (cloudAnim != null) {
         cloudAnim = null;
         cloudFrames = null;
      }

      if (sheet18 != null) {
         sheet18 = null;
         frames18 = null;
      }

      if (hamaImages != null) {
         hamaImages = null;
         frames19 = null;
      }

      if (sheet20 != null) {
         sheet20 = null;
         cursorImages = null;
      }

      if (rightSpriteFlags != null) {
         rightSpriteFlags = null;
         effectFrames = null;
      }

      // For this pair and the next, the check is on the frame array instead of the set, so
      // enemyFeifeiAnim is cleared only when enemyFeifeiFrames is non-null.
      if (enemyFeifeiFrames != null) {
         enemyFeifeiAnim = null;
         enemyFeifeiFrames = null;
      }

      // After this last check every field above is null, except that enemyFeifeiAnim or boluoAnim can
      // stay set when its frame array was already null.
      if (boluoFrames != null) {
         boluoAnim = null;
         boluoFrames = null;
      }

   }

}
