package app.xml;

/**
* An abstract handler stack
*/
public interface HandlerStack {

   /**
    * Makes the handler current, saving the one it replaces; popHandler takes the handler instance
    * to remove and returns the saved one.
    */
   void pushHandler(XmlElementHandler<?> handler);

   XmlElementHandler<?> popHandler(XmlElementHandler<?> handler);

}
