package app.layout.model2;

/**
 * A sized source of indexed items.
 */
public interface ItemSource extends Sized {

  /**
   * Returns the number of items.
   *
   * @return the size of the list
   */
  int size();

  /**
   * Returns the element at position {@code index}.
   *
   * @param index the item position
   * @return the item
   */
  ChainNode2 itemAt(int index);

}
