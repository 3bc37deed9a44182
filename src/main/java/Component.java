/*
 * Gives each widget a position, size, fill color and enabled flag read from its pack record, and
 * paints it with its own left and top as the origin. Events run through the component's two hooks,
 * then its listener, then each enclosing container in turn. Containers are reached through the
 * container field that Element.addChild sets, and a size change marks the nearest container for a
 * new layout.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rectangle inside its container, drawn filled with color unless the color's alpha is 0.
 * Events go to handleSystemEvent, then handleEvent, then the listener, and then up the
 * containers; focus changes (-128) stay where they are sent.
 */
public class Component extends RecordNode implements Listener {
    public short left;
    public short top;
    public short width;
    public short height;
    public int color;
    public boolean enabled = true;
    /**
     * Set and cleared by Element.addChild and removeChild; this class only reads it.
     */
    public Element container;
    public Listener listener;

    public Component(int mode) {
        super(mode);
    }

    public void attachTo(Element element) {
        // The old container lets go first, so a component is never listed in two containers;
        // attachTo(null) only detaches.
        if (container != null) {
            container.removeChild(this);
        }
        if (element != null) {
            element.addChild(this);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBounds(short left, short top, short width, short height) {
        setLocation(left, top);
        setSize(width, height);
    }

    public void setSize(short width, short height) {
        this.width = width;
        this.height = height;
        // Only size changes invalidate; setLocation does not, so moving a component alone never
        // marks its container for layout.
        invalidate();
    }

    public void setLocation(short left, short top) {
        this.left = left;
        this.top = top;
    }

    public void setPosition(short[] position) {
        setLocation(position[0], position[1]);
    }

    public short[] getBounds() {
        return GameState.newBounds(left, top, width, height);
    }

    public void invalidate() {
        if (container != null) {
            container.invalidate();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A leaf takes the focus itself; Element overrides this to pass down to its focused child.
     */
    public Component resolveFocus() {
        return this;
    }

    public boolean dispatchEvent(Component source, int event, int key) {
        if (handleSystemEvent(source, event, key) || handleEvent(source, event, key)) {
            return true;
        }
        if (listener != null && listener.handleEvent(source, event, key)) {
            return true;
        }
        // Each container runs its own full chain, hooks and listener included, and every step sees
        // the original source and key.
        return event != -128 && container != null && container.dispatchEvent(source, event, key);
    }

    public boolean handleEvent(Component source, int event, int key) {
        return false;
    }

    public boolean handleSystemEvent(Component source, int event, int key) {
        return false;
    }

    public void draw(Drawable target) {
        if (enabled) {
            Graphics g = target.graphics;
            // The translation makes left and top the origin for the fill and for paint; the
            // negative translate after paint restores the caller's origin, so paint must leave the
            // translation as it found it.
            g.translate(left, top);
            if ((color >>> 24) != 0) {
                g.setColor(color);
                g.fillRect(0, 0, width, height);
            }
            paint(target);
            g.translate(-left, -top);
        }
    }

    /** Draws what lies on the filled rectangle, in the component's own coordinates. */
    protected void paint(Drawable target) {
        // Subclasses replace this; the base version defers to RecordNode's own drawing.
        super.draw(target);
    }

    /**
     * Fields are read in a fixed order that the pack must match: four shorts, an int color, then a
     * boolean; subclasses call this first and read their own fields after it.
     */
    public void loadState(SceneNode node) {
        left = node.readShort();
        top = node.readShort();
        width = node.readShort();
        height = node.readShort();
        color = node.readInt();
        enabled = node.readBoolean();
    }
}
