package driver.v4;

import app.station.StreamReader;
import app.io.PrefetchInputStream;
import app.collect.immutable.ByteCodec;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads text encoded messages from the stream of the HSI-88.
 */
public final class HsiMessageReader extends StreamReader<HsiMessage> {
	/** The logger for logging. */
	private static final Logger LOGGER = Logger.getLogger(HsiMessageReader.class.getName());
	
	/** Buffer for a single message. */
	private final byte[] buffer = new byte[1024];
	
	/**
	 * Creates a message reader.
	 * @param in the stream
	 */
	public HsiMessageReader(PrefetchInputStream in) {
		super(in);
	}
	
	private void logExcess(int len) throws IOException {
		// Reads the rest up to the CR; bytes beyond the expected length are logged as extra.
		int max = readUntilCr(len);
		if (max > len && LOGGER.isLoggable(Level.WARNING)) {
			max = Math.min(max, buffer.length);
			LOGGER.warning(ByteCodec.hexStringJoined(buffer, 0, len, "Message: ", " ")
					+ ByteCodec.hexStringJoined(buffer, len, max, ", Extra: ", " "));
		}
	}
	
	private int readUntilCr(int idx) throws IOException {
		int ch;
		while ((ch = readByte()) != '\r') {
			// Bytes past the buffer end are counted but not stored, so the return value can exceed
			// the buffer length.
			if (idx < buffer.length)
				buffer[idx] = (byte) ch;
			idx++;
		}
		return idx;
	}

	@Override
	public HsiMessage read() throws IOException {
		int idx = 0;
		int ch;
		// read first char
		if ((ch = readByte()) == '\r') {
			LOGGER.config("Start with CR in reading message");
			return null;
		}
		buffer[idx++] = (byte) ch;
		// determine type
		switch (ch) {
		case 'i':
		case 'm':
			// next byte is the number of modules, three bytes each
			int b = readByte();
			buffer[idx++] = (byte) b;
			idx += readFully(buffer, idx, b * 3);
			logExcess(idx);
			break;
		case 's':
			// message len is fixed
			ch = readByte();
			buffer[idx++] = (byte) ch;
			logExcess(idx);
			break;
		case 't':
			ch = readByte();
			buffer[idx++] = (byte) ch;
			logExcess(idx);
			break;
		case 'V':
		case 'v':
			// version as plain text up to the CR
			idx = readUntilCr(1);
			if (idx > buffer.length) {
				LOGGER.warning("Version longer than buffer can hold: " + idx);
				idx = buffer.length;
			}
			break;
		default:
			idx = readUntilCr(1);
			if (LOGGER.isLoggable(Level.CONFIG)) {
				idx = Math.min(idx, buffer.length);
				LOGGER.config(ByteCodec.hexStringJoined(buffer, 0, idx, "Unknown message: ", " "));
			}
			return null; // ignore unknown messages
		}
		return idx > 0 ? HsiMessage.slice(buffer, 0, idx) : null;
	}

}
