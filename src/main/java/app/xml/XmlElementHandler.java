package app.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for an xml element. Notification can be made of sub-elements, text, and element ends,
 * and this object can then parse and process these events
 *
 * @param <T> class of resulting value
 */
public interface XmlElementHandler<T> {

  /**
   * If handlers are to be 'discoverable' then the entries in the XML file that get to these handlers
   * use this key value.
   * 
   * @return the key that identifies the handler's xml elements
   */
  public String registryKey();

  /**
   * Called to get the value for an element after it has been read and parsed.
   * 
   * @return the parsed xml value
   */
  public T result();

  /**
   * Reset the thing to having just been created.
   */
  public void clear();

  /**
   * Report the start of a child element of the current element: the handler should take account of
   * this ie if it is familiar with XML elements that can occur inside this element.
   * 
   * @param name the name of the child
   * @param attributes the associated attributes
   * @throws SAXException if the element it not valid in the context
   */
  public void startChildElement(String name, Attributes attributes) throws SAXException;

  /**
   * Called to report that the current child of this handler has finished, allowing this instance to
   * process any child-specific stuff associated with the child element
   * 
   * @param childHandler the handler of the finished child
   * @throws SAXException if the child's value is not valid in the context
   */
  public void childFinished(XmlElementHandler<?> childHandler) throws SAXException;

  /**
   * Handles the current element finishing, when its value should be read (if it is one with a
   * contained value, and supported by whatever parser is being used), and the owner of the thing
   * should deal with it.
   * 
   * @param name the name of the element being closed
   * @param text the text associated with the element, if it is a container element
   * @throws SAXException if something in the value is illegal
   */
  public void endElement(String name, CharSequence text) throws SAXException;

  /**
   * Report the name of the tag handled by this handler.
   * 
   * The value must not be null, or a NullPointerException will be thrown.
   * 
   * @return name
   */
  public String tagName();

  /**
   * Handles the start of processing of the element, allowing handler any specific stuff associated
   * with the current element.
   * 
   * @param atts the attributes of the element
   * @throws SAXException if an attribute is not valid
   */
  public void begin(Attributes atts) throws SAXException;

}
