/*
 * Handles each lane or lanes child by pushing the shared LaneListParser onto the context and
 * opening it with the child's tag. When that parser finishes, its lane set is appended, in
 * document order, to the group's builder. The element's own tag can vary: begin uses "items",
 * while parseGroupAttributes accepts any tag and also passes "count" to the builder.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.layout.model2.CarRoute2;
import app.layout.model2.CarRoute3;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a group of "lane" or "lanes" children into a CarRoute3, one CarRoute2 per child.
 */
public final class LaneGroupParser extends
		BaseElementParser<CarRoute3> {

	private final LaneListParser laneParser;

	private final ArrayBuilder<CarRoute2> lanes;

	/**
	 * Set by parseGroupAttributes and reset to "items" by clear. tagName returns it.
	 */
	private String tagName;

	public LaneGroupParser(final ParseContext context) {
		super(context);
		laneParser = new LaneListParser(context);
		lanes = ArrayBuilder.create();
	}

	@Override
	public String registryKey() {
		return "items";
	}

	@Override
	public void startChildElement(String tag, Attributes attributes)
			throws SAXException {
		if ("lane".equals(tag) || "lanes".equals(tag)) {
			// The child is pushed directly and opened with its real tag, because LaneListParser
			// reads "lane" and "lanes" differently.
			context.pushHandler(laneParser);
			laneParser.open(tag, attributes);
			return;
		}
		unexpectedChild(tag);
	}

	@Override
	public void clear() {
		tagName = registryKey();
		lanes.clear();
	}

	@Override
	public void endElement(String tag, CharSequence text)
			throws SAXException {
		closeIfMatches(tag);
	}

	@Override
	public String tagName() {
		return tagName;
	}

	@Override
	public void begin(Attributes attributes) throws SAXException {
		parseGroupAttributes(registryKey(), attributes);
	}

	@Override
	public void childFinished(XmlElementHandler<?> handler)
			throws SAXException {
		// Only results from the lane parser are collected, and each one adds exactly one
		// CarRoute2.
		if (handler == laneParser) {
			lanes.add(laneParser.buildLaneSet());
		}
		super.childFinished(handler);
	}

	@Override
	public CarRoute3 result() {
		return buildGroup();
	}

	public CarRoute3 buildGroup() {
		return CarRoute3.of(lanes.build());
	}

	public void parseGroupAttributes(String tag, Attributes attributes)
			throws SAXException {
		final int count = XmlUtil.intAttribute(tag, attributes, "count", 0);
		this.tagName = tag;
		lanes.reset(count);
	}
}
