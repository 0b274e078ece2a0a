package app.station.slx;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Driver for the Extended Brarevan protocol.
 *
 * A bus change is sent as 0xfe, followed by the bus number. Written addresses are bitwise ORed with 0x80.
 */
public final class ExtendedSlxPort extends AbstractReadDevice<BusMessage> {
	private static final Logger logger = Logger.getLogger(ExtendedSlxPort.class.getName());

	
	private final BusMessageReader reader;
	
	private final int protocolVersion;
	
	private final int busMask;

	/** Current bus address. */
	private int currentBus = -1;

	public ExtendedSlxPort(DuplexStream stream, ErrorHandler errorHandler,
			PacketListener<BusMessage> listener, int protocolVersion) {
		super("Extended SLX", stream, errorHandler, listener);
		this.protocolVersion = protocolVersion;
		// Versions above 2 allow four buses (mask 3) and 3-byte frames. Older ones allow two buses
		// and 2-byte frames.
		this.busMask = protocolVersion > 2 ? 3 : 1;
		this.reader = new BusMessageReader(stream.getInput(), protocolVersion <= 2 ? 2 : 3);
	}

	// -------------------------------------------------------------------------
	// Bus selection
	// -------------------------------------------------------------------------

	/**
	 * Record the bus if it changed.
	 * 
	 * @param bus the bus to be activated
	 * @return flag if the bus was switched
	 */
	private synchronized boolean selectBus(int bus) {
		boolean switched = false;
		if (currentBus != bus) {
			currentBus = bus;
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Changed to bus " + bus);
			}
			switched = true;
		}
		return switched;
	}
	
	// -------------------------------------------------------------------------
	// Communication
	// -------------------------------------------------------------------------

	/** 
	 * Write a value and wait for the station's response.
	 * 
	 * @return response message or null if read times out
	 */
	public final BusMessage request(int bus, int addr, int value) throws IOException {
		BusMessage request = BusMessage.createSetMessage(bus, addr, value);
		return sendRequest(request);
	}

	protected final synchronized BusMessage sendRequest(BusMessage request) throws IOException {
		sendMessage(request);
		// One 1000 ms deadline covers the whole exchange, however many unrelated messages arrive
		// before the answer.
		long timeout = System.currentTimeMillis() + 1000;
		BusMessage response = readWithTimeout(timeout);
		while (response != null && isDifferent(request, response)) {
			// Feedback message will be returned ahead of the read response.
			enqueue(response);
			// Traffic on control address 0x7E is queued but not logged.
			if (logger.isLoggable(Level.FINE) && response.getAddress() != 0x7E) {
				logger.fine("Intermediate event: " + response);
			}
			response = readWithTimeout(timeout);
		}
		if (response == null) {
			logger.warning("Timeout on request: " + request);
			return null;
		} else {
			return response;
		}
	}

	/** Check whether a response belongs to another bus or address than the request. */
	private boolean isDifferent(BusMessage request, BusMessage response) {
		if (response == null) {
			return false;
		} else {
			return !request.isSameAddress(response);
		}
	}

	/**
	 * Writes a value.
	 */
	public final void write(int bus, int addr, int value) throws IOException {
		BusMessage message = BusMessage.createSetMessage(bus, addr, value);
		sendMessage(message);
	}

	/**
	 * Send a message, preceded by a bus change if required.
	 * 
	 * @param message message to be sent
	 * @throws IOException if a communication error occurs
	 */
	protected final synchronized void sendMessage(BusMessage message) throws IOException {
		// Version 1 never sends bus switches. A write to 0x7E selects the bus named by its value,
		// so only the local record changes, with no 0xFE prefix. A read of 0x7E leaves the bus as
		// it is.
		if (protocolVersion > 1) {
			int address = message.getAddress();
			if (address == 0x7E) {
				if (message.isWrite()) {
					int bus = getBusIndex(message);
					selectBus(bus);
				}
			} else {
				int bus = message.getBus();
				// 0xFE and the bus number go out only when the bus differs from the last one
				// recorded.
				if (selectBus(bus)) {
					output.write(0xFE);
					output.write(bus & busMask);
				}
			}
		}
		super.writeMessage(message);
	}

	/**
	 * Extract bus index from the message.
	 */
	private int getBusIndex(BusMessage msg) {
		int value = msg.getValue();
		return value & busMask;
	}

	/**
	 * Read a value from the station.
	 * 
	 * @throws IOException if a communication error occurs
	 */
	public final synchronized BusMessage readValue(int bus, int addr) throws IOException {
		BusMessage msg = BusMessage.createRequestMessage(bus, addr);
		return sendRequest(msg);
	}
	// -------------------------------------------------------------------------
	// Input
	// -------------------------------------------------------------------------

	/**
	 * Attempts to read an SLX packet from the station.
	 * 
	 * @return packet received or null if could not read one.
	 * @throws IOException if a communication error occurs
	 */
	@Override
	protected final synchronized BusMessage readMessage() throws IOException {
		BusMessage message = reader.read();
		// A message on 0x7E reports the station's bus, so the record follows it and the next send
		// to another bus emits a switch. A short read throws instead of returning null.
		if (protocolVersion > 1 && message.getAddress() == 0x7E) {
			selectBus(getBusIndex(message));
		}
		return message;
	}
}
