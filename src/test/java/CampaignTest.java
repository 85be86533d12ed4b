/*
 * Drives the campaign war through key presses on the Game harness and checks its reserves and
 * screen states. newWar reaches the first battle from the main menu, destroy empties one side with
 * the game's own removePiece, and nextBattle walks from a battle's end through the statistics and
 * reserves screens into the next battle; the tests chain these helpers in that order. Each side
 * starts with a reserve of 45, enough for three battles of 15 units, and the war ends on its
 * result screen, state 75, once either reserve reaches 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The campaign war: battles on campaign maps fought from two reserves. */
public class CampaignTest {

    /** A new war from the main menu. */
    static Game newWar() throws Exception {
        // FIRE on the main menu opens state 58 and FIRE again state 59, whose left soft key starts
        // the war; until then waits for the battle, state 2, with 100 as its limit.
        Game g = Game.menu();
        g.press(Game.FIRE);
        assertEquals(58, g.state());
        g.press(Game.FIRE);
        assertEquals(59, g.state());
        g.press(Game.LEFT_SOFT);
        g.until(2, 100);
        return g;
    }

    /** Removes every unit of a side, as battles do. */
    static void destroy(Game g, boolean enemy) throws Exception {
        // Going through removePiece lowers the side's reserve by one per unit, as the abandoning
        // test below shows with 45 falling to 44.
        for (Obj u : g.units(enemy)) {
            g.call("removePiece", (byte) u.i("id"));
        }
    }

    /** From a battle's end through its statistics and the reserves into the next battle. */
    static void nextBattle(Game g, int endFrames, int level) throws Exception {
        // State 3 follows the battle's end; its right soft key leads to state 52, the reserves,
        // and the next right soft key starts the battle numbered level.
        g.until(3, endFrames);
        g.press(Game.RIGHT_SOFT);
        assertEquals(52, g.state());
        g.press(Game.RIGHT_SOFT);
        g.until(2, 100);
        assertEquals(level, g.i("levelNumber"));
    }

    @Test
    public void aNewWarFightsCampaignMapsUntilAReserveIsGone() throws Exception {
        Game g = newWar();
        assertEquals(-4, g.i("menuState"));
        assertEquals(1, g.i("levelNumber"));
        assertEquals(16, g.i("mapRows"));
        assertEquals(15, g.units(false).length);
        assertEquals(15, g.units(true).length);
        for (int battle = 2; battle <= 3; battle++) {
            destroy(g, true);
            nextBattle(g, 200, battle);
        }
        // Battles 1 and 2 each cost the enemy 15 units, so 45 - 30 = 15 remain, and the third loss
        // brings the enemy reserve to 0 while the player, who lost nothing, keeps 45.
        assertEquals(15, g.i("enemyReserve"));
        destroy(g, true);
        g.until(3, 200);
        assertEquals(0, g.i("enemyReserve"));
        assertEquals(45, g.i("playerReserve"));
        g.press(Game.RIGHT_SOFT);
        assertEquals("the won war's result", 75, g.state());
        // From the war's result the right soft key returns to state 8.
        g.press(Game.RIGHT_SOFT);
        assertEquals(8, g.state());
    }

    @Test
    public void aLostWarAlsoEndsOnItsResult() throws Exception {
        Game g = newWar();
        // With only 15 left, the player's reserve is used up by the first battle's 15 units, so
        // this single loss ends the war.
        g.set("playerReserve", (short) 15);
        destroy(g, false);
        g.until(3, 200);
        assertEquals(0, g.i("playerReserve"));
        g.press(Game.RIGHT_SOFT);
        assertEquals(75, g.state());
    }

    @Test
    public void eachSidePlacesNoMoreUnitsThanItsReserve() throws Exception {
        Game g = newWar();
        g.clearUnits();
        g.set("playerReserve", (short) 3);
        g.set("enemyReserve", (short) 7);
        // Asked to place 15 units a side, each side places only what its reserve holds: 3 and 7.
        g.call("placeWarUnits", (byte) 15);
        assertEquals(3, g.units(false).length);
        assertEquals(7, g.units(true).length);
    }

    @Test
    public void abandoningABattleRestoresAndSavesTheReservesItStartedWith() throws Exception {
        Game g = newWar();
        g.call("removePiece", (byte) g.units(true)[0].i("id"));
        g.call("removePiece", (byte) g.units(false)[0].i("id"));
        assertEquals(44, g.i("enemyReserve"));
        assertEquals(44, g.i("playerReserve"));
        // The right soft key opens the game menu; two DOWNs and two FIREs abandon the battle onto
        // state 1, the reserves go back to the 45 each had at the battle's start, and loadRecord
        // shows them as entries 11 and 12 of the saved settings.
        g.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        assertEquals(1, g.state());
        assertEquals(45, g.i("enemyReserve"));
        int[] saved = (int[]) g.call("loadRecord");
        assertEquals(45, saved[11]);
        assertEquals(45, saved[12]);
    }

    @Test
    public void continuingAWarStartsTheNextBattleFromTheSavedReserves() throws Exception {
        Game g = newWar();
        g.set("enemyReserve", (short) 20);
        g.set("playerReserve", (short) 12);
        g.set("currentState", 1);
        // In state 1 with the war in progress, FIRE, DOWN, FIRE continues it to the reserves
        // screen; the player then places 12 units, its whole reserve, and the enemy only 15
        // although 20 remain.
        g.press(Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(52, g.state());
        g.press(Game.RIGHT_SOFT);
        g.until(2, 100);
        assertEquals(1, g.i("levelNumber"));
        assertEquals(12, g.units(false).length);
        assertEquals(15, g.units(true).length);
    }

    @Test
    public void theBattleAfterOneLostInTheComputersTurnStartsOnThePlayersTurn() throws Exception {
        Game g = newWar();
        // ZERO then FIRE ends the player's turn, so the battle is lost during the computer's turn.
        g.press(Game.ZERO, Game.FIRE);
        assertFalse(g.b("playerTurn"));
        destroy(g, false);
        nextBattle(g, 2000, 2);
        // Ending turn 1 hands play to the computer, which shows the new battle opened on the
        // player's turn.
        g.press(Game.ZERO, Game.FIRE);
        assertEquals(2, g.i("turnNumber"));
        assertFalse("the computer's turn", g.b("playerTurn"));
        g.untilPlayersTurn();
    }
}
