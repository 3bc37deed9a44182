import javax.microedition.lcdui.Image;

/** A drawable whose image is decoded from packed image data. */
public final class ImageSprite extends Drawable {
  /** The image decoded by {@link #decodeImage}. */
  public Image image;
  /** Drawable whose data the image is decoded from. */
  public Drawable base;
  /** Variant code given at construction. */
  public byte kindCode;

  private void applyFrom(Drawable source, byte[] payload) {
    decodeImage(source.data, payload);
    this.data = null;
  }

  private void decodeImage(byte[] buffer, byte[] payload) {
    // store the payload length in the header, then append the payload
    int length = payload.length - 4;
    buffer[33] = 0;
    buffer[34] = 0;
    buffer[35] = (byte) (length >>> 8);
    buffer[36] = (byte) (length & 255);
    GameState.writeChars("", buffer, 37);
    System.arraycopy(payload, 0, buffer, 41, payload.length);
    Image image = Image.createImage(buffer, 0, buffer.length);
    this.width = (short) image.getWidth();
    this.height = (short) image.getHeight();
    this.image = image;
  }

  public final void loadData(SceneNode node) {
    int dataLength = node.readInt();
    short paletteCount = node.readShort();
    short alphaLength = node.readShort();
    boolean keepData = node.readBoolean();
    int headerLength = 33;
    int paletteLength = paletteCount * 3;
    if (paletteCount > 0) {
      paletteLength += 12;
      headerLength = headerLength + paletteLength;
    }
    if (alphaLength > 0) {
      headerLength = headerLength + (alphaLength + 12);
      dataLength -= alphaLength + 4;
    }
    byte[] bs = new byte[headerLength + (4 + (dataLength - 21) + 10 + 4)];
    int pos = 0;
    pos = GameState.writeChars("", bs, pos);
    pos = GameState.writeBytesTo(node, 17, bs, pos);
    pos = paletteLength + pos;
    if (alphaLength > 0) {
      bs[pos++] = 0;
      bs[pos++] = 0;
      bs[pos++] = (byte) (alphaLength >>> 8);
      bs[pos++] = (byte) (alphaLength & 255);
      pos = GameState.writeChars("", bs, pos);
      pos = GameState.writeBytesTo(node, alphaLength + 4, bs, pos);
    }
    pos = GameState.writeBytesTo(node, 4, bs, pos);
    pos = GameState.writeChars("", bs, pos);
    pos = GameState.writeBytesTo(node, dataLength - 21, bs, pos);
    GameState.writeChars("", bs, pos);
    decodeImage(bs, (byte[]) node.readObject((short) 5, false, false));
    this.data = keepData ? bs : null;
  }

  public final void readReference(SceneNode node) {
    // the referenced drawable supplies the size and the data to decode
    Drawable source = (Drawable) node.readObject((short) -21, true, false);
    this.width = source.width;
    this.height = source.height;
    applyFrom(source, (byte[]) node.readObject((short) 5, false, false));
    this.base = source;
  }

  public ImageSprite(int type) {
    super(2);
    this.kindCode = (byte) type;
    if (type != 0) {
      return;
    }
  }

  /** Decode the base drawable's data again with the given payload, unless the kind code is 0. */
  public final void applyData(byte[] bs) {
    if (this.kindCode != 0) {
      applyFrom(this.base, bs);
      return;
    }
  }

  public final Image getImage() {
    return image;
  }
}
