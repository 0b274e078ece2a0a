package app.elvabex;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import net.talvora.frame.FrameReader;
import net.talvora.frame.FrameWriter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Adapter for a Gbm16 station instance. */
public final class Gbm16Connection extends AbstractReadDevice<Packet> {
	private static final Logger logger = Logger.getLogger(Gbm16Connection.class.getName());

	/** Output stream. */
	private final FrameWriter writer;

	/** Input stream. */
	private final FrameReader<Packet> reader;

	/**
	 * Create connection to a GBM16 station.
	 * 
	 * @param stream character stream of port
	 * @param errorHandler for handling errors from the read and write process
	 * @param listener for receiving station events
	 */
	public Gbm16Connection(DuplexStream stream, ErrorHandler errorHandler, PacketListener<Packet> listener) {
		super("GBM16", stream, errorHandler, listener);
		writer = new FrameWriter(stream.getOutput());
		// Each frame is copied by Packet.wrap, so the reader can reuse its buffer.
		reader = new FrameReader<Packet>(stream.getInput()) {
			@Override
			public Packet parseFrame(byte[] buffer, int offset, int length) {
				return Packet.wrap(buffer, offset, length);
			}
		};
	}

	// -------------------------------------------------------------------------
	// Communication
	// -------------------------------------------------------------------------

	/**
	 * Send a packet.
	 */
	protected final synchronized void write(Packet message) throws IOException {
		writer.write(message);
	}

	/**
	 * Acknowledges packet receipt
	 * 
	 * @param packet acknowledgement to be sent
	 */
	public final synchronized void acknowledge(Packet packet) {
		// Only packets with the acknowledgement type are sent; others are logged and dropped. A
		// write failure goes to onError instead of to the caller.
		if (packet.isAck()) {
			try {
				write(packet);
			} catch (IOException ex) {
				onError(ex);
			}
		} else {
			logger.warning("Illegal acknowledgement: " + packet);
		}
	}

	/**
	 * Read a packet.
	 * 
	 * @return packet from the station
	 */
	@Override
	protected final synchronized Packet readMessage() throws IOException {
		return reader.read();
	}

	// -------------------------------------------------------------------------
	// Message Transmission
	// -------------------------------------------------------------------------

	/** Retransmission timeout. */
	private static final int RETRANSMISSION_TIMEOUT = 250;

	/** Communication aborted. */
	private static final int TOTAL_TIMEOUT = 1000;

	/**
	 * Send a packet and, for requests, wait for the corresponding acknowledgment.
	 * 
	 * @param packet request to be sent
	 * @return acknowledgment response, or null if none is expected or it timed out
	 * @throws IOException if a communication error occurs
	 */
	protected final synchronized Packet sendAndAwaitResponse(Packet packet) throws IOException {
		// Packets that are not requests, such as no-reply commands or acknowledgements, return
		// null here without any wait.
		write(packet);
		if (!packet.isRequest()) {
			return null;
		}

		// The request is resent after each 250 ms without an answer, and the method gives up 1000
		// ms after the first send. That allows about four transmissions.
		long now = System.currentTimeMillis();
		long deadline = now + TOTAL_TIMEOUT;
		long retransmission = now + RETRANSMISSION_TIMEOUT;

		while (true) {
			Packet response = readWithTimeout(retransmission);
			if (response == null) {
				if (System.currentTimeMillis() >= deadline) {
					logger.warning("Total timeout (null or nack) on request " + packet);
					return null;
				}
				// The same packet is resent with the same ID, so a late answer to an earlier copy
				// still matches.
				write(packet);
				retransmission = System.currentTimeMillis() + RETRANSMISSION_TIMEOUT;
			} else if (response.isResponseTo(packet)) {
				return response;
			} else { // An event or a wrong ack
				// Events and answers with other IDs are queued for the listener, not lost. Each
				// one restarts the retransmission timer but never moves the deadline.
				enqueue(response);
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Intermediate event before response " + response);
				}
				now = System.currentTimeMillis();
				retransmission = now + RETRANSMISSION_TIMEOUT;
				if (now >= deadline) {
					logger.warning("Total timeout (event) for request " + packet);
					return null;
				}
			}
		}
		
	}
	/**
	 * Request data - general packet request flow
	 *
	 * @param command command to request
	 * @return data received
	 * @throws IOException if a communication error occurred
	 */
	public final Packet request(Command command) throws IOException {
		// Each call takes a fresh request ID.
		Packet request = Packet.create(command);
		return sendAndAwaitResponse(request);
	}
}
