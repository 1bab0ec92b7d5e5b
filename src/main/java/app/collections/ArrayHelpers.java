package app.collections;

import java.util.Arrays;

/**
 * Helpers for the sorted int arrays of the int maps.
 */
public final class ArrayHelpers {

    public static final int[] EMPTY_INTS = new int[0];

    private ArrayHelpers() {
    }

    /**
     * Searches array[0..size) for value: its index, or the complement of the index it would be
     * inserted at.
     */
    public static int binarySearch(int[] array, int size, int value) {
        return Arrays.binarySearch(array, 0, size, value);
    }
}
