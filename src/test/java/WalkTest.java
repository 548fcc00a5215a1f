import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void heroWalksAndTheNorthWallStopsHim() throws Exception {
        Phone.start();
        Phone.newGame();
        Object hero = Phone.hero();
        int x = Phone.num(hero, "posX");
        Phone.hold(Phone.RIGHT, 600);
        assertTrue(Phone.num(hero, "posX") > x);
        // row 0 is wall: walking up ends one pixel below it, whatever the hold
        Phone.hold(Phone.UP, 2500);
        assertEquals(1, Phone.num(hero, "tileY"));
        assertEquals(24 + 5 + 1, Phone.num(hero, "posY"));
    }
}
