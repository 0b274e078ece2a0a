package app.station;

import app.packet.Packet;

import java.io.IOException;

/**
 * Reads messages from an input.
 */
public interface MessageReader<M extends Packet> {

	/**
	 * Reads a message
	 * @return the message read
	 * @throws IOException on I/O error
	 */
	public M read() throws IOException;
}
