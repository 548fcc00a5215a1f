/*
 * Checks the battle formulas directly, without a running game: the damage from attack, defence,
 * elements and a guard, and whether a blow hits for a given roll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleRulesTest {
    static final int NONE = 0, FIRE = 1, ICE = 2, THUNDER = 3;

    @Test
    public void damageIsAttackLessDefenceAndAGuardHalvesIt() {
        assertEquals(30, BattleCanvas.damage(50, 20, NONE, ICE, false));
        assertEquals(15, BattleCanvas.damage(50, 20, NONE, ICE, true));
        // Defence 40 against attack 10 still deals 1, even when guarded.
        assertEquals(1, BattleCanvas.damage(10, 40, NONE, NONE, true));
    }

    @Test
    public void fireBeatsIceIceBeatsThunderThunderBeatsFire() {
        assertEquals(60, BattleCanvas.damage(50, 20, FIRE, ICE, false));
        assertEquals(60, BattleCanvas.damage(50, 20, ICE, THUNDER, false));
        assertEquals(60, BattleCanvas.damage(50, 20, THUNDER, FIRE, false));
        // The reverse pairings halve the plain 30, and a shared element leaves it unchanged.
        assertEquals(15, BattleCanvas.damage(50, 20, ICE, FIRE, false));
        assertEquals(15, BattleCanvas.damage(50, 20, FIRE, THUNDER, false));
        assertEquals(30, BattleCanvas.damage(50, 20, FIRE, FIRE, false));
    }

    @Test
    public void aBlowHitsOnARollBelowAHundredLessTheDodge() {
        assertTrue(BattleCanvas.hits(100 - 10, 89));
        assertFalse(BattleCanvas.hits(100 - 10, 90));
        // With dodge 100 the threshold is 0, so even a roll of 0 misses.
        assertFalse(BattleCanvas.hits(100 - 100, 0));
    }
}
