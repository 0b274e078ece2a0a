package app.cache2;

import app.station.DuplexStream;
import driver.v4.FeedbackSet;
import app.collect.immutable.ByteCodec;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Feedback channel for the S88 modules. */
public final class S88Connection extends BaseUconConnection {
    private static final Logger LOG16 = Logger.getLogger(S88Connection.class.getName());

    private final FeedbackSet config;
	
    private volatile int lastFeedbackCounter;

    public S88Connection(DuplexStream stream, S88Factory source) {
        // 250 ms per read, so each request waits up to 1000 ms in total.
        super(stream, source, 250, DeviceType.S88MASTER);
        this.config = source.getState();
        // -1 means no counter has been seen yet, so the first event is never taken as a gap.
        this.lastFeedbackCounter = -1;
    }
	
	@Override
	public void close() throws IOException {
		// Listening is switched off while the stream is still open.
		try {
			setListening(false);
		} finally {
			super.close();
		}
	}
	
	@Override
	protected void onResponse(Packet p) {
		switch (p.getResponseOpcode()) {
			case EVENT_FEEDBACKS:
				handleFeedbackEvent(p);
				break;
			case GET_FEEDBACKS: 
				handleFeedbacks(p);
				break;
			case GET_CONFIG_MASTER: {
				parseModuleConfig(p);
				// The parsed set is only logged here; it is discarded.
				break;
			}
			default:
				LOG16.fine("Unknow event: " + p);
				break;
		}
	}
	
	@Override
	protected void initializeDevices() throws IOException {
		// Config comes first. Listening starts before the full read, so changes made after that
		// snapshot arrive as events.
		loadConfig();
		setListening(true);
		requestFeedbacks();
	}
	
	// --------------------
	// Listening to the responses.
	// --------------------
	
	/**
	 * Handles a feedback event: the changed feedback records, followed by
	 * the event counter.
	 */
	private void handleFeedbackEvent(Packet p) {
		int len = p.getSize();
		// The length includes the header, so this needs at least 3 bytes in total.
		if (len < 3) {
			if (LOG16.isLoggable(Level.WARNING)) {
				LOG16.warning("Feedback message too short " + p);
			}		
			return;
		}
		int r0 = p.getHeaderLength();
		int nextIndex = parseFeedbackRecords(p, r0);
		// The byte after the records is the event counter. If it is missing, no gap check runs.
		if (nextIndex < len) {
			int currentCounter = p.unsignedByte(nextIndex);
			checkFeedbackCounter(currentCounter);
		}
	}

	/**
	 * Requests the current state of all feedbacks.
	 */
	public void requestFeedbacks() throws IOException {
		Packet reply = sendCommand(Opcode.GET_FEEDBACKS);
		if (reply != null) {
			handleFeedbacks(reply);
		}
	}
	
	private void setListening(boolean on) throws IOException {
		// Listening uses flag 2 with firmware 2.0 or later, 1 with older firmware and with no
		// version known, and 0 to stop.
		int edgeFlag = on ? (supportsFeature(2, 0) ? 2: 1) : 0;
		if (sendCommandOk(Opcode.LISTEN, edgeFlag)) {
			if (on) {
				LOG16.config("Start listening for S88 events");
			} else {
				LOG16.config("Stop listening for S88 events");
			}
		}
	}
	
	// --------------------
	// S88 module configuration
	// --------------------

	/** Sends the current board config to the bus device. */
	private void sendModuleConfig(FeedbackSet config) throws IOException {
		int enabled1, enabled2, enabled3;
		if (config.isEmpty()) {
			enabled1 = getCapacity();
			enabled2 = 0;
			enabled3 = 0;
		} else {
			enabled1 = config.getFeedback(0);
			enabled2 = config.getFeedback(1);
			enabled3 = config.getFeedback(2);
		}
		// The three counts follow two fixed bytes and precede five zero bytes.
		boolean ok = sendCommandOk(Opcode.SET_CONFIG_MASTER, 
				0xAA, 0x55, enabled1, enabled2, enabled3,
				0x00, 0x00, 0x00, 0x00, 0x00);
		if (ok) {
			if (LOG16.isLoggable(Level.CONFIG)) {
				LOG16.config("Set S88 modules: " +
						"I="  + enabled1 +
						", II=" + enabled2 +
						", III=" + enabled3);
			}
		}
	}
	
