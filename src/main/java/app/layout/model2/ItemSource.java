package app.layout.model2;

/**
 * A sized source of indexed items.
 */
public interface ItemSource extends Sized {

  /**
   * Returns the number of items: the slot count.
   *
   * @return the size of the list
   */
  @Override
  default int size() {
    return getSlotCount();
  }

  /**
   * Returns the number of slots.
   */
  int getSlotCount();

  /**
   * Returns the element at position {@code index}.
   *
   * @param index the item position
   * @return the item
   */
  ChainNode2 getEntry(int index);

  /**
   * Returns the address number of the source.
   */
  int getModuleType();

  /**
   * Returns the index of the first item.
   */
  int getOffset();

}
