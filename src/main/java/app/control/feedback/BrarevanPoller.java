/*
 * Polls an SX bus through BrarevanBus on a scheduled timer: readBus sends the channel table, reads
 * one reply byte per channel and passes each one to handleChannelChange with its channel number.
 * The timer exists only when the event interval is above zero; finishInitialization starts it,
 * while clearQueue and bus errors stop it. Writes go straight to the bus.
 */
package app.control.feedback;

import app.station.DuplexStream;
import app.station.TaskScheduler;
import app.concurrent.ThreadPriority;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brarevan bus reader checking the bus for events.
 */
public final class BrarevanPoller extends FeedbackController {

	private static final Logger LOG13 = Logger.getLogger(BrarevanPoller.class.getName());
	
	private final BrarevanBus bus;
	private final TaskScheduler eventTimer;
	private final int eventInterval;
	
	/**
	 * Construct instance.
	 * @param channel link to the SX bus
	 * @param settings station settings
	 */
	public BrarevanPoller(DuplexStream channel, BrarevanSettings settings) {
		// The controller base gets 112 channels when extra channels are enabled, otherwise 104;
		// the bus table is then sized from the first bus's channel count.
		super(settings, 103, 824,
				settings.isExtraChannels() ? 112 : 104);
		bus = new BrarevanBus(channel, settings.getCallback(),
				getFirstBus().getChannelCount());
		eventInterval = settings.getEventInterval();
		eventTimer = 
				(eventInterval > 0) ?
						new TaskScheduler("Event timer", ThreadPriority.HIGH) :
						null;
	}

	/**
	 * Stop event checking.
	 */
	private void stopEventTimer() {
		if (eventTimer != null && !eventTimer.isShutdown()) {
			eventTimer.shutdown(50);
			LOG13.fine("Event timer canceled");
		}
	}

	/**
	 * Start regular event checking.
	 */
	private void startEventTimer() {
		if (eventTimer != null && eventInterval > 0) {
			byte[] eventBuffer = new byte[128];
			// One 128-byte buffer is created per start and reused by every run of the scheduled
			// task.
			eventTimer.scheduleWithDelay(eventInterval, () -> runEventTask(eventBuffer));
		}
	}

	private void runEventTask(byte[] eventBuffer) {
		checkEvents(eventBuffer);
	}

	/**
	 * Read out bus data, filling register and detecting changes.
	 * @param eventBuffer reading buffer
	 * @throws IOException if SX bus could not be read
	 */
	private void readBus(byte[] eventBuffer) throws IOException {
		long t0 = System.currentTimeMillis();
		SxBusState state = getFirstBus();
		int length = bus.exchangeData(eventBuffer);
		if (LOG13.isLoggable(Level.FINER)) {
			LOG13.finer("Bus read " + (System.currentTimeMillis() - t0) + " ms");
		}
		for (int channel = 0; channel < length; channel++) {
			handleChannelChange(state, bus.getChannelValue(channel),
					eventBuffer[channel] & 0xFF);
		}
	}

	@Override
	protected void releaseHardware() {
		bus.close();
	}

	@Override
	protected void writeChannel(SxBusState registers, int f)
			throws IOException {
		// Reads the channel's current value from the bus and hands it to handleChannelChange;
		// nothing is written to the channel here.
		handleChannelChange(registers, f, bus.readChannel(f));
	}
	
	@Override
	protected void clearQueue() {
		stopEventTimer();
		super.clearQueue();
	}

	@Override
	protected boolean writeAccessory(SxBusState state, int channel, int value)
			throws IOException {
		bus.writeChannel(channel, value);
		// With polling off, no bus read will ever update the register, so the written value is
		// stored directly; with polling on, the next read records it.
		if (eventInterval == 0) {
			state.exchangeValue(channel, value);
		}
		return true;
	}
	
	/**
	 * An EOF stops the timer quietly and any other IOException stops it with a warning; both then
	 * reach reportIoError, while other exceptions are only logged and do not stop the timer.
	 */
	void checkEvents(byte[] eventBuffer) {
		IOException exc;
		try {
			readBus(eventBuffer);
			return;
		} catch (EOFException e) {
			exc = e;
			stopEventTimer();
		} catch (IOException e) {
			stopEventTimer();
			exc = e;
			LOG13.warning("Events could not be checked:" + exc);
		} catch (Exception ex) {
			LOG13.severe("Unexpected exception in event timer task:" + ex);
			return;
		}
		reportIoError(exc);
	}

	@Override
	protected void initializeStation() throws IOException {
		bus.flushInput();
	}

	@Override
	protected void finishInitialization() {
		startEventTimer();
	}

}
