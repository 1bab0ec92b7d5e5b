package app.collections;

/**
 * Sorted-array map. keys[0..size) stay in ascending order so every lookup can binary-search, and
 * values[i] belongs to keys[i]. Slots from size up hold leftovers and are never read.
 */
public class IntIntMap implements Cloneable {

    public int[] keys;
    public int[] values;
    public int size;


    /**
     * Constructs a map mapping int to int, containing the default initial
     * capacity of 30 int entries.
     */
    public IntIntMap() {
        this(30);
    }

    /**
     * Constructs a map mapping int to int, containing the specified initial
     * capacity of int entries.
     *
     * @param initialCapacity The initial capacity.
     */
    public IntIntMap(int initialCapacity) {
        if (initialCapacity == 0) {
            keys = ArrayHelpers.EMPTY_INTS;
            // Both fields share one empty array. This is harmless because the first put sees size
            // >= length and replaces both before writing.
            values = keys;
        } else {
            keys = new int[initialCapacity];
            values = new int[initialCapacity];
        }
        size = 0;
    }

    private int growSize(int curSize) {
        // Grows by a factor of 1.8, e.g. 30 -> 54. For 0 and 1 the truncated product equals the
        // input, so those step to 1 and 2 instead.
        int newSize = (int) (curSize * 1.8f);
        if (newSize == curSize)
            return curSize + 1;
        else
            return newSize;
    }

    @Override
    public IntIntMap clone() {
        IntIntMap clone = null;
        try {
            clone = (IntIntMap) super.clone();
            // The arrays are cloned so the copy and the original never write into each other's
            // storage.
            clone.keys = (int[]) keys.clone();
            clone.values = (int[]) values.clone();
        } catch (CloneNotSupportedException cnse) {
        }
        return clone;
    }

    /**
     * Removes an entry from the map. Does nothing if the map contains no
     * entry with the specified key.
     *
     * @param key The key to be removed.
     */
    public void delete(int key) {
        // A negative result means the key is absent, so nothing is removed.
        int i = ArrayHelpers.binarySearch(keys, size, key);

        if (i >= 0)
            removeAt(i);
    }

    /**
     * Returns the value mapped with a particular key or a specified default
     * value if the key is not contained in the map.
     *
     * @param key          The key of the mapping.
     * @param valueIfNotFound The default value for the key, in case the
     *                     mapping for the key doesn't exist.
     * @return The mapped value.
     */
    public int get(int key, int valueIfNotFound) {
        int i = ArrayHelpers.binarySearch(keys, size, key);
        if (i < 0)
            return valueIfNotFound;
        return values[i];
    }

    /**
     * Maps a value to a key. If there exists already a mapping for that key
     * it will be replaced.
     *
     * @param key   The key.
     * @param value The value.
     */
    public void put(int key, int value) {
        int i = ArrayHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // A miss comes back as the complement of the insertion index. Inserting there keeps
            // keys sorted.
            i = ~i;
            // Capacity is checked before the shift so slot size exists for the moved tail.
            if (size >= keys.length) {
                int newSize = growSize(size);
                int[] newKeys = new int[newSize];
                int[] newValues = new int[newSize];
                System.arraycopy(keys, 0, newKeys, 0, keys.length);
                System.arraycopy(values, 0, newValues, 0, values.length);
                keys = newKeys;
                values = newValues;
            }

            // Opens slot i by moving the tail one place right. This is skipped when appending at
            // the end.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Removes entry at a given index from the map.
     *
     * @param index The index of the entry to be removed.
     */
    public void removeAt(int index) {

        // index must lie in [0, size). The tail moves left over the removed entry, and the old
        // last slot keeps a stale copy past size.
        System.arraycopy(keys, index + 1, keys,
                index, size - (index + 1));
        System.arraycopy(values, index + 1, values,
                index, size - (index + 1));
        size--;
    }

    @Override
    public String toString() {
        if (size <= 0) {
            return "{}";
        }
        // Initial capacity guesses about 28 characters per entry.
        StringBuilder buffer = new StringBuilder(28 * size);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(keys[i]);
            buffer.append('=');
            buffer.append(values[i]);
        }
        buffer.append('}');
        return buffer.toString();
    }
}
