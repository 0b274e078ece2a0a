package app.protocol.s5;

import app.archive.Version;
import app.event.listener.AccessoryModuleListener;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.layout.model2.Signal2;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolCapabilities;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;
import app.signal.AccessoryManager2;
import app.signal.AccessoryModule;
import app.signal.IndexedPool;
import app.station.AbstractDccController;
import app.station.AccessoryBinding;
import app.station.CommandResult2;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import app.station.TrackState;
import app.station.VehicleInfo;
import app.station.VersionInfo;
import app.collect.immutable.ByteCodec;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection to an MX1-style command station. Requests go through the bus and are answered
 * synchronously. Unsolicited messages arrive through processMessage. Feedback and accessory
 * addresses are kept up to date by switching View On for them.
 */
public final class MxConnection extends AbstractDccController<AccessoryBinding> {

	private static final Logger logger21 = Logger.getLogger(MxConnection.class.getName());
	private static final MessageBundle messages = new MessageBundle(16, 2);

	private volatile VersionInfo stationInfo;
	private final int refreshTimeout;
	/**
	 * The event timer.
	 */
	private final TaskScheduler refreshTimer;
	private final Mx1Controller bus;
	private final AccessoryModuleListener busListener;

	public MxConnection(final DuplexStream stream, final MxConnectionFactory factory) {
		super(factory, 16384, 16384);
		refreshTimeout = factory.getRefreshTimeout();
		refreshTimer = new TaskScheduler("Refresh timer");
		// Every message the bus receives without a pending request is handed to processMessage.
		bus = new Mx1Controller(stream, factory.getCallback(), message -> processMessage(message));
		// Adding or removing a module in the pool switches View On or off for that module's four
		// accessory addresses.
		busListener = new AccessoryModuleListener() {
			@Override
			public void accessoryModuleAdded(final AccessoryManager2 manager, final AccessoryModule module) {
				handleAccessoryModule(module, true);
			}

			@Override
			public void accessoryModuleRemoved(final AccessoryManager2 manager, final AccessoryModule module) {
				handleAccessoryModule(module, false);
			}
		};
	}

	/**
	 * Sends an accessory query to the command station and processes the answer; I/O errors are reported.
	 *
	 * @param address
	 * 		the address to query
	 * @param protocol
	 * 		the associated protocol
	 */
	private void queryAccessorySafe(final int address, final SelectableProtocol protocol) {
		try {
			queryAccessory(address, protocol);
		} catch (final IOException e1) {
			reportIoError(e1);
		}
	}

	/**
	 * Switches View On for the four accessory addresses starting at the given one and reports I/O errors.
	 *
	 * @param first
	 * 		the first address
	 * @param enable
	 * 		{@code true} if the range should be switched on
	 */
	private void viewAccessoriesSafe(final int first, final boolean enable) {
		try {
			// One module covers four consecutive addresses, so the count is fixed at four.
			viewObjects(first, 0x4, true, enable);
		} catch (final IOException e1) {
			reportIoError(e1);
		}
	}

	/**
	 * Handles the response of an accessory module and updates the states of its four outputs.
	 *
	 * @param message
	 * 		the response message
	 * @param offs
	 * 		the offset of the module address
	 */
	private void processAccessoryFeedback(final Mx1Message message, final int offs) {
		// The two high bits of the raw address select the protocol and the low 14 bits hold the
		// module number.
		final int rawAddress = message.getShortAt(offs);
		final int moduleNumber = rawAddress & 0x3FFF;
		if (moduleNumber == 0) {
			logger21.warning("Cannot process negative module address 0.");
			return;
		}

		final SelectableProtocol protocol = toAccessoryProtocol(rawAddress);
		final int flags = message.unsignedByte(offs + 3);
		// Module numbers are 1-based. Module 3 covers addresses (3-1)*4+1 = 9 through 12.
		final int firstAddresses = (moduleNumber - 1) * 0x4 + 0x1;
		if (logger21.isLoggable(Level.FINE)) {
			logger21
				.fine(ByteCodec.binaryString(flags, 8, "Accessory module=" + moduleNumber + ", Outputs="));
		}

		for (int o = 0; o < 4; ++o) {
			final int addressNumber = firstAddresses + o;
			// Each output has two bits, with output o at bits 2o and 2o+1. Bit 0 reports red and
			// bit 1 reports green. For flags 0x21, output 0 gets red and output 2 gets green. An
			// output with neither bit set is left untouched.
			final int f = flags >>> 2 * o & 0x3;
			if ((f & 0x1) != 0) {
				updateAccessories(addressNumber, AccessoryState3.RED, protocol, false, null);
			}
			if ((f & 0x2) != 0) {
				updateAccessories(addressNumber, AccessoryState3.GREEN, protocol, false, null);
			}
		}
	}

