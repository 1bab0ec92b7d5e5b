package app.collections;

import java.util.Arrays;

/**
 * Growable list of ints. values[0..size) hold the entries; the rest of the array is unused.
 */
public class IntList {

    public int[] values;
    public int size;

    public IntList(int initialCapacity) {
        values = new int[Math.max(initialCapacity, 1)];
    }

    public void add(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    /**
     * Adds the value unless the list already holds it.
     */
    public void addUnique(int value) {
        if (indexOf(value) == -1) {
            add(value);
        }
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first entry equal to value, keeping the order of the others.
     */
    public void remove(int value) {
        int index = indexOf(value);
        if (index != -1) {
            System.arraycopy(values, index + 1, values, index, size - index - 1);
            size--;
        }
    }

    public int last() {
        return values[size - 1];
    }

    public void removeLast() {
        size--;
    }

    public void sort() {
        Arrays.sort(values, 0, size);
    }

    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
