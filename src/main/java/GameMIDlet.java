import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * Starts the game: the canvas is built with this MIDlet, shown, and its thread started.
 */
public final class GameMIDlet extends MIDlet {
    private GameState game;

    protected void startApp() {
        if (game == null) {
            game = new GameState(this);
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }
}