	/**
	 * Handles an accessory memory event: single outputs are processed directly, paired outputs are queried again
	 * after the switch time.
	 *
	 * @param message
	 * 		the response message
	 * @param offs
	 * 		the offset of the module address
	 */
	private void processAccessoryMemory(final Mx1Message message, final int offs) {
		final int status = message.unsignedByte(offs + 2);
		// A clear bit 0 in the status byte marks paired outputs.
		final boolean dual = (status & 0x1) == 0;

		if (!dual) {
			logger21.fine("Single output, process directly");
			processAccessoryFeedback(message, offs);
			return;
		}

		final int rawAddress = message.getShortAt(offs);
		final SelectableProtocol protocol = toAccessoryProtocol(rawAddress);
		// Rebuilds the 16-bit address from the 14-bit module number and the derived protocol for
		// the follow-up query.
		final int encoded = encodeAddress(rawAddress, protocol);

		logger21.fine("Paired output, request delayed");
		// Paired outputs are queried again after the accessory switch time instead of taking this
		// event's state. The delayed task runs on the scheduler, so it reports its own I/O errors.
		getGameState().getBuffer().getScheduler().schedule(() -> queryAccessorySafe(encoded, protocol), getPlayer().getSwitchTime());
	}

	/**
	 * Parses the response of the CV query and sends the information via event.
	 *
	 * @param message
	 * 		the response message
	 */
	private void processCvResponse(final Mx1Message message) {
		// Only the low 14 bits are the decoder address. The protocol bits are dropped here.
		final int address = message.getShortAt(4) & 0x3FFF;
		final int number = message.getShortAt(6);
		final int result = message.unsignedByte(8);
		sendCommandToAll(address, number, result);

		if (address == 0) {
			sendAccessoryCommand(address, number, result);
		}
	}

	/**
	 * Parses the response of the command station query and shows voltage and current as title.
	 *
	 * @param message
	 * 		the response message
	 */
	private void processPowerStatus(final Mx1Message message) {
		final int v1 = message.unsignedByte(7);
		final int v2 = message.unsignedByte(10);

		final String title;
		// Both voltage bytes being zero clears the title.
		if (v1 == 0 && v2 == 0) {
			title = "";
		} else {
			// The currents are read as signed shorts, so a negative value suppresses the current
			// part in appendVoltage.
			final short ampere1 = (short) message.getShortAt(5);
			final short ampere2 = (short) message.getShortAt(8);

			final StringBuilder sb = new StringBuilder();
			appendVoltage(sb, v1, ampere1);
			// The second output is shown only when its voltage is above zero.
			if (v2 > 0) {
				sb.append(" / ");
				appendVoltage(sb, v2, ampere2);
			}
			title = sb.toString();
		}
		setTitle(title);
	}

	/**
	 * Formats the voltage and ampere values.
	 *
	 * @param sb
	 * 		the builder
	 * @param volt
	 * 		the voltage in Volt*10
	 * @param amp
	 * 		the current in Ampere*100; negative values are omitted
	 */
	private void appendVoltage(final StringBuilder sb, final int volt, final int amp) {
		// For volt=157 this gives "15.7V". For amp=205 it gives "2.05A".
		sb.append(volt / 10);
		sb.append('.');
		sb.append(volt % 10);
		sb.append("V");
		if (amp >= 0) {
			sb.append(", ");
			sb.append(amp / 100);
			sb.append('.');
			final int rest = amp % 100;
			// Pads the hundredths, so amp=7 gives "0.07A" and not "0.7A".
			if (rest < 10) {
				sb.append('0');
			}
			sb.append(rest);
			sb.append("A");
		}
	}

	private void processEquipmentInfo(final Mx1Message message) {
		final int type = message.unsignedByte(7);
		// Memory sizes arrive in units of 32 kB.
		final int flash = message.unsignedByte(8) * 32;
		final int ram = message.unsignedByte(9) * 32;
		final Version sw = Version.ofMajorMinor(message.unsignedByte(12), message.unsignedByte(13));
		final Version boot = Version.ofMajorMinor(message.unsignedByte(0x14), message.unsignedByte(0x15));
		final int day = message.unsignedByte(14);
		final int month = message.unsignedByte(15);
		// The year is the byte at 16 times 100 plus the byte at 17.
		final int year = message.unsignedByte(17) + message.unsignedByte(16) * 100;
		final String stationName = getStationName(type);
		final StringBuilder sb = new StringBuilder(64)
			.append(stationName)
			.append(", Software=");
		sw.appendTo(sb, "");

		sb.append(" (")
			.append(year)
			.append('/')
			.append(month)
			.append('/')
			.append(day)
			.append(')')
			.append(", BootROM=");
		boot.appendTo(sb, "");

		sb.append(", ")
			.append(flash)
			.append("kB ROM")
			.append(", ")
			.append(ram)
			.append("kB RAM");

		// Set before the device message is sent because describeConnection reads this field when
		// the display text is built during initialization.
		stationInfo = VersionInfo.ofSimple(stationName, sw);
		sendDeviceData(sb.toString());

		if (logger21.isLoggable(Level.CONFIG)) {
			final Version hw = Version.ofMajorMinor(message.unsignedByte(10), message.unsignedByte(11));
			final int canId = message.getShortAt(5);
			logger21.config("Hardware=" + hw.format(""));
			logger21.config("CAN address=" + canId);
		}
	}

