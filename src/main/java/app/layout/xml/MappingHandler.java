/*
 * Reads one "mapping" element into a RouteOutputSet built from the accessory parsed from its
 * attributes, an active flag, a description and a list of output indexes. begin reads the
 * attributes and seeds the outputs either from a single "output" attribute or from an empty list
 * sized by "count". Child "description" elements then replace the description, and each "output"
 * element appends one index. setElementType supplies the class that begin passes to
 * parseAccessory, so it affects only mappings begun after it is called.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteOutputSet;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class MappingHandler extends BaseElementParser<RouteOutputSet> {

	private ObjectType mapping;
	private ArrayBuilder<RouteOutput> outputs;
	private Class<? extends ObjectType> elementType;
	private boolean active;
	private String description;
	private Phase state = Phase.NONE;
	
	private static enum Phase {
		NONE, DESCRIPTION, OUTPUT
	}
	
	public MappingHandler(ParseContext context) {
		super(context);
		this.outputs = ArrayBuilder.createWithCapacity(4);
	}

	@Override
	public void startChildElement(String localName, Attributes atts) throws SAXException {
		// Only one text child is open at a time. A child met outside NONE, or an unknown child
		// tag, goes to unexpectedChild.
		switch (state) {
		case NONE:
			Phase next;
			if ("description".equals(localName)) {
				next = Phase.DESCRIPTION;
			} else if ("output".equals(localName)) {
				next = Phase.OUTPUT;
			} else {
				break;
			}
			state = next;
			return;
		default:
			break;
		}
		unexpectedChild(localName);
	}

	@Override
	public void clear() {
		mapping = null;
		active = true;
		description = "";
		outputs.clear();
	}

	@Override
	public void endElement(String tagName, CharSequence content) throws SAXException {
		switch (state) {
		case NONE:
			closeIfMatches(tagName);
			return;
		case DESCRIPTION:
			description = XmlUtil.toText(tagName, content);
			break;
		case OUTPUT:
			int index = XmlUtil.parseInt(tagName, content);
			outputs.add(RouteOutput.fromIndex(index));
			break;
		}
		state = Phase.NONE;
	}

	@Override
	public String tagName() {
		return "mapping";
	}
	
	@Override
	public void begin(Attributes atts) throws SAXException {
		String element = tagName();
		this.mapping = parseAccessory(elementType, element, atts);
		this.active = XmlUtil.optionalBoolean(element, atts, "active", true);
		this.description = "";
		// -1 marks the attribute as absent. Any value of 0 or more becomes the only output:
		// output="3" gives a single output for index 3.
		int output = XmlUtil.intAttribute(element, atts, "output", -1);
		if (output >= 0) {
			outputs.clear();
			outputs.add(RouteOutput.fromIndex(output));
		} else {
			int count = XmlUtil.intAttribute(element, atts, "count", 0);
			outputs.reset(count);
		}
		state = Phase.NONE;
	}
	
	@Override
	public RouteOutputSet result() {
		return createMapping();
	}

	public RouteOutputSet createMapping() {
		return new RouteOutputSet(mapping, active, description, outputs.build());
	}

	public void setElementType(Class<? extends ObjectType> elementType) {
		this.elementType = elementType;
	}
}
