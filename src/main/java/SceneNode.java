/*
 * Acts as one node type with several roles chosen by its type byte: a resource entry that loads a
 * table of objects from a stream, a fixed-point vector or four-part rotation value, a fixed-point
 * transform, and a bounding sphere with an optional child list. As a resource entry, getChild
 * builds a missing slot through the root's reader, fetches the slot's listed dependencies first,
 * and then either puts the node on the shared root queue or calls resolve at once. resolve moves
 * the state byte from 1 to 6, pointing reader at the pack's replay stream so the read helpers and
 * readObject can decode values, and clears reader again at the end. readObject finds
 * back-references in the dependency nodes' values and then in the node's own pending table, so a
 * reference only finds its values once those dependencies are loaded. The math methods reuse the
 * same int fields as components, so what a field means depends on which constructor built the
 * node.
 */
import java.util.Vector;

public final class SceneNode {
    public int scaleA;
    public SceneNode focus;
    public SceneNode pointOnFirst;
    public int scaleC;
    public SceneNode normal;
    public int childCount;
    public int matrixT;
    public byte type;
    /**
     * Load progress for resource nodes: 0 not loaded, 1 waiting to be read, 2 or 3 after the
     * header flag, 4 while values are read, 6 loaded. releaseChild and getChild treat every state
     * other than 0 and 6 as in progress.
     */
    public byte state;
    public int depth;
    public int posZ;
    /**
     * Objects read by resolve, looked up by get and by references from nodes that depend on this
     * one; resolve stores its length in posX.
     */
    public Object[] values;
    public Player body;
    public short tag;
    public int counter;
    public GameState reader;
    public GameState parent;
    /**
     * On the root, one slot per resource index filled by getChild; on a dependent node, the nodes
     * it depends on, in the order readObject searches them.
     */
    public SceneNode[] children;
    /**
     * Sphere children appended by addChild and walked by clearCached; null when the node was built
     * with no capacity.
     */
    public SceneNode[] childList;
    public int matrixN;
    public int posY;
    public Player otherBody;
    public int posX;
    public boolean cached;
    /**
     * Objects decoded inline during resolve, stored in the order their slots were reserved; set to
     * null once all values are read.
     */
    public Object[] pending;
    public SceneNode pointOnSecond;
    public int threshold;
    public int matrixB;

    /**
     * Reads through reader, which is set only on a type 0 root or while resolve runs.
     */
    public final byte[] readBytes(int count) {
        byte[] arr = new byte[count];
        reader.readStream(arr, 0, count);
        return arr;
    }

    public final boolean readBoolean() {
        return reader.readByte() != 0;
    }

    public final void resolve() {
        // The pack supplies the replay stream and the start offsets, indexed by tag.
        GameState pack = parent;
        pack.openReplay();
        GameState replay = pack.replay;
        if (state == 1) {
            int offset = pack.counts[tag];
            replay.seekTo(offset);
        }
        GameState.root.owner.enabled = true;
        // Every read helper goes through reader, so it must point at the replay stream before the
        // first read; it is cleared on exit.
        reader = replay;
        if (state == 1) {
            // A true flag gives state 2, and neither block below then runs; a false flag gives
            // state 3 and the table is read.
            state = (byte)(readBoolean() ? 2 : 3);
        }
        int numValues = 0;
        if (state == 3) {
            // The header is a count of packed shorts that are read and thrown away, then the value
            // count, then the pending table size.
            int skipCount = readInt();
            int i = 0;
            for (; i < skipCount; i++) {
                readShort();
            }
            numValues = readInt();
            // posX keeps the value count so that readObject on a dependent node can step over this
            // node's values.
            posX = numValues;
            values = new Object[numValues];
            pending = new Object[posZ = readInt()];
            // depth is the next free pending slot for readObject, and posY is the index of the
            // next value to read.
            depth = posY = 0;
            state = 4;
        }
        if (state == 4) {
            while (posY < numValues) {
                values[posY] = readObject((short)0, true, true);
                posY++;
            }
            // counter restarts the cursor used by get(-1). pending can go because other nodes only
            // reach this node through values.
            counter = 0;
            pending = null;
            state = 6;
        }
        reader = null;
    }

