/*
 * Stores int keys in ascending order in the keys array, with two int values per key held at the
 * same index in values and values2. Lookups and put use ArrayHelpers.binarySearch over the first
 * size entries only, so entries past size are ignored. On a miss, the negative search result is
 * complemented to get the insertion point. put then shifts the tail right to keep the order, and
 * removeAt shifts it left.
 */
package app.collections;

public class IntIntIntMap implements Cloneable {

    public int[] keys;
    public int[] values;
    public int[] values2;
    public int size;


    /**
     * Constructs a map
     */
    public IntIntIntMap() {
        this(30);
    }

    /**
     * Constructs a map
     *
     * @param initialCapacity The initial capacity.
     */
    public IntIntIntMap(int initialCapacity) {
        if (initialCapacity == 0) {
            // All three fields share one empty array here. The first put still allocates three
            // separate arrays, because size 0 >= length 0 triggers growth before any write.
            keys = ArrayHelpers.EMPTY_INTS;
            values = keys;
            values2 = keys;
        } else {
            keys = new int[initialCapacity];
            values = new int[initialCapacity];
            values2 = new int[initialCapacity];
        }
        size = 0;
    }

    private int growSize(int curSize) {
        // Grows by a factor of 1.8, for example 30 to 54. A capacity of 1 gives 1 and 0 gives 0,
        // so the +1 fallback turns them into 2 and 1.
        int newSize = (int) (curSize * 1.8f);
        if (newSize == curSize)
            return curSize + 1;
        else
            return newSize;
    }

    public void clear() {
        // Only the count is reset. Old entries stay in the arrays but are unreachable, because
        // every search and toString stop at size.
        size = 0;
    }

    @Override
    public IntIntIntMap clone() {
        IntIntIntMap clone = null;
        try {
            clone = (IntIntIntMap) super.clone();
            // The arrays are copied so that writes to the clone do not change this map. Since the
            // class implements Cloneable, super.clone does not throw here.
            clone.keys = (int[]) keys.clone();
            clone.values = (int[]) values.clone();
            clone.values2 = (int[]) values2.clone();
        } catch (CloneNotSupportedException cnse) {
        }
        return clone;
    }

    /**
     * Maps a value to a key. If there exists already a mapping for that key
     * it will be replaced.
     *
     * @param key   The key.
     * @param value The value.
     * @param value2 The additional value associated with the main value.
     */
    public void put(final int key, final int value, final int value2) {
        int i = ArrayHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
            values2[i] = value2;
        } else {
            // Example: keys [2,5] with size 2. put(3) misses with insertion point 1, shifts 5 to
            // index 2, writes 3 at index 1, and size becomes 3.
            i = ~i;
            if (size >= keys.length) {
                int newSize = growSize(size);
                int[] newKeys = new int[newSize];
                int[] newValues = new int[newSize];
                int[] newValues2 = new int[newSize];
                // At this point size equals keys.length, so copying the whole old array copies
                // exactly the live entries.
                System.arraycopy(keys, 0, newKeys, 0, keys.length);
                System.arraycopy(values, 0, newValues, 0, values.length);
                System.arraycopy(values2, 0, newValues2, 0, values2.length);
                keys = newKeys;
                values = newValues;
                values2 = newValues2;
            }

            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
                System.arraycopy(values2, i, values2, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            values2[i] = value2;

            size++;
        }
    }

    /**
     * Removes entry at a given index from the map.
     *
     * @param index The index of the entry to be removed.
     */
    public void removeAt(int index) {
        if (size == 0) return;

        // Moves the entries after index one slot left. For size 3 and index 0, two entries move.
        System.arraycopy(keys, index + 1, keys, index, size - (index + 1));
        System.arraycopy(values, index + 1, values, index, size - (index + 1));
        System.arraycopy(values2, index + 1, values2, index, size - (index + 1));

        if (size > 0) {
            size--;
        }
    }

    @Override
    public String toString() {
        if (size <= 0) {
            return "{}";
        }
        // The buffer is presized at about 28 characters per entry, in the form key=value|value2.
        StringBuilder buffer = new StringBuilder(28 * size);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(keys[i]);
            buffer.append('=');
            buffer.append(values[i]);
            buffer.append('|');
            buffer.append(values2[i]);
        }
        buffer.append('}');
        return buffer.toString();
    }
}
