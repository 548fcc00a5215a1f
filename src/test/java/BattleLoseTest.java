import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import org.junit.Test;

public class BattleLoseTest {
    @Test
    public void aPartyThatFallsGoesBackToTheTitle() throws Exception {
        Phone.start();
        Phone.newGame();
        // as a story script starts a battle (Effect action 9): one hama, against a party at 1 HP
        for (Object member : (Object[]) Phone.get("GameState", "actors")) {
            Field hp = Phone.type("Unit2").getDeclaredField("hp");
            hp.setShort(member, (short) 1);
        }
        Phone.type("GameState").getField("mapData").set(Phone.game(), new byte[]{3});
        Phone.type("GameState").getField("actionMode").setShort(null, (short) 1);
        // every member defends, and the hama strikes them down one by one
        Object battle = null;
        long end = System.currentTimeMillis() + 120000;
        while (Phone.state() != 6 && System.currentTimeMillis() < end) {
            battle = battle != null ? battle : Phone.get("BattleCanvas", "instance");
            if (battle != null && Phone.num("GameState", "actionMode") == 5 && Phone.num(battle, "phase") == 1) {
                Phone.press(Phone.UP);
                Phone.press(Phone.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(6, Phone.state());
        assertEquals(0, Phone.num("GameState", "actionMode"));
        assertNull(Phone.get(Phone.game(), "firstMember"));
    }
}
