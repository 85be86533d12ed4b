/*
 * Plays games against the computer through the same key-driven Game harness and checks moving,
 * attacking, repair, unit cycling, the in-game menus, the computer's turn and the end of a battle.
 * startMap picks a map from the list and waits for the battle, state 2; emptyMap builds on it by
 * clearing units and terrain so each test holds only the units it places with put, which takes a
 * unit code, an id and a cell. order then stands for a select-and-target pair of FIRE presses, and
 * until and untilPlayersTurn let the game run to a given state before the checks read its fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Games against the computer, played through the menus and keys. */
public class ComputerGameTest {

    /** Map number n of the list, against the computer, after its opening banner. */
    static Game startMap(int n) throws Exception {
        Game g = Game.menu();
        // DOWN and FIRE open state 21, FIRE opens the map list, state 49, and each RIGHT moves one
        // map on, so n - 1 presses select map n.
        g.press(Game.DOWN, Game.FIRE, Game.FIRE);
        for (int i = 1; i < n; i++) {
            g.press(Game.RIGHT);
        }
        g.press(Game.FIRE);
        g.until(2, 100);
        return g;
    }

    /** Map 1 on open ground with only the units a test puts on it. */
    static Game emptyMap() throws Exception {
        Game g = startMap(1);
        g.clearUnits();
        // A 0 in every cell of tiles is open ground; later tests write a terrain code, 30 for
        // forest or 48 for a trench, into single cells.
        for (byte[] column : (byte[][]) g.get("tiles")) {
            java.util.Arrays.fill(column, (byte) 0);
        }
        g.set("actionQueue", g.board().target);
        g.set("actionList", g.board().target);
        return g;
    }

    /** Selects the unit on the first cell and fires on the second. */
    static void order(Game g, int x, int y, int toX, int toY) throws Exception {
        // The first FIRE selects the unit under the cursor, the second sends it to the target
        // cell, which becomes a move, an attack or a repair depending on what stands there.
        g.cursor(x, y);
        g.press(Game.FIRE);
        g.cursor(toX, toY);
        g.press(Game.FIRE);
    }

    @Test
    public void aMapFromTheListStartsWithUnitsOnBothSides() throws Exception {
        Game g = Game.menu();
        g.press(Game.DOWN, Game.FIRE);
        assertEquals(21, g.state());
        g.press(Game.FIRE);
        assertEquals(49, g.state());
        g.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
        assertEquals(28, g.state());
        g.until(2, 100);
        assertEquals(0, g.i("menuState"));
        assertEquals(16, g.i("mapRows"));
        assertEquals(20, g.i("mapCols"));
        assertEquals(15, g.units(false).length);
        assertEquals(15, g.units(true).length);
    }

