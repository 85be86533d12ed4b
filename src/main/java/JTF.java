import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full screen and runs its loop in a thread of its own.
 */
public class JTF extends MIDlet {
    public static JTF instance;
    private PuzzleCanvas canvas;

    public JTF() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause. The canvas and its thread are created only the
        // first time.
        if (canvas == null) {
            canvas = new PuzzleCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /** Stops the game loop, which stops the sound as it ends. */
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // running is volatile, so the loop thread sees the change.
            canvas.running = false;
        }
    }

    /**
     * One entry per line of the UTF-8 resource; the two characters \n inside an entry are a line
     * break.
     */
    public static String[] loadText(String path) {
        // A missing resource or undecodable bytes give an empty array.
        try {
            InputStream in = JTF.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // The whole resource is read before decoding, so multi-byte UTF-8 characters are never
            // split.
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            Vector entries = new Vector();
            int start = 0;
            // The test is <, so a final newline adds no empty entry. Empty lines in between still
            // count, which keeps the entry indices.
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String entry = all.substring(start, end);
                // Handles files with CRLF line ends.
                if (entry.endsWith("\r")) {
                    entry = entry.substring(0, entry.length() - 1);
                }
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < entry.length(); i++) {
                    // A backslash not followed by n is kept as it is.
                    if (entry.charAt(i) == '\\' && i + 1 < entry.length() && entry.charAt(i + 1) == 'n') {
                        text.append('\n');
                        i++;
                    } else {
                        text.append(entry.charAt(i));
                    }
                }
                entries.addElement(text.toString());
                start = end + 1;
            }
            String[] result = new String[entries.size()];
            entries.copyInto(result);
            return result;
        } catch (Exception e) {
            return new String[0];
        }
    }
}