	/**
	 * Forwards the received message to the bus and processes it according to its header type.
	 *
	 * @param response
	 * 		the event response
	 */
	private void processMessage(final Mx1Message response) {
		try {
			// A failure to forward is reported, but the message is still processed locally.
			bus.sendCommand(response);
		} catch (final IOException e1) {
			reportIoError(e1);
		}

		// process further
		switch (response.getHeaderType()) {
			case MX1:
				processMx1Event(response);
				break;

			case MX8:
				logMx8Event(response);
				break;

			case MX9:
				processMx9Event(response);
				break;

			default:
				break;
		}
	}

	/**
	 * Analyzes the 9-byte feedback message and sends the detected states to the event listeners.
	 *
	 * @param response
	 * 		the response
	 * @param offs
	 * 		the start offset of the feedback info
	 */
	private void processFeedbackBits(final Mx1Message response, final int offs) {
		// The layout is one base byte, then eight input bytes. In each input byte bit 7 marks the
		// input as valid and bits 3-4 carry its 2-bit state.
		final int baseAddress = response.unsignedByte(offs);
		int flags = 0;
		int state = 0;
		for (int i = 0; i < 8; ++i) {
			final int oh = response.unsignedByte(offs + 1 + i);
			final boolean enabled = (oh & 0x80) != 0;

			if (enabled) {
				final int of = i * 2;
				final int value = oh >>> 3 & 0x3;
				// Input i lands at bits 2i and 2i+1. If input 2 is valid with state 1, state gets
				// 0x10 and flags get 0x30.
				state |= value << of;
				flags |= 0x3 << of;
			}
		}

		// The mask lets setAddressRange change only the valid inputs. When no input is valid,
		// nothing is sent.
		if (flags != 0) {
			setAddressRange(baseAddress, state, flags);
		}
	}

	/**
	 * Processes a feedback response.
	 *
	 * @param response
	 * 		the response message
	 */
	private void processMx9Update(final Mx1Message response) {
		final int baseAddress = response.unsignedByte(4);
		final int outputDetector = response.unsignedByte(5);
		final int states = response.unsignedByte(6);
		// The update is applied only when both bit 7 and bit 6 are set. Any other combination is
		// ignored.
		final boolean pidMessage = (states & 0x80) != 0;
		final boolean active = (states & 0x40) != 0;

		if (pidMessage && active) {
			// The detector number selects the 2-bit slot. Detector 3 gives a shift of 6 and a mask
			// of 0xC0.
			final int of = outputDetector * 2;
			final int state = (states >>> 3 & 0x3) << of;
			final int flags = 0x3 << of;
			setAddressRange(baseAddress, state, flags);
		}
	}

	private boolean isAcknowledged(final Mx1Message response) {
		final ResponseStatus responseStatus = parseStatus(response, 4);
		if (responseStatus.isOk()) {
			final int a = response.unsignedByte(5) & 0x1;

			return true;
		}
		return false;
	}

	/**
	 * Processes the response and calls the associated handler methods.
	 *
	 * @param response
	 * 		the response message from the command station.
	 */
	private void processMx1Event(final Mx1Message response) {
		// Unsolicited events carry their data from offset 3. Answers to requests put a status byte
		// at 4 and data from 5, which is why the same parsers get different offsets.
		final Mx1Command command = response.getCommandType();
		switch (command) {
			case TRACK:
				// process response to TRACK query
				processTrackStatus(response, 3);
				break;

			case READ_COMMAND_STATION:
				processPowerStatus(response);
				break;

			case EQUIPMENT_QUERY:
				processEquipmentInfo(response);
				break;

			case LOCO_MEMORY:
				processLocoMemory(response, 3);
				break;

			case ACCESSORY_MEMORY:
				processAccessoryMemory(response, 3);
				break;

			default:
				logger21.fine("MX1 Event: " + response);
				break;
		}
	}

	private void logMx8Event(final Mx1Message response) {
		logger21.fine("MX8 Event: " + response);
	}

	private void processMx9Event(final Mx1Message response) {
		final int deviceClass = response.unsignedByte(2);
		// Only device class 3 is processed. Other MX9 events are just logged.
		if (deviceClass == 3) {
			processMx9Update(response);
		} else {
			logger21.fine("MX9 Event: " + response);
		}
	}

	/**
	 * Processes the response of a track state query and sets the track state to stop or go.
	 *
	 * @param response
	 * 		the MX1 response message
	 * @param offs
	 * 		the offset position of the status
	 */
	private void processTrackStatus(final Mx1Message response, final int offs) {
		final int status = response.unsignedByte(offs);
		final boolean dcc = (status & 0x80) != 0;
		final boolean motorola = (status & 0x40) != 0;
		final boolean ues = (status & 0x4) != 0;
		final boolean stop = (status & 0x2) != 0;
		final boolean stopAll = (status & 0x1) != 0;

		// Only the stop bit drives the track state. The other bits are merely logged.
		registerListener(stop ? TrackState.STOP : TrackState.GO);

		if (logger21.isLoggable(Level.FINEST)) {
			logger21.config("DCC=" + dcc + ", Motorola=" + motorola + ", UES=" + ues + ", stopAll=" + stopAll);
		}
	}

