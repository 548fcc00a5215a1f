import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class CharacterMenuTest {
    private static void set(Object owner, String name, Object value) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(owner, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    private static int page() throws Exception {
        return Phone.num(Phone.get(Phone.game(), "hud"), "menuPage");
    }

    @Test
    public void characterMenuUsesAnItemWearsAWeaponAndCloses() throws Exception {
        Phone.start();
        Phone.waitState(6, 30000);
        // the tables this test rests on: the hero's stats (HP 100, attack 10, defence 5, MP 20),
        // item 0 restores 30 HP, weapon 0 adds attack 7, defence 3 and HP 20
        ((short[][]) Phone.get("BattleCanvas", "roleStats"))[0] = new short[] {100, 0, 10, 0, 5, 0, 20, 0};
        Object table = Phone.type("DataTable").getMethod("getInstance").invoke(null);
        ((short[][]) Phone.get(table, "itemData"))[0] = new short[] {0, 30};
        ((short[][]) Phone.get(table, "equipData"))[0] = new short[] {0, 7, 3, 20};
        Phone.newGame();
        // two of the item and the weapon in the bag, and the hero hurt
        ((short[][]) Phone.get(table, "itemCounts"))[0][1] = 2;
        ((short[][]) Phone.get(table, "weaponCounts"))[0][1] = 1;
        Object hero = Phone.hero();
        set(hero, "hp", (short) 10);
        int x = Phone.num(hero, "posX");

        Phone.press(Phone.SOFT_RIGHT);
        assertTrue((Boolean) Phone.get("GameState", "busy"));
        assertEquals(0x4d3a31, Phone.pixel(10, 30));
        // status, then the items: the first one on the hero
        Phone.press(Phone.FIRE);
        assertEquals(1, page());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, page());
        Phone.press(Phone.FIRE);
        assertEquals(40, Phone.num(hero, "hp"));
        assertEquals(1, ((short[][]) Phone.get(table, "itemCounts"))[0][1]);
        // equipment: the weapon slot, then the weapon (the row under "take off")
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, ((short[][]) Phone.get(hero, "equipment"))[0][1]);
        assertEquals(0, ((short[][]) Phone.get(table, "weaponCounts"))[0][1]);
        assertEquals(17, Phone.num(hero, "attack"));
        assertEquals(8, Phone.num(hero, "defense"));
        assertEquals(120, Phone.num(hero, "maxHp"));
        // the skills page, then the menu closes and the game goes on
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, page());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get("GameState", "busy"));
        assertEquals(x, Phone.num(hero, "posX"));
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(Phone.num(hero, "posX") > x);
    }
}
