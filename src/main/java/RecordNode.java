import java.util.Vector;

/**
 * A stage or a sequence: an ordered list of items that is ticked and drawn while it is shown. A
 * sequence (mode 1) keeps in layer the slot where a badge is placed into it. Components build on
 * this class, so any of them can be an item.
 */
public class RecordNode {
    /** The nodes whose onUpdate the engine calls each frame. */
    public static Vector shown = new Vector();
    public byte mode;
    public int layer;
    public short x;
    public short y;
    public Vector items = new Vector();

    public RecordNode(int mode) {
        this.mode = (byte) mode;
    }

    public void show() {
        // Adds a node only once, so the engine never updates it twice in one frame.
        if (!shown.contains(this)) {
            shown.addElement(this);
        }
    }

    public void hide() {
        shown.removeElement(this);
    }

    public void push(RecordNode item) {
        // Removing first keeps the item in the list once and moves an existing item to the end,
        // where it is drawn last.
        items.removeElement(item);
        items.addElement(item);
    }

    public void drop(RecordNode item) {
        items.removeElement(item);
    }

    public void place(RecordNode item, int slot) {
        items.removeElement(item);
        item.layer = slot;
        // A slot past the end is clamped, so slot 5 among 2 items lands at index 2.
        items.insertElementAt(item, Math.min(slot, items.size()));
    }

    /** Orders the items by their layer, keeping the order of equal layers. */
    public void refresh() {
        for (int i = 1; i < items.size(); i++) {
            RecordNode item = (RecordNode) items.elementAt(i);
            int j = i;
            // The strict comparison stops before equal layers, which keeps their order.
            while (j > 0 && ((RecordNode) items.elementAt(j - 1)).layer > item.layer) {
                j--;
            }
            items.removeElementAt(i);
            items.insertElementAt(item, j);
        }
    }

    public void moveTo(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public void onUpdate(int tick, int delta) {
        // A copy is iterated so an item may push or drop items during its update.
        RecordNode[] list = new RecordNode[items.size()];
        items.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            list[i].onUpdate(tick, delta);
        }
    }

    public void draw(Drawable target) {
        target.graphics.translate(x, y);
        for (int i = 0; i < items.size(); i++) {
            ((RecordNode) items.elementAt(i)).draw(target);
        }
        // Undoes the offset, so siblings are not shifted by this node's position.
        target.graphics.translate(-x, -y);
    }

    /** A sequence: its badge slot, then its items. */
    public void read(SceneNode node) {
        layer = node.readShort();
        readDefault(node);
    }

    public void readDefault(SceneNode node) {
        int count = node.readShort();
        for (int i = 0; i < count; i++) {
            items.addElement(node.readObject((short) 0, true, false));
        }
    }
}
