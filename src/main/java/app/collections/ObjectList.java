package app.collections;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Growable list backed by an array of the element type, so callers can walk items[0..size)
 * directly without a cast or an iterator.
 */
public class ObjectList<T> {

    public T[] items;
    public int size;

    @SuppressWarnings("unchecked")
    public ObjectList(Class<T> type, int initialCapacity) {
        items = (T[]) Array.newInstance(type, Math.max(initialCapacity, 1));
    }

    public int add(T item) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size] = item;
        return size++;
    }

    /**
     * Removes the first occurrence of item, keeping the order of the others.
     */
    public boolean remove(T item) {
        for (int i = 0; i < size; i++) {
            if (items[i] == item) {
                removeAt(i);
                return true;
            }
        }
        return false;
    }

    public T removeAt(int index) {
        T item = items[index];
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
        return item;
    }

    /**
     * Empties the list and drops the references it held.
     */
    public void clear() {
        Arrays.fill(items, 0, size, null);
        size = 0;
    }
}
