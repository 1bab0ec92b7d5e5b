package app.pool;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Fixed set of pre-built objects. obtain() hands out a free one; it stays in use until compact()
 * finds that its hasMoreData() is false and puts it back among the free ones.
 */
public class ParamPool<T extends Resettable> {

    private final T[] slots;
    /** In-use objects in the order they were handed out, oldest first. */
    private final T[] used;
    private int usedCount;
    private final T[] free;
    private int freeCount;
    /** With steal set, obtain() on an empty pool takes back this many of the oldest in-use objects. */
    private final int stealCount;
    private boolean steal;

    public ParamPool(int size, Class<T> type) {
        this(size, 0, false, type);
    }

    @SuppressWarnings("unchecked")
    public ParamPool(int size, int stealCount, boolean steal, Class<T> type) {
        this.stealCount = stealCount;
        this.steal = steal;
        slots = (T[]) java.lang.reflect.Array.newInstance(type, size);
        used = Arrays.copyOf(slots, size);
        free = Arrays.copyOf(slots, size);
        try {
            for (int i = 0; i < size; i++) {
                slots[i] = type.getDeclaredConstructor().newInstance();
                free[size - 1 - i] = slots[i];
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("ERROR: cannot create pool objects of " + type.getName(), e);
        }
        freeCount = size;
    }

    /**
     * A free object, now in use, or null when none is free. With steal set, the oldest objects in
     * use are reset and taken back first.
     */
    public T obtain() {
        if (freeCount == 0 && steal && usedCount > 0) {
            int count = Math.min(Math.max(stealCount, 1), usedCount);
            for (int i = 0; i < count; i++) {
                used[i].reset();
                free[freeCount++] = used[i];
            }
            System.arraycopy(used, count, used, 0, usedCount - count);
            usedCount -= count;
        }
        if (freeCount == 0) {
            return null;
        }
        T item = free[--freeCount];
        used[usedCount++] = item;
        return item;
    }

    /** From now on obtain() on an empty pool takes back the oldest objects in use. */
    public void beginBatch() {
        steal = true;
    }

    /** Takes back the objects no longer in use; from now on obtain() on an empty pool returns null. */
    public void endBatch() {
        steal = false;
        compact();
    }

    /**
     * Takes back every object in use whose hasMoreData() is false. The others keep their order.
     */
    public void compact() {
        int kept = 0;
        for (int i = 0; i < usedCount; i++) {
            T item = used[i];
            if (item.hasMoreData()) {
                used[kept++] = item;
            } else {
                free[freeCount++] = item;
            }
        }
        Arrays.fill(used, kept, usedCount, null);
        usedCount = kept;
    }

    /** The objects in use, oldest first. */
    public Iterator<T> iterator() {
        return new ArrayIterator<T>(used, usedCount);
    }

    /** Every object of the pool, in use or not. */
    public Iterator<T> allIterator() {
        return new ArrayIterator<T>(slots, slots.length);
    }

    private static final class ArrayIterator<T> implements Iterator<T> {
        private final T[] array;
        private final int count;
        private int index;

        ArrayIterator(T[] array, int count) {
            this.array = array;
            this.count = count;
        }

        @Override
        public boolean hasNext() {
            return index < count;
        }

        @Override
        public T next() {
            if (index >= count) {
                throw new NoSuchElementException();
            }
            return array[index++];
        }
    }
}
