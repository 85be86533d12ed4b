import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and jingles from MIDI resources, and the phone's vibration.
 */
public class SoundPlayer {
    private final Player player;

    private SoundPlayer(Player player) {
        this.player = player;
    }

    /**
     * A player for the MIDI resource at path, looping loops times (-1 for ever), or null when the
     * device cannot play it.
     */
    public static SoundPlayer create(String path, int loops) {
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(path);
            Player player = Manager.createPlayer(in, "audio/midi");
            // Realizing and prefetching up front lets play start without a loading pause.
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            return new SoundPlayer(player);
        } catch (Throwable e) {
            return null;
        }
    }

    public void play() {
        try {
            // Playback failures are ignored, so sound can never stop the game.
            player.start();
        } catch (Throwable ignored) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable ignored) {
        }
    }

    public static void vibrate(int millis) {
        // Needs JTF.instance, which the MIDlet constructor sets.
        Display.getDisplay(JTF.instance).vibrate(millis);
    }
}
