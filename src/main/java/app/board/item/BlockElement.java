package app.board.item;

import app.layout.model2.SortableObject;
import app.xml.XmlWriter;

/**
 * The interface for the items displayed in a map cell.
 * 
 * Thread safety: no constraints imposed
 */
public interface BlockElement {

   /**
    * Retrieve the model block for this element
    * @return the element's block value, may be null
    */
   public SortableObject getBlock ();

   /**
    * Write the XML output for this element to the file
    * @param writeXML the XML writer for output
    */
   public void writeBody (XmlWriter writeXML);

   /**
    * Retrieve the element's type name for XML output
    * @return the element's typename field
    */
   public String typeName ();
}
