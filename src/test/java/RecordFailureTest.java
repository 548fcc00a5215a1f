import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordFailureTest {
    @Test
    public void withTheServerStoppedBothFlowsFailAndRecover() throws Exception {
        Records.startServer(0);
        Records.stopServer();
        Records.startGame();
        Records.openKeypad();
        Records.typeCode("0000000000");
        Phone.waitState(35, 20000);
        // the right soft key goes back to the keypad, OK to the default new game
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(32, 3000);
        Records.typeCode("0000000000");
        Phone.waitState(35, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitState(7, 30000);
        Phone.skipIntro();
        Records.walkToEndOfPart();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(26, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitState(29, 20000);
        // OK uploads again, and with the server back the code is shown
        Records.startServer(Records.port);
        Phone.press(Phone.FIRE);
        Phone.waitState(28, 20000);
        assertTrue(((String) Phone.get("Session", "password")).matches("[0-9A-Z]{10}"));
    }
}
