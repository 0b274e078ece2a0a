package app.station;

import app.packet.Packet;

import java.io.IOException;

/**
 * The abstraction of a packet receiver
 */
public interface MessageSink {

	/**
	 * Outputs a packet to the attached output stream
	 * @param packet The data to be encoded
	 */
	void write(Packet packet) throws IOException;
}
