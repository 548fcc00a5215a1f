import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An enemy. On the map it patrols its three route points and chases the player, drawn with the
 * default sheet; in a battle the same object, or a new one, fights with the sheet of its type and
 * the stats of its type's row of /roledata/EnemyProperties.dat (see BattleCanvas).
 */
public final class Unit extends Unit2 {
    public AnimationSet animSet;
    public Image[] images;
    // the route point the unit is heading for
    public byte pathSlot;
    public short stepCount;
    public short chaseDelay;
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

    // the row of the enemy's type in BattleCanvas.unitStats
    public int getTypeIndex() {
        return state;
    }

    private short[] stats() {
        return BattleCanvas.unitStats[getTypeIndex()];
    }

    public int getMaxHp() {
        return stats()[0];
    }

    public int getAttack() {
        return stats()[1];
    }

    public int getDefense() {
        return stats()[2];
    }

    public int getDodge() {
        return stats()[3];
    }

    public int getSpeed() {
        return stats()[4];
    }

    public int getElement() {
        return stats()[5];
    }

    // The hidden status keeps the enemy out of sight; this follows its timer.
    public void applyStatus() {
        setHidden(statusTimers[BattleCanvas.timerOf(BattleCanvas.HIDDEN)] != 0);
    }

    // The battle place: field x on the line at screen y with its depth; the map position stays.
    public void setStartPosition(int x, int y, int depth) {
        BattleCanvas.place(slotIndex, x, y, depth);
    }

    // When it falls: its experience and the items its drop row gives, each on its chance.
    public void setRewards() {
        rewardExp = stats()[6];
        int row = stats()[7];
        if (row < 0 || row >= BattleCanvas.dropTable.length) {
            return;
        }
        short[] drop = BattleCanvas.dropTable[row];
        for (int i = 0; i + 1 < drop.length && dropCount < drops.length; i += 2) {
            if (ImageUtil.random() % 100 < drop[i + 1]) {
                drops[dropCount++] = drop[i];
            }
        }
    }

    public void paint(Graphics g) {
        if (onMap && ImageUtil.inView(posX - TileMap.cameraX - boundX, posY - TileMap.cameraY - pad, boundX * 2, (boundY << 1) + pad, 0, 0, GameState.screenWidth, GameState.screenHeight)) {
            drawAnimationFrame(g, animSet, images);
            drawOverlay(g);
        }
    }
}
