import javax.microedition.lcdui.Graphics;

/*
 * Skeleton.
 */
public final class BattleScene {
    private static BattleScene instance;

    public static BattleScene getInstance() {
        if (instance == null) {
            instance = new BattleScene();
        }
        return instance;
    }

    public void render(Graphics g) {
        BattleCanvas.getInstance().drawBackground(g);
    }
}
