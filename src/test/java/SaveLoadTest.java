/*
 * Saves a new game into the second slot from the character menu after changing the hero's level,
 * experience and HP. It then leaves the MIDlet through the title's exit screens, starts it again
 * on the same file-backed record store and loads that slot. Location, position, stats, party size
 * and the first counter must come back, and the hero must still walk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import org.junit.Test;

public class SaveLoadTest {
    /**
     * getField reaches only public fields, inherited ones included, unlike Phone.get, which walks
     * declared fields of any access.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getField(name);
        f.set(owner, value);
    }

    /**
     * Deletes a tree depth first. listFiles returns null for a plain file or a missing path, which
     * ends the recursion, and each directory is emptied before its own delete.
     */
    private static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    private static String[][] slots() throws Exception {
        return (String[][]) Phone.get("GameState", "saveSlots");
    }

    @Test
    public void aSlotSavedFromTheCharacterMenuLoadsAfterARestart() throws Exception {
        // the record store is kept in files under a home of the test's own, so it outlives the MIDlet
        File home = new File("target/save-home");
        // Clearing the home first means every slot starts empty, so slot 0 stays unused and only
        // slot 1 holds this save.
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
        // With "--rms file" the emulator keeps the record store in files rather than in memory.
        Phone.start("--rms", "file");
        Phone.newGame();
        // A few steps right and down move the hero off his starting tile, so the restored position
        // is a real check.
        Phone.hold(Phone.RIGHT, 500);
        Phone.hold(Phone.DOWN, 300);
        Object hero = Phone.hero();
        // the hero has grown and been hurt
        set(hero, "level", (short) 17);
        set(hero, "experience", (short) 123);
        set(hero, "hp", (short) 45);
        // Position and party size are taken before saving, for comparison after the load.
        int x = Phone.num(hero, "posX");
        int y = Phone.num(hero, "posY");
        int members = ((Object[]) Phone.get("GameState", "actors")).length;

        // the character menu's last entry, the second slot
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Index 1 of a slot entry holds the name of the saved location.
        assertEquals("Nội thành", slots()[1][1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        // "Menu chính", then "Thoát trò chơi" ends the MIDlet
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 5000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(52, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(53, 3000);
        Phone.press(Phone.SOFT_RIGHT);

        // The second start reads the same files under the same home, so the saved slot is still
        // there.
        Phone.start("--rms", "file");
        Phone.waitState(6, 30000);
        assertEquals("Nội thành", slots()[1][1]);
        assertEquals("Không", slots()[0][0]);
        // "Đọc lưu trữ" now shows, and its second slot loads
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(23, 3000);
        Phone.press(Phone.DOWN);
        // DOWN on the slot list (state 23) picks the second slot, the one just saved.
        Phone.press(Phone.FIRE);
        Phone.waitState(7, 30000);
        hero = Phone.hero();
        assertEquals(13, Phone.num("GameState", "locationId"));
        assertEquals(x, Phone.num(hero, "posX"));
        assertEquals(y, Phone.num(hero, "posY"));
        assertEquals(17, Phone.num(hero, "level"));
        assertEquals(123, Phone.num(hero, "experience"));
        assertEquals(45, Phone.num(hero, "hp"));
        assertEquals(members, ((Object[]) Phone.get("GameState", "actors")).length);
        assertEquals(0, ((short[]) Phone.get(Phone.game(), "counters"))[0]);
        // the scene is drawn and the hero walks on
        Thread.sleep(300);
        assertEquals(0x466e3c, Phone.pixel(200, 100));
        Phone.hold(Phone.RIGHT, 300);
        // The actor read after the load is checked again, so it is that same object that moves.
        assertTrue(Phone.num(hero, "posX") > x);
    }
}
