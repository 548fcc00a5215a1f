/*
 * Drives each title-menu entry from a freshly started MIDlet: the help tabs and their scrolling,
 * the credits list, the chapter intro, more games, and the two-step exit. A message listener
 * collects the text the emulator reports. The tests use it to see that leaving through more games
 * or through exit hands the emulator an address containing spchannel.do. An @After step destroys
 * the MIDlet when a test left it running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class TitleMenuTest {
    // what the emulator was asked to open, through MIDlet.platformRequest
    private final Vector<String> requests = new Vector<String>();

    @Before
    public void toTheTitle() throws Exception {
        // Only the text of each message is kept. The listener is added before the MIDlet starts,
        // so a request made at any point is caught.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.add(text);
            }
        });
        Phone.start();
        Phone.waitState(6, 30000);
    }

    @After
    public void endTheMidlet() throws Exception {
        // destroyApp runs only while GameMIDlet is still current, because the more-games and exit
        // tests end it themselves.
        if (running()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    private static boolean running() {
        // running compares the class name of the emulator's current MIDlet, so it turns false once
        // something other than GameMIDlet is current.
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet");
    }

    // Right until the title shows the entry, then fire.
    private static void choose(int entry) throws Exception {
        // Moving only right reaches any entry because the cursor wraps from the last entry back to
        // 0, as TitleTest shows.
        while (Phone.num(Phone.game(), "menuCursor") != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    private static int offset() throws Exception {
        return Phone.num(Phone.game(), "listOffset");
    }

    private void waitForTheEnd() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for both conditions: the MIDlet has stopped and at least one
        // message has arrived.
        while ((running() || requests.isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(!running());
        // The collected messages double as the assertion text, so a failure prints what was
        // received.
        assertTrue(requests.toString(), requests.toString().contains("spchannel.do"));
    }

    @Test
    public void helpHasThreeTabsThatScroll() throws Exception {
        choose(3);
        Phone.waitState(11, 3000);
        // the tab band of the frame, under the title bar
        assertEquals(0x4d3a31, Phone.pixel(10, 50));
        // Left from the opening tab wraps to tab 2.
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.num(Phone.game(), "helpTab"));
        // DOWN and the '8' key each scroll one line, reaching offset 2. UP goes back one line. The
        // '6' key moves to the next tab, wrapping from 2 to 0 and resetting the offset.
        Phone.press(Phone.DOWN);
        Phone.press('8');
        assertEquals(2, offset());
        Phone.press(Phone.UP);
        assertEquals(1, offset());
        Phone.press('6');
        assertEquals(0, Phone.num(Phone.game(), "helpTab"));
        assertEquals(0, offset());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(6, 3000);
    }

    @Test
    public void aboutListsTheCreditsAndScrollsToTheirEnd() throws Exception {
        choose(4);
        Phone.waitState(12, 3000);
        assertEquals(0xfff0c8, Phone.pixel(20, 200));
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.DOWN);
        }
        // 17 lines, 9 shown
        assertEquals(8, offset());
        // The '2' key scrolls up like UP, from 8 to 7, and returning to the title resets the
        // offset to 0.
        Phone.press('2');
        assertEquals(7, offset());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(6, 3000);
        assertEquals(0, offset());
    }

    @Test
    public void briefIntroShowsTheChapterTitle() throws Exception {
        // Entry 5 reaches state 30, whose current menu's first string is the chapter title.
        choose(5);
        Phone.waitState(30, 3000);
        assertEquals("Tiếp phần 1", ((String[]) Phone.get(Phone.game(), "currentMenu"))[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(6, 3000);
    }

    @Test
    public void moreGamesEndsTheGameAndAsksThePhoneToOpenTheAddress() throws Exception {
        // Entry 2 ends the MIDlet directly, with no confirmation screen between.
        choose(2);
        waitForTheEnd();
    }

    @Test
    public void exitAsksTwiceAndTheLeftKeyOfTheSecondEndsTheGame() throws Exception {
        // Entry 6 opens the first exit screen, state 52. Its left soft key goes back to the title,
        // and its right one goes on to the second screen, state 53.
        choose(6);
        Phone.waitState(52, 3000);
        // /exit1.png's placeholder
        assertEquals(0x461e1e, Phone.pixel(120, 160));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(6, 3000);
        choose(6);
        Phone.waitState(52, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(53, 3000);
        assertEquals(0x1e1e46, Phone.pixel(120, 160));
        // No request has been made yet, so the one awaited below can only come from the second
        // screen's left soft key.
        assertTrue(requests.isEmpty());
        Phone.press(Phone.SOFT_LEFT);
        waitForTheEnd();
    }
}
