package app.board.item;

import app.text.TextDirection;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

/**
 * The track based grid element for a block with an optional text direction.
 * <p>
 * This is a "no type" element
 * <p>
 * Thread safety: constant
 */
public final class BlockItem extends TrackBaseItem {

   /**
    * Creates a new BlockItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param layer the layer to place the item
    * @param direction the direction to compute the outgoing blocks from
    * @param source the source for this element
    * @param text the direction for the text
    */
   public BlockItem(int column, int row, int layer, Direction direction, TrackElement source, TextDirection text) {
      super(column, row, layer, direction, source);

      // text must not be null, since writeLayer calls isHorizontal on it.
      this.text = text;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void writeLayer (XmlWriter writeXML) {
      super.writeLayer(writeXML);

      // Only non-horizontal text directions are written.
      if ( !text.isHorizontal()) {
         writeXML.attribute("text", XmlUtil.enumToLowerName(text));
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      BlockItem other = (BlockItem) item;
      // The text direction is the only field added to the parent's checks of position, direction
      // and source.
      return (super.isSameAs(item) && (text == other.text));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      // Unlike the feedback and signal items, this item writes no child elements.
      return "block-item";
   }

   /**
    * The direction for the text that is written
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
