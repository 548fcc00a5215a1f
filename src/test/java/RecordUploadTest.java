/*
 * Plays a new game to the end of the part with the record server running and confirms the upload.
 * It checks that the code shown is ten digits or capitals, that the server returns the same bytes
 * under that code, and that those bytes begin with the player id.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordUploadTest {
    @Test
    public void theEndOfThePartUploadsTheRecordAndShowsItsCode() throws Exception {
        Records.startServer(0);
        Records.startGame();
        Phone.newGame();
        Records.walkToEndOfPart();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(26, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitState(28, 20000);
        String code = (String) Phone.get("Session", "password");
        assertTrue(code, code.matches("[0-9A-Z]{10}"));
        // the server keeps what the game sent under that code
        byte[] sent = (byte[]) Phone.get(Phone.get(Phone.game(), "session"), "upload");
        assertArrayEquals(sent, Records.ask("/records/" + code, null));
        // The first four bytes are rebuilt as a big-endian int, the order
        // DataOutputStream.writeInt uses; each is masked with 255 so that sign extension cannot
        // spill into the higher bytes.
        assertEquals(Phone.num("DataTable", "playerId"), ((sent[0] & 255) << 24) | ((sent[1] & 255) << 16) | ((sent[2] & 255) << 8) | (sent[3] & 255));
        // The '5' key leaves the code screen for the title, state 6.
        Phone.press('5');
        Phone.waitState(6, 5000);
    }
}