	/**
	 * Registers the speed information for a address.
	 *
	 * @param response
	 * 		the MX1 response
	 * @param offs
	 * 		the offset position of the address
	 */
	private void processLocoMemory(final Mx1Message response, final int offs) {
		final int rawAddress = response.getShortAt(offs);
		// The low 14 bits hold the address and the two high bits the protocol, as in
		// encodeAddress.
		final int address = rawAddress & 0x3FFF;
		final ProtocolType protocol = toLocoProtocol(rawAddress);
		final int speed = response.unsignedByte(offs + 2);
		final int flags1 = response.unsignedByte(offs + 3);
		// A clear bit 0x20 means forward.
		final boolean forward = (flags1 & 0x20) == 0;
		final Direction direction = forward ? Direction.FORWARD : Direction.BACKWARD;
		final int flags2 = response.unsignedByte(offs + 4);
		// Function bits come from two bytes, with offs+4 as the low byte and offs+5 as the high
		// byte, giving 16 bits.
		final FunctionSet f0 = FunctionSet.ofFlagged((flags1 & 0x10) != 0, flags2 | response.unsignedByte(offs + 5) << 8);
		response.unsignedByte(offs + 7);
		final VehicleInfo info = new VehicleInfo(address, speed, direction, f0, false);
		sendUpdateForProtocol(info, protocol);
	}

	/**
	 * Writes a CV value.
	 *
	 * @param address
	 * 		the encoded decoder address, or 0
	 * @param cvNumber
	 * 		the CV index
	 * @param newValue
	 * 		the next value
	 * @throws IOException
	 * 		if the request fails for I/O reasons
	 */
	private void sendCvRequest(final int address, final int cvNumber, final int newValue) throws IOException {
		// send request
		final Mx1Message request = Mx1Message.createCommand(Mx1Command.DECODER_CV, address >>> 8, address & 0xFF,
		    cvNumber >>> 8, cvNumber & 0xFF, newValue);

		// Waits up to 3000 ms. Without an answer no CV event is sent and no error is raised.
		final Mx1Message response = bus.requestWithTimeout(request, 3000);
		if (response != null) {
			processCvResponse(response);
		}
	}

	/**
	 * Requests the current value of a CV and processes the answer.
	 *
	 * @param address
	 * 		the encoded decoder address, or 0
	 * @param cvNumber
	 * 		the CV index
	 * @throws IOException
	 * 		if the request fails for I/O reasons
	 */
	private void queryDecoderCv(final int address, final int cvNumber) throws IOException {
		// send request
		final Mx1Message request = Mx1Message.createCommand(Mx1Command.DECODER_CV, address >>> 8, address & 0xFF,
		    cvNumber >>> 8, cvNumber & 0xFF);

		// A read waits up to 8000 ms. Without an answer no CV event is sent.
		final Mx1Message response = bus.requestWithTimeout(request, 8000);
		if (response != null) {
			processCvResponse(response);
		}
	}

	/**
	 * Queries the state of a locomotive address and switches View On for it.
	 *
	 * @param address
	 * 		the address to view
	 * @param protocol
	 * 		the address type
	 * @throws IOException
	 * 		if the request fails for I/O reasons
	 */
	private void viewLocoAddress(final int address, final ProtocolType protocol) throws IOException {
		// Only 14-bit addresses 1 to 16383 fit the address field. Anything else is silently
		// skipped.
		if (address > 0 && address < 16384) {
			// send request
			final int command = encodeAddress(address, protocol);
			final Mx1Message response = request(Mx1Command.LOC_QUERY, command >>> 8 & 0xFF, command & 0xFF);

			if (response != null && parseStatus(response, 4)
				.isOk()) {
				// process result
				processLocoMemory(response, 5);
				viewAddress(address, false, true, false);
			}
		}
	}

	/**
	 * Removes the listener from the bus events.
	 */
	private void removeBusListener() {
		final IndexedPool pool = getSlotsForPlayer();
		if (pool != null) {
			pool.removeListener(busListener);
		}
	}

	private void sendReset() throws IOException {
		final Mx1Message message = request(Mx1Command.RESET);

		if (message != null) {
			logger21.fine("Reset executed");
		}
	}

	private void sendDisplay(final String text) throws IOException {
		final Mx1Message request = Mx1Message.createTextMessage(Mx1Command.DISPLAY, text, 0);

		final Mx1Message response = bus.request(request);
		if (response != null) {
			logger21.fine("Display set to " + text);
		}
	}

	private void setSerialMode(final boolean serial) throws IOException {
		final Mx1Message response = request(Mx1Command.SERIAL_INFO, 0x0, serial ? 0x1 : 0x0);

		if (response != null) {
			logger21.fine(serial ? "Serial on" : "Serial off");
		}
	}

