/*
 * Checks the computer player's helpers one rule at a time, each on a fresh empty map from
 * ComputerGameTest with units placed through Game.put. Most checks call a helper directly by
 * reflection. The last one ends the turn and steps frames until the player's turn returns,
 * watching how far a queued unit walks. route and queueMove hold the byte packing the helpers
 * expect.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The choices the computer makes for its units, on a map set up for each rule. */
public class ComputerRulesTest {

    /**
     * Puts the unit id first, as a byte, ahead of the other arguments, and casts the result to
     * byte[]; a null result passes through, as the trench checks rely on.
     */
    static byte[] route(Game g, String helper, int unit, Object... more) throws Exception {
        Object[] args = new Object[more.length + 1];
        args[0] = (byte) unit;
        System.arraycopy(more, 0, args, 1, more.length);
        return (byte[]) g.call(helper, args);
    }

    /**
     * Appends one six-byte record to the game's script list, with the unit id and its end cell in
     * the last three bytes, so later route searches see that cell as claimed.
     */
    static void queueMove(Game g, int unit, int x, int y) throws Exception {
        Obj records = new Obj(g.get("script"));
        for (int b : new int[] {14, 0, 0, unit, x, y}) {
            records.call("add", (byte) b);
        }
    }

    @Test
    public void theComputerAttacksTheWeakestUnitInRangeAndNeverWithKind16() throws Exception {
        Game g = ComputerGameTest.emptyMap();
        g.put(6, 1, 5, 5);
        g.put(1, 2, 5, 2);
        g.put(3, 3, 6, 7).set("hp", (byte) 3);
        g.put(18, 4, 3, 5).set("hp", (byte) 2);
        g.put(16, 5, 0, 0);
        g.put(1, 6, 1, 0);
        // Unit 1 at (5, 5) reaches units 2, 3 and 4 at 3, 3 and 2 steps, while unit 6 is 9 steps
        // off; of the hp values set here, unit 4's 2 is the lowest.
        assertEquals("artillery reaches 3 steps; the rifleman is weakest", (byte) 4, g.call("findAttackTarget", (byte) 1));
        // Kind 16 gets no target although unit 6 stands one step from it.
        assertEquals((byte) -1, g.call("findAttackTarget", (byte) 5));
        g.put(2, 7, 9, 9);
        assertEquals("nothing in range", (byte) -1, g.call("findAttackTarget", (byte) 7));
        // Unit 4 at 2 steps is nearer than units 2 and 3 at 3 steps each.
        assertEquals((byte) 4, g.call("findNearestEnemy", (byte) 1));
    }

    @Test
    public void aComputerMoveEndsOnAFreeUnclaimedCellWithinItsStepsAndCloser() throws Exception {
        Game g = ComputerGameTest.emptyMap();
        g.put(2, 1, 5, 9);
        g.put(1, 2, 5, 2);
        // The target stands 7 steps north of the tank, so any end cell within reach must cut that
        // distance.
        byte[] end = route(g, "computePath", 1, (byte) 2);
        int steps = Math.abs(end[0] - 5) + Math.abs(end[1] - 9);
        assertTrue("within the light tank's 3 steps", steps >= 1 && steps <= 3);
        assertTrue("closer to the target", Math.abs(end[0] - 5) + Math.abs(end[1] - 2) < 7);
        // The claim stays in the script for the rest of this test.
        queueMove(g, 1, end[0], end[1]);
        g.put(4, 3, 6, 9);
        // Unit 3 plans right after the claim, so its end must differ from the claimed cell.
        byte[] other = route(g, "computePath", 3, (byte) 2);
        assertFalse("a cell another move has claimed is not taken", other[0] == end[0] && other[1] == end[1]);

        ((byte[][]) g.get("tiles"))[5][9] = 30;
        // The tank's own cell now holds the forest value, which cuts this move to one step.
        byte[] slow = route(g, "computePath", 1, (byte) 2);
        assertEquals("one step from the forest", 1, Math.abs(slow[0] - 5) + Math.abs(slow[1] - 9));

        // At (5, 3) unit 4 is one step from the target, so every cell it could reach is as far
        // away or farther.
        g.put(18, 4, 5, 3);
        assertArrayEquals("already next to the target, no cell is closer", new byte[] {-1, -1},
                route(g, "computePath", 4, (byte) 2));
    }