    /**
     * Drops the child at idx. A child that is still queued is taken off the shared queue, and
     * a loaded child loses its values. Either way it goes back to state 0.
     */
    public final void releaseChild(int idx) {
        SceneNode child = children[idx];
        if (child != null) {
                int childState = child.state;
                boolean loaded = (childState == 6);
                // The outer test passes for any state but 0, so a child that was never loaded is
                // left alone; the inner test then separates a loaded child from one that is queued
                // or still reading.
                if (loaded || (childState != 6 && childState != 0)) {
                    if ((childState == 6) || (childState == 0)) {
                        child.values = null;
                        child.state = 0;
                    } else {
                        GameState.root.queue.removeElement(child);
                        child.state = 0;
                    }
                }
        }
        // The slot is cleared even when it held nothing, so the next getChild builds the node
        // again through reader.
        children[idx] = null;
        System.gc();
    }

    public final void setIdentity() {
        depth = posZ = posY = posX = 0;
        // 268435456 is 1 << 28, which is 1.0 in the Q28 format crossInto uses; with the scalar
        // part in posZ, this is the identity value.
        posZ = 268435456;
    }

    public final SceneNode scaledBy(int factor, int shift) {
        // Each component is multiplied in long arithmetic and shifted back; with factor 32768 and
        // shift 16, (100, 40, -8) becomes (50, 20, -4).
        return GameState.newVector((int) (((long)posX * factor) >> shift), (int) (((long)posY * factor) >> shift), (int) (((long)posZ * factor) >> shift));
    }

    /**
     * Tests the sphere centred at focus against the box running from cursorPos (low corner) to
     * tempPoint (high corner). Each axis where the point lies outside adds the Q16 square of its
     * gap, and the total is compared with threshold. For radius 131072 (2.0), threshold is 262144,
     * and a point 3.0 past the top in X alone adds 589824, so the test fails.
     */
    public final boolean intersectsBox(GameState box) {
        SceneNode boxMax = box.tempPoint, boxMin = box.cursorPos;
        SceneNode point = focus;
        int distanceSq = 0;
        int gap;
        int coord;
        coord = point.posX;
        if (coord > boxMax.posX) {
            gap = coord - boxMax.posX;
            distanceSq += (int) (((long) gap*gap) >> 16);
        } else if (coord < boxMin.posX) {
            gap = coord - boxMin.posX;
            distanceSq += (int) (((long) gap*gap) >> 16);
        }
        coord = point.posY;
        if (coord > boxMax.posY) {
            gap = coord - boxMax.posY;
            distanceSq += (int) (((long) gap*gap) >> 16);
        } else if (coord < boxMin.posY) {
            gap = coord - boxMin.posY;
            distanceSq += (int) (((long) gap*gap) >> 16);
        }
        coord = point.posZ;
        if (coord > boxMax.posZ) {
            gap = coord - boxMax.posZ;
            distanceSq += (int) (((long) gap*gap) >> 16);
        } else if (coord < boxMin.posZ) {
            gap = coord - boxMin.posZ;
            distanceSq += (int) (((long) gap*gap) >> 16);
        }
        return distanceSq <= threshold;
    }

    /**
     * Clears the flag that placeFocus sets, on this node and on every node below it through
     * childList.
     */
    public final void clearCached() {
        cached = false;
        int i = 0;
        for (; i < childCount; i++) childList[i].clearCached();
    }

    public final void reset(int shift) {
        // Sets the three diagonal entries used by transformBy to 1.0 with shift fractional bits
        // and zeroes everything else, including the translation; with shift 16, transformBy then
        // returns (x, y, z) unchanged.
        scaleC = matrixT = scaleA = (1 << shift);
        posY = matrixB = posX = childCount = matrixN = threshold = depth = posZ = counter = 0;
    }