	/**
	 * Starts the feedback view on the specified module.
	 *
	 * @param moduleNumber
	 * 		the MX1-style module number
	 * @param enable
	 * 		flag to switch it on or off
	 * @throws java.io.IOException
	 * 		if the request fails
	 */
	private void startFeedbackView(final int moduleNumber, final boolean enable) throws IOException {
		// send View on
		final int pid = enable ? 0x1 : 0x2;
		final Mx1Message response = requestWithType(Mx1Device.MX9, pid, moduleNumber, 0xFF);

		// A missing answer is only logged. No exception reaches the caller.
		if (response != null) {
			if (logger21.isLoggable(Level.FINE)) {
				logger21.fine("View on feedback module " + moduleNumber);
			}
		} else {
			if (logger21.isLoggable(Level.WARNING)) {
				logger21.warning("Feedback events could not be started for module " + moduleNumber);
			}
		}
	}

	/**
	 * Sends a new message to the bus and returns the response.
	 *
	 * @param type
	 * 		the header type
	 * @param command
	 * 		the command byte
	 * @param data
	 * 		the data bytes
	 * @return the response, or {@code null} if nothing was returned
	 * @throws IOException
	 * 		if the bus could not read or write
	 */
	private Mx1Message requestWithType(final Mx1Device type, final int command, final int... data) throws IOException {
		final Mx1Message request = Mx1Message.createAddressed(type, command, data);
		return bus.request(request);
	}

	private Mx1Message request(final Mx1Command command, final int... data) throws IOException {
		final Mx1Message request = Mx1Message.createCommand(command, data);
		return bus.request(request);
	}

	/**
	 * Adds the listener to the bus events.
	 */
	private void addBusListener() {
		final IndexedPool pool = getSlotsForPlayer();
		if (pool != null) {
			pool.addListener(busListener);
		}
	}

	/**
	 * Sends a command message to switch View On for a single address.
	 *
	 * @param baseAddress
	 * 		the address
	 * @throws IOException
	 * 		if an I/O error occurs
	 */
	private void viewAddress(final int baseAddress, final boolean accessory, final boolean view, final boolean memorize)
		throws IOException {
		// Bit 7 is always set and bit 0 switches the view on. Memorize adds 0x2 and accessory adds
		// 0x20, so viewing an accessory without memorize sends 0xA1.
		int baseFlags = view ? 0x81 : 0x80;
		if (memorize) {
			baseFlags |= 0x2;
		}

		final int flags = accessory ? baseFlags | 0x20 : baseFlags;
		final Mx1Message request = request(Mx1Command.ADDRESS_CONTROL, baseAddress >>> 8 & 0xFF, baseAddress & 0xFF, flags);
		if (request != null) {
			final ResponseStatus status = parseStatus(request, 4);
			if (status.isOk()) {
				if (logger21.isLoggable(Level.FINE)) {
					logger21
						.fine("View on address for " + (accessory ? "accessory module " : "loc ") + baseAddress);
				}
			}
		}
	}

	/**
	 * Stops the event timer.
	 */
	private void cancelEventTimer() {
		// Guarded so repeated calls from clearQueue and from the error paths of pollEvents do not
		// shut it down twice.
		if (!refreshTimer.isShutdown()) {
			refreshTimer.shutdown(50);
			logger21.fine("Event timer canceled");
		}
	}

	/**
	 * Extracts the response status from the byte at the given offset of the message.
	 *
	 * @param response
	 * 		the response message
	 * @param offset
	 * 		the offset of the status
	 * @return the extracted status
	 */
	private ResponseStatus parseStatus(final Mx1Message response, final int offset) {
		final ResponseStatus result = ResponseStatus.of(response.unsignedByte(offset));
		if (result.hasError()) {
			logger21.warning("Error: " + result.getMessage());
		}
		return result;
	}

	/**
	 * Starts an event timer that requests the track state and the command station current state.
	 */
	private void startEventTimer() {
		// A refresh timeout of 0 or less disables polling entirely.
		if (refreshTimeout > 0) {
			refreshTimer.scheduleWithDelay(refreshTimeout, this::pollEvents);
		}
	}

	@Override
	protected AccessoryBinding buildAccessoryCommand(final Address4 address, final int level, final Block block) {
		return new AccessoryBinding(block.getListener(), address);
	}

	private SelectableProtocol toAccessoryProtocol(final int address) {
		// Bit 15 takes precedence over bit 14 when both are set.
		if ((address & 0x8000) != 0) {
			return SelectableProtocol.DCC;
		} else if ((address & 0x4000) != 0) {
			return SelectableProtocol.MOTOROLA;
		} else {
			return SelectableProtocol.DEFAULT;
		}
	}

	private String getStationName(final int type) {
		switch (type) {
			case 1:
				return "MX1 (HS)";

			case 2:
				return "MX1 EC";

			case 3:
				return "MX31 ZL";

			default:
				return "???";
		}
	}

