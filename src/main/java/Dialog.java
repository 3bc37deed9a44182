/**
 * Plays a sequence for a time: while it plays the sequence is shown on the root's first stage,
 * and when the time is up the bound listener gets event 13 with the bound id. timeLeft is the
 * time left, -1 when stopped. Kind 13 plays the in-game tip pages, each a sequence of the game's
 * resource group, unless paused.
 */
public final class Dialog extends Component {
    /** Node 50 holds tip page p at TIP_PAGES + p. */
    private static final int TIP_PAGES = 263;
    public RecordNode sequence;
    public int total;
    public int timeLeft = -1;
    public BowlingScene boundScene;
    public int boundId;
    public boolean paused;
    public byte page;

    public Dialog(int kind) {
        super(kind);
        // Times are in milliseconds, since onUpdate subtracts the tick's delta.
        total = 3000;
    }

    public Dialog(RecordNode sequence, int length, int kind) {
        super(kind);
        this.sequence = sequence;
        total = length;
    }

    public final void bind(BowlingScene listener, int id) {
        boundScene = listener;
        boundId = id;
    }

    public final void startPlay() {
        rewind();
        resume();
    }

    public final void rewind() {
        timeLeft = total;
    }

    public final void resume() {
        // Play goes on from where it paused; only a stopped dialog (-1) starts again from total.
        if (timeLeft < 0) {
            timeLeft = total;
        }
        // Each push here is matched by the drop in dispose.
        GameState.root.owner.stages[0].push(sequence);
        show();
    }

    /** Stops and goes back to the start. */
    public final void reset() {
        dispose();
        rewind();
        // Stopped afterwards, so the next resume starts from total.
        timeLeft = -1;
    }

    public final void dispose() {
        hide();
        if (sequence != null) {
            GameState.root.owner.stages[0].drop(sequence);
        }
        timeLeft = -1;
    }

    public final void setPhase(byte page) {
        this.page = page;
        reset();
    }

    public final void showPage(byte page) {
        // While paused the page number stays as it was.
        if (!paused) {
            this.page = page;
            dispose();
            sequence = (RecordNode) GameState.root.owner.resources.getChild(50, true).get(TIP_PAGES + page);
            startPlay();
        }
    }

    public final void onUpdate(int tick, int delta) {
        // A negative time means stopped and does not count down.
        if (timeLeft >= 0) {
            timeLeft -= delta;
            if (timeLeft <= 0) {
                // dispose runs before the event. A listener that starts play again from it is then
                // not stopped right after.
                dispose();
                if (boundScene != null) {
                    boundScene.dispatchEvent(this, 13, boundId);
                }
            }
        }
    }
}
