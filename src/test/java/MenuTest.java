/*
 * Drives the real menus with key presses and reads the game's fields to check options, language,
 * help, about, the exit question and the text drawing helper. Every test starts from Game.menu on
 * the single shared game, so whatever a test changes, such as flags, language or the saved record,
 * stays for the next test unless it is put back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The menus outside a game: options, language, help, about and the exit question. */
public class MenuTest {

    @Test
    public void optionsToggleAndTheLanguageSwitchesEveryTextAndLeavingSaves() throws Exception {
        Game g = Game.menu();
        // The third menu row opens the options screen, state 9.
        g.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(9, g.state());
        boolean sound = g.b("soundOn");
        boolean vibration = g.b("vibrationOn");
        boolean animations = g.b("animationsOn");
        String options = g.text(49);
        // Fire toggles the row under the cursor and down moves to the next row, so each of the
        // three flags flips once.
        g.press(Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(!sound, g.b("soundOn"));
        assertEquals(!vibration, g.b("vibrationOn"));
        assertEquals(!animations, g.b("animationsOn"));
        // The fourth options row opens the language list, state 57; right and then the left soft
        // key pick another language.
        g.press(Game.DOWN, Game.FIRE);
        assertEquals(57, g.state());
        g.press(Game.RIGHT, Game.LEFT_SOFT);
        assertNotEquals(options, g.text(49));
        g.press(Game.RIGHT_SOFT);
        assertEquals(9, g.state());
        // Leaving options for the menu writes the record that is read next.
        g.press(Game.RIGHT_SOFT);
        assertEquals(1, g.state());
        int[] saved = (int[]) g.call("loadRecord");
        // The first int marks the record's kind; slots 3 to 6 hold sound, vibration and animations
        // as 1 or 0, then the language index.
        assertEquals(20070213, saved[0]);
        assertArrayEquals(new int[] {!sound ? 1 : 0, !vibration ? 1 : 0, !animations ? 1 : 0, g.i("languageIndex")},
                new int[] {saved[3], saved[4], saved[5], saved[6]});
        // Goes back through options and language with the same keys, so the flags and the language
        // return to what they were for later tests.
        g.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN);
        g.press(Game.FIRE, Game.LEFT, Game.LEFT_SOFT, Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(options, g.text(49));
    }

    @Test
    public void aRecordOfAnotherKindKeepsTheDefaults() throws Exception {
        Game g = Game.menu();
        boolean vibration = g.b("vibrationOn");
        // Same layout as a saved record, but with a kind marker the game does not write, and
        // vibration stored flipped at slot 4.
        int[] record = {20070212, 1, 0, 1, vibration ? 0 : 1, 1, 0, -1, -1, -1, 0, 45, 45, 1, 0};
        g.call("saveRecord", (Object) record);
        g.call("loadResources");
        // A record of the other kind is ignored, so vibration keeps its value.
        assertEquals(vibration, g.b("vibrationOn"));
        record[0] = 20070213;
        g.call("saveRecord", (Object) record);
        g.call("loadResources");
        assertEquals(!vibration, g.b("vibrationOn"));
        // Restores vibration on the shared game.
        g.set("vibrationOn", vibration);
    }

    @Test
    public void helpAndAboutScrollWhileThereIsMoreAndAboutShowsTheVersion() throws Exception {
        Game g = Game.menu();
        g.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(11, g.state());
        g.press(Game.DOWN, Game.FIRE);
        assertEquals(12, g.state());
        // A negative textOverflow means lines remain below the box.
        assertTrue("more below", g.i("textOverflow") < 0);
        assertEquals("nothing above", 0, g.i("textScroll"));
        int lines = 0;
        // Counts down presses until nothing is left below; the cap of 100 stops a stuck scroll
        // from looping forever.
        while (g.i("textOverflow") < 0 && lines < 100) {
            g.press(Game.DOWN);
            lines++;
        }
        assertTrue(lines > 0 && lines < 100);
        g.press(Game.DOWN);
        assertEquals("the end stops the scroll", lines, g.i("textScroll"));
        g.press(Game.UP);
        assertEquals(lines - 1, g.i("textScroll"));
        g.press(Game.RIGHT_SOFT);
        assertEquals(11, g.state());
        g.press(Game.UP, Game.FIRE);
        assertEquals(14, g.state());
        assertEquals("1.0.0", new Obj(g.midlet).call("getAppProperty", "MIDlet-Version"));
        g.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(1, g.state());
    }

    @Test
    public void noToTheExitQuestionReturnsToTheMenu() throws Exception {
        Game g = Game.menu();
        g.press(Game.RIGHT_SOFT);
        assertEquals(10, g.state());
        g.press(Game.RIGHT_SOFT);
        assertEquals(1, g.state());
    }

    @Test
    public void textsBreakAtNewLinesWrapToTheBoxAndReportWhatIsLeftBelow() throws Exception {
        Game g = Game.menu();
        g.frames(1);
        int line = (Integer) new Obj(new Obj(g.get("graphics")).call("getFont")).call("getHeight");
        String text = "one two three four five six seven eight nine ten eleven twelve\nlast";
        // drawText returns the number of lines drawn when all of them fit, and minus the lines
        // still below when they do not; with true, the text breaks only at its newline, giving two
        // lines.
        assertEquals("two lines drawn unwrapped", 2, g.call("drawText", text, 88, 0, 176, 10 * line, 0, true, 17));
        int left = (Integer) g.call("drawText", text, 88, 0, 50, 2 * line, 0, false, 17);
        assertTrue("more lines than the two that fit", left < 0);
        int total = 2 - left;
        assertEquals(-(total - 3), g.call("drawText", text, 88, 0, 50, 2 * line, 1, false, 17));
        // Starting two lines from the end fits both lines, so the count comes back positive.
        assertEquals("the last two lines, nothing left", 2, g.call("drawText", text, 88, 0, 50, 2 * line, total - 2, false, 17));
    }
}
