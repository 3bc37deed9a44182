import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it builds the root, the engine and the root scene, and starts the game loop. */
public final class SimsBowling extends MIDlet {
    public boolean launchPending;
    public String launchUrl;

    protected void startApp() {
        // startApp runs again when the app resumes, so an existing engine is kept and no second
        // loop thread is started.
        if (GameState.engine != null) {
            return;
        }
        GameState.midlet = this;
        GameState.gameApp = this;
        GameState.root = new GameState(1);
        GameState.root.application = this;
        GameState.engine = new Engine();
        Display.getDisplay(this).setCurrent(GameState.engine);
        // The scene is set before the thread starts, so the loop's first frame already has it.
        GameState.activeScene = new BowlingScene(8);
        new Thread(GameState.engine).start();
    }

    protected void pauseApp() {
        synchronized (GameState.lock) {
            GameState.root.owner.flushSave();
        }
    }

    protected void destroyApp(boolean unconditional) {
        synchronized (GameState.lock) {
            GameState.stopped = true;
            GameState.root.owner.flushSave();
        }
    }

    /** 3 on a MIDP 2.0 device, which can hand a web address to its browser; 1 otherwise. */
    public int getPlatform() {
        String profiles = System.getProperty("microedition.profiles");
        return profiles != null && profiles.indexOf("MIDP-2") >= 0 ? 3 : 1;
    }

    /** The device's language when its code is one of the first count codes, otherwise "menu". */
    public byte[] lookup(byte[] codes, int count) {
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            String language = locale.substring(0, 2).toLowerCase();
            int position = "en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc".indexOf(language);
            for (int i = 0; i < count; i++) {
                // Only a match at a multiple of 3 is the start of a code. "de" is at 12, so it
                // needs code 3 + 4 = 7. A missing code gives -1, and -1 % 3 is -1, so it never
                // matches.
                if (position % 3 == 0 && codes[i] == 3 + position / 3) {
                    return language.getBytes();
                }
            }
        }
        return "menu".getBytes();
    }

    public void quit() {
        GameState.stopped = true;
        if (launchPending) {
            try {
                // The request is made before notifyDestroyed, and a refused address clears the
                // pending flag.
                platformRequest(launchUrl);
            } catch (ConnectionNotFoundException e) {
                launchPending = false;
            }
        }
        notifyDestroyed();
    }
}
