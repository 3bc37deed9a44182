/*
 * Keeps child components in insertion order and draws them clipped to its own rectangle, shifted
 * by a horizontal scroll. In list mode it stacks them vertically and moves a selection with keys.
 * Layout waits until it is needed: adding, removing or resizing a child marks the element dirty,
 * and the next paint restacks the children. Focus passes down through focusChild, and loading
 * reads each child from the pack and attaches it, followed in mode 3 by a scene.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A component that holds others. Its kind says how: 0 and 2 place the children where they say,
 * 1 is a vertical list whose selected child is chosen with up, down and select, and 3 also holds
 * a scene whose type and state follow its children in the pack. Popups use kind for their own
 * kind number.
 */
public class Element extends Component {
    public Vector children = new Vector();
    /**
     * Holds the constructor argument; Popup overwrites it with its screen number while mode stays
     * as given.
     */
    public byte kind;
    /**
     * Read from the pack; Popup acts on it as the id of the chosen item.
     */
    public byte itemId;
    public Element previous;
    public Component focusChild;
    public boolean layoutDirty;
    public int selected;
    public short scrollX;

    public Element(int kind) {
        super(kind);
        this.kind = (byte) kind;
    }

    public void addChild(Component child) {
        child.container = this;
        children.addElement(child);
        invalidate();
    }

    public void removeChild(Component child) {
        children.removeElement(child);
        child.container = null;
        if (focusChild == child) {
            focusChild = null;
        }
        invalidate();
    }

    public Component childAt(int index) {
        return (Component) children.elementAt(index);
    }

    public void selectIndex(int index) {
        selected = index;
    }

    public void invalidate() {
        layoutDirty = true;
    }

    public Component resolveFocus() {
        // A focusChild that has since moved to another container is ignored, and the focus stops
        // here.
        if (focusChild != null && focusChild.container == this) {
            return focusChild.resolveFocus();
        }
        return this;
    }

    /** Scrolls sideways so that the child lies inside this element. */
    public void ensureVisible(Component child, boolean now) {
        // The right edge is checked first, then the left, so a child wider than the element ends
        // with its left edge visible. Example: width 100 and a child at 150 with width 40 give
        // scrollX 90.
        if (child.left + child.width - scrollX > width) {
            scrollX = (short) (child.left + child.width - width);
        }
        if (child.left < scrollX) {
            scrollX = child.left;
        }
    }

    public void dispose() {
        attachTo(null);
        hide();
        GameState.root.owner.dropFromStages(this);
    }

    public boolean handleSystemEvent(Component source, int event, int key) {
        if (mode != 1 || event != -121 || children.size() == 0) {
            return false;
        }
        if (key == 1 || key == 2) {
            int count = children.size();
            // Key 1 moves up and key 2 down, both wrapping; adding count - 1 steps back one
            // without a negative remainder, so with 3 items selection 0 goes to 2.
            selected = (selected + (key == 1 ? count - 1 : 1)) % count;
            return true;
        }
        if (key == 5) {
            Component item = childAt(selected);
            // Select sends -125 with the chosen child as source, so it bubbles from that child
            // back up through this list to whatever acts on its itemId.
            return item.dispatchEvent(item, -125, 0);
        }
        return false;
    }

    public void onUpdate(int tick, int delta) {
        for (int i = 0; i < children.size(); i++) {
            childAt(i).onUpdate(tick, delta);
        }
    }

    protected void paint(Drawable target) {
        if (layoutDirty) {
            layoutDirty = false;
            if (mode == 1) {
                // Only the vertical position is set: each child keeps its own left and starts just
                // below the previous child's height.
                short y = 0;
                for (int i = 0; i < children.size(); i++) {
                    Component child = childAt(i);
                    child.setLocation(child.left, y);
                    y += child.height;
                }
            }
        }
        Graphics g = target.graphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is saved above and restored below because clipRect only narrows it, and
        // siblings painted after this element need the caller's clip back.
        g.clipRect(0, 0, width, height);
        g.translate(-scrollX, 0);
        for (int i = 0; i < children.size(); i++) {
            Component child = childAt(i);
            // The outline is drawn in this element's scrolled coordinates, one pixel inside the
            // child's right and bottom edges.
            if (mode == 1 && i == selected) {
                g.setColor(0xffff00);
                g.drawRect(child.left, child.top, child.width - 1, child.height - 1);
            }
            child.draw(target);
        }
        g.translate(scrollX, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void loadState(SceneNode node) {
        super.loadState(node);
        itemId = node.readByte();
        // The count is a short; each child is a full record read through readObject and attached
        // in order, which is also the order of the list.
        int count = node.readShort();
        for (int i = 0; i < count; i++) {
            ((Component) node.readObject((short) 0, true, false)).attachTo(this);
        }
        if (mode == 3) {
            BowlingScene scene = new BowlingScene(node.readByte());
            scene.loadState(node);
            scene.attachTo(this);
        }
    }
}
