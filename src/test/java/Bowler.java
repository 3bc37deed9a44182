import java.io.PrintStream;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game in MicroEmulator's headless device. Once the MIDlet has started, the engine's own
 * loop is stopped and the test steps the engine itself, so that a game takes no wall-clock time.
 */
public final class Bowler {
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 20, LEFT_SOFT = 23, RIGHT_SOFT = 24;

    interface Condition {
        boolean met();
    }

    /**
     * Tests share one emulator. The first mainMenu starts it and later ones restart the MIDlet in
     * it, so record stores persist from test to test.
     */
    private static boolean running;

    /** Starts the game, or starts it again, and answers the sound question with No: the main menu. */
    static void mainMenu() throws Exception {
        if (running) {
            restart();
        } else {
            start("en-US");
        }
        choose(0);
    }

    /** From the main menu: Quit, and Yes. The game saves and ends. */
    static void quit() {
        choose(8);
        choose(1);
    }

    /** Starts the game in the given locale and steps it to its first screen. */
    static void start(String locale) throws Exception {
        running = true;
        System.setProperty("microedition.locale", locale);
        // GameState opens the pack with System.out.getClass().getResourceAsStream: a PrintStream
        // class of our own finds it on the class path, as the emulator's class loader would.
        System.setOut(new PrintStream(System.out) {});
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208",
            "SimsBowling", "--propertiesjad", "bowling.jad"});
        // Waits up to 200 × 50 ms, ten seconds, for the engine, root and scene, then carries on
        // either way.
        for (int i = 0; i < 200 && (GameState.engine == null || GameState.root == null || GameState.root.owner == null); i++) {
            Thread.sleep(50);
        }
        takeOver();
    }

    /**
     * Closes the MIDlet as the device does when it is left, and starts it again in the same
     * emulator: the record stores stay.
     */
    static void restart() throws Exception {
        GameState.midlet.destroyApp(true);
        // The engine, root and shown records are cleared together under the game's lock, so
        // nothing from the closed run is stepped again.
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
        // stopped ends the engine's own loop, and the pause gives it time to see the flag.
        // Clearing the flag afterwards leaves the stepping to the test.
        GameState.stopped = true;
        Thread.sleep(300);
        GameState.stopped = false;
        until(new Condition() {
            public boolean met() {
                return GameState.root.owner.popup != null;
            }
        });
    }

    /**
     * Steps the engine a tick at a time. A tick is long: the physics of a throw is given a budget of
     * wall-clock time that grows with the tick, and a throw that runs out of it mid-step goes on
     * from a coarser step, so a long tick lets each throw finish at once and come out the same.
     */
    static void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameState.engine.step(100000);
        }
    }

    /**
     * Each key is held for one full tick and released for one, so the screen sees both edges
     * before the next key.
     */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            GameState.getMenuState().input.put(keys[i], false);
            step(1);
            GameState.getMenuState().input.put(keys[i], true);
            step(1);
        }
    }

    /** Presses and releases a key within a few milliseconds, as a quick thumb does. */
    static void tap(int key) {
        GameState.getMenuState().input.put(key, false);
        // Two 10 ms steps, against press's long ticks.
        GameState.engine.step(10);
        GameState.getMenuState().input.put(key, true);
        GameState.engine.step(10);
    }

    /** Steps until the condition holds; fails after a long while. */
    static void until(Condition condition) {
        // At most 20000 ticks before the assertion fails.
        for (int i = 0; i < 20000; i++) {
            if (condition.met()) {
                return;
            }
            step(1);
        }
        throw new AssertionError("condition never met on screen " + screen().kind + " in phase " + game().phase);
    }

    static BowlingScene root() {
        return GameState.root.owner;
    }

    static Popup screen() {
        return root().popup;
    }

    static GameState game() {
        return root().game;
    }

    /** The list of the screen: child 1 of a menu, child 2 of a message box. */
    static Element list() {
        Element layout = (Element) screen().childAt(0);
        return (Element) layout.childAt(screen().kind == 28 ? 2 : 1);
    }

    /** Moves to the row of the screen's list and chooses it. */
    static void choose(int row) {
        // Without this check, the Down loop below would never end on a row that doesn't exist.
        if (row >= list().children.size()) {
            throw new AssertionError("no row " + row + " on screen " + screen().kind);
        }
        // Only Down is pressed, so a row above the selected one is reached only if the list wraps
        // round.
        while (list().selected != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The text of a page: the button in the panel below the title. */
    static String body() {
        Element page = (Element) ((Element) screen().childAt(0)).childAt(1);
        return GameState.toJavaString(((Button) page.childAt(0)).text);
    }

    /** From the main menu to a new game, through the menus, the name, the help and the intro. */
    static void newGame(int type, int opponent) {
        // A negative type skips the menus for a caller already past them. The opponent is then
        // used only if screen 11 shows.
        if (type >= 0) {
            choose(1);
            choose(type);
        }
        if (screen().kind == 11) {
            choose(opponent);
        }
        if (screen().kind == 29) {
            press(9, 10, FIRE);
        }
        // There is no limit here: a screen that never leads to 20 keeps this loop going.
        while (screen().kind != 20) {
            press(FIRE);
            step(20);
        }
    }

    /** Bowls one ball: each stage's moving value is stopped at the given value, as a player would. */
    static void bowl(int position, int power, int aim, int spin) {
        aim(position, power, aim, spin);
        // The full tick after aim's quick release moves the game on from the result that aim
        // leaves showing.
        step(1);
    }

    /**
     * Bowls and lets go of Select only a moment after the ball has stopped, so that the throw's
     * result is still showing.
     */
    static void aim(int position, int power, int aim, int spin) {
        int[] wanted = {position, power, aim, spin};
        // Stage k runs only while the game's phase is k. The loop stops as soon as the phase moves
        // elsewhere.
        for (int stage = 1; stage <= 4 && game().phase == stage; stage++) {
            // Waits up to 600 × 10 ms for the sweep to reach the wanted value. If it never does,
            // Select is pressed wherever the sweep is.
            for (int i = 0; i < 600 && screen().sweep != wanted[stage - 1]; i++) {
                GameState.engine.step(10);
            }
            GameState.getMenuState().input.put(FIRE, false);
            step(1);
            GameState.getMenuState().input.put(FIRE, true);
            GameState.engine.step(10);
        }
    }

    /** Waits for the next stage that needs the player: a throw, a prompt, or the end. */
    static void waitForTurn() {
        until(new Condition() {
            public boolean met() {
                int phase = game().phase;
                // Leaving the game screen also ends the wait, so that callers can see the end.
                return screen().kind != 20 || phase == 1 || phase == 8 || phase == 9 || phase == 10;
            }
        });
    }

    /** Plays on with the same throw and answers every prompt with Select, until the game screen goes. */
    static void playToTheEnd(int position, int power, int aim, int spin) {
        while (screen().kind == 20) {
            waitForTurn();
            if (screen().kind == 20 && game().phase == 1) {
                bowl(position, power, aim, spin);
            } else if (screen().kind == 20) {
                press(FIRE);
            }
        }
    }

    static boolean stored(String name) {
        try {
            // With false, opening fails when the store does not exist, and the exception stands
            // for "not stored".
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
