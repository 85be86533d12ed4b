/**
 * One start of the MIDlet in a JVM of its own, for the tests that need a real restart. Prints what
 * a player would see, one "name=value" per line. The record store is a file under user.home.
 */
public class GameProcess {
    public static void main(String[] args) throws Exception {
        try {
            // Exits with 0 even when play throws, so emulator threads cannot keep the process
            // alive. StartupTest judges only by the printed lines.
            play(args[0]);
        } finally {
            System.exit(0);
        }
    }

    private static void play(String mode) throws Exception {
        // With "file", records are kept under user.home, which StartupTest points at one folder
        // for both starts.
        Game g = Game.get("--rms", "file");
        for (int i = 0; i < 400 && g.state() == 0; i++) {
            g.frames(1);
        }
        print("afterSplash", g.state());
        if (mode.equals("first")) {
            g.press(Game.RIGHT, Game.LEFT_SOFT);
            print("afterLanguage", g.state());
            g.press(Game.RIGHT_SOFT);
            print("afterSound", g.state());
            g.press(Game.FIRE);
            print("afterTitle", g.state());
            g.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.RIGHT_SOFT);
            print("afterOptions", g.state());
            g.press(Game.RIGHT_SOFT);
            print("exitPrompt", g.state());
            // Yes saves and ends the MIDlet; the emulator then takes this thread to its launcher.
            Thread exit = new Thread(() -> {
                try {
                    g.press(Game.LEFT_SOFT);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            exit.setDaemon(true);
            exit.start();
            exit.join(3000);
            print("running", g.get("running"));
        }
        // Text 47 shows which language the saved record restored.
        print("menuText", g.text(47));
        print("soundOn", g.get("soundOn"));
        print("vibrationOn", g.get("vibrationOn"));
    }

    private static void print(String name, Object value) {
        System.out.println(name + "=" + value);
    }
}
