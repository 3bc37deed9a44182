/*
 * Runs the game at about one tick per 50 ms in run. Each step applies a pending focus change,
 * feeds queued key events to the root scene, resolves the resource nodes waiting on the root's
 * queue and updates a snapshot of the shown nodes, all under GameState.lock, which paint also
 * holds. Drawing goes to a single off-screen image shared through GameState.sharedDrawable, which
 * is then copied to the screen. Key and visibility callbacks only record input, so game code runs
 * inside step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the game loop. Each tick hands on the keys, loads the resource nodes
 * queued on the root, updates every shown node and repaints: first the stages from last to
 * first, then the root scene.
 */
public final class Engine extends Canvas implements Runnable {
    /**
     * Screen rectangle as left, top, width, height; entries 2 and 3 also size the backdrop.
     */
    public short[] bounds;
    private int tick;
    /**
     * Written by showNotify and hideNotify and consumed by the next step: positive means shown,
     * negative hidden, 0 nothing pending.
     */
    private int focusChange;

    public Engine() {
        setFullScreenMode(true);
        // Full-screen mode is set first so that getWidth and getHeight report the whole display.
        bounds = GameState.newBounds((short) 0, (short) 0, (short) getWidth(), (short) getHeight());
        GameState.backdrop = Image.createImage(bounds[2], bounds[3]);
        GameState.sharedDrawable = new Drawable(1) {
            public Image getImage() {
                return GameState.backdrop;
            }
        };
        GameState.sharedDrawable.graphics = GameState.backdrop.getGraphics();
        GameState.sharedDrawable.width = bounds[2];
        GameState.sharedDrawable.height = bounds[3];
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!GameState.stopped) {
            long now = System.currentTimeMillis();
            // delta is the real time since the previous step, so a slow frame gives a larger delta
            // rather than extra steps.
            step((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            // Sleeps only what remains of 50 ms after stepping and painting; an overrun skips the
            // sleep.
            long rest = 50 - (System.currentTimeMillis() - now);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** One tick of delta milliseconds. */
    public void step(int delta) {
        synchronized (GameState.lock) {
            GameState root = GameState.root;
            if (focusChange != 0) {
                root.owner.setFocused(focusChange > 0);
                focusChange = 0;
            }
            InputQueue input = GameState.getMenuState().input;
            // Each event packs key << 1 | release; take returns 0 when the queue is empty, which
            // ends the loop.
            for (int event = input.take(); event != 0 && !GameState.stopped; event = input.take()) {
                root.owner.selectItem(event >> 1, (event & 1) != 0);
            }
            // Nodes are taken from the front one at a time, so a node queued while another
            // resolves is still handled in this step.
            while (!root.queue.isEmpty()) {
                SceneNode node = (SceneNode) root.queue.elementAt(0);
                root.queue.removeElementAt(0);
                node.resolve();
            }
            // Updates run over a copy, so nodes shown or hidden during an update do not disturb
            // this pass.
            RecordNode[] list = new RecordNode[RecordNode.shown.size()];
            RecordNode.shown.copyInto(list);
            for (int i = 0; i < list.length && !GameState.stopped; i++) {
                list[i].onUpdate(tick, delta);
            }
            tick++;
        }
    }

    protected void paint(Graphics g) {
        synchronized (GameState.lock) {
            Drawable target = GameState.sharedDrawable;
            target.reset();
            target.graphics.setColor(0);
            target.graphics.fillRect(0, 0, bounds[2], bounds[3]);
            BowlingScene scene = GameState.root.owner;
            // Stages 2 down to 0 and then the scene itself, so stage 0 lies above the other stages
            // and the scene lies above all of them.
            for (int i = 2; i >= 0; i--) {
                scene.stages[i].draw(target);
            }
            scene.draw(target);
            g.drawImage(target.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private int gameKey(int keyCode) {
        // The two soft keys are shifted by 9990, so -6 maps from -9996 and -7 from -9997.
        if (keyCode == -6 || keyCode == -7) {
            return GameState.mapKey(keyCode - 9990);
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return GameState.mapKey(keyCode);
        }
        // Any other key goes by its game action, so arrow and fire keys work whatever their device
        // codes are.
        return GameState.mapKey(getGameAction(keyCode));
    }

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        if (key != 0) {
            GameState.getMenuState().input.put(key, false);
        }
    }

    protected void keyRepeated(int keyCode) {
        // A held key becomes a release followed by a press, so handlers see a fresh press on each
        // repeat.
        keyReleased(keyCode);
        keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key != 0) {
            GameState.getMenuState().input.put(key, true);
        }
    }

    protected void showNotify() {
        focusChange = 1;
    }

    protected void hideNotify() {
        focusChange = -1;
    }
}
