package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.ShiftTableControl;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlWriter;

/**
 * The grid element allows one shift table to be displayed on
 * a map.
 *
 * Thread safety: written as each item, read as the board is drawn
 */
public final class ShiftTableItem extends GridItem {

   /**
    * Creates a new ShiftTableItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param gridWidth the number of grid units to cover across
    * @param gridHeight the number of grid units to cover down
    * @param direction the control's direction
    */
   public ShiftTableItem(int column, int row, int gridWidth, int gridHeight, Direction direction) {
      super(column, row, gridWidth, gridHeight);
      this.direction = direction;
   }

   {
      // This runs after super(...) and before the constructor body, so the holder is set before
      // direction is assigned and before any outside call.
      shiftTable = ClearableHolder.empty();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void writeLayer (XmlWriter writeXML) {
      super.writeLayer(writeXML);
      // A direction that is not valid is not written at all.
      if (getDirection().isValid()) {
         writeXML.attribute("direction", direction.getSymbol());
      }
   }

   /**
    * The direction the symbol is facing
    */
   private final Direction direction;

   /**
    * Retrieve the item's direction value
    * @return the item's direction value
    */
   public Direction getDirection () {
      return direction;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean writeExtras (XmlWriter writeXML) {
      // The shift table element is written before anything the parent class adds. The |= keeps the
      // result true if either part wrote something.
      boolean any = ControlXmlWriter.writeNamedAccessory(writeXML, getShiftTable());
      any |= super.writeExtras(writeXML);
      return any;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      ShiftTableItem other = (ShiftTableItem) item;
      // Direction must be the same constant, and the shift table must be the very same object;
      // content is not compared.
      return (super.isSameAs(item) && (direction == other.direction) && (getShiftTable() == other.getShiftTable()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      return "shift-table-item";
   }

   /**
    * The shift table reference, empty if it has not been set
    */
   private volatile ClearableHolder<Block> shiftTable;

   /**
    * Retrieve the element's shift table value
    * @return the element's shift table value
    */
   public ShiftTableControl getShiftTable () {
      // Only setShiftTable stores a non-empty holder, always from a ShiftTableControl, and this
      // cast relies on that.
      return (ShiftTableControl) shiftTable.get();
   }

   /**
    * Set the element's shift table value
    * @param block the new shift table value
    */
   public void setShiftTable(ShiftTableControl block) {
      // Null resets the field to the empty holder. The volatile field is swapped whole for the
      // drawing thread.
      shiftTable = ((block == null) ? ClearableHolder.<Block>empty() : block.getElements());
   }
}
