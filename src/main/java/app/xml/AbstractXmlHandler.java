package app.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Slightly more concrete implementation of xml handler: does the stack management and imposes
 * structure that may not be ideal for all subclasses, e.g. those that expect text, as opposed to
 * sub-elements
 *
 */
public abstract class AbstractXmlHandler<T,P extends HandlerStack>  implements XmlElementHandler<T> {

  protected final P context;

  public AbstractXmlHandler(P context) {
    this.context = context;
  }

  @Override
  public String registryKey() {
    return tagName();
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    // Resets state so a registered handler can be reused for each occurrence of its element.
    clear();
  }

  @Override
  public void childFinished(XmlElementHandler<?> child) throws SAXException {
    // By default the child is only cleared. An override must read child.result() before calling
    // this.
    child.clear();
  }

  protected void closeIfMatches(String tag) throws SAXException {
    if (this.tagName().equals(tag)) {
      returnToParent();
    }
  }

  protected void unexpectedChild(String tag) throws SAXException {
    throw XmlErrors.unexpectedSubtag(tagName(), tag);
  }

  public final void returnToParent() throws SAXException {
    // Makes the enclosing handler current again and returns it. At the top level it returns null,
    // and no parent is told.
    XmlElementHandler<?> parent = context.popHandler(this);
    if (parent != null) {
      parent.childFinished(this);
    }
  }

  protected void enterChild(XmlElementHandler<?> handler, Attributes attributes) throws SAXException {
    // Saves the current handler and makes the child current before begin, so nested events go to
    // the child.
    context.pushHandler(handler);
    handler.begin(attributes);
  }

}
