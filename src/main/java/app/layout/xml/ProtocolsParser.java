/*
 * Collects the text of each protocol child as a Protocol enum constant, in document order, and
 * returns them as an immutable list built from that buffer.
 */
package app.layout.xml;

import app.station.Protocol;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ProtocolsParser extends BaseElementParser<ImmutableList<Protocol>> {

	private final ArrayBuilder<Protocol> protocols;

	public ProtocolsParser(ParseContext context) {
		super(context);

		this.protocols = ArrayBuilder.createWithCapacity(4);
	}

	@Override
	public void startChildElement(String element, Attributes atts) throws SAXException {
		// Only the element name is checked here; the protocol value is read when its element
		// closes.
		if (!"protocol".equals(element)) {
			unexpectedChild(element);
		}
	}

	@Override
	public void clear() {
		// Emptying the builder lets a following protocols element start with no entries.
		this.protocols.clear();
	}

	@Override
	public void endElement(String element, CharSequence value) throws SAXException {
		// The closing protocols tag ends the handler; the closing tag of each protocol child adds
		// one entry.
		if (tagName().equals(element)) {
			closeIfMatches(element);

		} else if ("protocol".equals(element)) {
			final Protocol protocol = XmlUtil.parseEnum(Protocol.class, element, value);
			protocols.add(protocol);

		}
	}

	@Override
	public String tagName() {
		return "protocols";
	}

	@Override
	public ImmutableList<Protocol> result() {
		return getProtocols();
	}

	public ImmutableList<Protocol> getProtocols() {
		return protocols.build();
	}

}
