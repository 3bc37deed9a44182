import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image, or a picture that images are drawn onto through its Graphics, like the screen's
 * off-screen buffer. A strip is an image of frames stacked from top to bottom, each frameHeight
 * pixels high.
 */
public abstract class Drawable {
    public byte[] data;
    public short width;
    public short height;
    public short frameHeight;
    public byte kind;
    public Graphics graphics;

    public Drawable(int kind) {
        this.kind = (byte) kind;
    }

    public abstract Image getImage();

    /** Takes new image data; subclasses decode it again. */
    public void applyData(byte[] bytes) {
        data = bytes;
    }

    /** Back to screen coordinates with nothing clipped. */
    public void reset() {
        // The translation is undone by its own current amount, so any translation a component left
        // behind does not carry into the next frame.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, width, height);
    }

    public void drawAt(Drawable image, int x, int y) {
        Image picture = image.getImage();
        if (picture != null) {
            // A null picture draws nothing.
            graphics.drawImage(picture, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawFrame(int frame, Drawable target, int x, int y) {
        Image picture = getImage();
        // A frameHeight of 0 makes the whole image one frame.
        int rows = frameHeight > 0 ? frameHeight : height;
        // Only whole frames inside the image are drawn. With height 60 and 20 rows, frames 0 to 2
        // draw and the rest draw nothing.
        if (picture != null && frame >= 0 && (frame + 1) * rows <= height) {
            target.graphics.drawRegion(picture, 0, frame * rows, width, rows, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
