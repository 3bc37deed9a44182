/**
 * A big-endian stream of bytes, shorts, ints and length-prefixed strings built on two primitives
 * that a subclass provides: readInto and writeFrom.
 */
public abstract class DataStream {
    /**
     * The helpers below ignore the returned count; any byte that is not filled keeps the zero of
     * its freshly made array.
     */
    public abstract int readInto(byte[] buffer, int count);

    public abstract int writeFrom(byte[] buffer, int count);

    public byte readByte() {
        byte[] one = new byte[1];
        readInto(one, 1);
        return one[0];
    }

    public short readShort() {
        byte[] two = new byte[2];
        readInto(two, 2);
        // The high byte keeps its sign and the low byte is masked, so bytes 0xff, 0xfe give -2 and
        // 0x01, 0x00 give 256.
        return (short) (two[0] << 8 | two[1] & 0xff);
    }

    public int readInt() {
        byte[] four = new byte[4];
        readInto(four, 4);
        return (four[0] & 0xff) << 24 | (four[1] & 0xff) << 16 | (four[2] & 0xff) << 8 | four[3] & 0xff;
    }

    public BlobNode readString() {
        short length = readShort();
        // The one extra byte stays 0 and serves as BlobNode's terminator.
        byte[] text = new byte[length + 1];
        readInto(text, length);
        return new BlobNode(text);
    }

    public void writeByte(byte value) {
        writeFrom(new byte[] {value}, 1);
    }

    public void writeShort(short value) {
        writeFrom(new byte[] {(byte) (value >> 8), (byte) value}, 2);
    }

    public void writeInt(int value) {
        writeFrom(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, 4);
    }

    public void writeString(BlobNode text) {
        // The string writes its own short length and then its bytes, the form readString reads
        // back.
        text.writeTo(this);
    }
}
