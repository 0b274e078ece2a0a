package app.station;

import app.packet.Packet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connector for a data transmitter to a physical connection
 */

public final class StreamWriter implements MessageSink {

	private static final Logger logger = Logger.getLogger(StreamWriter.class.getName());

	/**
	 * The output
	 */
	private final OutputStream out;

	/**
	 * Construction
	 * @param out The output to a physical channel
	 */
	public StreamWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes a packet to the attached output stream
	 * @param packet The data to be encoded
	 */
	@Override
	public void write(Packet packet) throws IOException {
		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest("Writing: "+packet);
		}
		// Building the toString text is guarded by the FINEST check above.
		packet.writeTo(out);
		// Flushing after every packet sends it at once instead of leaving it in a buffer until
		// later writes.
		out.flush();
	}
}
