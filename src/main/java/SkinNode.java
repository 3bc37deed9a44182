import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font's glyph sheet. glyphs holds eight shorts a glyph: source x, source y, width when last,
 * unused, spacing, unused, cell width, and cell height << 8 | character code.
 */
public final class SkinNode extends Drawable {
    public short[] glyphs;
    public Drawable sheet;

    public SkinNode(int kind) {
        super(kind);
    }

    public final void read(SceneNode node) {
        sheet = (Drawable) node.readObject((short) 0, true, false);
        width = sheet.width;
        height = sheet.height;
    }

    public final Image getImage() {
        return sheet.getImage();
    }

    public final int glyphCount() {
        // Eight shorts a glyph, so the count is length >> 3: the 760 shorts of the pack's font
        // give 95 glyphs.
        return glyphs.length >> 3;
    }

    public final void drawGlyph(int glyph, Drawable target, short x, short y, short cellWidth, short heightAndCode, boolean mirror, boolean flip) {
        int entry = glyph << 3;
        // The high byte is the cell height; the low byte, the character code, plays no part in
        // drawing.
        int cellHeight = heightAndCode >> 8 & 0xff;
        int transform = mirror ? (flip ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        // A cell of zero width or height draws nothing. The pack's space has height 0, so it only
        // advances.
        if (cellWidth > 0 && cellHeight > 0) {
            target.graphics.drawRegion(getImage(), glyphs[entry], glyphs[entry + 1], cellWidth, cellHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
