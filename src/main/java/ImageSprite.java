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
    Image decoded = Image.createImage(buffer, 0, buffer.length);
    this.width = (short) decoded.getWidth();
    this.height = (short) decoded.getHeight();
    this.image = decoded;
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
    byte[] png = new byte[headerLength + (4 + (dataLength - 21) + 10 + 4)];
    int pos = 0;
    pos = GameState.writeChars("", png, pos);
    pos = GameState.writeBytesTo(node, 17, png, pos);
    pos = paletteLength + pos;
    if (alphaLength > 0) {
      png[pos++] = 0;
      png[pos++] = 0;
      png[pos++] = (byte) (alphaLength >>> 8);
      png[pos++] = (byte) (alphaLength & 255);
      pos = GameState.writeChars("", png, pos);
      pos = GameState.writeBytesTo(node, alphaLength + 4, png, pos);
    }
    pos = GameState.writeBytesTo(node, 4, png, pos);
    pos = GameState.writeChars("", png, pos);
    pos = GameState.writeBytesTo(node, dataLength - 21, png, pos);
    GameState.writeChars("", png, pos);
    decodeImage(png, (byte[]) node.readObject((short) 5, false, false));
    this.data = keepData ? png : null;
  }

  public final void readReference(SceneNode node) {
    // the referenced drawable supplies the size and the data to decode
    Drawable source = (Drawable) node.readObject((short) -21, true, false);
    this.width = source.width;
    this.height = source.height;
    applyFrom(source, (byte[]) node.readObject((short) 5, false, false));
    this.base = source;
  }

  public ImageSprite(int variant) {
    super(2);
    this.kindCode = (byte) variant;
    if (variant != 0) {
      return;
    }
  }

  /** Decode the base drawable's data again with the given payload, unless the kind code is 0. */
  public final void applyData(byte[] payload) {
    if (this.kindCode != 0) {
      applyFrom(this.base, payload);
      return;
    }
  }

  public final Image getImage() {
    return image;
  }
}
