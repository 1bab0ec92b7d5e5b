package collect;

import javax.annotation.CheckForNull;

/**
 * Views original from offset for length elements and shares its internal array.
 */
final class SubList extends ImmutableList {
  final ImmutableList original;
  final transient int offset;
  final transient int length;

  SubList(ImmutableList list, int offset, int length) {
    original = list;
    this.offset = offset;
    this.length = length;
  }

  @Override
  final @CheckForNull Object[] internalArray() {
    return original.internalArray();
  }

  @Override
  final int internalArrayStart() {
    return original.internalArrayStart() + offset;
  }

  @Override
  final int internalArrayEnd() {
    return original.internalArrayStart() + offset + length;
  }

  @Override
  final boolean isPartialView() {
    return true;
  }

  @Override
  public final Object get(int index) {
    // Checked against length, so no read goes past the end of the view.
    Preconditions.checkElementIndex(index, length, "index");
    return original.get(index + offset);
  }

  @Override
  public final ImmutableList subList(int fromIndex, int toIndex) {
    Preconditions.checkPositionIndexes(fromIndex, toIndex, length);
    ImmutableList outer = original;
    int i = offset;
    // Offsets add up, so a sublist of a sublist views original directly.
    return outer.subList(fromIndex + i, toIndex + i);
  }

  @Override
  public final int size() {
    return length;
  }

}
