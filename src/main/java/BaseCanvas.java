import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen 176x208 canvas with the state, key and text machinery the game screens share.
 */
public abstract class BaseCanvas extends Canvas {
    /** Menu cursor row, row count and return state of every screen state. */
    public static int[] cursorRows = new int[78];
    public static int[] rowCounts = new int[78];
    public static int[] returnStates = new int[78];
    /** The two left/right choices of the menu screens. */
    public static int selectedIndex;
    public static int selectedSub;
    public static int lineHeight;
    public static int topMargin;
    public static int glyphWidth;
    public static int glyphHeight;
    public static int sideArrowSize = 8;
    public static int sideArrowInset = 4;
    public static int boxSize = 8;

    protected volatile boolean running = true;
    protected int currentState;
    protected int tick;
    protected int splashStep;
    protected int stepFlag;
    /** Key states: bit 0 pressed since the last frame, bit 1 held. */
    protected byte[] inputs;
    protected int pressThreshold;
    protected int repeatThreshold;
    protected String[] texts;
    protected Font font;
    protected Font menuFont;
    protected Font messageFont;
    protected Random random;
    protected Image offscreen;
    protected Graphics graphics;
    /** Outline colour of the next drawText calls, 0 for none. */
    protected int outlineColor;
    protected int arrowSize = 8;

    static {
        // Every screen state starts with a single menu row; the menu states below override the
        // count.
        for (int s = 0; s < 78; s++) {
            rowCounts[s] = 1;
        }
        rowCounts[1] = 4;
        rowCounts[9] = 4;
        rowCounts[25] = 3;
        rowCounts[39] = 3;
        // The screen states whose menus offer two rows.
        int[] twoRows = {11, 21, 22, 23, 26, 27, 48, 49, 58};
        for (int i = 0; i < twoRows.length; i++) {
            rowCounts[twoRows[i]] = 2;
        }
    }

    protected BaseCanvas() {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Menu rows are 3 pixels taller than the menu font.
        lineHeight = menuFont.getHeight() + 3;
        // Below the 45-pixel logo drawn at y 13.
        topMargin = 66;
        // In the monospace menu font every character has this width.
        glyphWidth = menuFont.charWidth('M');
        glyphHeight = menuFont.getHeight() + 2;
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    /** Every key also counts as index 10, "any key". */
    private void setKey(int keyCode, boolean down) {
        int index = keyIndex(keyCode);
        // Key events arrive on the event thread while the game loop reads the same array, so both
        // sides lock it.
        synchronized (inputs) {
            // Unmapped keys have no index of their own and only set "any key".
            if (index >= 0) {
                // A press sets both bits and a release clears only the held bit, so a press and
                // release within one frame still leaves bit 0 set.
                inputs[index] = (byte) (down ? inputs[index] | 3 : inputs[index] & ~2);
            }
            inputs[10] = (byte) (down ? inputs[10] | 3 : inputs[10] & ~2);
        }
    }

    private static int keyIndex(int keyCode) {
        switch (keyCode) {
            // Each keypad digit shares its index with one of the negative key codes, so both sets
            // of keys do the same thing.
            case -1: case KEY_NUM2: return 0;
            case -2: case KEY_NUM8: return 1;
            case -3: case KEY_NUM4: return 2;
            case -4: case KEY_NUM6: return 3;
            case -5: case KEY_NUM5: return 4;
            case -6: return 5;
            case -7: return 6;
            case KEY_STAR: return 7;
            case KEY_POUND: return 8;
            case KEY_NUM0: return 9;
            default: return -1;
        }
    }

    public static boolean inRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

    protected int randomInt(int n) {
        // The unsigned shift clears the sign bit, so the result is in 0..n-1. n must be above 0.
        return (random.nextInt() >>> 1) % n;
    }

    /** The flag is false at every call site and changes nothing. */
    protected void selectFont(Font f, boolean flag) {
        graphics.setFont(f);
    }

    /** Called between loading steps; lets the other threads run. */
    protected void addTicks() {
        Thread.yield();
    }

    /**
     * Draws text in the current colour and font, outlined in outlineColor when that is not 0. Lines
     * break at '\n' and, unless singleLine, are wrapped to width. From line scroll on, as many lines
     * as fit in height are drawn, placed by the Graphics anchor. Returns minus the number of lines
     * left below the box, or the number of lines drawn when nothing is left.
     */
    protected int drawText(String text, int x, int y, int width, int height, int scroll, boolean singleLine, int anchor) {
        Font f = graphics.getFont();
        Vector lines = new Vector();
        int start = 0;
        // The test is <= so that text ending in '\n' gets a last empty line, and empty text gives
        // one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Lines wrap only at spaces. A word wider than width stays on its own overlong line.
            while (!singleLine && f.stringWidth(line) > width && line.indexOf(' ') > 0) {
                int cut = line.lastIndexOf(' ');
                // Searches back for the last space at which the head fits in width.
                while (cut > 0 && f.stringWidth(line.substring(0, cut)) > width) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                // No space gives a head that fits, so the rest is kept unwrapped.
                if (cut <= 0) {
                    break;
                }
                lines.addElement(line.substring(0, cut));
                // The space at the cut is dropped and starts neither line.
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        int lineH = f.getHeight();
        // At least one line is drawn, even when height is smaller than a line.
        int fits = Math.max(1, height / lineH);
        // A scroll at or past the last line draws nothing.
        int shown = Math.max(0, Math.min(fits, lines.size() - scroll));
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            // With BOTTOM the block ends at y. For example, 3 lines of 14 pixels with y 200 start
            // at 158.
            top = y - shown * lineH;
        }
        // Only the horizontal part of the anchor is passed on, because each line is drawn from its
        // own top.
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int colour = graphics.getColor();
        for (int i = 0; i < shown; i++) {
            String line = (String) lines.elementAt(scroll + i);
            int lineY = top + i * lineH;
            // Four copies shifted by one pixel form the outline, and the text colour is restored
            // before the line itself is drawn.
            if (outlineColor != 0) {
                graphics.setColor(outlineColor);
                graphics.drawString(line, x - 1, lineY, horizontal | Graphics.TOP);
                graphics.drawString(line, x + 1, lineY, horizontal | Graphics.TOP);
                graphics.drawString(line, x, lineY - 1, horizontal | Graphics.TOP);
                graphics.drawString(line, x, lineY + 1, horizontal | Graphics.TOP);
                graphics.setColor(colour);
            }
            graphics.drawString(line, x, lineY, horizontal | Graphics.TOP);
        }
        int left = lines.size() - scroll - shown;
        // For example, 10 lines with scroll 2 and room for 5 draw 5 lines and return -3.
        return left > 0 ? -left : shown;
    }

    /** Writes the settings as record 1 of the "settings" record store. */
    protected void saveRecord(int[] values) {
        // Any storage failure is swallowed and the settings stay as they were.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // In a new store the first added record gets id 1. Every later save overwrites that
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /** The values saveRecord wrote, or null when there are none. */
    protected int[] loadRecord() {
        try {
            // The store is created when it is missing, so a first load finds no records and
            // returns null.
            RecordStore store = RecordStore.openRecordStore("settings", true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Each value takes 4 bytes. For example, 52 bytes give 13 values, and bytes past a
            // multiple of 4 are ignored.
            int[] values = new int[data.length / 4];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            return values;
        } catch (Exception e) {
            // A store or read failure counts as no settings.
            return null;
        }
    }
}
