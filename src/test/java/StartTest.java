import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletCreatesTheGameAndPaintsTheLogo() throws Exception {
        Phone.start();
        Phone.waitState(51, 5000);
        assertNotNull(Phone.game());
        Thread.sleep(300);
        // the logo screen shows /mainlogo.png, whose placeholder is blue inside a white border
        assertEquals(0x1e3c8c, Phone.pixel(120, 120));
        assertEquals(0x000000, Phone.pixel(120, 300));
    }
}
