package collect;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;

import javax.annotation.CheckForNull;

public abstract class ImmutableCollection extends AbstractCollection implements Serializable {
  private static final Object[] EMPTY_ARRAY = new Object[0];

  ImmutableCollection() {}

  public abstract UnmodifiableIterator unmodifiableIterator();

  abstract boolean isPartialView();

  @Override
  public final Spliterator spliterator() {
    return Spliterators.spliterator(this, 1296);
  }

  @Override
  public final Object[] toArray() {
    // For an empty collection, the shared zero-length array itself is returned.
    return toArray(EMPTY_ARRAY);
  }

  @Override
  public final Object[] toArray(Object[] other) {
    // Throws NullPointerException on a null array before any other work.
    other.getClass();
    int size = size();
    if (other.length < size) {
      // Any subclass that reaches this path must override internalArray, since the base version
      // throws. A non-null backing array is copied over its start..end range with the caller's
      // runtime type.
      @CheckForNull Object[] internal = internalArray();
      if (internal != null) {
        return Arrays.copyOfRange(internal, internalArrayStart(), internalArrayEnd(), other.getClass());
      }
      if (other.length != 0) {
        // Truncating to length zero first means the resized array carries only the component type,
        // not the caller's old elements.
        other = Arrays.copyOf(other, 0);
      }
      other = Arrays.copyOf(other, size);
    } else if (other.length > size) {
      other[size] = null;
    }
    copyIntoArray(other, 0);
    return other;
  }

  @CheckForNull
  Object[] internalArray() {
    throw null;
  }

  int internalArrayStart() {
    throw null;
  }

  int internalArrayEnd() {
    throw null;
  }

  /**
   * Mutators always throw UnsupportedOperationException, and being final, no subclass can
   * re-enable them.
   */
  @Deprecated
  @Override
  public final boolean add(Object e) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final boolean remove(@CheckForNull Object object) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final boolean addAll(Collection newElements) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final boolean removeAll(Collection oldElements) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final boolean retainAll(Collection elementsToKeep) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final void clear() {
    throw new UnsupportedOperationException();
  }

  public ImmutableList asList() {
    throw null;
  }

  int copyIntoArray(Object[] dst, int offset) {
    throw null;
  }

  @Override
  public Iterator iterator() {
    return unmodifiableIterator();
  }
}
