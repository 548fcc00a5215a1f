import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator without a window, as the README's headless command does, and
 * plays it with phone keys. The game's classes live in the emulator's MIDlet class loader, so
 * their state is read by reflection.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;
    private static ClassLoader game;

    public static void start(String... extra) throws Exception {
        String[] args = new String[4 + extra.length];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(new String[]{"--resizableDevice", "240", "320", "GameMIDlet"}, 0, args, extra.length, 4);
        org.microemu.app.Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    public static Class<?> type(String name) throws Exception {
        return game.loadClass(name);
    }

    /** A static field of a game class, or a field of the object given. */
    public static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof String ? null : owner);
            } catch (NoSuchFieldException e) {
                if ((c = c.getSuperclass()) == null) {
                    throw e;
                }
            }
        }
    }

    public static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    public static Object game() throws Exception {
        return get("GameState", "instance");
    }

    public static int state() throws Exception {
        return num("GameState", "state");
    }

    /** Waits until the screen state is the one given, failing after the timeout. */
    public static void waitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + wanted);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, holding it for a few game ticks. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode, 200);
    }

    public static void hold(int keyCode, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        ticks(2);
    }

    /** Waits, at most two seconds, for the game to end the ticks given; each tick ends with a paint. */
    public static void ticks(int count) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        int cycle = num("GameState", "frameCycle");
        while (count > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            int now = num("GameState", "frameCycle");
            if (now != cycle) {
                cycle = now;
                count--;
            }
        }
    }

    /** From the title screen: a new game without a downloaded record, up to the first step of play. */
    public static void newGame() throws Exception {
        waitState(6, 30000);
        press(FIRE);
        waitState(31, 3000);
        press(SOFT_RIGHT);
        waitState(7, 30000);
        skipIntro();
    }

    /** Scrolls through the intro text and the opening script of a new game. */
    public static void skipIntro() throws Exception {
        // the intro text scrolls faster while fire is held
        long end = System.currentTimeMillis() + 30000;
        while ((Boolean) get(game(), "showingChapterText") && System.currentTimeMillis() < end) {
            hold(FIRE, 500);
        }
        // the opening script: a black screen, two pages of talk and a camera pan
        while ((Boolean) get(game(), "scriptPlaying") && System.currentTimeMillis() < end) {
            press(FIRE);
        }
    }

    public static Object hero() throws Exception {
        return get("GameState", "activeActor");
    }

    /** Walks the hero to a tile, first along the column he stands in, then along the row. */
    public static void walkTo(int row, int col) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (num(hero(), "tileY") != row && System.currentTimeMillis() < end) {
            hold(num(hero(), "tileY") < row ? DOWN : UP, 60);
        }
        while (num(hero(), "tileX") != col && System.currentTimeMillis() < end) {
            hold(num(hero(), "tileX") < col ? RIGHT : LEFT, 60);
        }
    }

    /** The screen after the next whole tick, copied on the emulator's event thread between two paints. */
    public static BufferedImage screen() throws Exception {
        ticks(2);
        final BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        final CountDownLatch copied = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
                copy.getGraphics().drawImage(((J2SEMutableImage) display.getDisplayImage()).getImage(), 0, 0, null);
                copied.countDown();
            }
        });
        copied.await(5, TimeUnit.SECONDS);
        return copy;
    }

    public static int pixel(int x, int y) throws Exception {
        return screen().getRGB(x, y) & 0xffffff;
    }
}