    @Test
    public void theComputerLooksForATrenchItCanReachThisTurn() throws Exception {
        Game g = ComputerGameTest.emptyMap();
        byte[][] tiles = g.get("tiles");
        g.put(4, 1, 5, 9);
        g.put(1, 2, 0, 0);
        tiles[5][7] = 48;
        // The trench at (5, 7) is 2 steps from the heavy tank at (5, 9), within its reach.
        assertArrayEquals(new byte[] {5, 7}, route(g, "findNearestResource", 1));
        tiles[5][7] = 0;
        tiles[5][6] = 49;
        // Moved to (5, 6) with the other trench value, it lies 3 steps off.
        assertNull("three steps is beyond a heavy tank's two", route(g, "findNearestResource", 1));
        g.put(31, 3, 3, 9);
        tiles[3][8] = 48;
        // The helicopter is one step from the trench at (3, 8) and still gets none.
        assertNull("a trench does not cover a helicopter", route(g, "findNearestResource", 3));
    }

    @Test
    public void vehiclesStayOutOfBuildingsWhereInfantryGoesAndNothingEntersTheLake() throws Exception {
        Game g = ComputerGameTest.emptyMap();
        byte[][] tiles = g.get("tiles");
        g.put(1, 1, 0, 0);
        g.put(18, 2, 9, 0);
        g.put(30, 3, 9, 9);
        tiles[4][4] = 56;
        tiles[5][5] = 52;
        // Kind 1 is refused the cell set to 56, which kind 18 may enter.
        assertEquals(false, g.call("canUnitMoveTo", (byte) 1, (byte) 4, (byte) 4));
        assertEquals(true, g.call("canUnitMoveTo", (byte) 2, (byte) 4, (byte) 4));
        // Kind 18 is refused the cell set to 52, which kind 30 is allowed.
        assertEquals(false, g.call("canUnitMoveTo", (byte) 2, (byte) 5, (byte) 5));
        assertEquals(true, g.call("canUnitMoveTo", (byte) 3, (byte) 5, (byte) 5));
        assertEquals("occupied", false, g.call("canUnitMoveTo", (byte) 3, (byte) 0, (byte) 0));
        // x 10 counts as off the map and is refused.
        assertEquals("off the map", false, g.call("canUnitMoveTo", (byte) 3, (byte) 10, (byte) 0));
    }

    @Test
    public void aQueuedMoveWhoseWayIsWalledOffGoesNoFurtherThanTheUnitsSteps() throws Exception {
        Game g = ComputerGameTest.emptyMap();
        g.put(1, 1, 2, 7);
        Obj heavy = g.put(4, 21, 2, 4);
        // Unit 21 goes on the action list, then zero and fire end the player's turn so the
        // computer plays the queued move.
        new Obj(g.get("actionList")).call("add", (byte) 21);
        g.press(Game.ZERO, Game.FIRE);
        // The route planned to (2, 6) is walled off by a lake before the record runs.
        byte[][] tiles = g.get("tiles");
        // Lake across row 5 from x 0 to 8 leaves only column 9 open, too far for the tank to reach
        // (2, 6) within its steps.
        for (int x = 0; x <= 8; x++) {
            tiles[x][5] = 52;
        }
        int farthest = 0;
        for (int i = 0; i < 5000 && !g.b("playerTurn"); i++) {
            g.frames(1);
            // Distance is taken in whole cells from the pixel position, 32 per cell, on every
            // frame, so an overshoot during the walk is caught and not only at the end cell.
            farthest = Math.max(farthest, Math.abs(heavy.i("px") / 32 - 2) + Math.abs(heavy.i("py") / 32 - 4));
        }
        assertTrue("the player's turn comes back", g.b("playerTurn"));
        // State 2 is the one the other tests wait for once a game is under way.
        assertEquals(2, g.state());
        assertTrue("the heavy tank moved, no more than its 2 steps: " + farthest, farthest >= 1 && farthest <= 2);
    }
}
