import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story of the inner city, played in order: the elder's talk, the gate, and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void play() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    private static short counter(int i) throws Exception {
        return ((short[]) Phone.get(Phone.game(), "counters"))[i];
    }

    private static boolean talking() throws Exception {
        return (Boolean) Phone.get("GameState", "dialogOpen");
    }

    @Test
    public void a_okBesideTheElderShowsHisTalkPageByPage() throws Exception {
        Phone.walkTo(8, 12);
        assertFalse(talking());
        Phone.press(Phone.FIRE);
        assertTrue(talking());
        Object hud = Phone.get(Phone.game(), "hud");
        for (int page = 0; page < 4; page++) {
            assertEquals(page, Phone.num(hud, "page"));
            // the talk box is drawn over the bottom of the scene
            assertEquals(0xfff0c8, Phone.pixel(120, 300));
            Phone.press(Phone.FIRE);
        }
        assertFalse(talking());
        assertEquals(1, counter(1));
        // the elder's gifts: three potions (item 0) and the first sword
        Object table = Phone.get("DataTable", "instance");
        assertEquals(3, ((short[][]) Phone.get(table, "itemCounts"))[0][1]);
        assertEquals(1, ((short[][]) Phone.get(table, "weaponCounts"))[0][1]);
    }

    @Test
    public void b_theGateScriptWaitsForTheElderCounter() throws Exception {
        Phone.walkTo(15, 12);
        // the script fires on the step into row 15 and opens its talk a tick later
        Phone.ticks(2);
        assertTrue(talking());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertFalse(talking());
        assertEquals(2, counter(1));
    }

    @Test
    public void c_theEndingRollsTheCreditsBackToTheTitle() throws Exception {
        Phone.walkTo(8, 12);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(24, 5000);
        Phone.waitState(6, 60000);
        assertEquals(0, counter(0));
    }
}
