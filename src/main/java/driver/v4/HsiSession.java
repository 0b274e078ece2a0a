package driver.v4;

import app.station.AbstractController;
import app.station.DuplexStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The session with a HSI-88 feedback module.
 */
public final class HsiSession extends AbstractController {
	/** For logging information or errors of the session. */
	private static final Logger LOGGER = Logger.getLogger(HsiSession.class.getName());
	
	/** The set of feedback modules connected. */
	private final FeedbackSet feedbacks;
	/** The communication. */
	private final HsiChannel connection;
	/** The total number of modules reported by the HSI. */
	private volatile int moduleCount;

	/**
	 * Creates a session with a HSI feedback module.
	 * @param conn the communication stream
	 * @param factory the factory
	 */
	public HsiSession(DuplexStream conn, HsiSessionFactory factory) {
		super(factory);
		this.feedbacks = factory.getState();
		// Sends are spaced at least 50 ms apart; messages read outside a request go to
		// handleEvent.
		this.connection = new HsiChannel(conn, factory.getCallback(), this::handleEvent, 50);
	}
	
	private int readModuleCount(HsiMessage msg) {
		// Byte 1 of a config message is the module count the HSI reports, 0 to 255; it is also
		// kept in moduleCount.
		int count = moduleCount = msg.unsignedByte(1);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Total module count=" + moduleCount);
		}
		return count;
	}
	
	private void handleEvent(HsiMessage msg) {
		HsiMessageType type = msg.getType();
		switch (type) {
		case CONFIG:
			LOGGER.fine("Config via event");
			readModuleCount(msg);
			break;
		case VERSION:
			LOGGER.fine("Version via event");
			readVersion(msg);
			break;
		case INPUT:
		case MODULES:
			// Feedback data is dropped while feedback is disabled.
			if (hasFeedbacks()) {
				applyFeedback(msg);
			}
			break;
		default:
			if (LOGGER.isLoggable(Level.INFO)) {
				LOGGER.info("Unknown message: " + msg);
			}
			break;
		}
	}

	private void applyFeedback(HsiMessage msg) {
		int len = msg.getSize();
		int n = msg.unsignedByte(1);
		// Each module takes three bytes after the type and count bytes, e.g. n = 2 needs at least
		// 8 bytes.
		if (len < 2 + 3 * n) {
			LOGGER.warning("Feedback message to small: " + msg);
			return;
		}
		// At most as many modules as configured are applied, even if the HSI reports more.
		n = Math.min(n, this.feedbacks.getTotal());
		int off = 2;
		for(int m = 0; m < n; m++) {
			int mod = msg.unsignedByte(off++);
			// Each entry is a module number followed by a 16-bit vector, high byte first.
			int vec = msg.unsignedByte(off++) << 8 | msg.unsignedByte(off++);
			setAddressDefault(mod, vec);
		}
		LOGGER.finer("Feedbacks processed");
	}

	/**
	 * Reads the HSI version from the pure text message.
	 * @param msg the version message
	 */
	private void readVersion(HsiMessage msg) {
		String version = msg.getText();
		sendDeviceData(version);
		if (LOGGER.isLoggable(Level.CONFIG)) {
			LOGGER.config("HSI-S88 version: " + version);
		}
	}
	
	private boolean configure() throws IOException {
		// The first three bytes of the feedback set are sent as the config values, one byte each.
		int g1 = this.feedbacks.getFeedback(0);
		int g2 = this.feedbacks.getFeedback(1);
		int g3 = this.feedbacks.getFeedback(2);
		HsiMessage response = connection.sendAndWait(HsiMessage.ofTypeAndValues(HsiMessageType.CONFIG, g1, g2, g3));
		if (response != null) {
			int expectBus1 = this.feedbacks.getTotal();
			int countBus1 = readModuleCount(response);
			// Configuration succeeds only if the reported count equals the sum of the configured
			// counts.
			if (expectBus1 == countBus1) {
				return true;
			}
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.warning(countBus1 + " modules received, while " + expectBus1 + " sent.");
			}
		}
		return false;
	}
	
	/**
	 * Requests the version of the HSI.
	 * @throws IOException on communication error
	 */
	private void requestVersion() throws IOException {
		HsiMessage response = connection.request(HsiMessageType.VERSION);
		if (response != null) {
			readVersion(response);
		}
	}

	@Override
	protected void releaseHardware() throws IOException {
		connection.close();
	}
	
	@Override
	public void onStart() throws IOException {
		setProgress(0);
		// The read and event threads start here, before the first request waits for its reply;
		// releaseHardware (on close) stops them.
		connection.flushInput();
		connection.wakeUp();
		setProgress(20);
		requestVersion();
		setProgress(40);
		if (hasFeedbacks()) {
			// A failed configuration is retried once after 500 ms; the session becomes ready even
			// if both attempts fail.
			if (!configure()) {
				reportError(500);
				setProgress(70);
				if (configure()) {
					LOGGER.config("Initalization in two steps");
				} else {
					LOGGER.warning("Could not initialize");
				}
			}
		}
		setProgress(100);
		setProgress(-1);
	}

	@Override
	public void checkFeedbackModule(int sensorDeviceId) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Check feedback module " + sensorDeviceId);
		}
	}
	
}
