import java.io.PrintStream;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game in MicroEmulator's headless device. Once the MIDlet has started, the engine's own
 * loop is stopped and the test steps the engine itself, so that a game takes no wall-clock time.
 */
public final class Bowler {
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 20, LEFT_SOFT = 23, RIGHT_SOFT = 24;

    /** Starts the game and steps it to its first screen. */
    static void start() throws Exception {
        // GameState opens the pack with System.out.getClass().getResourceAsStream: a PrintStream
        // class of our own finds it on the class path, as the emulator's class loader would.
        System.setOut(new PrintStream(System.out) {});
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208",
            "SimsBowling", "--propertiesjad", "bowling.jad"});
        for (int i = 0; i < 200 && (GameState.engine == null || GameState.root == null || GameState.root.owner == null); i++) {
            Thread.sleep(50);
        }
        takeOver();
    }

    /** Starts the MIDlet again in the same emulator, as after leaving it: the record stores stay. */
    static void restart() throws Exception {
        synchronized (GameState.lock) {
            GameState.engine = null;
            GameState.root = null;
            RecordNode.shown.removeAllElements();
        }
        GameState.stopped = false;
        GameState.midlet.startApp();
        takeOver();
    }

    private static void takeOver() throws Exception {
        GameState.stopped = true;
        Thread.sleep(300);
        GameState.stopped = false;
        until(new Condition() {
            public boolean met() {
                return GameState.root.owner.popup != null;
            }
        });
    }

    static void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameState.engine.step(100);
        }
    }

    /** Bowls one ball: each stage's moving value is stopped at the given value, as a player would. */
    static void bowl(int position, int power, int aim, int spin) {
        final GameState game = root().score;
        int[] wanted = {position, power, aim, spin};
        for (int stage = 1; stage <= 4 && game.phase == stage; stage++) {
            for (int i = 0; i < 600 && screen().sweep != wanted[stage - 1]; i++) {
                GameState.engine.step(10);
            }
            press(FIRE);
        }
    }

    static void press(int key) {
        GameState.getMenuState().input.put(key, false);
        GameState.engine.step(10);
        GameState.getMenuState().input.put(key, true);
        GameState.engine.step(10);
    }

    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    interface Condition {
        boolean met();
    }

    /** Steps until the condition holds; fails after a long while. */
    static void until(Condition condition) {
        for (int i = 0; i < 20000; i++) {
            if (condition.met()) {
                return;
            }
            step(1);
        }
        throw new AssertionError("condition never met");
    }

    static Popup screen() {
        return GameState.root.owner.popup;
    }

    static BowlingScene root() {
        return GameState.root.owner;
    }

    static boolean stored(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
