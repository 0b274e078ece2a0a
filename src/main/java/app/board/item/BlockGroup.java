package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.SortableObject;
import app.layout.model2.Locomotive4;
import app.xml.XmlWriter;

/**
 * The grouping for the model structure
 *
 * Thread safety: constant
 *
 * @see TrackElement
 */
public final class BlockGroup implements TrackElement {

   /**
    * Creates a new BlockGroup instance
    * @param block the block to reference
    */
   public BlockGroup (Locomotive4 block) {
      // A null block becomes the empty holder, so currentBlock never has to check the holder for
      // null.
      this.block = ((block == null) ? ClearableHolder.<Locomotive4>empty() : block.getElements());
   }

   /**
    * The holder of the referenced block, empty if there is none
    */
   private final ClearableHolder<Locomotive4> block;

   /**
    * Determines if the two block are in the same group (block)
    * @param other the other object to check for equality
    * @return true if the other object matches this one
    */
   public final boolean sameGroup (BlockGroup other) {
      // Holders compare by identity. Two groups are the same only when they share the very same
      // holder object, not merely equal blocks.
      return (block == other.block);
   }

   /**
    * Retrieve the block
    * @return the block value, may be null
    */
   public Locomotive4 currentBlock () {
      return block.get();
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public Locomotive4 getBlock () {
      return currentBlock();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean equals (Object o) {
      // Matches only exact BlockGroup instances; the rest is decided by sameGroup.
      return ((this == o) || (o != null) && BlockGroup.class == o.getClass() && sameGroup((BlockGroup) o));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode () {
      // Equal groups share one holder object, so they always hash alike.
      return (block.hashCode());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString () {
      return ("BlockGroup: " + currentBlock());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      return ("block");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void writeBody (XmlWriter writeXML) {
      SortableObject currentBlock = currentBlock();

      writeXML.startTag(typeName());
      // A group without a block writes the tag with no name attribute.
      if (currentBlock != null) {
         writeXML.attribute("name", currentBlock.getName());
      }
      writeXML.closeStartTag();
   }
}
