/*
 * Collects the route items of an items element into a TrainRoute2. Each block, blocks or station
 * child goes to one shared BlockParser3, which is pushed and then given the child's attributes.
 * When that child finishes, its RouteItem is built and appended, and buildItems wraps all the
 * items in document order.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.layout.model2.RouteItem;
import app.layout.model2.TrainRoute2;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/// Parser for [TrainRoute2] values
public final class ItemsParser extends BaseElementParser<TrainRoute2> {

	/// Parser for child items
	private final BlockParser3 blockParser;

	/// Collected child results
	private final ArrayBuilder<RouteItem> blocks;

	private String tagName;


	@SuppressWarnings("null")
	public ItemsParser(ParseContext context) {
		super(context);
		blockParser = new BlockParser3(context);
		blocks = ArrayBuilder.create();
	}

	@Override
	public String registryKey() {
		return "items";
	}

	@Override
	public void startChildElement(String element, Attributes meta) throws SAXException {
		if ("block".equals(element) || "blocks".equals(element) || "station".equals(element)) {
			// The handler is pushed before readAttributes so that the child's own nested elements
			// reach the block parser.
			context.pushHandler(blockParser);
			blockParser.readAttributes(element, meta);

		} else
			unexpectedChild(element);
	}

	@Override
	public void clear() {
		tagName = registryKey();
		blocks.clear();
	}

	@Override
	public void endElement(String element, CharSequence text) throws SAXException {
		closeIfMatches(element);
	}

	@Override
	public String tagName() {
		return tagName;
	}

	@Override
	public void begin(Attributes meta) throws SAXException {
		readCount(registryKey(), meta);
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		if (child == blockParser) {
			// The item is built right away because the next sibling's readAttributes resets the
			// same block parser.
			RouteItem block = blockParser.buildBlock();
			blocks.add(block);
		}
		super.childFinished(child);
	}

	public TrainRoute2 buildItems() {
		return TrainRoute2.of(blocks.build());
	}

	@Override
	public TrainRoute2 result() {
		return buildItems();
	}

	public void readCount(String element, Attributes meta) throws SAXException {
		// count only presizes the builder, and a missing count gives 0.
		int count = XmlUtil.intAttribute(element, meta, "count", 0);
		tagName   = element;

		blocks.reset(count);
	}

}
