package app.board.item;

/**
 * The interface for objects that have a direction.
 * 
 * Thread safety: constant
 */
public interface DirectedSource extends ItemSource {

   /**
    * Retrieve the the direction value held by this object
    * @return the direction value held by this object
    */
   public Direction getDirection ();
}
