/*
 * Runs GameProcess twice, as separate java processes that share a temporary user.home, so the file
 * record store written by the first start is read by the second. Each process prints name=value
 * lines, which start collects into a map for the asserts.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** Starts of the MIDlet, each in a JVM of its own, sharing one record store between them. */
public class StartupTest {

    static Map<String, String> start(File home, String mode) throws Exception {
        // Uses the same java and class path as this JVM, with the temporary home so the record
        // store file lands there.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-Dsun.reflect.inflationThreshold=2147483647", "-cp", System.getProperty("java.class.path"),
                "GameProcess", mode);
        // Standard error is merged in, so only lines with a name before '=' and no leading space
        // are kept; a later line with the same name replaces an earlier one.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        Map<String, String> seen = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith(" ")) {
                    seen.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        // GameProcess exits with 0 from its finally block, so any other code means the JVM ended
        // some other way.
        assertEquals(0, p.waitFor());
        return seen;
    }

    @Test
    public void firstStartAsksLanguageAndSoundAndLaterStartsKeepTheAnswers() throws Exception {
        File home = Files.createTempDirectory("jtf").toFile();
        Map<String, String> first = start(home, "first");
        // The first start goes from the splash to the language question, state 77, then the sound
        // question, 76, then 8 and the menu, 1; 10 is the exit question, and answering yes stops
        // the loop.
        assertEquals("77", first.get("afterSplash"));
        assertEquals("76", first.get("afterLanguage"));
        assertEquals("8", first.get("afterSound"));
        assertEquals("1", first.get("afterTitle"));
        assertEquals("1", first.get("afterOptions"));
        assertEquals("10", first.get("exitPrompt"));
        assertEquals("false", first.get("running"));

        Map<String, String> second = start(home, "second");
        // The second start skips both questions and keeps the language, sound and vibration chosen
        // in the first.
        assertEquals("8", second.get("afterSplash"));
        assertEquals("Kampagne", second.get("menuText"));
        assertEquals("false", second.get("soundOn"));
        assertEquals("false", second.get("vibrationOn"));
    }
}
