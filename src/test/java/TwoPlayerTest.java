/*
 * Starts two-player games through the menus and checks the three ways the turn or the game passes:
 * ending the turn with zero and fire, the clock running out, and one side losing all its units. A
 * side is told by the units' enemy flag, which flips when the turn passes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Two players on one phone, taking turns with a clock. */
public class TwoPlayerTest {

    /** Map n of the two-player list, after its opening banner. */
    static Game startMap(int n) throws Exception {
        Game g = Game.menu();
        // The second menu row and its second entry lead to the two-player map list, state 48; each
        // right press moves to the next map.
        g.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(48, g.state());
        for (int i = 1; i < n; i++) {
            g.press(Game.RIGHT);
        }
        g.press(Game.FIRE);
        g.until(2, 100);
        return g;
    }

    static int[] sides(Game g) throws Exception {
        return new int[] {g.units(false).length, g.units(true).length};
    }

    @Test
    public void endingTheTurnHandsTheUnitsToTheOtherPlayer() throws Exception {
        Game g = startMap(2);
        assertEquals(2, g.i("menuState"));
        Obj first = g.units(false)[0];
        Obj second = g.units(true)[0];
        // Marking the unit as moved shows whether the hand-over resets it.
        first.set("moved", true);
        // The script size is kept to prove that no computer moves are queued for the other player.
        int size = new Obj(g.get("script")).i("size");
        g.press(Game.ZERO, Game.FIRE);
        assertTrue("the other side's units are now the ones to play", second.b("enemy") == false && first.b("enemy"));
        assertFalse("and the units are ready again", first.b("moved"));
        assertEquals("the banner shows", 28, g.state());
        assertEquals("and no computer moves were queued", size, new Obj(g.get("script")).i("size"));
        g.until(2, 100);
        assertFalse(g.b("playerTurn"));
        // The full clock depends on the map: 6600 here, 2640 on map 1 below.
        assertEquals("the clock is full again", 6600, g.i("turnClock"), 30);
    }

    @Test
    public void theClockPassesTheTurnAtZero() throws Exception {
        Game g = startMap(1);
        Obj first = g.units(false)[0];
        // With 30 left, ten frames run the clock out and pass the turn.
        g.set("turnClock", 30);
        g.frames(10);
        assertTrue(first.b("enemy"));
        assertEquals("refilled for a small map", 2640, g.i("turnClock"), 5);
    }

    @Test
    public void aRandomMapForTwoPlayersEndsWhenOneSideIsGone() throws Exception {
        Game g = Game.menu();
        // A third entry opens the random-map settings, state 23; the left soft key starts a game
        // of 10 rows with five units a side.
        g.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(23, g.state());
        g.press(Game.LEFT_SOFT);
        g.until(2, 100);
        assertEquals(10, g.i("mapRows"));
        assertArrayEquals(new int[] {5, 5}, sides(g));
        for (Obj u : g.units(true)) {
            // Removing every enemy-side unit by id ends the battle in the first player's favour.
            g.call("removePiece", (byte) u.i("id"));
        }
        assertTrue("the points go to the first player", g.i("player1Score") > 0 && g.i("player2Score") == 0);
        // 44 is the result screen, which the left soft key leaves for state 8.
        g.until(44, 200);
        assertTrue(g.b("battleWon"));
        g.press(Game.LEFT_SOFT);
        assertEquals(8, g.state());
    }
}
