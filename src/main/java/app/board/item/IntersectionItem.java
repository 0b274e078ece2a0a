package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Turnout;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlWriter;

/**
 * The grid element allows one turnout to be displayed on a map.
 *
 * Thread safety: written as each item, read as the board is drawn
 */
public final class IntersectionItem extends GridItem {

   /**
    * Creates a new IntersectionItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param gridWidth the number of grid units to cover across
    * @param gridHeight the number of grid units to cover down
    */
   public IntersectionItem(int column, int row, int gridWidth, int gridHeight) {
      super(column, row, gridWidth, gridHeight);
   }

   {
      // This runs after super(...) and before the constructor body, so the holder is never null
      // once the item is built.
      intersection = ClearableHolder.empty();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean writeExtras (XmlWriter writeXML) {
      return ControlXmlWriter.writeNamedBlock(writeXML, "intersection", getIntersection());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      IntersectionItem other = (IntersectionItem) item;
      // Turnouts compare by identity, on top of the parent's position checks.
      return (super.isSameAs(item) && (getIntersection() == other.getIntersection()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      return "intersection-item";
   }

   /**
    * The turnout reference, empty if it has not been set
    */
   private volatile ClearableHolder<Turnout> intersection;

   /**
    * Retrieve the element's intersection value
    * @return the element's intersection value
    */
   public Turnout getIntersection () {
      return intersection.get();
   }

   /**
    * Set the element's intersection value
    * @param turnout the new intersection value
    */
   public void setIntersection(Turnout turnout) {
      // Null clears the reference with the empty holder. The holder is swapped whole, so a drawing
      // thread sees either the old holder or the new one.
      intersection = ((turnout == null) ? ClearableHolder.<Turnout>empty() : turnout.getElements());
   }
}
