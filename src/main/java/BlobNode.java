/**
 * A zero-terminated byte string. The operations named like set, append, insert and remove change
 * this string; concat and substring return a new one and leave this one alone.
 */
public final class BlobNode {
    public byte[] bytes;

    public BlobNode() {
        // A single terminating 0: the empty string.
        bytes = new byte[1];
    }

    /** Wraps the array itself, which must hold a terminating 0. */
    public BlobNode(byte[] bytes) {
        this.bytes = bytes;
    }

    public BlobNode(BlobNode other) {
        this(other, 0, -1);
    }

    /** Decimal digits of n, with a leading '-' when negative. */
    public BlobNode(int n) {
        byte[] digits = new byte[16];
        // writeDecimal returns the index of the first character; the copy takes 15 - start bytes,
        // so the text ends before index 15. Sixteen bytes hold any int with its sign.
        int start = GameState.writeDecimal(digits, n);
        set(digits, start, 15 - start);
    }

    /** A copy of count bytes from start; a negative count copies to the end. */
    public BlobNode(BlobNode source, int start, int count) {
        if (count < 0) {
            // A negative count means up to the terminating 0.
            count = GameState.cStringLength(source.bytes) - start;
        }
        set(source.bytes, start, count);
    }

    public final void set(byte[] source, int start, int count) {
        // One byte more than count stays 0 as the terminator. A new array is always made, so
        // source may be this string's own bytes.
        byte[] copy = new byte[count + 1];
        System.arraycopy(source, start, copy, 0, count);
        bytes = copy;
    }

    public final BlobNode set(BlobNode other) {
        set(other.bytes, 0, GameState.cStringLength(other.bytes));
        return this;
    }

    public final void append(BlobNode other) {
        bytes = concat(other).bytes;
    }

    public final BlobNode concat(BlobNode other) {
        int length = GameState.cStringLength(bytes);
        int extra = GameState.cStringLength(other.bytes);
        // The extra byte stays 0 and ends the joined string.
        byte[] joined = new byte[length + extra + 1];
        System.arraycopy(bytes, 0, joined, 0, length);
        System.arraycopy(other.bytes, 0, joined, length, extra);
        return new BlobNode(joined);
    }

    public final BlobNode substring(int start, int count) {
        return new BlobNode(this, start, count);
    }

    public final boolean equalsText(BlobNode other) {
        int length = GameState.cStringLength(bytes);
        if (length != GameState.cStringLength(other.bytes)) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (bytes[i] != other.bytes[i]) {
                return false;
            }
        }
        return true;
    }

    public final void insert(int index, byte c) {
        int length = GameState.cStringLength(bytes);
        // Two bytes more: one for c and one for the terminator. index must lie in 0..length or
        // arraycopy throws.
        byte[] grown = new byte[length + 2];
        System.arraycopy(bytes, 0, grown, 0, index);
        grown[index] = c;
        System.arraycopy(bytes, index, grown, index + 1, length - index);
        bytes = grown;
    }

    public final void remove(int index) {
        int length = GameState.cStringLength(bytes);
        if (index >= 0 && index < length) {
            // The copy starts one past index and includes the terminating 0, so the tail moves
            // left in place and the array keeps its size. An index outside the text does nothing.
            System.arraycopy(bytes, index + 1, bytes, index, length - index);
        }
    }

    /** Writes a short length and then the bytes, the form a record's readString reads back. */
    public final void writeTo(DataStream out) {
        int length = GameState.cStringLength(bytes);
        // The length is cast to a short, so the prefix only fits texts up to 32767 bytes. The
        // terminator is not written.
        out.writeShort((short) length);
        out.writeFrom(bytes, length);
    }
}
