package app.board.item;

import app.collect.immutable.Comparisons;
import app.xml.XmlWriter;

/**
 * The base class for map elements that are based on the track display elements
 *
 * This is a "no type" element
 *
 * Thread safety: as the base class
 */
public abstract class TrackBaseItem extends BoardItem implements DirectedTrackItem {

   /**
    * Creates a new TrackBaseItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param layer the layer to place the item
    * @param direction the direction to compute outgoing blocks from
    * @param source the source for this element
    */
   protected TrackBaseItem (int column, int row, int layer, Direction direction, TrackElement source) {
      super(column, row, layer);

      // direction must not be null, since writeFollow calls isValid on it. source may be null.
      this.direction = direction;
      this.source = source;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void writeFollow (XmlWriter writeXML, Direction prev, Direction next) {
      Direction mine = getDirection();
      // An invalid direction writes no "direction" attribute.
      if (mine.isValid()) {
         writeXML.attribute("direction", mine.getSymbol());
      }

      // "follow" is omitted when the next cell keeps this tile's direction, so only a change of
      // direction is written.
      if (next.isValid() && (next != mine)) {
         writeXML.attribute("follow", next.getSymbol());
      }
   }

   /**
    * The direction of this tile
    */
   private final Direction direction;

   /**
    * Retrieve the element's direction
    * @return the element's direction
    */
   @Override
   public final Direction getDirection () {
      return direction;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      TrackBaseItem other = (TrackBaseItem) item;
      // The source may be null and is compared through Comparisons.equalObjects. Direction must be
      // the same constant.
      return ((super.isSameAs(item)) && (direction == other.direction) && Comparisons.equalObjects(source,
               other.source));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final ItemKind getKind () {
      // This is final here, so every track-based subclass reports TRACK.
      return ItemKind.TRACK;
   }

   /**
    * The source for this item, may be null
    */
   private final TrackElement source;

   /**
    * Retrieve the element's source value
    * @return the element's source value, may be null
    */
   @Override
   public final TrackElement getSource () {
      return source;
   }

}