    public SceneNode(int x, int y, int z, int nodeType) {
        type = (byte)nodeType;
        posZ = z;
        posY = y;
        posX = x;
    }

    /**
     * The products are in Q28 fixed point, and the final shift rescales them to 'shift' fractional
     * bits. A shift above 28 makes dropBits negative, and Java then masks the shift count.
     */
    private void crossInto(int x, int y, int z, int w, SceneNode out, int shift) {
        out.posX = (int) (((long) posZ * y) >> 28) - (int) (((long) posX * x) >> 28) - (int) (((long) depth * z) >> 28) + (int) (((long) posY * w) >> 28);
        out.posY = (int) (((long) posZ * z) >> 28) - (int) (((long) posY * x) >> 28) + (int) (((long) depth * y) >> 28) - (int) (((long) posX * w) >> 28);
        out.posZ = (int) (((long) posZ * w) >> 28) - (int) (((long) depth * x) >> 28) - (int) (((long) posY * y) >> 28) + (int) (((long) posX * z) >> 28);
        int dropBits = 28 - shift;
        out.posX >>= dropBits;
        out.posY >>= dropBits;
        out.posZ >>= dropBits;
    }

    /**
     * The matrix lives in reused fields. The rows are (scaleC, matrixB, counter | posZ), (posX,
     * matrixT, matrixN | depth) and (childCount, posY, scaleA | threshold), and the last column is
     * a translation that is added without shifting.
     */
    public final void transformBy(SceneNode out, int x, int y, int z, int shift) {
        out.posX = (int) (((long) scaleC * x) >> shift) + (int) (((long) matrixB * y) >> shift) + (int) (((long) counter * z) >> shift) + posZ;
        out.posY = (int) (((long) posX * x) >> shift) + (int) (((long) matrixT * y) >> shift) + (int) (((long) matrixN * z) >> shift) + depth;
        out.posZ = (int) (((long) childCount * x) >> shift) + (int) (((long) posY * y) >> shift) + (int) (((long) scaleA * z) >> shift) + threshold;
    }

    public final void rotateInto(SceneNode out, int shift) {
        // The second operand is built from this node's own components, so the result depends only
        // on this node; after setIdentity, out becomes (0, 1 << shift, 0).
        crossInto(-posY, -depth, posZ, posX, out, shift);
    }

    public final SceneNode plus(SceneNode other) {
        // Builds the sum through GameState.newVector and leaves both operands as they were;
        // addInPlace is the form that changes this node.
        return GameState.newVector(posX + other.posX, posY + other.posY, posZ + other.posZ);
    }

    public final SceneNode addInPlace(SceneNode other) {
        posX += other.posX;
        posY += other.posY;
        posZ += other.posZ;
        return this;
    }

    public final SceneNode copyFrom(SceneNode other) {
        // Type 6 nodes have three components, so depth, the fourth, is copied only for other
        // types; the type of this node decides, not the type of other.
        if (type == 6) {
            posX = other.posX;
            posY = other.posY;
            posZ = other.posZ;
            return this;
        } else {

            posZ = other.posZ;
            posX = other.posX;
            posY = other.posY;
            depth = other.depth;
            return this;
        }
    }

    public SceneNode(SceneNode other, int nodeType) {
        type = (byte)nodeType;

        // Uses the same rule as copyFrom, keyed on the type just set.
        if (type == 6) {
            posX = other.posX;
            posY = other.posY;
            posZ = other.posZ;
        } else {
          
            posZ = other.posZ;
            posX = other.posX;
            posY = other.posY;
            depth = other.depth;
        }
    }

