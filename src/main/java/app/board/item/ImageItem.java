package app.board.item;

import app.io.PathName;
import app.xml.XmlWriter;

/**
 * The grid element that displays an image file.
 * <p>
 * This is a "no type" element
 * <p>
 * Thread safety: written as each item, read as the board is drawn
 */
public final class ImageItem extends GridItem {

   /**
    * Creates a new ImageItem instance
    * @param column the column to place the item
    * @param row the row to place the item
    * @param gridWidth the number of grid units to cover across
    * @param gridHeight the number of grid units to cover down
    * @param direction the direction of the image
    */
   public ImageItem(int column, int row, int gridWidth, int gridHeight, Direction direction) {
      super(column, row, gridWidth, gridHeight);

      this.direction = direction;
      // image starts as PathName.EMPTY, not null, because writeExtras and isSameAs call methods on
      // it.
      image = PathName.EMPTY;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void writeLayer (XmlWriter writeXML) {
      super.writeLayer(writeXML);

      // An invalid direction is left out of the output.
      if (getDirection().isValid()) {
         writeXML.attribute("direction", direction.getSymbol());
      }
   }

   /**
    * The direction the symbol is facing
    */
   private final Direction direction;

   /**
    * Retrieve the element's direction value
    * @return the element's direction value
    */
   public Direction getDirection () {
      return direction;
   }

   /**
    * If true, keep the aspects ratio of the image when it is scaled to fix the rectangle that it is displayed in
    */
   private volatile boolean keepAspectRatio;

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean writeExtras (XmlWriter writeXML) {
      PathName localImage = getImage();
      // The image element is always written, even with no file, so this method always returns
      // true.
      writeXML.startTag("image");
      if (localImage.isEmpty() == false) {
         writeXML.attribute("file", localImage.getName());
      }
      // This attribute is written on every item, including when it is false.
      writeXML.attributeBoolean("keep-aspect-ratio", keepAspectRatio);
      writeXML.closeEmptyTag();
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isSameAs (BoardItem item) {
      ImageItem other = (ImageItem) item;
      // Unlike the model references elsewhere, the image path is compared by value with equals.
      return (super.isSameAs(item) && (direction == other.direction) && image.equals(other.image) && (keepAspectRatio == other.keepAspectRatio));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String typeName () {
      return "image-item";
   }

   /**
    * The pathname of the image file
    */
   private volatile PathName image;

   /**
    * Retrieve the image pathname
    * @return the image pathname, reference may be the empty constant
    */
   public PathName getImage () {
      return image;
   }

   /**
    * Retrieve the element's keep-aspect-ratio value
    * @return the element's keep-aspect-ratio value
    */
   public boolean isKeepAspectRatio () {
      return keepAspectRatio;
   }

   /**
    * Set the element's keep-aspect-ratio value
    * @param keepAspectRatio the new keep-aspect-ratio value
    */
   public void setKeepAspectRatio(boolean keepAspectRatio) {
      this.keepAspectRatio = keepAspectRatio;
   }

   /**
    * Set the image pathname reference
    * @param imageFilePathName the image pathname, reference may be the empty constant
    */
   public void setImage (PathName imageFilePathName) {
      // The path must not be null, because writeExtras and isSameAs call methods on it.
      // PathName.EMPTY clears the image.
      image = imageFilePathName;
   }
}
