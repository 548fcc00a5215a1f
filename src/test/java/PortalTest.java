/*
 * Walks the hero of a new game one tile right, then down out of location 13 into location 25 and
 * back up, and checks the row he arrives on each way.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PortalTest {
    @Test
    public void southGateLeadsToTheForestAndBack() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.hold(Phone.RIGHT, 300);
        assertEquals(9, Phone.num(Phone.hero(), "tileX"));
        // The four-second hold keeps him walking until the move to the next location starts;
        // waiting for state 7 lets the load finish before the location id is read.
        Phone.hold(Phone.DOWN, 4000);
        Phone.waitState(7, 20000);
        assertEquals(25, Phone.num("GameState", "locationId"));
        assertEquals(2, Phone.num(Phone.hero(), "tileY"));
        Phone.hold(Phone.UP, 1500);
        Phone.waitState(7, 20000);
        assertEquals(13, Phone.num("GameState", "locationId"));
        assertEquals(18, Phone.num(Phone.hero(), "tileY"));
    }
}