    /**
     * Builds a bounding sphere. posZ is the radius and threshold its Q16 square for intersectsBox,
     * posX is radius plus extent with its square kept in counter, and depth is the offset's Y,
     * which placeFocus uses as the distance along its axis. With radius 65536 and extent 65536,
     * threshold is 65536 and counter is 262144.
     */
    public SceneNode(int radius, int extent, int capacity, SceneNode offset, int nodeType) {
        type = (byte) nodeType;
        childList = null;
        posZ = radius;
        threshold = (int) (((long) radius * radius) >> 16);
        posY = extent;
        posX = radius + extent;
        counter = (int) (((long) posX * posX) >> 16);
        depth = offset.posY;
        focus = new SceneNode(GameState.emptyVector(), 6);
        // With capacity 0, childList stays null and addChild cannot be used on the node.
        if (capacity > 0) {
            childList = new SceneNode[capacity];
        }
    }

/**
 * Sets up the fields each role needs; type 4 starts as an all-zero matrix, not the identity, until
 * reset is called.
 */
public SceneNode(int nodeType) {
    this.type = (byte) nodeType;
    switch (nodeType) {
        case 0:
            // The 51 slots cover the resource indexes 0 to 50 that getChild handles.
            children = new SceneNode[51];
            posZ = -1;
            // posY -1 keeps getChild's indexes 15 and 16 on their own tags.
            posY = -1;
            reader = new GameState(new BlobNode().set(GameState.wrapString("simsbowling")), 29);
            return;
        case 1:
            pointOnFirst = new SceneNode(6);
            pointOnSecond = new SceneNode(6);
            normal = new SceneNode(6);
            focus = new SceneNode(6);
            posY = 0;
            return;
        case 2:
            state = 0;
            return;
        case 3:
            childList = null;
            posZ = 0;
            threshold = 0;
            posY = 0;
            posX = 0;
            counter = 0;
            depth = 0;
            focus = new SceneNode(6);
            return;
        case 4:
            scaleC = 0;
            posX = 0;
            childCount = 0;
            matrixB = 0;
            matrixT = 0;
            posY = 0;
            counter = 0;
            matrixN = 0;
            scaleA = 0;
            posZ = 0;
            depth = 0;
            threshold = 0;
            return;
        case 5:
            posZ = 0;
            posX = 0;
            posY = 0;
            depth = 0;
            return;
        default:
            posX = 0;
            posY = 0;
            posZ = 0;
            return;
    }
}

/**
 * Moves focus to origin plus depth times axis in Q16 and marks the node cached until clearCached
 * runs; with depth 65536, origin (0, 0, 0) and axis (0, 65536, 0), focus becomes (0, 65536, 0).
 */
public final void placeFocus(SceneNode origin, SceneNode axis) {
    focus.posX = (int) (((long) depth * axis.posX) >> 16) + origin.posX;
    focus.posY = (int) (((long) depth * axis.posY) >> 16) + origin.posY;
    focus.posZ = (int) (((long) depth * axis.posZ) >> 16) + origin.posZ;
    cached = true;
}

/**
 * Each square is shifted on its own before the sum; with shift 16, (65536, 65536, 0) gives 131072,
 * which is 2.0.
 */
public final int lengthSquared(int shift) {
    return (int) (((long) posX * posX) >> shift) + (int) (((long) posY * posY) >> shift) + (int) (((long) posZ * posZ) >> shift);
}

public final void blendInto(SceneNode out, int x, int y, int z, int weight, int shift) {
    // weight is the weight of (x,y,z) and ownWeight the weight of this point. With shift 16 and
    // weight 32768, the result is the midpoint.
    int ownWeight = (1 << shift) - weight;
    out.posX = (int) (((long) posX * ownWeight) >> shift) + (int) (((long) x * weight) >> shift);
    out.posY = (int) (((long) posY * ownWeight) >> shift) + (int) (((long) y * weight) >> shift);
    out.posZ = (int) (((long) posZ * ownWeight) >> shift) + (int) (((long) z * weight) >> shift);
}

public final void normalize(int shift) {
    int lenSq = lengthSquared(shift);
    // 2^62 divided by the root, then shifted right by 62 - 2 * shift, is the reciprocal with shift
    // fractional bits when sqrtShifted returns the length in that format. A zero root makes the
    // long division throw ArithmeticException.
    int invLength = (int) (4611686018427387904L / GameState.sqrtShifted(shift, lenSq) >> (62 - 2 * shift));
    posX = (int) (((long) posX * invLength) >> shift);
    posY = (int) (((long) posY * invLength) >> shift);
    posZ = (int) (((long) posZ * invLength) >> shift);
}

public final int[] readInts(int count) {
    byte[] buffer = new byte[count * 4];
    reader.readStream(buffer, 0, count*4);
    int[] result = new int[count];
    int out = 0;
    // big-endian 32-bit values
    for (int pos = 0; pos < count << 2; pos += 4) {
        // Only the top byte is left signed, so each int takes its sign from its first byte; the
        // bytes 0x00 0x00 0x01 0x02 decode to 258.
        result[out] = (buffer[pos + 1] & 0xff) << 16 | buffer[pos] << 24 | (buffer[pos + 2] & 0xff) << 8 | buffer[pos + 3] & 0xff;
        out++;
    }
    return result;
}

public final short readShort() {
    return readPackedShort();
}

public final Object get(int idx) {
    // idx -1 reads the next value in order through counter, which resolve and getChild reset to 0,
    // so repeated get(-1) calls return values[0], values[1] and so on.
    if (idx==-1) {
        idx= counter++;
    }
    return values[idx];
}

private short[] readShorts(int count) {
    short[] array = new short[count];

    for (int k = 0; k < count; k++) {
        array[k] = readPackedShort();
    }

    return array;
}

/**
 * Reads one entry. A packed key of 0 means an object follows inline, 1 means null, and any higher
 * key is a reference. kind is used only when readKind is false.
 */
public final Object readObject(short kind, boolean readKind, boolean dynamic) {
    short key = readShort();
    Object result;
    if (key == 0) {
        short objectKind = kind;

        if (readKind) {
            objectKind = readShort();
        }

        // The slot is reserved before the contents are read, so objects nested inside this one
        // take later slots, and the slot holds null until this object is finished.
        int slot = this.depth++;
        Object[] pendingTable = pending;
        Object value;
        switch (objectKind) {
            case -6:
                value = new Integer(readInt());
                break;
            case -4:
                value = new Short(readShort());
                break;
            case -3:
                value = new Byte(readByte());
                break;
            case -2:
                value = new Boolean(readBoolean());
                break;
            case 1: {
                Element element = new Element(2);
                value = element;
                element.loadState(this);
                break;
            }
            case 2: {
                Button button = new Button(2);
                value = button;
                button.loadState(this);
                break;
            }
            case 3: {
                Button button = new Button(1);
                value = button;
                button.loadState(this);
                break;
            }
            case 4: {
                RecordNode recordNode = new RecordNode(0);
                value = recordNode;
                // The mode the new RecordNode starts with decides whether read or readDefault
                // runs.
                if (recordNode.mode != 0) {
                    recordNode.read(this);
                    break;
                }
                recordNode.readDefault(this);
                break;
            }
            case 5:
                // A count n read from the stream gives 3n + 4 bytes, so a count of 2 reads 10
                // bytes.
                value = readBytes(readShort() * 3 + 4);
                break;
            case 6: {
                Binding binding = new Binding();
                value = binding;
                // Both parts still begin with their own key, so each may be inline, a reference or
                // null. The indices use kind 7 without reading a kind, while the element reads its
                // kind from the stream.
                binding.indices = (short[]) readObject((short) 7, false, false);
                binding.element = (Element) readObject((short) -21, true, false);
                break;
            }
            case 7:
                // A count n gives 8n packed shorts.
                value = readShorts(readShort() << 3);
                break;
            case 8:
                value = readBytes(readInt());
                break;
            case 9: {
                GameState intTable = new GameState(9);
                value = intTable;
                intTable.bind(this);
                break;
            }
            case 10: {
                GameState clip = new GameState(49);
                value = clip;
                clip.bind(this);
                break;
            }
            case 11: {
                Button button = new Button(3);
                value = button;
                button.loadState(this);
                break;
            }
            case 12: {
                RecordNode recordNode = new RecordNode(1);
                value = recordNode;
                if (recordNode.mode != 0) {
                    recordNode.read(this);
                    break;
                }
                recordNode.readDefault(this);
                break;
            }
            case 13: {
                short[] pair = new short[2];
                value = pair;
                pair[0] = readShort();
                pair[1] = readShort();
                break;
            }
            case 14: {
                short[] triple = new short[3];
                value = triple;
                // Each byte is masked to 0..255 before it is stored.
                triple[0] = (short) (readByte() & 0xff);
                triple[1] = (short) (readByte() & 0xff);
                triple[2] = (short) (readByte() & 0xff);
                break;
            }
            case 15: {
                GameState font = new GameState(2);
                value = font;
                font.bind(this);
                break;
            }
            case 16: {
                GameState glyphTable = new GameState(28);
                value = glyphTable;
                glyphTable.patternTable = (short[]) readObject((short) 7, false, false);
                glyphTable.shapes = new short[readInt()];
                glyphTable.shapes[0] = readShort();
                break;
            }
            case 17: {
                BlobNode blob = new BlobNode();
                value = blob;
                short size = readShort();
                blob.bytes = null;
                blob.bytes = readBytes(size);
                break;
            }
            case 18: {
                ImageSprite sprite = new ImageSprite(0);
                value = sprite;
                sprite.loadData(this);
                break;
            }
            case 19: {
                ImageSprite sprite = new ImageSprite(1);
                value = sprite;
                sprite.readReference(this);
                break;
            }
            case 20:
                value = readShorts(readShort());
                break;
            case 21: {
                Button button = new Button(0);
                value = button;
                button.loadState(this);
                break;
            }
            case 22: {
                Element element = new Element(1);
                value = element;
                element.loadState(this);
                break;
            }
            case 23: {
                Element element = new Element(0);
                value = element;
                element.loadState(this);
                break;
            }
            case 24: {
                Element element = new Element(3);
                value = element;
                element.loadState(this);
                break;
            }
            case 25: {
                SkinNode skin = new SkinNode(4);
                value = skin;
                skin.read(this);
                break;
            }
            default:
                // An unknown kind still uses up a pending slot, which then holds null.
                value = null;
                break;
        }
        pendingTable[slot] = value;
        result = value;
    } else if (key == 1) {
        result = null;
    } else {
        // references index the children's values first, then the pending table
        short index = (short) (key - 2);
        // A null dependency slot is skipped without using up any index. For example, with
        // dependencies holding 3 and 5 values, key 10 gives index 8, which passes both of them and
        // lands on pending[0].
        for (int i = 0, listLength = this.childCount; i < listLength; i++) {
            SceneNode child = children[i];

            if (child != null) {
                if (index < child.posX) {
                    return child.values[index];
                }
                index -= child.posX;
            }
        }
        // posZ is the pending table size from the header; any index past it gives null.
        if (index < posZ) {
            result = this.pending[index];
        } else {
            result = null;
        }
    }
    return result;
}

public final byte readByte() {
    return reader.readByte();
}

private short readPackedShort() {
    byte first = readByte();
    // Worked values: 0x06 gives 3, 0xFE gives -1, and 0x03 followed by 0x04 gives 257; a single
    // byte covers -64 to 63.
    int value = first >> 1;

    if ((first & 1) != 0) { // more than 7 bits
        byte second = readByte();
        // The second byte's bits 1..7 land on value bits 7..13 and bit 0 of the result is kept
        // from the first byte; bit 0 of the second byte says a third byte follows. The first byte
        // is signed, so a negative first byte sets the high bits of value before the mask.
        value = second << 6 & (~127) | value & 127;

        if ((second & 1) != 0) { // more than 14 bits
            // The third byte's bits 1 to 7 move to bits 14 to 20, and the cast to short keeps only
            // bits 14 and 15, so only its bits 1 and 2 reach the result.
            value = readByte() << 13 & (~16383) | value & 16383;
        }
    }

    return (short) value;
}

/**
 * Returns the child for resource index idx, 0 to 50, creating it through reader on first use.
 * Indexes 25, 26, 29 to 49 and 50 depend on other indexes, which are fetched first with the same
 * loadLater choice.
 */
public final SceneNode getChild(int idx, boolean loadLater) {
    SceneNode child;
    child = children[idx];

    if (child == null) {
        switch (idx) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
            case 27:
                child = this.reader.childNode(idx);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                child = this.reader.childNode(idx);
                break;
            case 14:
                child = this.reader.childNode(idx);
                break;
            case 15:
            case 16: {
                int nodeTag = idx;
                // When posY is set, indexes 15 and 16 map past the 51 plain tags: with posY 2,
                // index 16 uses tag 51 + 4 + 1 = 56.
                if (-1 != posY) {
                    nodeTag = 51 + posY * 2 + (idx - 15);
                }

                child = this.reader.childNode(nodeTag);
            }
            break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                child = this.reader.childNode(idx);
                break;
            case 25:
                child = dependentNode(idx, 2, new int[]{0, 14}, loadLater);
                break;
            case 26:
                child = dependentNode(idx, 1, new int[]{25}, loadLater);
                break;
            case 28:
                child = this.reader.childNode(idx);
                break;
            case 29:
                child = dependentNode(idx, 2, new int[]{25, 26}, loadLater);
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                child = dependentNode(idx, 3, new int[]{25, 26, 16}, loadLater);
                break;
            case 39:
            case 40:
                child = dependentNode(idx, 4, new int[]{25, 26, 16, 13}, loadLater);
                break;
            case 50:
                child = dependentNode(idx, 2, new int[]{25, 15}, loadLater);
                break;
            default:
                break;
        }
    }
    // A loaded node needs no work, and a node in any other nonzero state is already queued or
    // being read, so it is left as it is.
    boolean inProgress = child.state != 6 && child.state != 0;
    if (!inProgress) {
        // an unloaded child is either queued for later or resolved right away
        if (child.state != 6) {
            // A queued child starts in state 1, so resolve seeks to its offset when it later runs;
            // any unloaded dependency was queued before the node itself.
            if (loadLater) {
                Vector queue = GameState.root.queue;
                child.state = 1;
                queue.addElement(child);
            } else {
                child.state = 1;
                child.resolve();
            }
        }
    }

    // get(-1) starts again from the first value after each fetch.
    child.counter = 0;
    children[idx] = child;
    return child;
}

/**
 * Fills the new node's children with its dependencies in the listed order, which is the order
 * readObject searches when it resolves a reference. dependencyCount must not exceed the length of
 * dependencies.
 */
private SceneNode dependentNode(int idx, int dependencyCount, int[] dependencies, boolean loadLater) {
    SceneNode node = reader.childNode(idx);
    node.childCount = dependencyCount;
    node.children = new SceneNode[node.childCount];

    for (int j = 0; j < dependencyCount; j++) {
        int dependency = dependencies[j];

        SceneNode dependencyNode = getChild(dependency, loadLater);
        node.children[j] = dependencyNode;
    }

    return node;
}

public final int readInt() {
    return reader.readInt();
}

/**
 * The capacity passed to the constructor is the limit, and one more add throws
 * ArrayIndexOutOfBoundsException; the result is always true.
 */
public final boolean addChild(SceneNode child) {
    childList[childCount++] = child;
    return true;
}



}
