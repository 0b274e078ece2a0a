package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.Decoder;
import app.layout.model2.SoundType;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

/**
 * The grid element that references a sound in the model.
 * <p>
 * This is a "no type" element
 * <p>
 * Thread safety: written as each item, read as the board is drawn
 */
public final class SoundItem extends GridItem {

   /**
    * Creates a new SoundItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param gridWidth the number of grid units to cover across
    * @param gridHeight the number of grid units to cover down
    * @param soundSource the kind of sound for this element
    */
   public SoundItem(int column, int row, int gridWidth, int gridHeight, SoundType soundSource) {
      super(column, row, gridWidth, gridHeight);

      this.soundSource = soundSource;
      // The sound starts empty, so getSound and writeExtras work before setSound is first called.
      sound = ClearableHolder.empty();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void writeLayer (XmlWriter writeXML) {
      super.writeLayer(writeXML);
      writeXML.attribute("type", XmlUtil.enumToLowerName(soundSource));
   }

   /**
    * The sound reference in the model, empty until set
    */
   private volatile ClearableHolder<Block> sound;

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean writeExtras (XmlWriter writeXML) {
      return ControlXmlWriter.writeNamedBlock(writeXML, "sound", getSound());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      SoundItem other = (SoundItem) item;
      // Both the sound source kind and the sound reference must match; the reference is compared
      // by identity.
      return (super.isSameAs(item) && (soundSource == other.soundSource) && (getSound() == other.getSound()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      return "sound-item";
   }

   /**
    * Retrieve the element's sound value
    * @return the element's sound value
    */
   public Decoder getSound () {
      // Only setSound stores a non-empty holder, always from a Decoder, which keeps this cast
      // valid.
      return (Decoder) sound.get();
   }

   /**
    * The value indicates what kind of sound this element represents
    */
   private final SoundType soundSource;

   /**
    * Retrieve the item's sound source value
    * @return the item's sound source value
    */
   public SoundType getSoundSource () {
      return soundSource;
   }

   /**
    * Set the element's sound value
    * @param decoder the new sound value
    */
   public void setSound(Decoder decoder) {
      // Null resets the field to the empty holder. The volatile field is swapped whole, so a
      // drawing thread sees the old holder or the new one.
      sound = ((decoder == null) ? ClearableHolder.<Block>empty() : decoder.getElements());
   }
}
