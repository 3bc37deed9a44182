/** Key presses and releases handed from the device's event thread to the game loop, oldest first. */
public final class InputQueue {
    private final int[] events = new int[32];
    private int head;
    private int count;

    public synchronized void put(int key, boolean release) {
        // A full queue drops the new event.
        if (count < events.length) {
            // Writes to the slot after the newest. The low bit carries the release flag.
            events[(head + count) % events.length] = key << 1 | (release ? 1 : 0);
            count++;
        }
    }

    /** The oldest event as key << 1 | release, or 0 when there is none. */
    public synchronized int take() {
        if (count == 0) {
            return 0;
        }
        int event = events[head];
        head = (head + 1) % events.length;
        count--;
        return event;
    }
}
