/*
 * Follows startup through states 51, 50 and 15 to the title, state 6. It then checks that the
 * title cursor wraps both ways over entries 0 to 6, skipping entry 1 while no save slot is filled.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    private static int cursor() throws Exception {
        return Phone.num(Phone.game(), "menuCursor");
    }

    @Test
    public void startupReachesTheTitleMenuWhoseEntriesCycle() throws Exception {
        Phone.start();
        Phone.waitState(51, 5000);
        Phone.waitState(50, 5000);
        Phone.waitState(15, 10000);
        Phone.waitState(6, 30000);
        assertEquals("Không", ((String[][]) Phone.get("GameState", "saveSlots"))[4][0]);
        assertEquals(0, cursor());
        // with every slot empty, "Đọc lưu trữ" (entry 1) is skipped both ways
        Phone.press(Phone.RIGHT);
        assertEquals(2, cursor());
        Phone.press(Phone.LEFT);
        assertEquals(0, cursor());
        // Left from entry 0 wraps to the last entry, 6, and the '6' key acts like RIGHT, wrapping
        // back to 0.
        Phone.press(Phone.LEFT);
        assertEquals(6, cursor());
        Phone.press('6');
        assertEquals(0, cursor());
    }
}
