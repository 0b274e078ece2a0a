package app.board.item;

/**
 * The interface for elements have a source property that contains block(s).
 * <p>
 * Thread safety: constant
 */
public interface ItemSource {

   /**
    * Retrieve the item's source
    * @return the item's source value
    */
   public BlockElement getSource ();
}
