import javax.microedition.lcdui.Graphics;

/*
 * Draws the battle scene through BattleCanvas, for the state-7 path that battleStarted selects.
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
        BattleCanvas.getInstance().drawBattle(g);
    }
}
