/*
 * Reads fixed-size frames from the station and turns each into an incoming BusMessage; the frame
 * size given at construction picks the layout.
 */
package app.station.slx;

import app.io.PrefetchInputStream;
import app.station.StreamReader;

import java.io.EOFException;
import java.io.IOException;

/**
 * Converts input stream into SLX bus messages.
 */
public class BusMessageReader extends StreamReader<BusMessage> {
	private final byte[] buffer;

	public BusMessageReader(PrefetchInputStream input, int frameSize) {
		super(input);
		buffer = new byte[frameSize];
	}

	@Override
	public BusMessage read() throws IOException {
		// Read the packet.
		int length = readFully(buffer, 0, buffer.length); 
		// A short read throws rather than yielding a partial frame.
		if (length != buffer.length) {
			throw new EOFException("Could not read enough data");
		}
		int bus;
		int addr;
		int data;
		if (length > 2) {
			// Extended SX packet.
            bus = buffer[0] & 0x7F;
            addr = buffer[1] & 0x7F;
            data = buffer[2];
		} else {
            // Two-byte frames carry bus 0 or 1 in the top bit of the first byte and the address in
            // its low seven bits.
            bus = (buffer[0] >>> 7) & 1;
            addr = buffer[0] & 0x7F;
            data = buffer[1];
		}

        return BusMessage.createReadMessage(bus, addr, data & 0xFF);
	}
}
