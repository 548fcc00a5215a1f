/*
 * A full-screen MIDP canvas that also implements Runnable and acts as the game's central hub. It
 * holds the current state code, screen and font metrics, and a large pool of static sprite sheets
 * and frame arrays. It also holds per-instance arrays for drawable units, layers, actors and map
 * data. The constructor publishes the canvas and its MIDlet through static fields, switches to
 * full-screen, measures the screen and a small system font, and then calls setState(51). Because
 * so much is static, other classes can reach the shared state through GameState.instance and the
 * class fields without being passed a reference.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Acts both as the display surface, through Canvas, and as a task that a Thread can run, through
 * Runnable; gameThread is the field kept for that thread.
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
    public static GameState instance = null;
    private long frameTime = 0;
    private Thread gameThread = null;
    /**
     * Filled by casting getWidth() to short; a width above 32767 would wrap negative, though
     * screen sizes are far below that.
     */
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static Font font = null;
    /**
     * charWidth and lineHeight are int font metrics narrowed to byte, so any metric above 127
     * would wrap to a negative value.
     */
    public static byte charWidth = 0;
    public static byte lineHeight = 0;
    public static byte drawMode = 0;
    /**
     * Private and static, so every instance shares one state code; the constructor changes it only
     * through setState.
     */
    private static byte state = 0;
    private static int frameCount = 0;
    private static int keyPressedBits = 0;
    public static short cameraX = 0;
    /**
     * Starts at -1, which lies outside every valid array index, unlike the other counters here,
     * which start at zero.
     */
    public static short selectedIndex2 = -1;
    /**
     * These arrays, and the static actors array, start null and are only read safely after other
     * code fills them in.
     */
    public Unit2[] drawables = null;
    public Layer[] fixedSprites = null;
    private Unit[] actorList = null;
    public NpcSprite[] allies = null;
    /**
     * Static, unlike the neighbouring unit and sprite arrays, so it is shared across instances
     * rather than owned by one canvas.
     */
    public static Flags[] actors = null;
    public Flags idleFrame = null;
    public Flags attackFrame = null;
    public Flags extraActor = null;
    public byte[] mapData = null;
    public static Flags activeActor = null;
    private short fixedCount = 0;
    private short dynamicCount = 0;
    public short[] frameTypes;
    private short[] hitPoints;
    public short allyCount = 0;
    private Animation[] animations = null;
    public short[] counters = null;
    public short currentIndex = 0;
    private short auxCount = 0;
    public boolean byteReady = false;
    public boolean isRunning = false;
    public byte menuIndex = 0;
    public boolean flash = false;
    public Vector effects = null;
    public TextLoader team = null;
    public short[][] mapGrid = null;
    public Graphics graphics = null;
    /**
     * One of the few object fields created eagerly at construction time, so it is never null while
     * the other object fields still are.
     */
    public InputState inputHandler = new InputState();
    public boolean needsRedraw2 = false;
    public static short actionMode = 0;
    private static int flashPhase = 0;
    public static boolean busy = false;
    public static boolean dialogOpen = false;
    public static boolean battleEnded = false;
    public static boolean hideHud = false;
    /**
     * Fifteen int slots, all zero to start; an index from 0 to 14 is valid.
     */
    public int[] bitFields = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,0,0,0};
    private boolean commandMode = false;
    public static byte difficulty = 0;
    public static int bannerX = 0;
    public static int frameTick2 = 0;
    private static boolean wasFirePressed = false;
    public MathUtil hud = null;
    public static int selectedIndex = -1;
    public boolean active = false;
    public boolean battleStarted = false;
    /**
     * Seven entries, so valid indices run from 0 to 6.
     */
    private String[] menuLabels = {"Chơi mới", "Đọc lưu trữ", "Thêm Trò chơi", "Trợ giúp", "Về", "Giới thiệu vắn tắt", "Thoát trò chơi"};
    public static int loadStep = 0;
    /**
     * Five rows of two strings each; every element is null until it is assigned.
     */
    public static String[][] saveSlots = new String[5][2];
    byte menuCursor = (byte)0;
    private static short lastSoundId = 0;
    public byte nextState = 0x00;
    /**
     * Ten entries. Some spell accented letters with combining-mark escapes, such as a base letter
     * followed by U+0301, instead of precomposed characters. For those strings, length() counts
     * more chars than the glyphs drawn, so measuring by char count overestimates their width.
     */
    private static String[] helpTexts = {"Chiến đấu lúc nhân vật chính có thể sử dụng diệu thủ không không kỹ năng, co\u0301 th\u00ea\u0309 đạt được phong phú đạo cụ hoặc trang bị.", "Viêm khắc băng, băng Khắc Lôi, Lôi khắc hỏa.", "Kính trạng thái có thể bắn ngược người chơi sở hữu t\u00e2\u0301t ca\u0309 công kích hiệu quả, đạo cụ xé trời chùy co\u0301 th\u00ea\u0309 phá kính trạng thái.", "Ẩn trạng thái có thể bỏ qua người chơi sở hữu t\u00e2\u0301t ca\u0309 công kích hiệu quả, đạo cụ Tán Hoa Thiên nữ co\u0301 th\u00ea\u0309 phá kính trạng thái.", "Tiên thuật có thể thông qua số lần sử dụng để đề thăng đẳng cấp.", "Phong trạng thái có thể bỏ qua người chơi sở hữu t\u00e2\u0301t ca\u0309 công kích hiệu quả, đạo cụ Giải Chú Thảo co\u0301 th\u00ea\u0309 phá hư kính trạng thái.", "Đả bại Chùy Tử đại Vương có thể đạt được huyền thiết, năm cái huyền thiết có thể hợp thành chung cực vũ khí.", "Trên người mang chút ít đạo cụ giải trừ trạng thái, trăm lợi mà không có hại.", "Lúc Chiến đấu có biểu tượng trên đầu, ấn 5 có thể có thêm vào công kích hoặc phòng ngự.", "Sử dụng trạng thái đạo cụ nhiều có thể tăng thuộc tính chiến đấu một lúc."};
    private static String[] loadingText = null;
    public int cursorX;
    public int cursorY;
    public static Image backgroundImage = null;
    public static Image backgroundShade = null;
    private static Image activeMarkImage = null;
    public static Image backdropImage = null;
    public static AnimationSet explosionAnim;
    public static Image[] explosionFrames;
    public static AnimationSet ghostSheet;
    public static Image[] attackFrames;
    public static AnimationSet chargeAnim;
    public static Image[] chargeFrames;
    public static AnimationSet skillBingAnim;
    public static Image[] skillBingImages;
    public static AnimationSet sparkAnim;
    public static Image[] sparkFrames;
    public static AnimationSet dustAnim;
    public static Image[] digitImages;
    public static Image[] iconImages;
    public static AnimationSet defaultSheet;
    public static AnimationSet fontA;
    public static AnimationSet birdSheet;
    public static AnimationSet birdSpriteSheet;
    public static Image[] bloodFrames;
    public static AnimationSet bossSheet;
    public static Image[] bossFrames;
    private static AnimationSet animSet;
    private static Image[] animFrames;
    public static AnimationSet huiAnim;
    public static Image[] huiImages;
    public static AnimationSet beamAnim;
    public static Image[] beamFrames;
    public static Image[] haloFrames;
    public static Image[] deathFrames;
    public static AnimationSet bubbleAnim;
    public static Image[] bubbleFrames;
    public static AnimationSet wingAnim;
    public static Image[] wingFrames;
    public static AnimationSet auraAnim;
    public static Image[] auraFrames;
    public static AnimationSet bladeAnim;
    public static Image[] bladeFrames;
    public static AnimationSet orbAnim;
    public static Image[] orbFrames;
    public static AnimationSet hitAnim;
    public static AnimationSet juqiAnim;
    public static Image[] juqiImages;
    public static AnimationSet coinAnim;
    public static Image[] coinFrames;
    public static AnimationSet biantaoAnim;
    public static Image[] biantaoImages;
    public static AnimationSet fireAnim;
    public static Image[] fireFrames;
    public static AnimationSet anqiAnim;
    public static Image[] anqiImages;
    public static AnimationSet cursorAnim;
    public static Image[] cursorFrames;
    public static AnimationSet effectAnim;
    public static Image[] effectImages;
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
    public static AnimationSet arrowAnim;
    public static Image[] arrowFrames;
    public static Image cursorImage = null;
    public static AnimationSet altarAnim;
    public static Image[] altarFrames;
    public static AnimationSet niaoSheet;
    public static Image[] niaoFrames;
    public static AnimationSet mirrorAnim;
    public static Image[] mirrorFrames;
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
    private short actorSkill = 0;
    private short frameTick = 0;
    private short gravity = 0;
    private boolean drawingOverlay = false;
    private byte animState = 0;
    private Image backBuffer = null;
    private Image backgroundImage2 = null;
    private Image buttonImage;
    private Image musicToggleImage;
    byte introFlag = 0;
    public static Image cardImage = null;
    public static Image frameImage = null;
    public static Image cursorImage2 = null;
    public static Image coinImage = null;
    private static Image keyImage = null;
    public static Image chestImage = null;
    /**
     * Seventeen entries; the empty strings split the text into blank-separated groups when it is
     * shown line by line.
     */
    private String[] creditTexts = new String[]{"Côn Luân kỳ hiệp truyện 2", "1.0.0", "示例网", "Trong quốc Đi\u0323a Khu độc nhất vô nhị phát hành.", "示例工作室版权所有，", "Hạ nổi danh điện thoại trò chơi nhãn hiệu.", "", "简介", "(Nasdaq: XMPL)", "Có trong danh thủ quốc gia cơ giải trí tiên phong", "Môn hộ cùng trong quốc vượt lên đầu 2. 5", "G无线增值服务提供商", "www.publisher.example", "Phục vụ khách hàng điện thoại:", "010-00000000", "service@publisher.example", ""};
    private String[] currentMenu = null;
    private int listOffset = 0;
    private int lineSpacing = 9;
    private String[] menuItems = new String[]{"Giảng thuật xoắn xuýt tại Côn Luân tiên","Cảnh cùng Yêu giới tầm đó, xỏ xuyên qua","Phàm nhân cùng yêu quái hai đời ân oán","Tình cừu câu chuyện."};
    private String[] introTexts = new String[]{"Khống chế nhân vật chính dẫn đầu đồng đội chiến đấu","Xông mê cung yêu ma, cứu vớt","Côn Luân, tìm thân thế nhân vật chính","Chi mê."};
    /**
     * Twenty-eight entries in two groups, each ending with an empty string; index 12 separates
     * them and the last entry ends the second.
     */
    private String[] controlTexts = new String[]{"Hệ thống giao diện", "trên/ số  2 :", "Hướng lên lựa chọn", "xuống /số  8", "Hướng phía dưới lựa chọn", "trái/số 4", "Phía bên trái\t", "phải/số  6", "Hướng phải lựa chọn", "Phím mềm trái /bốn hướng phím chính giữa", "Phím 5: xác định", "Phím phải : phản hồi", "", "C\u01b0\u0309a s\u00f4\u0309", "trên/ số  2 :", "Hướng lên di động", "xuống /số  8", "Di động xuống dưới", "trái/số 4", "Nhích qua bên trái", "phải/số  6", "Hướng phải di động", "Bốn hướng phím chính giữa xác nhận phím", "/phím 5 ：", "Gây ra cơ quan hoặc mở ra đối thoại", "phím #: mở/đóng bản đồ", "Phím Trái : menu", "Phím Phải :  menu nv", ""};
    private int visibleRows = 8;
    private Session session = null;
    public static int fadeLevel = 0;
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
    private int pageIndex = 0;
    private int bannerWidth = 0;
    private int maxDistance = 300;
    private int frameDelay = 30;
    private int pauseTimer = 0;
    private Image logoImage = null;
    private int fadeTimer = 0;
    /**
     * A single-element array, giving one mutable long slot that can be updated in place.
     */
    private long[] timeStamps = new long[1];
    private String[] creditsLines = new String[]{"Việt hóa by Kha","Hoàng Phủ Lân tiếp tục hành trình,", "Cùng mỹ nữ Ôn Nhã,Liễu Phỉ Yên,", "Tiến đến Yêu giới,", "Tìm kiếm Yêu Vương,","Cũng bởi vì", "Nguyên do Xuất hiện yêu khí.", "Việc là do ai làm. . .", "Thân phận Nhân vật thần bí Tinh Kỳ;", "Mục đích Yêu Vương;", "Thủ phạm;", "Mời chơi gâm. . ."};
    private String[] chapterTexts = null;
    private boolean isDialog = false;
    private String chapterTitle = "Tiếp phần 1";
    /**
     * Created empty and reused, so text can be appended and cleared without building new String
     * objects.
     */
    private StringBuffer idBuffer = new StringBuffer();
    private int cellSpacing = 22;
    private int counter = 22;
    private int currentChoice = 0;
    private int choiceCount = 0;
    public static boolean debugMode=false;
    /**
     * Forty entries despite the name: the digits 0 to 9, the letters A to Z, and four word labels
     * placed among the letters.
     */
    private String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "Xo\u0301a", "Trừ", "U", "V", "W", "X", "Y", "Z", "Phát", "Tiễn đưa"};

 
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
        ((Canvas) this).setFullScreenMode(true);
        // Published before setState is called, so code that state setup reaches through
        // GameState.instance finds this object rather than null.
        instance = this;
        midlet = app;
        // The same narrowing to short applies to both dimensions; for example, a display 240 wide
        // stores 240 unchanged.
        screenWidth = (short) ((Canvas) this).getWidth();
        screenHeight = (short) ((Canvas) this).getHeight();
        int initFlag = 1;
        // width of a full-width glyph, used for text layout
        charWidth = (byte) (font = Font.getFont(0, 0, 8)).charWidth('国');
        // Read from the font that the previous line stored, so this line must stay after it.
        lineHeight = (byte) font.getHeight();
        // The last step, so that the screen size, font, charWidth and lineHeight are all set
        // before the state code 51 takes effect.
        setState((byte) 51);
    }
 
}
