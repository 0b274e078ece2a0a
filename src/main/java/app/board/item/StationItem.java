package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Accessory;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlWriter;

/**
 * The grid element allows an accessory to be displayed on a map.
 *
 * Thread safety: written as each item, read as the board is drawn
 */
public final class StationItem extends GridItem {

   /**
    * Creates a new StationItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param gridWidth the number of grid units to cover across
    * @param gridHeight the number of grid units to cover down
    */
   public StationItem (int column, int row, int gridWidth, int gridHeight) {
      super(column, row, gridWidth, gridHeight);
   }

   {
      // This runs after super(...) and before the empty constructor body, so the field is never
      // null once the item is built.
      station = ClearableHolder.empty();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean writeExtras (XmlWriter writeXML) {
      return ControlXmlWriter.writeNamedBlock(writeXML, "station", getStation());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      StationItem other = (StationItem) item;
      // Stations compare by identity, on top of the parent's position checks.
      return (super.isSameAs(item) && (getStation() == other.getStation()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      return "station-item";
   }

   /**
    * The station reference, empty if it has not been set
    */
   private volatile ClearableHolder<Accessory> station;

   /**
    * Retrieve the element's station value
    * @return the element's station value
    */
   public Accessory getStation () {
      return station.get();
   }

   /**
    * Set the element's station value
    * @param accessory the new station value
    */
   public void setStation(Accessory accessory) {
      // Null clears the reference with the empty holder. The volatile field is swapped whole for
      // the drawing thread.
      station = ((accessory == null) ? ClearableHolder.<Accessory>empty() : accessory.getElements());
   }
}
