/*
 * Reads one message per call as a length prefix of one or two bytes followed by that many data
 * bytes, with no delimiter, escaping or checksum.
 */
package calnevan.protocol;

import app.station.StreamReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream based message reader for native CalneVan messages, each prefixed by its length.
 */
public final class StreamMessageReader extends StreamReader<CalnevanMessage> implements MessageReader {

	public StreamMessageReader(InputStream in) {
		super(in);
	}

	@Override
	public CalnevanMessage read() throws IOException {
		int length = readByte();
		// With the top bit set, 0x82 0x10 gives (2 << 7) | 0x10 = 272.
		if ((length & 0x80) != 0) {
			length &= 0x7f;
			length <<= 7;
			length |= (readByte() & 0x7f);
		}
		byte[] data = new byte[length];
		int read = readFully(data, 0, length);
		// A byte count that differs from the length throws instead of returning a partial message.
		if (read != length) {
			throw new IOException("Incorrect message read");
		}
		return CalnevanMessage.fromBytes(data, 0, read);
	}
}
