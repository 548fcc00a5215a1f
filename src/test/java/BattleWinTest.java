/*
 * Plays a battle end to end on the emulated phone. A new hero walks right and down until the game
 * reaches state 7 at location 25, then closes in on the map's first enemy. Each prompt is answered
 * with fire, and the test checks the reward line and the experience gained. The helpers poll
 * GameState.actionMode, which the test expects to move from 0 to 5 for the fight, then 8 for the
 * rewards, then back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleWinTest {
    static int mode() throws Exception {
        return Phone.num("GameState", "actionMode");
    }

    /**
     * Fails with the mode it actually found, rather than hanging, when the wanted mode doesn't
     * arrive within the limit.
     */
    static void waitMode(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (mode() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("actionMode " + mode() + " instead of " + wanted);
            }
            Thread.sleep(50);
        }
    }

    static int partyHp() throws Exception {
        int sum = 0;
        for (Object member : (Object[]) Phone.get("GameState", "actors")) {
            sum += Phone.num(member, "hp");
        }
        return sum;
    }

    @Test
    public void walkingIntoTheHamaStartsABattleThatTheKeysWin() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.hold(Phone.RIGHT, 300);
        Phone.hold(Phone.DOWN, 4000);
        Phone.waitState(7, 20000);
        assertEquals(25, Phone.num("GameState", "locationId"));
        int experience = Phone.num(Phone.hero(), "experience");
        // walk toward the hama until it touches the hero
        Object hama = ((Object[]) Phone.get(Phone.game(), "mapEnemies"))[0];
        long end = System.currentTimeMillis() + 60000;
        // Closes the vertical gap first while it is over 10, then the horizontal one; any mode
        // other than 0 ends the walk.
        while (mode() == 0 && System.currentTimeMillis() < end) {
            int dx = Phone.num(hama, "posX") - Phone.num(Phone.hero(), "posX");
            int dy = Phone.num(hama, "posY") - Phone.num(Phone.hero(), "posY");
            Phone.hold(Math.abs(dy) > 10 ? (dy > 0 ? Phone.DOWN : Phone.UP) : (dx > 0 ? Phone.RIGHT : Phone.LEFT), 200);
        }
        waitMode(5, 20000);
        int partyHp = partyHp();
        // every member attacks: fire picks the command, then the target
        Object battle = Phone.get("BattleCanvas", "instance");
        end = System.currentTimeMillis() + 180000;
        while (mode() == 5 && System.currentTimeMillis() < end) {
            int phase = Phone.num(battle, "phase");
            // The other phases play out without input, so the loop only waits through them.
            if (phase == 1 || phase == 3) {
                Phone.press(Phone.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(1, Phone.num("BattleCanvas", "battleResult"));
        assertTrue("the hama struck back", partyHp() < partyHp);
        // the rewards show in their box until fire
        waitMode(8, 20000);
        end = System.currentTimeMillis() + 10000;
        // Waits until the pixel at (120, 160) shows the colour checked here, so the reward box is
        // on screen before it is read.
        while (Phone.pixel(120, 160) != 0xfff0c8 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("Kinh nghiệm +45", ((String[]) Phone.get(battle, "rewardLines"))[0]);
        Phone.press(Phone.FIRE);
        waitMode(0, 5000);
        // Back on the map, the state and location match those before the fight, with exactly 45
        // more experience.
        assertEquals(7, Phone.state());
        assertEquals(25, Phone.num("GameState", "locationId"));
        assertEquals(experience + 45, Phone.num(Phone.hero(), "experience"));
    }
}
