package app.board.item;

/**
 * The road based grid element for a speed display
 *
 * This is a "no type" element
 *
 * Thread safety: as the base class
 */
public final class SpeedItem extends RoadItem {

   /**
    * Creates a new SpeedItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param layer the layer to place the item
    * @param direction the direction to compute outgoing blocks from
    * @param source the source for this element
    */
   public SpeedItem (int column, int row, int layer, Direction direction, ItemHandle source) {
      super(column, row, layer, direction, source);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      // Only the tag name is added here. Direction, source, follow output, kind and equality come
      // from RoadItem.
      return "speed-item";
   }
}
