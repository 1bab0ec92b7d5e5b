package collect;

final class ListElementIterator extends AbstractIndexedListIterator {
  private final ImmutableList list;

  /**
   * The list size is read once here; each step then calls list.get.
   */
  ListElementIterator(ImmutableList list, int index) {
    super(list.size(), index);
    this.list = list;
  }

  @Override
  protected final Object elementAt(int index) {
    return list.get(index);
  }
}