	/**
	 * Creates the display text for the established connection.
	 *
	 * @return a string with the station information
	 */
	private String describeConnection() {
		final VersionInfo info = stationInfo;
		final String detail;
		if (info != null) {
			final StringBuilder sb = new StringBuilder();
			sb.append(info.getVersion());
			sb.append(" ");
			info.getSource().appendTo(sb, "");
			detail = sb.toString();
		} else {
			detail = "Zimo";
		}
		return messages.format("iTrain connected", detail);
	}

	private void queryEquipment() throws IOException {
		final Mx1Message response = request(Mx1Command.EQUIPMENT_QUERY, 0);
		if (response != null) {
			processEquipmentInfo(response);
		}
	}

	/**
	 * Retrieves the current command station information and interprets it.
	 */
	private void queryCommandStation() throws IOException {
		final Mx1Message response = request(Mx1Command.READ_COMMAND_STATION, 0);
		if (response != null) {
			processPowerStatus(response);
		}
	}

	private ProtocolType toLocoProtocol(final int address) {
		if ((address & 0x8000) != 0) {
			return ProtocolType.DCC;
		} else if ((address & 0x4000) != 0) {
			return ProtocolType.MOTOROLA;
		} else {
			return ProtocolType.NONE;
		}
	}

	/**
	 * Keeps 14 bits and adds bit 15 for DCC or bit 14 for Motorola. DCC address 3 becomes 0x8003,
	 * sent as bytes 0x80 and 0x03. Higher bits of the number are lost.
	 */
	private int encodeAddress(final int address, final ProtocolCapabilities protocol) {
		int result = address & 0x3FFF;
		if (protocol.isDcc()) {
			result |= 0x8000;
		} else if (protocol.isMotorola()) {
			result |= 0x4000;
		}
		return result;
	}

	private int getSpeedSteps(final AddressInfo locoAddress) {
		// Non-DCC locos always send speed-step code 0. For DCC, 14, 28 and 126 map to 0x4, 0x8 and
		// 0xC, and any other value maps to 0.
		if (locoAddress.protocol() != ProtocolType.DCC) {
			return 0x0;
		}

		switch (locoAddress.number()) {
			case 14:
				return 0x4;

			case 28:
				return 0x8;

			case 126:
				return 0xC;

			default:
				return 0x0;
		}
	}

	@Override
	protected void releaseHardware() {
		bus.close();
	}

	@Override
	protected void clearQueue() {
		// The listener and the timer go first so no module event or poll issues requests after the
		// queue is cleared.
		removeBusListener();
		cancelEventTimer();
		super.clearQueue();
	}

	/**
	 * Queries the state of an accessory module and processes the answer.
	 *
	 * @param address
	 * 		the module address
	 * @param protocol
	 * 		the accessory protocol
	 */
	void queryAccessory(final int address, final SelectableProtocol protocol) throws IOException {
		// The address here is a module number, not an output address. Answer data starts at 5,
		// after the status at 4.
		final int encoded = encodeAddress(address, protocol);
		// send request
		final Mx1Message request = request(Mx1Command.ACCESORY_QUERY, encoded >>> 8 & 0xFF, encoded & 0xFF);
		if (request != null) {
			final ResponseStatus status = parseStatus(request, 4);
			if (status.isOk()) {
				processAccessoryFeedback(request, 5);
			}
		}
	}

	@Override
	protected boolean writeFunctions(final SpeedSteps steps, final int address, final int limitIndex) throws IOException {
		final AddressInfo protocol = steps.getAddressInfo();
		final FunctionSet newValue = steps.getTable();
		final FunctionSet oldValue = steps.getFallbackTable();

		final int protocolLimit = getLevelOf(protocol);

		final int shiftedFirst;
		final int shiftedLast;
		final int toggleIndex;

		// Without a limit index, functions 1 to min(bits, limit)-1 are covered and index 0 is the
		// toggle.
		if (limitIndex == 0) {
			shiftedFirst = 1;
			shiftedLast = Math.min(protocol.bits(), protocolLimit) - 1;
			toggleIndex = 0;
		} else {
			shiftedLast = Math.min(protocol.effectiveBits(), protocolLimit) - 1;
			final AddressInfo.BitRotation shiftMode = protocol.shiftMode();
			if (shiftMode.isNormal()) {
				shiftedFirst = limitIndex + 1;
				toggleIndex = limitIndex;
			} else {
				shiftedFirst = limitIndex;
				// A toggle index of -1 means no toggle bit is checked.
				toggleIndex = shiftMode.isFirstLast() ? limitIndex + shiftedLast : -1;
			}
		}
		final boolean toggle = toggleIndex >= 0 && steps.isStepValid(toggleIndex) != oldValue.get(toggleIndex);
		// 0x10 is set only when the value at the toggle index differs from the old table.
		final int functionClass = toggle ? 0x10 : 0x0;
		final long functionValue = newValue.extractBits(shiftedFirst, shiftedLast);
		final long oldBits = oldValue.extractBits(shiftedFirst, shiftedLast);
		// Only changed bits are sent. Old 0b0101 and new 0b0110 give 0b0011. Only the low 16 bits
		// go out.
		final int change = (int) (oldBits ^ functionValue);

		final int encoded = encodeAddress(address, protocol.protocol());
		final Mx1Message request = request(Mx1Command.FUNCTIONS, encoded >>> 8 & 0xFF, encoded & 0xFF, functionClass,
		    change & 0xFF, change >>> 8 & 0xFF);
		if (request != null) {
			return isAcknowledged(request);
		}
		return false;
	}

