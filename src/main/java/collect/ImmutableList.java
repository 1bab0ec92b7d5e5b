/*
 * Builds the read side of List on get and size, which subclasses supply. Searching, copying and
 * iterating all go through get by index, and sublists are windows given by an offset and a length.
 * Every index-based mutator is final and throws UnsupportedOperationException.
 */
package collect;

import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * A list that cannot change. Subclasses give get and size; iterators and sublists are views that
 * read through get.
 */
public abstract class ImmutableList extends ImmutableCollection implements List {

  ImmutableList() {}

  @Override
  public UnmodifiableIterator unmodifiableIterator() {
    return listIterator();
  }

  @Override
  public UnmodifiableListIterator listIterator() {
    return listIterator(0);
  }

  @Override
  public UnmodifiableListIterator listIterator(int index) {
    return new ListElementIterator(this, index);
  }

  @Override
  public int indexOf(@CheckForNull Object object) {
    for (int i = 0; i < size(); i++) {
      // A null argument matches only null elements; otherwise the argument's equals decides.
      if (object == null ? get(i) == null : object.equals(get(i))) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int lastIndexOf(@CheckForNull Object object) {
    // Scans from the end, so the highest matching index is returned, or -1.
    for (int i = size() - 1; i >= 0; i--) {
      if (object == null ? get(i) == null : object.equals(get(i))) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public ImmutableList subList(int fromIndex, int toIndex) {
    Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
    // The third argument is a length: subList(2, 5) gives offset 2, length 3.
    return new SubList(this, fromIndex, toIndex - fromIndex);
  }

  @Override
  int copyIntoArray(Object[] dst, int offset) {
    int size = size();
    for (int i = 0; i < size; i++) {
      dst[offset + i] = get(i);
    }
    // Returns the position just after the last element copied, where a further copy can continue.
    return offset + size;
  }

  @Deprecated
  @Override
  public final boolean addAll(int index, Collection newElements) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final Object set(int index, Object element) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final void add(int index, Object element) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final Object remove(int index) {
    throw new UnsupportedOperationException();
  }
}
