package app.board.item;

/**
 * The track based grid element for a route
 *
 * This is a "no type" element
 *
 * Thread safety: as the base class
 */
public final class RouteItem extends TrackBaseItem {

   /**
    * Creates a new RouteItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param layer the layer to place the item
    * @param direction the direction to compute the outgoing blocks from
    * @param source the source for this element
    */
   public RouteItem(int column, int row, int layer, Direction direction, TrackElement source) {
      super(column, row, layer, direction, source);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      // Only the XML tag name is added here. Direction, source, follow output, kind and equality
      // all come from TrackBaseItem.
      return "route-item";
   }
}
