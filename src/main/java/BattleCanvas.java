import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The battle engine (skeleton).
 */
public final class BattleCanvas {
    private static BattleCanvas instance;
    public static Unit[] new_problem;
    public static Unit2[] units;
    public static int activeUnitIndex;
    public static int turnCount;
    public static int firstIndex;
    public static boolean sequence;
    public static int actionIndex;
    public static int rowHeight, expLimit, colWidth, counter, boxWidth, boxHeight;
    public static int transitionStep;
    public static int delayFrames;
    public static boolean allHeroesDead;
    public static int battleResult;
    public static int battleId = -1;
    public static int dropCount;
    public static short[][] roleStats;
    public static short[][] unitStats;
    public static short[][] dropTable;
    public static Image tileImageA, monsterImage, backdrop, levelMap, portraitImage, backgroundImage2, fontImage, bossImage,
            spriteFlagA, cursorImage2, groundImage, cloudImage, progressBarSprite, iconImage, bgImageB, effectImageB, buttonImage,
            menuImageA, cursorImage3, panelImage, frameImage, selectImage, lockImage, healthBar, hpBarFill, coinImage, arrowImage,
            dialogImage, hitEffectC, bgImageA;
    private static byte state;
    public int averageLevel = -1;
    public int scrollX = -300;
    public Object m_vsSceneType;
    public int selectedIndex = -1;
    public byte[] mapData;
    public short failCount;
    public byte actionType;

    public static BattleCanvas getInstance() {
        if (instance == null) {
            instance = new BattleCanvas();
        }
        return instance;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // A resource the build does not ship reads as empty, so its loader fails like on a short file.
    public static InputStream getResourceStream(Class owner, String path) {
        InputStream in = owner.getResourceAsStream(path);
        return in != null ? in : new ByteArrayInputStream(new byte[0]);
    }

    // Integrity guards whose test the code does not show; they never stop the game.
    public static boolean verifyCodeA() {
        return false;
    }

    public static boolean verifyCodeB() {
        return false;
    }

    public static void initialize() {
    }

    public static void loadImages() {
    }

    public static void setState(byte newState) {
        state = newState;
    }

    public static boolean stepEffect(int target, int speed) {
        return true;
    }

    public static void sortUnits(Unit2[] list) {
    }

    public static void loadEnemyData(int type) {
    }

    public static void resetState() {
    }

    public static void reset() {
        instance = null;
    }

    public void reloadText() {
    }

    public void initBattle() {
    }

    public void initLayout() {
    }

    public void drawBackground(Graphics g) {
    }

    public void applyRewards() {
    }

    public void resetBox() {
    }

    public void drawRewardMessage(Graphics g) {
    }

    public void drawSkillDialog(Graphics g) {
    }

    public void computeAverageLevel() {
    }

    public void saveDisplayStats() {
    }

    public void updateState() {
    }

    public void updateStage() {
    }
}
