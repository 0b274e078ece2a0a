package driver.v4;

import app.packet.Packet;
import app.text.TextEncoding;
import app.xml.XmlNode;

/**
 * XML messages of the DSI protocol.
 */
public final class DsiMessage extends Packet {
	
	/** The character set used in the messages. */
	public static final TextEncoding CHARSET = TextEncoding.LATIN1;
	
	/** Parsed document, <code>null</code> if not a document. */
	private final XmlNode node;
	
	private DsiMessage(byte[] data, XmlNode node) {
		super(data);
		this.node = node;
	}

	/**
	 * Creates a message from the text. The node of such a message is <code>null</code>.
	 * @param xml the XML message string
	 * @return the DSI message
	 */
	public static DsiMessage fromString(String xml) {
		byte[] data = CHARSET.encode(xml);
		return new DsiMessage(data, null);
	}

	/**
	 * Creates a message from the bytes.
	 * @param message the message data
	 * @param off the offset of the message in the data
	 * @param len the length of the message
	 * @param node the parsed document, or <code>null</code>
	 * @return the DSI message
	 */
	public static DsiMessage fromBytes(byte[] message, int off, int len, XmlNode node) {
		byte[] data = new byte[len];
		for(int i = 0; i < len; i++)
			data[i] = message[off + i];
		return new DsiMessage(data, node);
	}
	
	/**
	 * Returns the content node.
	 * @return the parsed (XML) document, or <code>null</code>.
	 */
	public XmlNode getNode() {
		return node;
	}
	
	/**
	 * Returns the message text.
	 * @return the message text.
	 */
	public String getText() {
		return decodeString(0, getSize(), DsiMessage.CHARSET);
	}
	
	/**
	 * Checks if this is a response message.
	 * @return <code>true</code> for a response.
	 */
	public boolean isResponse() {
		// A text-only message without a parsed node never counts as a response.
		return node != null ? "Response".equals(node.getName()) : false;
	}
	
	@Override
	public String describe(String message, int maxLen) {
		return super.describe(message, maxLen);
	}
	
	@Override
	public String toString() {
		return describe("DSI", 0);
	}
}