	/**
	 * Parses the record count and the (module, port, status) records.
	 * 
	 * @return index of the record to parse further
	 */
	private int parseFeedbackRecords(Packet p, int recordsIndex) {
		int len = p.getSize();
		int c = recordsIndex;
		int count = p.unsignedByte(c++);
		// Every record is 3 bytes and the whole block must fit. Otherwise len is returned, which
		// skips the counter check.
		if (c + 3 * count > len) {
			if (LOG16.isLoggable(Level.WARNING)) {
				LOG16.warning("Illegal record count (" + count + ") in feedback event " + p);
			}
			return len;
		}
		for (int i = 0; i < count; i++) {
			int module = p.unsignedByte(c++);
			int port   = p.unsignedByte(c++);
			int status = p.unsignedByte(c++);
			// Port counts 16 per module, starting at module 1, e.g. module 2, port 3 gives 19.
			// Module 0 gives a negative number.
			int N = 16 * (module - 1) + port;
			setRouteActive(N, status != 0);
			if (LOG16.isLoggable(Level.FINER)) {
			    LOG16.finer("Feedback module=" + module +
			                ", port="   + port +
			                ", status=" + status);
			}
		}
		return c;
	}
	
	/**
	 * The feedbacks command reports the current feedback state for every S88 module.
	 * 
	 * @param p  feedbacks packet
	 */
	private void handleFeedbacks(Packet p) {
		int len = p.getSize();
		if (len < 3) {
			if (LOG16.isLoggable(Level.WARNING)) {
				LOG16.warning("Feedbacks message too short " + p);
			}
			return;
		}
		int c = p.getHeaderLength(); 
		int count = p.unsignedByte(c++);
		// Each record is module, status high byte, status low byte.
		if (c + count * 3 > p.getSize()) {
			if (LOG16.isLoggable(Level.WARNING)) {
				LOG16.warning("Illegal record count (" + count + ") in feedbacks " + p);
			}
			return;
		}
		for (int i = 0; i < count; i++) {
			int module = p.unsignedByte(c++);
			// For example, bytes 0x80 and 0x01 give status 0x8001.
			int status = p.unsignedByte(c++) << 8;
			      status |= p.unsignedByte(c++);
			setAddressDefault(module, status);
			if (LOG16.isLoggable(Level.FINER)) {
				LOG16.finer(ByteCodec.binaryString(status, 16,
						"Feedback (" + module + ") : "));
			}
		}
	}
	
	/** 
	 * Each feedback event carries an event counter that is incremented with every
	 * event (modulo 256). If the received counter is not the expected one, events were
	 * missed; this is logged and all feedbacks are requested again.
	 * 
	 * @param counterBits  feedback counter taken out of the feedback event.
	 */
	private void checkFeedbackCounter(int counterBits) {
		int lastNumber = lastFeedbackCounter;
		// The counter is stored before the check, so a gap triggers only one re-read.
		lastFeedbackCounter = counterBits;
		
		if (lastNumber >= 0) {
			// Wraps 255 to 0.
			int expectedNum = (lastNumber + 1) % 0x100;
			if (expectedNum != counterBits) {
				if (LOG16.isLoggable(Level.CONFIG)) {
					LOG16.config("Expected " + expectedNum + 
					     " for feedback event counter" +
					     ", but actual was " + counterBits);
				}
				// Re-read all feedbacks after missed events
				try {
					requestFeedbacks();
				} catch (IOException ex) {
					// onResponse cannot throw, so an IO failure goes to handleError.
					reportIoError(ex);
				}
			}
		}
	}
	
	// --------------------
	// Read general response
	// --------------------
	
	private void loadConfig() throws IOException {
		FeedbackSet config = this.config;
		// The device is asked only when no config is held locally. A non-empty device config is
		// kept and nothing is sent.
		if (config.isEmpty()) {
			Packet reply = sendRequest(Packet.forOpcode(Opcode.GET_CONFIG_MASTER));
			if (reply != null) {
				FeedbackSet oldSet = parseModuleConfig(reply);
				boolean readOk = oldSet != null && !oldSet.isEmpty();
				if (readOk) {
					if (LOG16.isLoggable(Level.CONFIG)) {
						LOG16.config("Use config in S88-Master: " + oldSet);
					}
					return;
				}
			}
		}
		// Reached when a local config exists or the device gave none. An empty local config then
		// sends the module count.
		sendModuleConfig(config);
	}
	
	private FeedbackSet parseModuleConfig(Packet p) {
		// Fewer than 3 data bytes gives null, which loadConfig treats as no config.
		if (p.getSize2() < 3) {
			LOG16.warning("Response on GetConfig too small");
			return null;
		}
		int enabled1 = p.getDataByte(0);
		int enabled2 = p.getDataByte(1);
		int enabled3 = p.getDataByte(2);
		
		if (LOG16.isLoggable(Level.CONFIG)) {
			LOG16.config("Get S88 modules: " +
					"I="  + enabled1 +
					", II=" + enabled2 +
					", III=" + enabled3);
		}
		return FeedbackSet.pack(enabled1, enabled2, enabled3);
	}
}
