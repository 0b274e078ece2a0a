package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.TrainController;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlWriter;

/**
 * The track based grid element that references a track in the model.
 * <p>
 * This is a "no type" element
 * <p>
 * Thread safety: written as each item, read as the board is drawn
 */
public final class TrackItem extends TrackBaseItem {

   /**
    * Creates a new TrackItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param layer the layer to place the item
    * @param direction the direction to compute the outgoing blocks from
    * @param source the source for this element
    */
   public TrackItem(int column, int row, int layer, Direction direction, TrackElement source) {
      super(column, row, layer, direction, source);
   }

   /**
    * The track referenced by this item, empty if not set
    */
   private volatile ClearableHolder<TrainController> track;

   {
      // Instance initializers run after super(...) returns and before the constructor body. The
      // holder is therefore never null once construction finishes, even though the field is
      // declared after the constructor.
      track = ClearableHolder.empty();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean writeExtras (XmlWriter writeXML) {
      return ControlXmlWriter.writeNamedBlock(writeXML, "track", getTrack());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      TrackItem other = (TrackItem) item;
      // Tracks compare by identity. Through equals, the cast is safe because equals first checks
      // that both objects share one runtime class.
      return (super.isSameAs(item) && (getTrack() == other.getTrack()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      return "track-item";
   }

   /**
    * Retrieve the element's track value
    * @return the element's track value
    */
   public TrainController getTrack () {
      return track.get();
   }

   /**
    * Set the element's track value
    * @param trainController the new track value
    */
   public void setTrack(TrainController trainController) {
      // Null resets the field to the empty holder rather than storing null, so getTrack never
      // dereferences a null holder.
      track = ((trainController == null) ? ClearableHolder.<TrainController>empty() : trainController.getElements());
   }
}
