package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.LengthUnit;
import app.layout.model2.FeedbackOffset;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.FeedbackType;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for a feedback element with its offsets.
 */
public final class FeedbackParser2 extends BaseElementParser<FeedbackOffsets> {

	/**
	 * The parsed offsets.
	 */
	private final ArrayBuilder<FeedbackOffset> offsets;

	/**
	 * The unit of measurements.
	 */
	private LengthUnit scale;

	/**
	 * Creates a new feedback parser.
	 *
	 * @param context the parsing context
	 */
	public FeedbackParser2(ParseContext context) {
		super(context);
		offsets = ArrayBuilder.createWithCapacity(4);
	}

	/**
	 * Creates a single feedback offset object based on an offset XML element.
	 *
	 * @param tagName    the name of the XML element
	 * @param attributes the SAX attributes of the element
	 * @return the parsed feedback offset
	 * @throws SAXException if an parsing error occurred
	 */
	private FeedbackOffset parseOffset(String tagName, Attributes attributes)
			throws SAXException {
		// Type defaults to OTHER, and front and rear default to 0, all in the unit of the
		// enclosing feedback element.
		FeedbackType type = XmlUtil.enumAttributeOrDefault(tagName, attributes,
				"type", FeedbackType.OTHER);
		float front = scale.transform(XmlUtil.floatAttribute(tagName,
				attributes, "front", 0f));
		float rear = scale.transform(XmlUtil.floatAttribute(tagName,
				attributes, "rear", 0f));
		return FeedbackOffset.of(type, front, rear);
	}

	@Override
	public void startChildElement(String localName, Attributes attributes)
			throws SAXException {
		// Only offset children are accepted; each one is appended in document order.
		if ("offset".equals(localName)) {
			FeedbackOffset newOffset = parseOffset(localName, attributes);
			offsets.add(newOffset);
		} else {
			unexpectedChild(localName);
		}
	}

	@Override
	public void clear() {
		offsets.clear();
	}

	@Override
	public void endElement(String localName, CharSequence content)
			throws SAXException {
		closeIfMatches(localName);
	}

	@Override
	public String tagName() {
		return "feedback";
	}

	@Override
	public void begin(Attributes attrs) throws SAXException {
		String tagName = tagName();
		// count only presizes the offset list; the unit read below applies to every offset.
		int size = XmlUtil.intAttribute(tagName, attrs, "count", 0);
		offsets.reset(size);
		scale = getDefaultUnit(tagName, attrs);
	}

	/**
	 * Returns the parsed feedback offsets.
	 *
	 * @return the parsed feedback offsets
	 */
	public FeedbackOffsets buildOffsets() {
		return FeedbackOffsets.ofList(offsets.build());
	}

	@Override
	public FeedbackOffsets result() {
		return buildOffsets();
	}
}
