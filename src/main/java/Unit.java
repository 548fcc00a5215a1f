import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An enemy. On the map it patrols its three route points and chases the player, drawn with the
 * default sheet; in a battle the same object, or a new one, fights with the sheet of its type.
 */
public final class Unit extends Unit2 {
    public AnimationSet animSet;
    public Image[] images;
    // the route point the unit is heading for
    public byte pathSlot;
    public short stepCount;
    public short turnSlot;
    public int[][] pathTable = new int[0][];
    public boolean active;
    public short stunTimer;
    public short hitTimer;
    public short castTimer;
    public short[] skillCooldowns = new short[4];
    public short[] drops = new short[4];
    public int dropCount;
    public int rewardExp;
    public short[] rewardItems = new short[4];
    public short accuracy;
    public byte side;

    public Unit() {
        route = new int[3][2];
    }

    public int getTypeIndex() {
        return state;
    }

    public int getDodge() {
        return 0;
    }

    public int getMaxHp() {
        return 1;
    }

    public void applyStatus() {
    }

    public void setStartPosition(int x, int a, int b) {
    }

    public void paint(Graphics g) {
        if (blocked && ImageUtil.inView(posX - TileMap.cameraX - boundX, posY - TileMap.cameraY - pad, boundX * 2, (boundY << 1) + pad, 0, 0, GameState.screenWidth, GameState.screenHeight)) {
            drawAnimationFrame(g, animSet, images);
            drawOverlay(g);
        }
    }
}
