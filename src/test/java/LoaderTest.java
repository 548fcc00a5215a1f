import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoaderTest {
    @Test
    public void aLocationWithoutDataStillLoadsIntoPlay() throws Exception {
        Phone.start();
        Phone.newGame();
        // location 0 ships no map, exits, enemies, NPCs or story: its loader steps find empty
        // resources and go on
        Phone.type("GameState").getField("locationId").setShort(null, (short) 0);
        Phone.type("GameState").getMethod("setState", byte.class).invoke(null, (byte) 9);
        Phone.waitState(7, 20000);
        assertEquals(0, Phone.num("GameState", "locationId"));
        assertEquals(0, Phone.num(Phone.game(), "allyCount"));
    }
}
