package app.layout.xml;

import app.collect.immutable.ArrayStack;
import app.collect.immutable.SimpleStack;
import app.xml.AbstractXmlHandler;
import app.xml.HandlerStack;
import app.xml.XmlErrors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML parser for possibly nested tags. The parser is setup with a base tag name
 * and treats any tags below the base tag as unknown tags.
 * 
 * @param <T> the result type
 */
public final class NestedTagParser<T>
		extends AbstractXmlHandler<T, HandlerStack> {

	/**
	 * The stack of currently open tags.
	 */
	private final SimpleStack<String> tagStack;

	/**
	 * The name of the main XML element.
	 */
	private String tagName;

	/**
	 * Creates a new parser with specified start tag.
	 * 
	 * @param startTag the name of the start tag
	 * @param context the parse context
	 */
	public NestedTagParser(String startTag, HandlerStack context) {
		super(context);
		tagName = startTag;
		tagStack = ArrayStack.create();
	}

	@Override
	public T result() {
		// Nested content is only skipped, so there is never a result.
		return null;
	}

	@Override
	public void startChildElement(String localName, Attributes attrs) {
		// Every nested tag is pushed whatever its name, so unknown content is passed over.
		tagStack.push(localName);
	}

	@Override
	public void clear() {
		tagStack.clear();
	}

	@Override
	public void endElement(String localName, CharSequence content)
			throws SAXException {
		// Each end tag must match the most recent open tag; control returns to the parent once the
		// base tag itself closes.
		if (localName.equals(tagStack.poll())) {
			if (tagStack.isEmpty()) {
				returnToParent();
			}
		} else {
			throw XmlErrors.missingRequiredTag(localName);
		}
	}

	@Override
	public String tagName() {
		return tagName;
	}

	@Override
	public void begin(Attributes attrs) throws SAXException {
		super.begin(attrs);
		// An empty main tag name could never match an end tag, so begin refuses it.
		if (isUnnamed()) {
			throw new SAXException("No main tag specified");
		}
		tagStack.push(tagName);
	}

	/**
	 * Restarts this parser with the given tag as the only open tag.
	 * 
	 * @param name the name of the tag to open
	 * @param attrs the SAX attributes of the element
	 */
	public void restart(String name, Attributes attrs) {
		// The attributes are not used; only the given tag stays open.
		tagStack.clear();
		tagStack.push(name);
	}

	/**
	 * Tells if this parser is operating without main tag name.
	 * 
	 * @return {@code true} if the main tag has no name; {@code false} if some
	 *         name has been specified
	 */
	public boolean isUnnamed() {
		return tagName.length() == 0;
	}

}
