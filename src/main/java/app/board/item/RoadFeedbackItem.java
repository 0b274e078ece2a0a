package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Signal3;
import app.layout.xml.ControlXmlWriter;
import app.text.TextDirection;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

/**
 * The road based grid element that displays a feedback status
 *
 * This is a "no type" element
 *
 * Thread safety: as the base class
 */
public final class RoadFeedbackItem extends RoadItem implements ItemStatusSetter {

   /**
    * Creates a new RoadFeedbackItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param layer the layer to place the item
    * @param direction the direction to compute outgoing blocks from
    * @param source the source for this element
    * @param text the direction for the text
    */
   public RoadFeedbackItem (int column, int row, int layer, Direction direction, ItemHandle source, TextDirection text) {
      // text must not be null, since writeLayer calls isHorizontal on it.
      super(column, row, layer, direction, source);

      this.text = text;
      // The status starts empty, so getStatus works before setStatus is first called.
      status = ClearableHolder.empty();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setStatus (Signal3 signal) {
      status = ((signal == null) ? ClearableHolder.<Signal3>empty() : signal.getElements());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void writeLayer (XmlWriter writeXML) {
      super.writeLayer(writeXML);

      // Horizontal text is left out of the output; only other directions produce a "text"
      // attribute.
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
      RoadFeedbackItem other = (RoadFeedbackItem) item;
      // Sharing the "feedback-item" tag with TrackFeedbackItem does not make the two equal,
      // because equals compares runtime classes before this runs. Status compares by identity.
      return (super.isSameAs(item) && (text == other.text) && (getStatus() == other.getStatus()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      // TrackFeedbackItem uses the same tag; the road and track variants differ in getKind, not in
      // the XML name.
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
