/**
 * A leaf widget. Kind 1 shows an image, kind 2 one frame of a strip, kind 0 a text and kind 3 a
 * text over an image. Text is laid out in lines: lineStarts holds lineCount + 1 offsets and
 * lineWidths the width of each line; a wrapped text breaks at spaces to fit the width.
 */
public class Button extends Component {
    public Drawable image;
    public Drawable strip;
    public int frame;
    public BlobNode text;
    public GameState font;
    public byte align;
    public boolean wrapped;
    public short lineCount;
    public short[] lineStarts;
    public short[] lineWidths;

    public Button(int kind) {
        super(kind);
    }

    public void setText(BlobNode text) {
        this.text = text;
        relayout(false);
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /** Shows the button again at the size of its image, after the image was changed. */
    public void activate() {
        if (image != null) {
            setSize(image.width, image.height);
        }
        frame = 0;
        setEnabled(true);
    }

    /** Breaks the text into lines; with fit the button takes the size of the text. */
    public void relayout(boolean fit) {
        int length = GameState.cStringLength(text.bytes);
        // Every line takes at least one byte, and empty text still makes one line. So there are at
        // most length + 1 lines, and starts needs one entry more.
        short[] starts = new short[length + 2];
        short[] widths = new short[length + 1];
        int count = 0;
        int start = 0;
        // count == 0 gives empty text a single empty line.
        while (count == 0 || start < length) {
            int end = start;
            int cut = -1;
            while (end < length && text.bytes[end] != 10) {
                // end > start keeps at least one byte on a line even when that byte alone is wider
                // than width, so the loop always moves on.
                if (wrapped && end > start && font.textWidth(text, start, end + 1 - start, false) > width) {
                    break;
                }
                if (text.bytes[end] == 32) {
                    // The cut falls after the space, so the space stays at the end of the line it
                    // closes.
                    cut = end + 1;
                }
                end++;
            }
            // A line cut for width goes back to its last space, if one lies past start; with no
            // space it breaks inside the word.
            if (end < length && text.bytes[end] != 10 && cut > start) {
                end = cut;
            }
            starts[count] = (short) start;
            widths[count] = (short) font.textWidth(text, start, end - start, false);
            count++;
            // The newline is skipped, so it starts no line.
            start = end < length && text.bytes[end] == 10 ? end + 1 : end;
        }
        // The closing offset lets paint take every line's length as lineStarts[line + 1] -
        // lineStarts[line].
        starts[count] = (short) length;
        lineCount = (short) count;
        lineStarts = starts;
        lineWidths = widths;
        if (fit) {
            short widest = 0;
            for (int i = 0; i < count; i++) {
                widest = (short) Math.max(widest, widths[i]);
            }
            // Each line is getShapeCount() pixels high. Three lines at 12 give a height of 36.
            setSize(widest, (short) (count * font.getShapeCount()));
        }
    }

    protected void paint(Drawable target) {
        if (image != null) {
            target.drawAt(image, 0, 0);
        }
        if (strip != null) {
            strip.drawFrame(frame, target, 0, 0);
        }
        if (text != null) {
            for (int line = 0; line < lineCount; line++) {
                short x = GameState.alignOffset(align, width, lineWidths[line]);
                font.drawText(target, text, x, (short) (line * font.getShapeCount()), lineStarts[line], lineStarts[line + 1] - lineStarts[line]);
            }
        }
    }

    public void loadState(SceneNode node) {
        super.loadState(node);
        // mode is the kind given at construction. The reads follow the pack layout after the base
        // fields: kind 3 reads its image before the font.
        if (mode == 1 || mode == 3) {
            image = (Drawable) node.readObject((short) 0, true, false);
        }
        if (mode == 2) {
            strip = (Drawable) node.readObject((short) 0, true, false);
            // The strip's frame height follows the strip in the pack.
            strip.frameHeight = node.readShort();
        }
        if (mode == 0 || mode == 3) {
            font = (GameState) node.readObject((short) 0, true, false);
            align = node.readByte();
            wrapped = node.readBoolean();
            // setText lays the text out with font, so the font must be read first.
            setText((BlobNode) node.readObject((short) 0, true, false));
        }
    }
}
