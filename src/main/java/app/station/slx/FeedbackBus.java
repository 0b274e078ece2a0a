/*
 * Drives a station's accessory and feedback buses through one ExtendedSlxPort; the bus states come
 * from the superclass. Writes go out directly or, while automatic feedback is on, wait for the
 * station's echo, and both paths record the value in the bus state. Events, whether unsolicited or
 * read back, flow through dispatchFeedback into handleChannelChange. Automatic feedback is
 * switched on once initialization finishes and off when the queue is cleared.
 */
package app.station.slx;

import app.control.feedback.FeedbackController;
import app.control.feedback.SxBusState;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.RouteView;
import app.station.DuplexStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FeedbackBus extends FeedbackController {
	private static final Logger logger = Logger.getLogger(FeedbackBus.class.getName());
	
	private final int primaryChannel;
	private final int secondaryChannel;
	
	private final ExtendedSlxPort feedbackPort;
	
	private volatile boolean feedbackEnabled;
	
	protected FeedbackBus(DuplexStream stream, BusConfig config,
			int firstShortAddress, int maxLongAddress, int... channelSizes) {
		super(config, firstShortAddress, maxLongAddress, channelSizes);

		primaryChannel = config.getAccessoryBus();
		secondaryChannel = config.getFeedbackBus();

		// getBusCount() serves as the port's protocol version: above 1 enables bus switching, and
		// above 2 selects three-byte frames and a two-bit bus mask.
		feedbackPort = new ExtendedSlxPort(stream, config.getCallback(),
				this::dispatchFeedback, getBusCount());
	}

	private boolean isFeedbackEnabled() {
		return feedbackEnabled;
	}

	@Override
	protected final void releaseHardware() {
		feedbackPort.close();
	}
	
	@Override
	public final void checkFeedbackModule(int delayCode) {
		// Feedback module checks are ignored.
	}
	
	protected final void setFeedbackEnabled(boolean enabled) {
		feedbackEnabled = enabled;
	}

	@Override
	protected final SxBusState getPrimaryBus() {
		return getBus(primaryChannel); 
	}

	@Override
	protected final SxBusState getActiveBus() {
		return getBus(secondaryChannel); 
	}

	@Override
	protected final void writeChannel(SxBusState channel, int index) throws IOException {
		BusMessage response = feedbackPort.readValue(channel.getBusNumber(), index);
		if (response != null) {
			dispatchFeedback(response);
		}
	}

	@Override
	protected void clearQueue() {
		// Automatic feedback is switched off first; a failure is only logged and the queue is
		// still cleared.
		try {
			setAutoFeedback(false);
		} catch (IOException ex) {
			logger.warning("Could not disable automatic feedback");
		} finally {
			super.clearQueue();
		}
	}

	@Override
	protected final boolean writeAccessory(SxBusState channel, int addressIndex, int value)
			throws IOException {
		// With automatic feedback on, the write waits for the echo and returns false on timeout;
		// otherwise it is sent without waiting and reports true.
		if (isFeedbackEnabled()) {
			return requestFeedbackValue(channel, addressIndex, value);
		}

		// Just send the value to the accessory bus.
		writeValue(channel, addressIndex, value);
		return true;
	}

	@Override
	protected void finishInitialization() throws IOException {
		setAutoFeedback(true);
	}

	@Override
	protected void initAccessories2() throws IOException {
		if (isPlayerAllowed(InterfaceFlags.INIT_ACCESSORIES)) {
			reportError(initAccessories());
		} else {
			refreshAccessories();
		}
	}

	@Override
	protected void initializeStation() throws IOException {
		// Start the port.
		feedbackPort.flushInput();
	}

	@Override
	protected final boolean usesHalfSpeedSteps(RouteView item) {
		return false;
	}
	
	protected void setAutoFeedback(boolean enabled) throws IOException {
		// On the port, a write to 0x7E sends no bus-change prefix and sets the tracked bus to
		// value & busMask, which is 0 for both 0xA0 and 0x50.
		int value = enabled ? 0xA0 : 0x50;
		writeValue(getFirstBus(), 0x7E, value);
		setFeedbackEnabled(enabled);
	}

	protected final boolean requestFeedbackValue(SxBusState channel, int addressIndex, int value)
			throws IOException {
		BusMessage response = feedbackPort.request(channel.getBusNumber(), addressIndex, value);
		if (response != null) {
			// Records the address and value echoed by the station, not the requested ones.
			channel.exchangeValue(response.getAddress(), response.getValue());
			return true;
		} else {
			return false;
		}
	}

	protected final void writeValue(SxBusState channel, int addressIndex, int value)
			throws IOException {
		feedbackPort.write(channel.getBusNumber(), addressIndex, value);
		channel.exchangeValue(addressIndex, value);
	}

	protected final void dispatchFeedback(BusMessage message) {
		SxBusState channel = getBus(message.getBus());
		// When getBus returns null, the message is dropped.
		if (channel != null) {
			handleChannelChange(channel, message.getAddress(), message.getValue());
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Event: " + message);
			}
		}
	}
}
