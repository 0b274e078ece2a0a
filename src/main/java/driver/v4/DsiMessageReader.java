package driver.v4;

import app.station.StreamReader;
import app.io.ByteSliceInputStream;
import app.io.PrefetchInputStream;
import app.xml.XmlDocumentParser;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads text encoded messages from the stream.
 */
public final class DsiMessageReader extends StreamReader<DsiMessage> {
	/** The logger for the messages. */
	private static final Logger LOGGER = Logger.getLogger(DsiMessageReader.class.getName());
	
	/** The temporary buffer for a single message, will grow if necessary. */
	private byte[] buffer = new byte[4096];
	
	/** The source for reading the message document. */
	private final InputSource inputSource = new InputSource();

	/** The content handler parsing the document. */
	private final XmlDocumentParser handler;

	/** The XML parser for the document structure. */
	private final XMLReader xmlReader;

	/**
	 * Creates the message reader.
	 * @param in the input stream
	 * @param xmlReader the XML parser instance, may be <code>null</code>
	 */
	public DsiMessageReader(PrefetchInputStream in, XMLReader xmlReader) {
		super(in);
		// The parser decodes the bytes with the same character set that messages are encoded with.
		this.inputSource.setEncoding(DsiMessage.CHARSET.getName());
		this.handler = new XmlDocumentParser();
		this.xmlReader = xmlReader;
		if (this.xmlReader != null) {
			// One handler is reused for every message; its root after a parse is taken as the node
			// of that message.
			this.xmlReader.setContentHandler(this.handler);
		}
	}
	
	public static DsiMessageReader create(PrefetchInputStream in) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// received messages must not load external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException | SAXException e) {
			LOGGER.log(Level.FINE, "XML parser feature not supported", e);
		}
		// If no parser can be created, xmlReader stays null and messages are still read but never
		// parsed.
		XMLReader xmlReader = null;
		try {
			xmlReader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return new DsiMessageReader(in, xmlReader);
	}
	
	@Override
	public DsiMessage read() throws IOException {
		int ch = readByte();
		// skip line ends before the message
		while (ch == '\n' || ch == '\r') {
			// Keeps skipping only while bytes are already available, so a trailing line end does
			// not block waiting for the next message; -1 then means no message.
			ch = available() > 0 ? readByte() : -1;
		}
		if (ch < 0)
			return null;
		// first char of message
		this.buffer[0] = (byte) ch;
		int len = 1;
		ch = readByte();
		while (ch != '\n' && ch != '\r') {
			// The buffer doubles when full, e.g. 4096 to 8192 bytes, and the larger buffer is kept
			// for later messages.
			if (len >= buffer.length) {
				int newSize = 2 * buffer.length;
				byte[] newBuf = new byte[newSize];
				System.arraycopy(this.buffer, 0, newBuf, 0, len);
				this.buffer = newBuf;
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.fine("Input buffer resized to " + newSize + "bytes");
				}
			}
			this.buffer[len++] = (byte) ch;
			ch = readByte();
		}
		// skip possible second character of EOL sequence
		if (available() > 0) {
			// With mark support a following CR or LF is consumed and anything else is put back;
			// without it, the byte after a CR is consumed unchecked, as in a CR LF pair.
			if (in.markSupported()) {
				in.mark(1);
				ch = readByte();
				if (ch != '\n' && ch != '\r') {
					in.reset();
				}
			} else if (ch == '\r'){
				readByte();
			}
		}
		// parse XML message
		if (xmlReader != null) try {
			// Parses only the first len bytes; the rest of the buffer may still hold an earlier,
			// longer message.
			inputSource.setByteStream(ByteSliceInputStream.wrap(this.buffer, 0, len));
			xmlReader.parse(this.inputSource);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// The bytes are copied into the message, so the buffer can be reused for the next read.
		return DsiMessage.fromBytes(this.buffer, 0, len, handler.getRoot());
	}

}
