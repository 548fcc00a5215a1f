import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void declinedDownloadStartsInTheInnerCityAfterTheIntro() throws Exception {
        Phone.start();
        Phone.waitState(6, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitState(31, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(7, 30000);
        assertTrue((Boolean) Phone.get(Phone.game(), "showingChapterText"));
        Phone.skipIntro();
        assertEquals(13, Phone.num("GameState", "locationId"));
        assertFalse((Boolean) Phone.get(Phone.game(), "blackScreen"));
        // the opening script moved the story on, and the hero stands where the party was built
        assertEquals(0, ((short[]) Phone.get(Phone.game(), "counters"))[0]);
        assertEquals(5, Phone.num(Phone.hero(), "tileY"));
        assertEquals(8, Phone.num(Phone.hero(), "tileX"));
        // the scene is drawn: the inner city's green floor under the banner
        assertEquals(0x466e3c, Phone.pixel(200, 100));
    }
}
