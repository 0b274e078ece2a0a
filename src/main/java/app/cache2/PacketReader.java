/*
 * Reads one frame as a two-byte big-endian length followed by that many bytes and wraps them as a
 * Packet, whose first byte is the opcode.
 */
package app.cache2;

import app.station.StreamReader;
import app.io.PrefetchInputStream;

import java.io.IOException;

/** Reads one frame from the connection. */
public final class PacketReader extends StreamReader<Packet> {

	public PacketReader(PrefetchInputStream stream) {
		super(stream);
	}

	@Override
	public Packet read() throws IOException {
		int len   = readShortBigEndian();
		// A length of zero gives an empty array, and Packet then takes UNKNOWN as its opcode.
		byte[] b = new byte[len];
		readFully(b, 0, len);
		return new Packet(b);
	}
}
