package collect;

/**
 * Index checks of the immutable lists.
 */
final class Preconditions {

  private Preconditions() {}

  /** An element index must lie in 0..size-1. */
  static int checkElementIndex(int index, int size, String desc) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException(desc + " (" + index + ") must be in 0.." + (size - 1));
    }
    return index;
  }

  /** A position index must lie in 0..size. */
  static int checkPositionIndex(int index, int size, String desc) {
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException(desc + " (" + index + ") must be in 0.." + size);
    }
    return index;
  }

  /** start..end must be a range of positions within 0..size. */
  static void checkPositionIndexes(int start, int end, int size) {
    if (start < 0 || end < start || end > size) {
      throw new IndexOutOfBoundsException("range " + start + ".." + end + " must lie in 0.." + size);
    }
  }
}
