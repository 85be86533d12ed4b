import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator without a window, once per JVM, and plays it from the test
 * thread: the MIDlet's own loop is stopped and the tests step its frames and press its keys. The
 * emulator loads the game with a class loader of its own, as it does for a player, so the game's
 * objects are reached by reflection, through Obj.
 */
class Game extends Obj {
    /**
     * Arrow, fire and soft keys are sent as negative codes; 0, * and # as their character codes,
     * as keyPressed receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = '*', POUND = '#', ZERO = '0';

    /**
     * There is one game for the whole JVM. Every test shares it, so each must leave it in a state
     * menu() can bring back.
     */
    private static Game game;
    /** What is printed to System.err, where the emulator reports what a paint threw. */
    private static final StringBuffer errors = new StringBuffer();
    final Object midlet;

    private Game(Object midlet, Object canvas) {
        super(canvas);
        this.midlet = midlet;
    }

    /** The running game; the first call starts the MIDlet with the given emulator arguments. */
    static synchronized Game get(String... emulatorArgs) throws Exception {
        if (game == null) {
            String[] start = {"--resizableDevice", "176", "208", "JTF", "--propertiesjad",
                    new java.io.File("target/jtf.jad").getAbsolutePath()};
            // The caller's arguments come before the device and jad arguments.
            String[] args = Arrays.copyOf(emulatorArgs, emulatorArgs.length + start.length);
            System.arraycopy(start, 0, args, emulatorArgs.length, start.length);
            // A daemon thread, so the emulator cannot keep the JVM from exiting.
            Thread emulator = new Thread(() -> Headless.main(args));
            emulator.setDaemon(true);
            emulator.start();
            Object canvas = null;
            Object midlet = null;
            // Polls for up to 400 × 25 ms = 10 s. If no canvas appears, it stays null and the
            // first call through this Game fails.
            for (int i = 0; i < 400 && canvas == null; i++) {
                Thread.sleep(25);
                midlet = MIDletBridge.getCurrentMIDlet();
                canvas = midlet == null ? null : new Obj(midlet).get("canvas");
            }
            game = new Game(midlet, canvas);
            // Stops the MIDlet's own loop so that only frames() advances the game. The pause gives
            // the loop time to leave before tests start stepping.
            game.set("running", false);
            Thread.sleep(200);
            PrintStream err = System.err;
            // Every byte still reaches the old stream and is kept in errors as one char. Only
            // ASCII text reads back correctly.
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) {
                    err.write(b);
                    errors.append((char) b);
                }
            }, true));
        }
        return game;
    }

    /** The main menu with its cursor on the first row, however the game was left. */
    static Game menu() throws Exception {
        Game g = get();
        for (int i = 0; i < 400 && g.state() == 0; i++) {
            g.frames(1);
        }
        // States 77, 76 and 8 are the first-start screens, in the order StartupTest sees them.
        // Each key here moves on to the next, ending at the menu.
        if (g.state() == 77) {
            g.press(LEFT_SOFT);
        }
        if (g.state() == 76) {
            g.press(RIGHT_SOFT);
        }
        if (g.state() == 8) {
            g.press(FIRE);
        }
        // Forces the menu and its first rows even if a test left the game in a battle.
        g.set("currentState", 1);
        Arrays.fill((int[]) g.get("cursorRows"), 0);
        return g;
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call("frame");
            // The buffer is cleared when it throws, so the next test does not fail on the same
            // trace.
            if (errors.indexOf("at PuzzleCanvas.paint(") >= 0) {
                String trace = errors.toString();
                errors.setLength(0);
                throw new AssertionError("the game threw:\n" + trace);
            }
        }
    }

    /** Presses and releases a key, one frame each. */
    void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            // Press and release land in separate frames, as they would from a player.
            call("keyPressed", keyCode);
            frames(1);
            call("keyReleased", keyCode);
            frames(1);
        }
    }

    /** Steps frames until the state is reached; fails after limit frames. */
    void until(int state, int limit) throws Exception {
        for (int i = 0; i < limit && state() != state; i++) {
            frames(1);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + " after " + limit + " frames, expected " + state);
        }
    }

    /** Steps frames until the player's turn comes back after the computer's; fails after 20000. */
    void untilPlayersTurn() throws Exception {
        for (int i = 0; i < 20000 && !b("playerTurn"); i++) {
            frames(1);
        }
        if (!b("playerTurn")) {
            throw new AssertionError("the player's turn did not come back");
        }
    }

    int state() throws Exception {
        return i("currentState");
    }

    String text(int index) throws Exception {
        return ((String[]) get("texts"))[index];
    }

    /** Takes the cursor to the cell with the arrow keys, waiting for the camera at each step. */
    void cursor(int x, int y) throws Exception {
        // Columns are matched first, then rows, one press per cell and at most 200 presses. The
        // four frames let the camera catch up before the cursor is read again.
        for (int i = 0; i < 200 && (i("cursorX") != x || i("cursorY") != y); i++) {
            int col = i("cursorX");
            int row = i("cursorY");
            press(col < x ? RIGHT : col > x ? LEFT : row < y ? DOWN : UP);
            frames(4);
        }
        frames(8);
    }

    /** The live units, by side. */
    Obj[] units(boolean enemy) throws Exception {
        Object all = get("units");
        Obj[] found = new Obj[0];
        for (int i = 0; i < Array.getLength(all); i++) {
            Object unit = Array.get(all, i);
            if (unit != null && new Obj(unit).b("enemy") == enemy) {
                found = Arrays.copyOf(found, found.length + 1);
                found[found.length - 1] = new Obj(unit);
            }
        }
        return found;
    }

    /** Empties every cell and the unit list, keeping the map's terrain. */
    void clearUnits() throws Exception {
        byte[][] flags = get("cellUnitTypes");
        byte[][] owners = get("cellUnitIds");
        for (int x = 0; x < flags.length; x++) {
            // 127 marks an empty cell in both arrays; put() overwrites it with the unit's code and
            // id.
            Arrays.fill(flags[x], (byte) 127);
            Arrays.fill(owners[x], (byte) 127);
        }
        set("units", Array.newInstance(gameClass("Tile"), 0));
    }

    /** Puts a new unit of the code on the cell, as the map loader does. */
    Obj put(int code, int id, int x, int y) throws Exception {
        // All four arguments are cast to byte, so values above 127 wrap.
        Method create = gameClass("Tile").getMethod("createUnit", byte.class, byte.class, byte.class, byte.class);
        Object unit = create.invoke(null, (byte) code, (byte) id, (byte) x, (byte) y);
        ((byte[][]) get("cellUnitTypes"))[x][y] = (byte) code;
        ((byte[][]) get("cellUnitIds"))[x][y] = (byte) id;
        Object units = get("units");
        int n = Array.getLength(units);
        // The new array has the game's Tile as its element type, so it can be stored back into the
        // units field.
        Object more = Array.newInstance(gameClass("Tile"), n + 1);
        System.arraycopy(units, 0, more, 0, n);
        Array.set(more, n, unit);
        set("units", more);
        return new Obj(unit);
    }

    /** A new, empty Board of the game. */
    Obj board() throws Exception {
        return new Obj(gameClass("Board").getConstructor().newInstance());
    }

    Class<?> gameClass(String name) throws Exception {
        // This must load through the MIDlet's class loader. A Tile from the test class path would
        // be a different class.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of one of the game's classes. */
    Object constant(String className, String field) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
