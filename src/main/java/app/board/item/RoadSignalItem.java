package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.Junction;
import app.layout.model2.SignalType;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

/**
 * The road based grid element that represents one signal.
 * <p>
 * Thread safety: written as each item, read as the board is drawn
 */
public final class RoadSignalItem extends RoadItem implements SignalListener {

   /**
    * Creates a new RoadSignalItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param layer the layer to place the item
    * @param direction the direction to compute outgoing blocks from
    * @param source the source for this element
    * @param signalType the signal display format
    */
   public RoadSignalItem(int column, int row, int layer, Direction direction, ItemHandle source, SignalType signalType) {
      super(column, row, layer, direction, source);

      this.signalType = signalType;
      // The signal starts empty, so getSignal works before setSignal is called.
      signal = ClearableHolder.empty();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setSignal (Junction signal) {
      // The holder is typed by Block but is only filled from a Junction, which keeps the cast in
      // getSignal valid. Null resets it to empty.
      this.signal = ((signal == null) ? ClearableHolder.<Block>empty() : signal.getElements());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void writeLayer (XmlWriter writeXML) {
      super.writeLayer(writeXML);

      // Unlike the text direction in other items, the signal type is written on every item.
      writeXML.attribute("type", XmlUtil.enumToLowerName(signalType));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean writeExtras (XmlWriter writeXML) {
      return ControlXmlWriter.writeNamedBlock(writeXML, "signal", getSignal());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      RoadSignalItem other = (RoadSignalItem) item;
      // The signal must be the very same object, and the signal type the same constant.
      return (super.isSameAs(item) && (signalType == other.signalType) && (getSignal() == other.getSignal()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      // TrackSignalItem uses the same tag; the two classes differ in getKind and never compare
      // equal.
      return "signal-item";
   }

   /**
    * The signal referenced by this item, empty if not set
    */
   private volatile ClearableHolder<Block> signal;

   /**
    * Retrieve the element's signal value
    * @return the element's signal value
    */
   public Junction getSignal () {
      return (Junction) signal.get();
   }

   /**
    * The type that determines how the aspect is to be displayed
    */
   private final SignalType signalType;

   /**
    * Retrieve the type of the signal that this item represents
    * @return the element's signal type
    */
   public SignalType getSignalType () {
      return signalType;
   }
}
