import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class PauseMenuTest {
    private static boolean paused() throws Exception {
        return (Boolean) Phone.get("GameState", "battleEnded");
    }

    private static int cursor() throws Exception {
        return Phone.num(Phone.game(), "menuCursor");
    }

    @Test
    public void pauseMenuResumesShowsHelpAndLeavesForTheTitle() throws Exception {
        Phone.start();
        Phone.newGame();
        int x = Phone.num(Phone.hero(), "posX");
        assertEquals(0x466e3c, Phone.pixel(200, 100));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(paused());
        // the scene is dimmed under the menu
        assertNotEquals(0x466e3c, Phone.pixel(200, 100));
        // "Trợ giúp": the help tabs over the game, and back to the menu
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.game(), "helpOpen"));
        assertEquals(0x4d3a31, Phone.pixel(10, 50));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num(Phone.game(), "helpTab"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get(Phone.game(), "helpOpen"));
        assertTrue(paused());
        assertEquals(1, cursor());
        // "Tiếp tục": the game goes on where it was
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertFalse(paused());
        assertEquals(x, Phone.num(Phone.hero(), "posX"));
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(Phone.num(Phone.hero(), "posX") > x);
        // another screen over the game (a call, say) opens the menu as well
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        display.setCurrent((Displayable) Phone.game());
        Thread.sleep(300);
        assertTrue(paused());
        assertEquals(0, cursor());
        // "Menu chính": the game is torn down and the title comes back
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 5000);
        assertFalse(paused());
        assertNull(Phone.get(Phone.game(), "firstMember"));
        assertEquals(0, Phone.num("GameState", "locationId"));
    }
}
