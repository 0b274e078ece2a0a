/*
 * Drives the turntable over the message channel. Each command goes through request, which builds a
 * frame with prefix 0xC1 and waits in transact for the reply with the same opcode. Replies, and
 * messages that reach dispatchEvent through the channel listener, are passed to the handle
 * methods. These turn device states and positions into attachment updates on layout elements.
 * Addresses 98 and 99 act as halt and polarity switches, and lower addresses go to the position
 * controller.
 */
package privolin.turntable;

import app.archive.Version;
import app.collect.immutable.Status;
import app.layout.model2.AccessoryState;
import app.layout.model2.Address;
import app.layout.model2.Block;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteElement;
import app.layout.model2.SignalSource;
import app.layout.model2.TurntablePosition;
import app.station.AbstractController;
import app.station.DuplexStream;
import app.station.TrackState;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TurntableDevice extends AbstractController implements RelayControl {

	private static final Logger LOG14 = Logger.getLogger(TurntableDevice.class.getName());

	private final MessageChannel channel;
	private final PositionController positionController;
	/**
	 * The route element treated as the turntable. setSwitch and processResponses set it, and
	 * findTurntable fills it when it is still empty.
	 */
	private final AtomicReference<RouteElement> turntable;
	/**
	 * Polarity last confirmed or reported by the device. updatePolarity sends a command only when
	 * its result differs from this value.
	 */
	private final AtomicBoolean polarityInverted;
	/**
	 * Model position where polarity flips. A negative value, or one not below the capacity, turns
	 * automatic polarity off.
	 */
	private final int polarityOffset;

	private volatile Version firmware;
	/**
	 * Number of device positions used to scale model positions. It stays 48 until a version reply
	 * with a fourth parameter replaces it.
	 */
	private volatile int sensorCount = 48;

	protected TurntableDevice(final DuplexStream stream, final TurntableFactory fac) {
		super(fac);
		this.channel = new MessageChannel(stream, fac.getCallback(), message -> TurntableDevice.this.dispatchEvent(message));
		this.positionController = new PositionController(getAttachmentStore(), this);
		this.turntable = new AtomicReference<>();
		this.polarityInverted = new AtomicBoolean();
		this.polarityOffset = fac.getPolarityOffset();
	}

	@Override
	protected void releaseHardware() {
		this.channel.close();
	}

	@Override
	public void close() throws IOException {
		request(Opcode.EVENTS_OFF);
		super.close();
	}

	public void pollStatus() throws IOException {
		final DinaMessage result = request(Opcode.STATUS);
		if (result != null) {
			handleStatus(result);
		}
	}

	/**
	 * Starts the channel, reads the version, restores states and resets the turntable.
	 */
	@Override
	public void onStart() throws IOException {
		setProgress(0);
		this.channel.flushInput();
		setProgress(20);
		// The version is read first so that sensorCount is known before processResponses scales
		// positions.
		pollVersion();
		setProgress(40);
		// restore variables after restart
		if (isPlayerAllowed(InterfaceFlags.INIT_ACCESSORIES)) {
			processResponses();
		}
		setProgress(80);
		// request events
		request(Opcode.EVENTS_ON);
		setProgress(100);
		// Start-up ends with a reset. GO is registered only if the reset is answered.
		onDisconnect();
	}

	/**
	 * Stops the motor.
	 */
	@Override
	public void onFinish() throws IOException {
		// Non-emergency stop, flag 2. STOP is registered only when the device replies.
		if (stopMotor(false)) {
			registerListener(TrackState.STOP);
		}
	}

	/**
	 * Resets the turntable.
	 */
	@Override
	public void onDisconnect() throws IOException {
		if (sendReset()) {
			registerListener(TrackState.GO);
		}
	}

	/**
	 * Shows the firmware version as device information.
	 */
	void updateFirmwareInfo() {
		final Version info = this.firmware;
		final StringBuilder text = new StringBuilder(32);
		text.append("Firmware=");
		if (info != null) {
			info.appendTo(text, "");
		}
		sendDeviceData(text.toString());
	}

	/**
	 * Restores the states of all assigned elements.
	 */
	private void processResponses() throws IOException {
		// Route elements only record the turntable. Signals with counts 98 and 99 resend halt or
		// polarity, and counts of 63 or less are claimed through the position controller. Other
		// counts above 63 are skipped.
		for (final Block elem : getAttachmentList()) {
			if (elem instanceof RouteElement) {
				final RouteElement track = (RouteElement) elem;
				this.turntable.set(track);
			} else if (elem instanceof SignalSource) {
				final SignalSource sig = (SignalSource) elem;
				final AccessoryState state = sig.getHead();
				final int opc = sig.getCount();
				if (opc > 63) {
					switch (opc) {
					case 98:
						if (isStopSignal(sig, state)) {
							stopMotor(false);
						} else {
							sendReset();
						}
						break;
					case 99:
						final boolean go = isGoSignal(sig, state);
						sendPolarity(go);
						break;
					}
				} else {
					this.positionController.applyState2(sig, state);
				}
			}
		}
		pollStatus(); // take current position into account
	}

	@Override
	public void setSwitch(final Block elem, final ObjectType data, final int duration) throws IOException {
		final Address addr = elem.getSwitchState();
		final int pos = addr != null ? addr.getNumber() : 0;
		// No address or address 0 means nothing is sent, and the attachment is removed.
		if (pos == 0) {
			removeAttachment(elem, data);
		} else if (elem instanceof RouteElement) {
			final RouteElement track = (RouteElement) elem;
			final TurntablePosition tp = (TurntablePosition) data;
			final int maxpos = track.getOptions().capacity();
			// With capacity 24 and 48 sensors, model position 5 gives 5 * 48 / 24 + 1 = 11. Device
			// positions start at 1.
			final int turnpos = (tp.getCount() * this.sensorCount / maxpos) + 1;
			this.turntable.set(track);
			// Device positions above 63 are not sent, and removeAttachment is skipped.
			if (turnpos <= 63) {
				removeAttachment(track, tp);
				sendTurnTo(turnpos, tp.isClockwise());
			}
		} else if (elem instanceof SignalSource) {
			final SignalSource sig = (SignalSource) elem;
			final AccessoryState state = (AccessoryState) data;
			boolean done = false;
			// Address 98 halts or resets and address 99 sets polarity. The new state is applied
			// only when the device answers, and other addresses above 63 do nothing.
			if (pos > 63) {
				removeAttachment(sig, state);
				switch (pos) {
				case 98:
					done = isStopSignal(sig, state) ? stopMotor(true) : sendReset();
					break;
				case 99:
					done = sendPolarity(isGoSignal(sig, state));
					break;
				}
				if (done) {
					applyAttachment(sig, state);
				}
			} else {
				this.positionController.moveTo(sig, state, duration);
			}
		}
	}

	/**
	 * Flag 1 for an emergency stop, 2 otherwise. Returns true only when the device replies.
	 */
	private boolean stopMotor(final boolean emergency) throws IOException {
		final int flag = emergency ? 1 : 2;
		return request(Opcode.STOP, flag) != null;
	}

	@Override
	public void onComplete(final Block elem, final ObjectType data) {
		final Address addr = elem.getSwitchState();
		if (addr == null || addr.isOpposite()) {
			applyAttachment(elem, data);
		}
	}

	/**
	 * Process all events.
	 */
	private void dispatchEvent(final DinaMessage message) {
		// Codes without a case, including UNKNOWN for codes outside 0 to 31, are only logged.
		switch (Opcode.fromCode(message.getType())) {
		case CHANGE:
		case STATUS:
			handleStatus(message);
			break;
		case POLARITY:
			handlePolarity(message);
			break;
		case RESET:
		case STOP:
			handleStop(message);
			break;
		case VERSION:
			handleVersion(message);
			break;
		default:
			LOG14.warning("Unknown event: " + message);
		}
	}

	private boolean isStopSignal(final SignalSource sig, final AccessoryState state) {
		return sig.getAspect().isAB() ? state.isRed() : ! state.isActive3();
	}

	private boolean isGoSignal(final SignalSource sig, final AccessoryState state) {
		return sig.getAspect().isAB() ? state.isRed() : state.isActive3();
	}

	/**
	 * Returns the signal whose address number equals addr, or null. With first set, the
	 * controller's current signal is checked before the attachment list. Address 0 never matches.
	 */
	private SignalSource findDevice(final int addr, final boolean first) {
		if (addr == 0) {
			return null;
		}
		if (first) {
			final SignalSource sig = this.positionController.getCurrent();
			if (sig != null) {
				final Address address = sig.getSwitchState();
				if (address != null && address.getNumber() == addr) {
					return sig;
				}
			}
		}
		for (final Block elem : getAttachmentList()) {
			if (elem instanceof SignalSource) {
				final SignalSource sig = (SignalSource) elem;
				final Address address = sig.getSwitchState();
				if (address != null && address.getNumber() == addr) {
					return sig;
				}
			}
		}
		return null;
	}

	/**
	 * For halt, A_B shows red and ON_OFF shows inactive; clearing shows green or active. Other
	 * aspects are left unchanged.
	 */
	private void setHaltState(final SignalSource sig, final boolean halt) {
		final AccessoryState state;
		switch (sig.getAspect()) {
		case A_B:
			state = halt ? AccessoryState.RED : AccessoryState.GREEN;
			break;
		case ON_OFF:
			state = halt ? AccessoryState.INACTIVE : AccessoryState.ACTIVE;
			break;
		default:
			// do not change
			return;
		}
		applyAttachment(sig, state);
	}

	/**
	 * Unlike halt, ON_OFF shows active when polarity is inverted.
	 */
	private void setPolarityState(final SignalSource sig, final boolean polarity) {
		final AccessoryState state;
		switch (sig.getAspect()) {
		case A_B:
			state = polarity ? AccessoryState.RED : AccessoryState.GREEN;
			break;
		case ON_OFF:
			state = polarity ? AccessoryState.ACTIVE : AccessoryState.INACTIVE;
			break;
		default:
			// do not change
			return;
		}
		applyAttachment(sig, state);
	}

	private void handleStop(final DinaMessage message) {
		int reason;
		if (Opcode.RESET.matches(message)) {
			reason = 0;
		} else if (Opcode.STOP.matches(message)) {
			// A STOP without parameters counts as reason 1.
			reason = message.getSize2() > 0 ? message.getParam(0) : 1;
		} else {
			LOG14.warning("No halt message");
			return;
		}
		final SignalSource sig = findDevice(98, false);
		if (sig != null) {
			// Reasons 1 and 2 set the halt aspect. RESET (reason 0) and any other reason clear it.
			setHaltState(sig, reason == 1 || reason == 2);
		}
	}

	private void handlePolarity(final DinaMessage message) {
		if (message.getSize2() == 0) {
			return;
		}
		// Any nonzero first parameter means inverted. The flag is stored even when no signal has
		// address 99.
		final boolean polarity = message.getParam(0) != 0;
		this.polarityInverted.set(polarity);
		final SignalSource sig = findDevice(99, false);
		if (sig != null) {
			setPolarityState(sig, polarity);
		}
	}

	/**
	 * Send all status events from turntable to model.
	 */
	private void handleStatus(final DinaMessage message) {
		final boolean isEvent = Opcode.CHANGE.matches(message);
		if (! isEvent && ! Opcode.STATUS.matches(message)) {
			final Logger log = LOG14;
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Wrong message type: " + message);
			}
			return;
		}
		final int size = message.getSize2();
		// At least the status and position parameters are needed.
		if (size < 2) {
			LOG14.warning("Status message to small: " + size);
			return;
		}
		final RouteElement track = findTurntable();
		if (track == null) {
			LOG14.warning("No turntable assigned");
			return;
		}
		final int status = message.getParam(0);
		final int devpos = message.getParam(1);
		// Device positions start at 1, so 0 cannot be mapped.
		if (devpos <= 0) {
			LOG14.info("Position 0 returned");
			return;
		}
		final int maxpos = track.getOptions().capacity();
		// Inverse of the scaling in setSwitch. With capacity 24 and 48 sensors, device position 11
		// gives (11 - 1) * 24 / 48 = 5.
		final int modpos = (devpos - 1) * maxpos / this.sensorCount;
		final Logger log = LOG14;
		if (log.isLoggable(Level.FINER)) {
			log.finer("Turntable position=" + devpos + ", status=" + status);
		}
		// Status 0 ends the turn and keeps the current direction. Statuses 1 and 2 give positions
		// with clockwise true and false, matching the direction codes in sendTurnTo, and are
		// applied only on a change. Status 3 sets halt. Other statuses change nothing here.
		switch (status) {
		case 0:
			final TurntablePosition position = TurntablePosition.of(modpos, track.getHead().isClockwise());
			applyAttachment(track, position);
			log.fine("Turntable reached end state");
			break;
		case 1:
			if (isNotAtPosition(track, modpos)) {
				final TurntablePosition pos = TurntablePosition.of(modpos, true);
				replaceAttachment(track, pos);
			}
			break;
		case 2:
			if (isNotAtPosition(track, modpos)) {
				final TurntablePosition reverse = TurntablePosition.of(modpos, false);
				replaceAttachment(track, reverse);
			}
			break;
		case 3:
			// turntable emergency break: HALT should get active!
			final SignalSource sig = findDevice(98, false);
			if (sig != null) {
				setHaltState(sig, true);
			} else {
				reportError(track.getName() + ": Turntable emergency break");
			}
			log.warning("Turntable emergency break");
			break;
		}
		// Runs for every status, unknown ones included, so polarity follows the reported position.
		updatePolarity(modpos, maxpos);
		// Only CHANGE events use a third parameter. The signal with that address is selected in
		// the position controller, and null is selected when none matches.
		if (size >= 3 && isEvent) {
			final int track2 = message.getParam(2);
			final SignalSource sig = findDevice(track2, true);
			this.positionController.select(sig);
		}
	}

	private void updatePolarity(final int devpos, final int maxpos) {
		final int polarity = this.polarityOffset;
		// With capacity 24 the turn is 12. For offset 6, positions below 6 or from 18 up are
		// inverted. For offset 18, only positions 6 to 17 are inverted.
		if (polarity >= 0 && polarity < maxpos) {
			final int turn = maxpos >> 1;
			final boolean below = devpos < polarity;
			final boolean inverted;
			if (polarity < turn) {
				inverted = below | devpos >= polarity + turn;
			} else {
				inverted = below & devpos >= polarity - turn;
			}
			// A command is sent only when the polarity changes. If no signal has address 99, the
			// new polarity is reported as an error status instead.
			if (this.polarityInverted.get() != inverted) {
				try {
					if (sendPolarity(inverted)) {
						final SignalSource sig = findDevice(99, false);
						if (sig != null) {
							setPolarityState(sig, inverted);
						} else {
							reportError("Polarity: " + (inverted ? "Inverted" : "Normal"));
						}
					}
				} catch (final IOException e) {
					LOG14.warning("Auto polarity could not be set");
					reportIoError(e);
				}
			}
		}
	}

	private boolean isNotAtPosition(final RouteElement track, final int pos) {
		final TurntablePosition position = track.getHead();
		return position.getCount() != pos;
	}

	/**
	 * When no turntable is recorded yet, falls back to the first route element among the
	 * attachments.
	 */
	private RouteElement findTurntable() {
		RouteElement track = this.turntable.get();
		if (track == null) {
			for (final Block elem : getAttachmentList()) {
				if (elem instanceof RouteElement) {
					track = (RouteElement) elem;
					// compareAndSet keeps a turntable already set by setSwitch or
					// processResponses.
					this.turntable.compareAndSet(null, track);
					break;
				}
			}
		}
		return track;
	}

	// ========================================
	// event listener and commands
	// ========================================

	/**
	 * Requests the firmware version of the device.
	 */
	public void pollVersion() throws IOException {
		final DinaMessage result = request(Opcode.VERSION);
		if (result != null) {
			handleVersion(result);
		}
	}

	private void handleVersion(final DinaMessage message) {
		if (! Opcode.VERSION.matches(message)) {
			final Logger log = LOG14;
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Wrong message received for version request: " + message);
			}
			return;
		}
		final int size = message.getSize2();
		// Major, minor and patch are required. A fourth parameter, if present, replaces
		// sensorCount.
		if (size < 3) {
			LOG14.warning("Version message to small: " + size);
			return;
		}
		final int major = message.getParam(0);
		final int minor = message.getParam(1);
		final int patch = message.getParam(2);
		this.firmware = Version.ofMajorMinorPatch(major, minor, patch);
		updateFirmwareInfo();
		final Logger log = LOG14;
		Level level = Level.CONFIG;
		if (log.isLoggable(level)) {
			log.config("DTC version: " + this.firmware.toBuildString());
		}
		if (size > 3) {
			this.sensorCount = message.getParam(3);
			if (log.isLoggable(level)) {
				log.config("Sensor count=" + this.sensorCount);
			}
		}
	}

	/**
	 * Resets the turntable.
	 */
	private boolean sendReset() throws IOException {
		return request(Opcode.RESET) != null;
	}

	/**
	 * Sets the polarity of the turntable.
	 */
	private boolean sendPolarity(final boolean inverted) throws IOException {
		if (request(Opcode.POLARITY, inverted ? 1 : 0) == null) {
			LOG14.warning("Could not set polarity to " + (inverted ? "Inverted" : "Normal"));
			return false;
		}
		this.polarityInverted.set(inverted);
		return true;
	}

	/**
	 * Turns the turntable to the given device position.
	 *
	 * @param pos device position
	 * @param clockwise turning direction
	 * @throws IOException
	 */
	private boolean sendTurnTo(final int pos, final boolean clockwise) throws IOException {
		// Direction 1 for clockwise and 2 otherwise, the same codes handleStatus reads back. The
		// last parameter is always 0.
		final int dir = clockwise ? 1 : 2;
		final Logger log = LOG14;
		if (log.isLoggable(Level.FINE)) {
			log.fine("Turn to position=" + pos + ", status=" + dir);
		}
		final DinaMessage result = request(Opcode.TURN, dir, pos, 0);
		if (result == null) {
			log.warning("Could not write turntable message to interface ");
			return false;
		}
		return true;
	}

	private void reportError(final String text) {
		registerCallback(Status.of(text, 5));
	}

	@Override
	public boolean activateRelay(final int relay) throws IOException {
		// First parameter 1 plus the relay number. The position controller passes 0 when it
		// deactivates a signal.
		final DinaMessage result = request(Opcode.RELAY, 1, relay);
		if (result == null) {
			final Logger log = LOG14;
			if (log.isLoggable(Level.WARNING)) {
				log.warning(relay == 0 ? "Could not deactivate relay" : "Could not activate relay " + relay);
			}
			return false;
		}
		return true;
	}

	/**
	 * Polls the turntable status when a turntable element is released.
	 */
	@Override
	public void requestAccessoryState(final Block elem) throws IOException {
		// Only route elements trigger a status poll. Signals get no request.
		if (elem instanceof RouteElement) {
			pollStatus();
		} else if (elem instanceof SignalSource) {
		}
	}

	/**
	 * Send a message to the device and wait for the response of the same type.
	 *
	 * @return response packet or null
	 * @throws IOException
	 */
	private DinaMessage request(final Valued opcode, final int... params) throws IOException {
		// 0x80 | 0xC1 is still 0xC1, so the start byte is 0xC1. Returns null when transact gives
		// up.
		final DinaMessage request = DinaMessage.create(0xc1, opcode, params);
		return this.channel.transact(request);
	}
}
