package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Signal3;
import app.layout.xml.ControlXmlWriter;
import app.text.TextDirection;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

/**
 * The track based grid element that displays a feedback status.
 * <p>
 * This is a "no type" element
 * <p>
 * Thread safety: written as each item, read as the board is drawn
 */
public final class TrackFeedbackItem extends TrackBaseItem implements ItemStatusSetter {

   /**
    * Creates a new TrackFeedbackItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param layer the layer to place the item
    * @param direction the direction to compute the outgoing blocks from
    * @param source the source for this element
    * @param text the direction for the text
    */
   public TrackFeedbackItem(int column, int row, int layer, Direction direction, TrackElement source, TextDirection text) {
      // text must not be null, since writeLayer calls isHorizontal on it.
      super(column, row, layer, direction, source);

      this.text = text;
      // The status starts empty, so getStatus and writeExtras work before setStatus is called.
      status = ClearableHolder.empty();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setStatus (Signal3 signal) {
      // Null clears the status. The holder is replaced whole, so the drawing thread sees either
      // the old holder or the new one.
      status = ((signal == null) ? ClearableHolder.<Signal3>empty() : signal.getElements());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void writeLayer (XmlWriter writeXML) {
      super.writeLayer(writeXML);

      // Horizontal text is omitted; a "text" attribute appears only for other directions.
      if ( !text.isHorizontal()) {
         writeXML.attribute("text", XmlUtil.enumToLowerName(text));
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean writeExtras (XmlWriter writeXML) {
      return ControlXmlWriter.writeNamedBlock(writeXML, "feedback", getStatus());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      TrackFeedbackItem other = (TrackFeedbackItem) item;
      // RoadFeedbackItem shares this tag, but equals checks the runtime class first, so the two
      // never match. The status is compared by reference.
      return (super.isSameAs(item) && (text == other.text) && (getStatus() == other.getStatus()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      return "feedback-item";
   }

   /**
    * The feedback status referenced by this item, empty if not set
    */
   private volatile ClearableHolder<Signal3> status;

   /**
    * Retrieve the element's status value
    * @return the element's status value
    */
   public Signal3 getStatus () {
      return status.get();
   }

   /**
    * The direction for the text that is written
    * along the border of the rectangle
    */
   private final TextDirection text;

   /**
    * Retrieve the element's text value
    * @return the element's text value
    */
   public TextDirection getText () {
      return text;
   }
}
