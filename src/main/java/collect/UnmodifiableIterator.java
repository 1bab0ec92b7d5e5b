/*
 * Base of iterators whose remove is final and always throws UnsupportedOperationException.
 */
package collect;

import java.util.Iterator;

/**
 * An iterator that cannot remove.
 */
public abstract class UnmodifiableIterator implements Iterator {

  protected UnmodifiableIterator() {}

  @Deprecated
  @Override
  public final void remove() {
    throw new UnsupportedOperationException();
  }
}
