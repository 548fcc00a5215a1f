import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class RecordDownloadTest {
    @Test
    public void aNewGameGivenACodeStartsWithItsRecord() throws Exception {
        // a record in the layout buildSaveData writes: player id, the members' level, max HP,
        // attack, defence and experience, switches, the tables' pairs, no skills, nothing worn
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record starts with the player id as a four-byte int, which the game reads back into
        // DataTable.playerId.
        out.writeInt(123456789);
        // Each of the three members gets five shorts offset by m, so the members differ: the
        // second member's attack is 60 + 1 = 61.
        for (int m = 0; m < 3; m++) {
            out.writeShort(20 + m);
            out.writeShort(500 + m);
            out.writeShort(60 + m);
            out.writeShort(40 + m);
            out.writeShort(1000 + m);
        }
        // This writes 18 + 2 * 130 = 278 shorts, all zero except index 19, the second short after
        // the first 18; its 5 comes back as itemCounts[0][1].
        for (int i = 0; i < 18 + 2 * 130; i++) {
            out.writeShort(i == 19 ? 5 : 0);
        }
        for (int m = 0; m < 3; m++) {
            out.writeShort(0);
        }
        for (int m = 0; m < 3; m++) {
            // For each member, a count of 3 followed by three pairs of slot and -1.
            out.writeShort(3);
            for (int slot = 0; slot < 3; slot++) {
                out.writeShort(slot);
                out.writeShort(-1);
            }
        }
        Records.startServer(0);
        // The body of the server's answer is the code, decoded as ASCII.
        String code = new String(Records.ask("/records", bytes.toByteArray()), "US-ASCII");
        Records.startGame();
        Records.openKeypad();
        Records.typeCode(code);
        // The test waits for state 34 before confirming the download with OK.
        Phone.waitState(34, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitState(7, 30000);
        Phone.skipIntro();
        assertEquals(123456789, Phone.num("DataTable", "playerId"));
        Object hero = Phone.get(Phone.game(), "firstMember");
        assertEquals(20, Phone.num(hero, "level"));
        assertEquals(500, Phone.num(hero, "maxHp"));
        // hp equals the recorded max HP of 500.
        assertEquals(500, Phone.num(hero, "hp"));
        assertEquals(61, Phone.num(Phone.get(Phone.game(), "secondMember"), "attack"));
        short[][] items = (short[][]) Phone.get(Phone.get("DataTable", "instance"), "itemCounts");
        assertEquals(5, items[0][1]);
    }
}
