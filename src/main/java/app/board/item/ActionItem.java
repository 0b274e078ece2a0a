package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.TrainSection;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlWriter;

/**
 * The grid element that references an action section in the model.
 *
 * This is a "no type" element
 *
 * Thread safety: written as each item, read as the board is drawn
 */
public final class ActionItem extends GridItem {

   /**
    * The action section referenced by this item, empty if not set
    */
   private volatile ClearableHolder<TrainSection> action = ClearableHolder.empty();

   /**
    * Creates a new ActionItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param gridWidth the number of grid units to cover across
    * @param gridHeight the number of grid units to cover down
    */
   public ActionItem (int column, int row, int gridWidth, int gridHeight) {
      super(column, row, gridWidth, gridHeight);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean writeExtras (XmlWriter writeXML) {
      // The child element is named "action". writeNamedBlock reports whether anything was written,
      // but BoardItem.write does not use that result.
      return ControlXmlWriter.writeNamedBlock(writeXML, "action", getAction());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      ActionItem other = (ActionItem) item;
      // Sections compare by identity, so two items pointing at equal but distinct section objects
      // do not match. Through equals, the cast is safe because the runtime class is checked first.
      return (super.isSameAs(item) && (getAction() == other.getAction()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      return "action-item";
   }

   /**
    * Retrieve the element's action value
    * @return the element's action value
    */
   public TrainSection getAction () {
      return action.get();
   }

   /**
    * Set the element's action value
    * @param section the new action value
    */
   public void setAction(TrainSection section) {
      // Null clears the reference by storing the empty holder. The volatile field is replaced as a
      // whole, so a drawing thread sees either the old holder or the new one.
      action = ((section == null) ? ClearableHolder.<TrainSection>empty() : section.getElements());
   }
}