    @Test
    public void aRandomMapIsGeneratedUnderFogThatLiftsAroundOwnUnits() throws Exception {
        Game g = Game.menu();
        // State 22 sets up a random map; the presses below change its settings to those checked
        // after it: 15 rows, terrain theme 1 and 10 units a side, and the left soft key generates
        // the map.
        g.press(Game.DOWN, Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(22, g.state());
        g.press(Game.RIGHT, Game.DOWN, Game.RIGHT, Game.LEFT_SOFT);
        g.until(2, 100);
        assertEquals(15, g.i("mapRows"));
        assertEquals(1, g.i("terrainTheme"));
        assertEquals(10, g.units(false).length);
        assertEquals(10, g.units(true).length);
        // fogCells holds 1 where a cell is hidden: the far corner and every enemy's cell stay
        // hidden, each player unit's own cell is clear.
        byte[][] fog = g.get("fogCells");
        assertEquals(1, fog[14][14]);
        for (Obj u : g.units(false)) {
            assertEquals(0, fog[u.i("row")][u.i("col")]);
        }
        for (Obj u : g.units(true)) {
            assertEquals(1, fog[u.i("row")][u.i("col")]);
        }
    }

    @Test
    public void selectingAUnitShowsWhereItCanGoAndFireMovesItThere() throws Exception {
        Game g = emptyMap();
        // A light tank, code 1 with move range 3, at 2,2; the forest written at 2,4 lies on its
        // way to 2,5.
        Obj tank = g.put(1, 1, 2, 2);
        g.put(2, 2, 8, 8);
        ((byte[][]) g.get("tiles"))[2][4] = 30;
        g.cursor(2, 2);
        g.press(Game.FIRE);
        // reachableCells keeps two bytes per cell, so 22 cells give a size of 44.
        assertEquals("the 22 cells on the map within 3 steps", 2 * 22, new Obj(g.get("reachableCells")).i("size"));
        g.cursor(2, 5);
        g.press(Game.FIRE);
        assertEquals(31, g.state());
        g.until(2, 200);
        assertEquals(2, tank.i("row"));
        assertEquals("forest on the way stops the move", 4, tank.i("col"));
        assertTrue(tank.b("moved"));
        // cellUnitIds holds each unit's id at its cell and 127 where a cell is empty, so the
        // tank's id moved from 2,2 to 2,4.
        assertEquals(1, ((byte[][]) g.get("cellUnitIds"))[2][4]);
        assertEquals(127, ((byte[][]) g.get("cellUnitIds"))[2][2]);

        // After its move, a unit with only enemies beside it on its row still shows a diamond.
        Obj corner = g.put(1, 3, 0, 0);
        corner.set("moved", true);
        // Enemies fill the corner's row from x 1 to its attack range, leaving it no free neighbour
        // on that row; the range must still be marked at 0,range below it but not at range,1.
        int range = corner.i("range");
        for (int x = 1; x <= range; x++) {
            g.put(2, 3 + x, x, 0);
        }
        g.cursor(0, 0);
        g.press(Game.FIRE);
        assertTrue(rangeShown(g, 0, range));
        assertFalse(rangeShown(g, range, 1));
    }

    /** Whether the selection, drawn alone, marks the cell. */
    static boolean rangeShown(Game g, int x, int y) throws Exception {
        Class<?> image = g.gameClass("javax.microedition.lcdui.Image");
        // The selection is drawn alone onto a new mutable image, which starts white, and one 32x32
        // cell is read back at its board position minus the view offset; any non-white pixel
        // counts as a mark.
        Obj screen = new Obj(image.getMethod("createImage", int.class, int.class).invoke(null, 176, 208));
        g.call("drawSelection", screen.call("getGraphics"));
        int[] cell = new int[32 * 32];
        screen.call("getRGB", cell, 0, 32, x * 32 - g.i("offsetX"), y * 32 - g.i("offsetY"), 32, 32);
        for (int rgb : cell) {
            if ((rgb & 0xffffff) != 0xffffff) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anAttackDealsTheAttackersPowerExceptOnATrench() throws Exception {
        Game g = emptyMap();
        Obj tank = g.put(1, 1, 2, 2);
        Obj enemy = g.put(2, 2, 3, 2);
        Obj heavy = g.put(4, 3, 2, 3);
        Obj sniper = g.put(24, 4, 1, 3);
        ((byte[][]) g.get("tiles"))[2][3] = 48;
        order(g, 2, 2, 3, 2);
        // State 7 is the attack; the light tank's attack power of 4 takes the second side's light
        // tank from 10 to 6 hp.
        assertEquals(7, g.state());
        g.until(2, 600);
        assertEquals(10 - 4, enemy.i("hp"));
        assertTrue(tank.b("attacked"));

        // The sniper at 1,3 fires on the heavy tank at 2,3, which stands on the trench, so the
        // heavy keeps its 14 hp and the trench is removed instead.
        order(g, 1, 3, 2, 3);
        g.until(2, 600);
        assertEquals("the trench takes the hit", 14, heavy.i("hp"));
        assertEquals("and is gone after it", 0, ((byte[][]) g.get("tiles"))[2][3]);
        assertTrue(sniper.b("attacked"));
    }

    @Test
    public void aDestroyedUnitIsRemovedAndScores() throws Exception {
        Game g = emptyMap();
        g.put(1, 1, 2, 2);
        Obj enemy = g.put(4, 2, 3, 2);
        g.put(2, 3, 8, 8);
        enemy.set("hp", (byte) 3);
        g.set("score", 0);
        order(g, 2, 2, 3, 2);
        g.until(40, 600);
        assertEquals(127, ((byte[][]) g.get("cellUnitIds"))[3][2]);
        // The tank's 4 damage beats the heavy tank's 3 hp, and the heavy tank's score entry gives
        // 15 points, shown with text 105 in the floating text.
        assertEquals(15, g.i("score"));
        assertEquals("+15" + g.text(105), g.get("floatingText"));
        g.until(2, 300);
    }

    @Test
    public void repairAndHealingMendOwnUnitsInRangeUpToTheirMaximum() throws Exception {
        Game g = emptyMap();
        Obj truck = g.put(7, 1, 2, 2);
        Obj tank = g.put(3, 2, 2, 3);
        Obj medic = g.put(10, 3, 5, 5);
        Obj rifleman = g.put(18, 4, 6, 5);
        g.put(2, 5, 9, 9);
        tank.set("hp", (byte) 4);
        rifleman.set("hp", (byte) 5);
        order(g, 2, 2, 2, 3);
        // State 42 is the repair: the truck mends half of the heavy tank's 14 maximum hp, 4 + 7 =
        // 11.
        assertEquals(42, g.state());
        g.until(2, 300);
        assertEquals(4 + 14 / 2, tank.i("hp"));
        assertTrue(truck.b("attacked"));

        order(g, 5, 5, 6, 5);
        g.until(2, 300);
        // The medic's heal on a rifleman at 5 stops at the rifleman's maximum of 6.
        assertEquals("capped at the maximum", 6, rifleman.i("hp"));
        assertTrue(medic.b("attacked"));
    }

    @Test
    public void starAndPoundStepThroughOwnUnitsOnly() throws Exception {
        Game g = emptyMap();
        g.put(1, 1, 1, 1);
        g.put(2, 2, 2, 1);
        g.put(5, 3, 4, 6);
        // Unit 2 is a second-side light tank, so POUND goes from nothing to id 1 and then skips to
        // id 3, moving the cursor onto it; STAR steps back to id 1.
        g.press(Game.POUND);
        assertEquals(1, g.i("selectedUnitId"));
        g.press(Game.POUND);
        assertEquals(3, g.i("selectedUnitId"));
        assertEquals(4, g.i("cursorX"));
        assertEquals(6, g.i("cursorY"));
        g.press(Game.STAR);
        assertEquals(1, g.i("selectedUnitId"));
    }

    @Test
    public void theSoftKeysOpenTheOverviewAndTheGameMenu() throws Exception {
        Game g = startMap(1);
        // The left soft key opens the overview, state 24, and FIRE returns to the battle.
        g.press(Game.LEFT_SOFT);
        assertEquals(24, g.state());
        g.press(Game.FIRE);
        assertEquals(2, g.state());
        g.press(Game.RIGHT_SOFT);
        assertEquals(25, g.state());
        g.press(Game.DOWN, Game.FIRE);
        assertEquals(39, g.state());
        g.press(Game.RIGHT_SOFT);
        assertEquals(25, g.state());
        // The game menu keeps its cursor row, so after returning from state 39 the second DOWN
        // reaches its third row, state 26, whose FIRE leaves for the main menu.
        g.press(Game.DOWN, Game.FIRE);
        assertEquals(26, g.state());
        g.press(Game.FIRE);
        assertEquals(1, g.state());
    }

    @Test
    public void theComputerPlaysItsTurnAndHandsBack() throws Exception {
        Game g = startMap(1);
        Obj[] enemies = g.units(true);
        int[] before = new int[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            // Positions are packed as row * 100 + col, unique while columns stay below 100.
            before[i] = enemies[i].i("row") * 100 + enemies[i].i("col");
        }
        // ZERO asks to end the turn, state 27, and FIRE confirms it.
        g.press(Game.ZERO);
        assertEquals(27, g.state());
        g.press(Game.FIRE);
        assertFalse(g.b("playerTurn"));
        g.untilPlayersTurn();
        assertEquals(2, g.i("turnNumber"));
        int moved = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].i("row") * 100 + enemies[i].i("col") != before[i]) {
                moved++;
            }
        }
        assertTrue("the computer moved", moved > 0);
        // The new turn leaves every player unit free to move and attack again.
        for (Obj u : g.units(false)) {
            assertFalse(u.b("moved") || u.b("attacked"));
        }
    }

    @Test
    public void destroyingTheLastEnemyWinsAndLosingTheLastUnitLoses() throws Exception {
        Game g = emptyMap();
        g.put(1, 1, 2, 2);
        Obj enemy = g.put(2, 2, 3, 2);
        enemy.set("hp", (byte) 1);
        order(g, 2, 2, 3, 2);
        // State 28 shows the battle's message, text 32 for a win, before state 3; the left soft
        // key there leads to state 8.
        g.until(28, 800);
        assertTrue(g.b("battleWon"));
        assertEquals(g.text(32), g.get("messageText"));
        g.until(3, 200);
        assertEquals(1, g.call("countPlayerUnits"));
        g.press(Game.LEFT_SOFT);
        assertEquals(8, g.state());

        g = emptyMap();
        g.put(1, 1, 2, 2);
        g.put(2, 2, 5, 5);
        // Removing unit 1, the only player unit, loses the battle at once, and the message becomes
        // text 29.
        g.call("removePiece", (byte) 1);
        g.until(28, 10);
        assertFalse(g.b("battleWon"));
        assertEquals(g.text(29), g.get("messageText"));
        g.until(3, 200);
    }
}
