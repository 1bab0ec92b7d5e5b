package app.sequencer;

/**
 * Fixed-capacity list of playback entries.
 */
public class EntryList {
    /**
     * Capacity is fixed at 999, and every slot is preallocated so clear can reset all of them.
     */
    public PlaybackState[] items;
    public int size;
    public boolean dirty = false;
    private long stamp = 0;

    public EntryList() {
        final int capacity = 999;
        items = new PlaybackState[capacity];
        for (int i = 0; i < capacity; ++i)
            items[i] = new PlaybackState();
        clear();
    }

    public boolean add(PlaybackState object) {
        // When the list is full, the object is rejected. Otherwise it replaces the preallocated
        // object in that slot.
        if (size >= 999)
            return false;
        items[size++] = object;
        dirty = true;
        return true;
    }

    public boolean insertAt(int index) {
        if (size >= 999)
            return false;

        // Shift items to make room
        if (index > -1) {
            // Only index, immediate and keepPosition are copied, not objects. The slot at index keeps its
            // old fields, and a negative index grows the list without shifting.
            for (int i = size; i > index; i--) {
                items[i].index = items[i - 1].index;
                items[i].immediate = items[i - 1].immediate;
                items[i].keepPosition = items[i - 1].keepPosition;
            }
        }

        // Increment size and return success
        size++;
        dirty = true;

        return true;
    }

    public void clear() {
        // Reset list state and clear all playback entries.
        size = 0;
        stamp = 0;
        dirty = false;
        // All 999 slots are reset, not just the first size.
        for (int i = 0; i < 999; ++i) {
            items[i].reset();
        }
    }

    /**
     * Updates dirty flag state.
     */
    public void markDirty() {
        dirty = true;
    }
}
