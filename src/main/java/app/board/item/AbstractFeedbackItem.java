package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;
import app.layout.model2.Signal3;
import app.layout.xml.ControlXmlWriter;
import app.text.TextDirection;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

/**
 * The base class for grid elements that display a feedback status for a track source.
 * <p>
 * This is a "no type" element
 * <p>
 * Thread safety: written as each item, read as the board is drawn
 */
public abstract class AbstractFeedbackItem extends GridItem implements TrackItemSource {

   /**
    * Creates a new AbstractFeedbackItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param gridWidth the number of grid units to cover across
    * @param gridHeight the number of grid units to cover down
    * @param source the source for this element
    * @param text the direction for the text
    */
   public AbstractFeedbackItem(int column, int row, int gridWidth, int gridHeight, TrackElement source, TextDirection text) {
      super(column, row, gridWidth, gridHeight);

      this.source = source;
      this.text = text;
      // The status starts empty, so getStatus works before setStatus is first called.
      status = ClearableHolder.empty();
   }

   /**
    * Set the feedback status
    * @param signal the new status, may be null to clear it
    */
   public void setStatus (Signal3 signal) {
      // Null clears the status with the empty holder. The field is swapped whole for the drawing
      // thread.
      status = ((signal == null) ? ClearableHolder.<Signal3>empty() : signal.getElements());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void writeLayer (XmlWriter writeXML) {
      super.writeLayer(writeXML);

      // Unlike TrackFeedbackItem and RoadFeedbackItem, this writes the text direction always,
      // horizontal included, so text must not be null.
      writeXML.attribute("text", XmlUtil.enumToLowerName(text));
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
      AbstractFeedbackItem other = (AbstractFeedbackItem) item;
      // The source may be null and is compared through Comparisons.equalObjects. The status is
      // matched by identity.
      return (super.isSameAs(item) && Comparisons.equalObjects(source, other.source) && (text == other.text) && (getStatus() == other.getStatus()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ItemKind getKind () {
      // This reports TRACK even though the class extends GridItem. It is not final, unlike in
      // TrackBaseItem, so subclasses may override it.
      return ItemKind.TRACK;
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
    * along the border of the box
    */
   private final TextDirection text;

   /**
    * Retrieve the element's text value
    * @return the element's text value
    */
   public TextDirection getText () {
      return text;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public TrackElement getSource () {
      return source;
   }

   /**
    * The source for this element, may be null
    */
   private final TrackElement source;

}