	/**
	 * Requests the track state of the command station.
	 */
	public void pollTrackStatus() throws IOException {
		// send request
		final Mx1Message response = request(Mx1Command.TRACK, 0x3);
		if (response != null) {
			// process response
			processTrackStatus(response, 4);
		}
	}

	/**
	 * Issues the event poll: requests the track state and the command station state.
	 */
	void pollEvents() {
		try {
			// The track state is polled before the station state. Either failure skips the rest of
			// this round.
			pollTrackStatus();
			queryCommandStation();
		} catch (final EOFException closed) {
			// End of stream means the connection is gone, so polling stops. Any other I/O error
			// stops it too.
			cancelEventTimer();
			reportIoError(closed);
		} catch (final IOException io) {
			cancelEventTimer();
			logger21.warning("Events could not be checked:" + io);
			reportIoError(io);
		} catch (final Exception e1) {
			// Other exceptions are only logged and the timer is left running.
			logger21.severe("Unexpected exception in event timer task:" + e1);
		}
	}

	@Override
	protected boolean writeSpeedStep(final LocoSpeedInfo info, final int speed) throws IOException {
		final int address = info.getAddress();
		final AddressInfo protocol = info.getSpeedTable();
		final FunctionSet f0 = info.getFunctions();

		final int encoded = encodeAddress(address, protocol.protocol());
		final int steps = getSpeedSteps(protocol);
		// The control byte combines the speed-step code, 0x10 for the flag and 0x20 for reverse.
		final int control = steps | (info.getFlag() ? 0x10 : 0) | (info.isReverse() ? 0x20 : 0);
		final int limit = Math.min(protocol.bits(), getLevelOf(protocol));
		final int usedLimit;
		// A limit of 13 sends functions 1 to 12 as a 16-bit value. A limit of 0 or less sends no
		// function bits.
		if (limit > 0) {
			usedLimit = (int) f0.extractBits(1, limit - 1);
		} else {
			usedLimit = 0;
		}

		final Mx1Message request = request(Mx1Command.LOC, encoded >>> 8 & 0xFF, encoded & 0xFF, speed, control,
		    usedLimit & 0xFF, usedLimit >>> 8 & 0xFF);
		if (request != null) {
			return isAcknowledged(request);
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		// The display text and serial off are only attempted. Failures are logged, and the base
		// close always runs.
		try {
			final String text = messages.format("iTrain", "disconnected");
			sendDisplay(text);
			setSerialMode(false);
		} catch (final IOException e) {
			logger21.warning("Could not close nicely: " + e);
		} finally {
			super.close();
		}
	}

	protected void handleAccessoryModule(final Signal2 elvaBex, final boolean added) {
		final int biasNumber = elvaBex.getCount();
		if (biasNumber <= 0) {
			logger21.warning("Cannot process accessory module 0");
		} else {
			// Module numbers are 1-based, so module 2 covers addresses 5 to 8.
			final int moduleNumber = biasNumber - 1;
			final int firstAddressNumber = moduleNumber * 0x4 + 0x1;
			// Runs on the UI thread, so I/O errors are reported there and not thrown.
			runOnUiThread(() -> viewAccessoriesSafe(firstAddressNumber, added));
			if (logger21.isLoggable(Level.FINE)) {
				logger21.fine("View on accessories for module " + elvaBex.getCount());
			}
		}
	}

	@Override
	public void onFinish() throws IOException {
		final Mx1Message message = request(Mx1Command.TRACK, 1);
		if (message != null) {
			processTrackStatus(message, 4);
		}
	}

	@Override
	protected CommandResult2 writeAccessoryCommand(final AccessoryBinding accessory, final boolean enable) throws IOException {
		final Address4 address = accessory.getConfig();
		final int biasId = address.getNumber();
		if (biasId <= 0) {
			logger21.warning("Cannot process switch data for address 0.");
			return CommandResult2.FAILED;
		}

		final AccessoryState3 newState = address.getDirection();
		// Four outputs per module. Address 6 gives module 2 and output 1, so bits 0x2. Enable adds
		// 0x8 and green adds 0x1, giving 0xB.
		final int moduleNumber = ((biasId - 1) >> 2) + 1;
		final int encoded = encodeAddress(moduleNumber, accessory.getProtocol());

		int bits = ((biasId - 1) & 0x3) << 1;
		if (enable) {
			bits |= 0x8;
		}
		if (newState.isGreen()) {
			bits |= 0x1;
		}

		final Mx1Message request = request(Mx1Command.ACCESSORY, encoded >>> 8 & 0xFF, encoded & 0xFF, bits);
		if (request == null) {
			return CommandResult2.FAILED;
		}
		final ResponseStatus responseStatus = parseStatus(request, 4);
		if (responseStatus.isOk()) {
			// A fault flag in byte 5 is only logged. The switch still counts as succeeded.
			if (logger21.isLoggable(Level.FINE) && (request.unsignedByte(5) & 0x1) != 0) {
				logger21.fine("Track of accessory returns fault");
			}
			return CommandResult2.SUCCEEDED;
		} else {
			return CommandResult2.FAILED;
		}
	}

	@Override
	public void onDisconnect() throws IOException {
		final Mx1Message message = request(Mx1Command.TRACK, 2);
		if (message != null) {
			processTrackStatus(message, 4);
		}
	}

	@Override
	public void onCommand(final RouteView route, final Address3 locoAddress, final Register register, final CvValue value)
		throws IOException {
		final AddressChain addr = route.getChain();
		// Without an address chain the address is 0, so no main-track write is sent.
		final int address = addr != null ? addr.getAddress() : 0x0;

		final int cvAddress = register.getIndex();
		if (register.isMain()) {
			// MAIN track
			if (address > 0 && value.isWrite()) {
				sendCvRequest(encodeAddress(address, route.getProtocolType()), cvAddress, value.getValue());
			}
		} else if (cvAddress != 0) {
			if (value.isDecoderQuery()) {
				queryDecoderCv(0x0, cvAddress);
			} else {
				if (value.isProgrammingTrack()) {
					sendCvRequest(0x0, cvAddress, value.getValue());
				}
			}
		}
	}

	@Override
	protected void initializeStation() throws IOException {
		// The bus must run before any request. Serial mode is switched on before the queries. The
		// equipment query fills stationInfo before describeConnection. The timer and listener
		// start last.
		bus.flushInput();
		sendReset();
		setSerialMode(true);
		queryEquipment();
		queryCommandStation();
		sendDisplay(describeConnection());
		startEventTimer();
		addBusListener();
	}

	public void readAllFeedbacks() throws IOException {
		final int capacity = getCapacity();
		// Module numbers run from 1 up to and including the capacity.
		for (int i = 1; i <= capacity; ++i) {
			checkFeedbackModule(i);
		}
	}

	@Override
	protected void initializeDevices() throws IOException {
		readAllFeedbacks();
		logger21.fine("All feedbacks have been read");
	}

	@Override
	public void checkFeedbackModule(final int index) throws IOException {
		startFeedbackView(index, true);
		// get initial state
		final Mx1Message nextResponse = requestWithType(Mx1Device.MX9, 0x3, index);
		if (nextResponse != null) {
			// analyze feedback
			final ResponseStatus nextStatus = parseStatus(nextResponse, 4);
			if (nextStatus.isOk()) {
				// process feedback
				processFeedbackBits(nextResponse, 5);
			}
		}
	}

	@Override
	protected void finishInitialization() throws IOException {
		if (hasAccessories()) {
			// activate accessories view
			final int capacity = getSlotsForPlayer().getCount();
			if (capacity > 0) {
				// Each pool entry is a module with four accessory addresses starting at address 1.
				viewObjects(0x1, capacity * 0x4, true, true);
			}
		}
	}

	void viewObjects(final int first, final int count, final boolean switches, final boolean view)
		throws IOException {
		// The last address, first+count-1, must not exceed 16383. An out-of-range request is
		// rejected as a whole, with no partial views.
		if (first >= 1 && first + count <= 0x4000) {
			for (int i = 0; i < count; ++i) {
				viewAddress(first + i, switches, view, false);
			}
		} else {
			logger21.warning("Incorrect range for view on object " + first + "-" + (first + count - 1));
		}
	}

	@Override
	public void onOperation(final Block ignore, final Address3 address, final Register register, final CvValue value)
		throws IOException {
		if (!register.isMain()) {
			final int cvAddress = register.getIndex();
			if (value.isDecoderQuery()) {
				queryDecoderCv(0x0, cvAddress);
			} else {
				if (value.isProgrammingTrack()) {
					sendCvRequest(0x0, cvAddress, value.getValue());
				}
			}
		}
	}

	@Override
	public void requestAccessoryState(final Block block) throws IOException {
		Address s = block.getSwitchState();
		while (s != null) {
			final int address = s.getNumber();
			if (address > 0 && address <= 0x4000) {
				// Converts an output address to its module, for example 9 to module 3.
				queryAccessory((address - 1 >> 2) + 1, block.getListener());
			}
			s = s.getTail();
		}
	}

	@Override
	public void requestVehicleState(final RouteView route) throws IOException {
		final ProtocolType locoProt = route.getProtocolType();
		// Every address in the chain is queried and viewed with the vehicle's protocol.
		for (AddressChain addr = route.getChain(); addr != null; addr = addr.getNext()) {
			viewLocoAddress(addr.getAddress(), locoProt);
		}
	}
}
