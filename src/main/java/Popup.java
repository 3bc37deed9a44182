/** A screen pushed by BowlingScene.changeScreen. (Work in progress.) */
public final class Popup extends Element {
    public BowlingScene owner;

    public Popup(int kind) {
        super(0);
        this.kind = (byte) kind;
    }

    public Popup(boolean flag, int kind) {
        this(kind);
    }

    public Popup(int arg, int kind) {
        this(kind);
    }

    public Popup(int title, int body, int leftText, int leftCommand, int rightText, int rightCommand, boolean question, int noCommand, int yesCommand, int choice, int kind) {
        this(kind);
    }

    public final void setOwner(BowlingScene owner) {
        this.owner = owner;
    }

    public final void choose(int command) {
    }

    public final void dismiss() {
    }

    public final void close() {
    }

    public static void announce(int mask) {
    }
}
