/*
 * Receives SAX events and forwards them to the XmlElementHandler now in charge. That handler is
 * held in current, and the handlers it displaced are saved on a stack. A start tag seen with no
 * current handler is looked up in the registry by qualified name, and the match becomes current.
 * Otherwise the current handler gets startChildElement and may push a child handler. Character
 * data collects in one buffer that is handed to the current handler at each end tag.
 */
package app.xml;

import app.collect.immutable.ArrayStack;
import app.collect.immutable.MapFactory;
import app.collect.immutable.SimpleStack;

import java.util.Map;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Specialized handler that tracks the current element handler and moves handlers up and down a
 * stack: handlers are registered into the registry by tag name, and are pushed and popped from
 * this stack.
 * 
 *
 */
public class XmlDocumentHandler extends DefaultHandler implements HandlerStack {

  private static final Logger logger = Logger.getLogger(XmlDocumentHandler.class.getName());

  private XmlElementHandler<?> current;

  private final SimpleStack<XmlElementHandler<?>> stack;

  private final Map<String, XmlElementHandler<?>> registry;

  /**
   * The buffer is cleared at every startElement, so it holds only the text since the latest start
   * tag. For <a>x<b>y</b>z</a>, endElement for a receives "yz".
   */
  private final StringBuilder text = new StringBuilder(128);

  public XmlDocumentHandler() {
    this.stack = ArrayStack.create();
    this.registry = MapFactory.newHashMap();
  }

  @Override
  public final void characters(char[] ch, int start, int length) {
    text.append(ch, start, length);
  }

  @Override
  public XmlElementHandler<?> popHandler(XmlElementHandler<?> handler) {
    // The argument is ignored, and the most recently saved handler is restored. An empty stack
    // leaves current null, so the next start tag goes back to registry lookup.
    XmlElementHandler<?> result = stack.isEmpty() ? null : stack.pop();
    current = result;
    return result;
  }

  @Override
  public final void endElement(String uri, String localName, String name) throws SAXException {
    if (current != null) {
      current.endElement(name, text);
    }
  }

  @Override
  public void pushHandler(XmlElementHandler<?> hand) {
    // Saves the outgoing handler so popHandler can restore it.
    if (current != null) {
      stack.push(current);
    }
    current = hand;
  }

  protected void unknownElement(String qName, Attributes attributes) throws SAXException {
  }

  public XmlElementHandler<?> lookup(String key) {
    return registry.get(key);
  }

  public void register(String selector, XmlElementHandler<?> handler) {
    // A second handler registered under the same key replaces the first.
    registry.put(selector, handler);
  }

  public void registerHandler(XmlElementHandler<?> handler) {
    register(handler.registryKey(), handler);
  }

  @Override
  public void startDocument() {
    // Resets the handler state so one instance can parse another document. The registry is kept.
    current = null;
    stack.clear();
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {

    text.setLength(0);

    XmlElementHandler<?> handler;

    if (current != null) {
      current.startChildElement(qName, attributes);
    } else if ((handler = lookup(qName)) != null) {
      pushHandler(handler);
      handler.begin(attributes);
    } else {
      // By default an unregistered top-level element is silently ignored. A subclass can override
      // unknownElement to reject it.
      unknownElement(qName, attributes);
    }
  }

}
