package collect;

import java.util.NoSuchElementException;

/**
 * Iterates indices 0..size, with size fixed at construction. position is the index next() returns,
 * and it stays within 0..size because both moves check bounds first.
 */
abstract class AbstractIndexedListIterator extends UnmodifiableListIterator {
  private final int size;
  private int position;

  protected AbstractIndexedListIterator(int size, int position) {
    Preconditions.checkPositionIndex(position, size, "index");
    this.size = size;
    this.position = position;
  }

  protected abstract Object elementAt(int index);

  @Override
  public final boolean hasNext() {
    return position < size;
  }

  @Override
  public final boolean hasPrevious() {
    return position > 0;
  }

  @Override
  public final Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return elementAt(position++);
  }

  @Override
  public final int nextIndex() {
    return position;
  }

  @Override
  public final Object previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    // The pre-decrement makes previous() right after next() return the same element.
    return elementAt(--position);
  }

  @Override
  public final int previousIndex() {
    return position - 1;
  }
}
