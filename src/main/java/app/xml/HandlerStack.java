package app.xml;

/**
* An abstract handler stack
*/
public interface HandlerStack {

   /**
    * Adds a handler; popHandler takes the handler instance to remove.
    */
   XmlElementHandler<?> pushHandler(XmlElementHandler<?> handler);

   void popHandler(XmlElementHandler<?> handler);

}
