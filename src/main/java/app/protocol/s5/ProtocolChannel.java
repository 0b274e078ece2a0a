/*
 * Drives a command station over a framed transport. The constructor hands dispatchMessage to
 * SignalStyle, so each incoming frame is routed by category and code to handlers that update
 * vehicles, accessories, boosters and device measurements through base-class methods. Outgoing
 * base-class calls for speed, functions, accessories, CV access and track power are encoded as
 * frames and passed to transport.send, post or request. Many requests carry the session address,
 * which handleSession captures from the first matching network frame. initializeStation queries
 * the module, then finishInitialization starts the optional keep-alive timer, and clearQueue and
 * close stop that timer and address the session again.
 */
package app.protocol.s5;

import app.station.AbstractDccController;
import app.station.AccessoryBinding;
import app.station.zimo.Mx10Device;
import app.station.CommandResult2;
import app.station.DecoderMappingCache;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import app.station.TrackState;
import app.layout.model.Accessory;
import app.layout.model.Channel;
import app.layout.model.ChannelValue;
import app.layout.model.DeviceState;
import app.layout.model.Zone;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address3;
import app.layout.model2.Register;
import app.layout.model2.CvValue;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.MeasurementType2;
import app.layout.model2.NamedPinTable;
import app.layout.model2.ObjectType;
import app.layout.model2.PowerReading;
import app.layout.model2.AccessoryState6;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteList;
import app.layout.model2.RouteView;
import app.layout.model2.Train;
import loco.protocol.AddressInfo;
import loco.protocol.SelectableProtocol;
import app.archive.Version;
import app.draw.Color2;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.collect.immutable.Sleeper;
import app.collect.immutable.TimeFormat;

import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProtocolChannel extends AbstractDccController<AccessoryBinding> {

	private static final Logger LOG = Logger.getLogger(ProtocolChannel.class.getName());

	/** Session address and session code. */
	private volatile int session, sessionCode;

	/** The transport instance. */
	private final SignalStyle transport;

	/**
	 * Records which vehicles have been set up on the station. initVehicle skips setup while the
	 * cached mapping is valid, and notifyTrackChanged and releaseVehicle mark entries removed so
	 * the next speed or function command sets the vehicle up again.
	 */
	private final DecoderMappingCache trackCache;

	/** Offset applied to accessory numbers. */
	private final int accessoryOffset;

	/**
	 * Null when keep-alive is disabled; scheduleKeepAlive and cancelKeepAlive both check for null
	 * before use.
	 */
	private final TaskScheduler keepAliveTimer;

	public ProtocolChannel(DuplexStream stream, Mx10Device options) {
		super(options, 16 * 1024, 2048);
		// Every frame the transport reads is handed to dispatchMessage, and the transport gets the
		// same keep-alive flag that decides whether the timer is created below.
		transport = new SignalStyle(stream, options.getTimeout(), this::dispatchMessage, options.isKeepAlive());
		trackCache = new DecoderMappingCache();
		accessoryOffset = options.hasAccessoryOffset() ? 4 : 0;
		keepAliveTimer = options.isKeepAlive() ? new TaskScheduler("KeepAlive") : null;
	}

	/**
	 * Frames whose kind is neither a request nor a reply are dropped before any routing.
	 * Categories without a handler are only logged at CONFIG level.
	 */
	private void dispatchMessage(Frame frame) {
		Operation kind = frame.getKind();
		if (!kind.isRequest() && !kind.isReply())
			return;
		switch (frame.getCategory()) {
		case DATA:
			handleData(frame);
			break;
		case ACCESSORY:
			handleAccessory(frame);
			break;
		case VEHICLE:
			handleVehicle(frame);
			break;
		case SYSTEM:
			handleSystem(frame);
			break;
		case TRACK_CONFIG:
			handleTrackConfig(frame);
			break;
		case LONG_INFO:
			handleLongInfo(frame);
			break;
		case NETWORK:
			handleNetwork(frame);
			break;
		case INFO:
			handleInfo(frame);
			break;
		case CONFIG:
			handleConfig(frame);
			break;
		default:
			if (LOG.isLoggable(Level.CONFIG))
				LOG.config(frame.toString());
			break;
		}
	}

	private void handleInfo(Frame frame) {
		// Codes 0 and 5 are ignored silently; every other code is logged.
		switch (frame.getCode()) {
		case 0:
		case 5:
			break;
		default:
			if (LOG.isLoggable(Level.INFO))
				LOG.info(frame.toString());
			break;
		}
	}

	/**
	 * The payload start depends on the frame length, and the info type is the short just before
	 * it. For length 8, the type is at 2 and the payload at 4; for length 6, the type is at 0 and
	 * the payload at 2. Any other length is rejected with a warning.
	 */
	private void handleModuleInfo(Frame frame) {
		int length = frame.getLength();
		int offset;
		if (length == 6)
			offset = 2;
		else if (length == 8)
			offset = 4;
		else {
			LOG.warning("Unknown size of module info " + length);
			return;
		}

		StringBuilder buffer = new StringBuilder();
		switch (frame.getShortAt(offset - 2)) {
		case 1: {
			// hardware: year(16),month,day
			int year = frame.getShortAt(offset);
			int month = frame.getUnsignedByteAt(offset + 2);
			// The day byte, month and year go into Version.of with -1 in the third slot. When the
			// year is zero or negative, the separator passed to appendTo is empty.
			Version version = Version.of(frame.getUnsignedByteAt(offset + 3), month, -1, year);
			buffer.append("Hardware=");
			version.appendTo(buffer, year <= 0 ? "" : ".");
			break;
		}
		case 2: {
			// software: year(16),month,day
			int year = frame.getShortAt(offset);
			int month = frame.getUnsignedByteAt(offset + 2);
			Version version = Version.of(frame.getUnsignedByteAt(offset + 3), month, -1, year);
			buffer.append("Software=");
			version.appendTo(buffer, year <= 0 ? "" : ".");
			String text = buffer.toString();
			LOG.config(text);
			int address = frame.getAddress();
			// Only a software reply from the captured session address publishes a zone whose
			// accessory carries the measurement channels from buildMeasurements. This case returns
			// early because its text has already been logged.
			if (address == session) {
				Map<String, Object> info = MapFactory.newHashMap(4);
				info.put("name", "MX10");
				info.put("version", version);
				sendDeviceData(Zone.createWithAccessory(text, Accessory.createWithChannels(Address3.of(address), info,
						buildMeasurements())));
			}
			return;
		}
		case 3: {
			// build date: day,month,year(16)
			int day = frame.getUnsignedByteAt(offset);
			int month = frame.getUnsignedByteAt(offset + 1);
			int year = frame.getShortAt(offset + 2);
			buffer.append("Build date=").append(year).append('/').append(month).append('/').append(day);
			break;
		}
		case 4: {
			// build time: sec,min,hour
			int sec = frame.getUnsignedByteAt(offset + 1);
			int min = frame.getUnsignedByteAt(offset + 2);
			int hour = frame.getUnsignedByteAt(offset + 3);
			buffer.append("Build time=");
			TimeFormat.appendTime(buffer, hour, min, sec);
			break;
		}
		default:
			return;
		}
		LOG.config(buffer.toString());
	}

	private void handleNetwork(Frame frame) {
		// Codes other than 0 and 15 are ignored without logging.
		switch (frame.getCode()) {
		case 0:
			handleSession(frame);
			break;
		case 15:
			handleError(frame);
			break;
		}
	}

	private void handleSession(Frame frame) {
		int address = frame.getAddress();
		int type = frame.getShortAt(4);
		int code = frame.getShortAt(6);
		// Only session types whose top nibble is 1 count. The first such frame fixes both the
		// address and the code, and the session is never replaced. A later frame from the same
		// address with a different code only logs a warning, and frames from other addresses are
		// ignored.
		if ((type & 0xf000) == 0x1000)
			if (session == 0) {
				session = address;
				sessionCode = code;
			} else if (session == address) {
				if (sessionCode != code)
					LOG.warning("Session changed to " + code);
			}
	}

	private void handleLongInfo(Frame frame) {
		switch (frame.getCode()) {
		case 0:
			handlePowerInfo(frame);
			break;
		default:
			if (LOG.isLoggable(Level.FINE))
				LOG.fine(frame.toString());
			break;
		}
	}

	private void handlePowerInfo(Frame frame) {
		int length = frame.getLength();
		// At least 22 bytes are needed, since the last field read is the short at offset 20. The
		// shorts at offsets 2 and 8 are read but their values are not kept.
		if (length < 22) {
			LOG.warning("Unknown size of module power info " + length);
			return;
		}
		frame.getShortAt(2);
		// Raw shorts are divided by 1000, so a reading of 16500 becomes 16.5.
		float vcc1 = frame.getShortAt(4) / 1000f;
		float amp1 = frame.getShortAt(6) / 1000f;
		frame.getShortAt(8);
		float vcc2 = frame.getShortAt(10) / 1000f;
		float amp2 = frame.getShortAt(12) / 1000f;
		float amp5 = frame.getShortAt(14) / 1000f;
		float amp12 = frame.getShortAt(16) / 1000f;
		float volt = frame.getShortAt(18) / 1000f;
		int temp = frame.getShortAt(20);
		// The channel indices match the order of buildMeasurements: 0 is supply voltage, 1 and 2
		// are track voltages, 3 and 4 are track currents, 5 and 6 are further currents, and 7 is
		// temperature.
		ImmutableList<ChannelValue> values = ImmutableList.<ChannelValue>of8(//
				new ChannelValue(0, volt), //
				new ChannelValue(1, vcc1), //
				new ChannelValue(2, vcc2), //
				new ChannelValue(3, amp1), //
				new ChannelValue(4, amp2), //
				new ChannelValue(5, amp5), //
				new ChannelValue(6, amp12), //
				new ChannelValue(7, temp));
		DeviceState state = DeviceState.create(Address3.of(frame.getAddress()), values);
		setMarkers(ImmutableList.ofSingle(state));
		// Boosters on tracks 1 and 2 each get their own track voltage and current, and both share
		// the module temperature.
		if (hasBoosters()) {
			notifyVehiclePower(1, vcc1, amp1, temp);
			notifyVehiclePower(2, vcc2, amp2, temp);
		}
	}

	private void handleSystem(Frame frame) {
		switch (frame.getCode()) {
		case 0:
			handleSystemControl(frame);
			break;
		case 16:
			handleSystemError(frame);
			break;
		}
	}

	/**
	 * Byte 2 is the port and must be non-zero, and byte 3 is the command. The command codes are
	 * the same ones sendSystemCommand sends: 1 is GO, 4 is STOP and 5 is PROGRAM. Unknown codes
	 * are logged and dropped.
	 */
	private void handleSystemControl(Frame frame) {
		int number = frame.getUnsignedByteAt(2);
		int command = frame.getUnsignedByteAt(3);
		if (number == 0) {
			LOG.warning("No port specified in system control");
			return;
		}
		TrackState state;
		switch (command) {
		case 1:
			state = TrackState.GO;
			break;
		case 4:
			state = TrackState.STOP;
			break;
		case 5:
			state = TrackState.PROGRAM;
			break;
		default:
			LOG.config("Unknown system control " + command);
			return;
		}
		registerListener(state);
	}

	private void handleSystemError(Frame frame) {
		if (frame.getLength() < 6)
			return;
		int seqNum = frame.getShortAt(0);
		int errCode = frame.getShortAt(2);
		int errParam = frame.getShortAt(4);
		LOG.warning("System error " + errParam + " on port " + errCode);
	}

	private void handleTrackConfig(Frame frame) {
		// Only frames of exactly 10 bytes are used: a short at 2, a 32-bit address at 4 and a
		// short value at 8. Replies to readCv also arrive here.
		if (frame.getLength() != 10)
			return;
		int domain = frame.getShortAt(2);
		int address = frame.getIntAt(4);
		int value = frame.getShortAt(8);
		sendCommandToAll(domain, address, value);
	}

	private void handleVehicle(Frame frame) {
		switch (frame.getCode()) {
		case 0:
			handleVehicleState(frame);
			break;
		case 1:
			handleVehicleMode(frame);
			break;
		case 2:
			handleVehicleSpeed(frame);
			break;
		case 3:
			handleVehicleFunctions(frame);
			break;
		case 4:
			handleVehicleFunction(frame);
			break;
		case 16:
			handleVehicleAddress(frame);
			break;
		default:
			if (LOG.isLoggable(Level.INFO))
				LOG.info(frame.toString());
			break;
		}
	}

	private void handleVehicleAddress(Frame frame) {
		// Frames sent from the own session are skipped. A non-zero status at offset 2 marks the
		// vehicles at that address for setup again.
		if (frame.getAddress() == session)
			return;
		int address = frame.getShortAt(0);
		int status = frame.getShortAt(2);
		if (status != 0)
			notifyTrackChanged(address);
	}

	private void handleVehicleFunction(Frame frame) {
		int length = frame.getLength();
		if (length < 6) {
			LOG.warning("Vehicle function message to small");
			return;
		}
		// Only the low 14 bits hold the vehicle address. The function number is at offset 2, and
		// any non-zero short at offset 4 means on.
		int loco = frame.getShortAt(0) & 0x3fff;
		int number = frame.getShortAt(2);
		Collection<? extends RouteView> result = getAllEntitiesAt(loco);
		boolean newValue = frame.getShortAt(4) != 0;
		setFunctionOnVehicles(result, loco, number, newValue);
	}

	private void handleVehicleFunctions(Frame frame) {
		int length = frame.getLength();
		if (length < 6) {
			LOG.warning("Vehicle functions message to small");
			return;
		}
		int loco = frame.getShortAt(0) & 0x3fff;
		// A 32-bit function mask is read at offset 2, and bytes 2 to 5 fit within the 6-byte
		// minimum.
		int functions = frame.getIntAt(2);
		sendFunctionsAt(loco, functions, 32, 0);
	}

	private void handleVehicleMode(Frame frame) {
		int length = frame.getLength();
		if (length < 5) {
			LOG.warning("Vehicle mode message to small");
			return;
		}
		// Mode changes made by this session are skipped. Changes from elsewhere force the vehicle
		// to be set up again before its next command.
		if (frame.getAddress() == session)
			return;
		int loco = frame.getShortAt(0) & 0x3fff;
		notifyTrackChanged(loco);
	}

	private void handleVehicleSpeed(Frame frame) {
		int length = frame.getLength();
		if (length < 6) {
			LOG.warning("Vehicle speed message to small");
			return;
		}
		int loco = frame.getShortAt(0) & 0x3fff;
		int value = frame.getShortAt(2);
		// The low 10 bits carry the speed and bits 10 and 11 carry the direction. 0 is forward, and
		// 1 (bit 10 alone, as writeSpeedStep sends it) and 3 are backward; 2 updates the speed alone.
		int speed = value & 0x3ff;
		int dir = (value >> 10) & 3;
		// If no entity uses the address, the frame is dropped. For example, a value of 0x432 gives
		// speed 50 with direction 1, which is backward.
		Collection<? extends RouteView> result = getAllEntitiesAt(loco);
		if (result.isEmpty())
			return;
		if (dir != 2) {
			Direction direction = dir == 0 ? Direction.FORWARD : Direction.BACKWARD;
			for (RouteView loc : result) {
				AddressInfo proto = loc.getAddressInfo();
				setVehicleAttribute(loc, SpeedCodec.encodeSpeed(proto, speed), direction);
			}
		} else
			for (RouteView loc : result)
				setEntityAttribute(loc, SpeedCodec.encodeSpeed(loc.getAddressInfo(), speed));
	}

	private void handleVehicleState(Frame frame) {
		int length = frame.getLength();
		if (length < 6) {
			LOG.warning("Vehicle state message to small");
			return;
		}
	}

	private int readFeedback(int number) throws IOException {
		// The number goes out low byte first, so 0x5041 is sent as 0x41, 0x50. The result is -1
		// when there is no reply, the reply is shorter than 4 bytes, or it does not echo the
		// requested number.
		Frame frame = transport.request(Category.DATA, 0, Operation.REQ, session, number & 0xff, number >> 8);
		if (frame == null || frame.getLength() < 4 || frame.getShortAt(0) != number)
			return -1;
		return frame.getShortAt(2);
	}

	private int readNetworkValue(int address) throws IOException {
		Frame frame = transport.request(Category.NETWORK, 10, Operation.REQ, session, address & 0xff, address >> 8);
		if (frame == null)
			return -1;
		// The value sits at offset 4: it is read as 32 bits when at least 8 bytes arrived, as 16
		// bits when at least 6 arrived, and otherwise the method returns -1.
		int length = frame.getLength();
		if (length >= 8)
			return frame.getIntAt(4);
		if (length >= 6)
			return frame.getShortAt(4);
		return -1;
	}

	private void readLongInfo() throws IOException {
		Frame frame = transport.request(Category.LONG_INFO, 0, Operation.REQ, session);
		// The polled reply is handled exactly like an unsolicited power frame.
		if (frame != null)
			handlePowerInfo(frame);
	}

	private boolean sendSystemCommand(int bindMask, int code) throws IOException {
		int boostMask;
		// A mask of zero or less addresses all ports with 255. Otherwise one bit is set, so a mask
		// of 2 gives 1 << 1 = 0x02.
		if (bindMask <= 0)
			boostMask = 255;
		else
			boostMask = 1 << (bindMask - 1);
		return transport.send(Category.SYSTEM, 0, Operation.CMD, session, boostMask, code);
	}

	private boolean sendVehicleOutput(int address, int number, boolean enabled) throws IOException {
		// The function number and state each go out as two bytes, low byte first.
		int state = enabled ? 1 : 0;
		return transport.send(Category.VEHICLE, 4, Operation.CMD, address, number & 0xff, number >> 8, state & 0xff,
				state >> 8);
	}

	private boolean sendNetworkCommand(int option, int data) throws IOException {
		// The option is sent as 16 bits and the data as 32 bits, both low byte first.
		return transport.send(Category.NETWORK, 10, Operation.CMD, session, option & 0xff, option >>> 8, data & 0xff,
				data >> 8, data >> 16, data >> 24);
	}

	private boolean writeVehicleName(int address, String name) throws IOException {
		// The name text is sent with the vehicle address and ten zero bytes.
		return transport.sendText(Category.DATA, 33, Operation.CMD, name, address, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	private void notifyVehiclePower(int track, float volt, float amp, float temp) {
		AbstractSet<Booster> result = getSchedulesAt(track);
		// A PowerReading is only built when at least one booster sits on that track.
		if (!result.isEmpty()) {
			PowerReading power = PowerReading.ofAll(volt, amp, temp);
			for (Booster loc : result)
				loc.setPowerReading(power);
		}
	}

	private void cancelKeepAlive() {
		// The guard keeps a disabled or already stopped timer from being shut down again.
		if (keepAliveTimer != null && !keepAliveTimer.isShutdown()) {
			keepAliveTimer.shutdown(50);
			LOG.fine("Channel timer canceled");
		}
	}

	private void initVehicle(RouteView loc, AddressInfo info, int address) throws IOException {
		// While the cache reports the mapping as valid, nothing is sent. Otherwise a code-16 frame
		// is posted first. Then the mode frame is sent, with the protocol bits shifted into the
		// upper nibble, the address bits below them, and at most 32 steps. The name is written
		// only when that send succeeds and the mapping changed.
		DecoderMappingCache.MappingChange result = trackCache.update(loc, info);
		if (result.isValid())
			return;
		transport.post(Category.VEHICLE, 16, Operation.CMD, address, 16);
		int yearAndFlag = SpeedCodec.protocolBits(info.protocol()) << 4;
		int infoValue = yearAndFlag | SpeedCodec.addressBits(info);
		int maxSteps = Math.min(32, getLevelOf(info));
		if (transport.send(Category.VEHICLE, 1, Operation.CMD, address, infoValue, maxSteps, 0)) {
			if (result.isChanged()) {
				String name = loc.getName();
				if (writeVehicleName(address, name) && LOG.isLoggable(Level.CONFIG))
					LOG.config("Name '" + name + "' written for address " + address);
			}
		} else
			LOG.config("Could not initialize vehicle " + loc.getName());
	}

	private void ensureOptionMask() throws IOException {
		// A negative result means no usable reply, so nothing is changed. If bit 0 is clear, it is
		// written back set and the other bits are kept, so 0x0006 becomes 0x0007.
		int options = readNetworkValue(0);
		if (options >= 0) {
			LOG.config(ByteCodec.binaryString(options, 32, "OptionMask="));
			if ((options & 0x0001) == 0)
				sendNetworkCommand(0, options | 0x0001);
		}
	}

	private void notifyTrackChanged(int address) {
		// Owned trains at the address are marked first. Wagons are marked only when no train uses
		// that address.
		AbstractSet<Train> trains = getOwnedLocs().getItemsAt(address);
		if (!trains.isEmpty())
			for (Train train : trains)
				trackCache.markRemoved(train);
		else {
			for (RouteLink wagon : getWagonsForPlayer().getItemsAt(address))
				trackCache.markRemoved(wagon);
		}
	}

	private ImmutableList<Channel> buildMeasurements() {
		{
			Color2 r = Color2.RED_240;
			Color2 y = Color2.KHAKI;
			Color2 g = Color2.DEFAULT_GREEN;
			Color2 o = Color2.ORANGE;
			Color2 t = Color2.SKY_BLUE;
			Color2 rd = Color2.DEFAULT_RED;
			// Each channel pairs a list of thresholds with an equally long list of colours. The
			// channel index is the position that handlePowerInfo uses for the matching
			// ChannelValue.
			return ImmutableList.<Channel>of8(Channel.createDefaultNamed(0, MeasurementType2.VOLTAGE_SUPPLY, //
					new float[] { 25, 27.5f, 30, 31, 32 }, //
					new Color2[] { r, y, g, y, r }), //
					Channel.create(1, MeasurementType2.VOLTAGE_TRACK,
							MeasurementType2.VOLTAGE.getLabel() + " 1", //
							new float[] { 10, 12, 20, 24, 28 }, //
							new Color2[] { r, y, g, y, r }), //
					Channel.create(2, MeasurementType2.VOLTAGE_TRACK,
							MeasurementType2.VOLTAGE.getLabel() + " 2", //
							new float[] { 10, 12, 20, 24, 28 }, //
							new Color2[] { r, y, g, y, r }), //
					Channel.create(3, MeasurementType2.CURRENT_MAIN,
							MeasurementType2.CURRENT.getLabel() + " 1", //
							new float[] { 9, 10.5f, 12 }, //
							new Color2[] { g, y, r }), //
					Channel.create(4, MeasurementType2.CURRENT_MAIN,
							MeasurementType2.CURRENT.getLabel() + " 2", //
							new float[] { 6, 7, 8 }, //
							new Color2[] { g, y, r }), //
					Channel.create(5, MeasurementType2.CURRENT,
							MeasurementType2.CURRENT.getLabel() + " 30V", //
							new float[] { 3, 3.5f, 4 }, //
							new Color2[] { g, y, r }), //
					Channel.create(6, MeasurementType2.CURRENT,
							MeasurementType2.CURRENT.getLabel() + " 12V", //
							new float[] { 1, 1.5f, 2 }, //
							new Color2[] { g, y, r }), //
					Channel.createDefaultNamed(7, MeasurementType2.TEMPERATURE, //
							new float[] { 80, 95, 105 }, //
							new Color2[] { t, o, rd }));
		}
	}

	private void scheduleKeepAlive() {
		// Runs right after initialization has finished, then every 30 seconds.
		if (keepAliveTimer != null)
			keepAliveTimer.scheduleWithDelay(30000, this::onKeepAliveTimeout);
	}

	private void requestInfo(int type) throws IOException {
		// Type 1 is hardware, 2 is software, 3 is build date and 4 is build time. Any reply is
		// decoded by handleModuleInfo.
		Frame info = transport.request(Category.INFO, 8, Operation.REQ, session, type & 0xff, type >> 8);
		if (info != null)
			handleModuleInfo(info);
	}

	private void handleAccessory(Frame frame) {
		// Only code 4, the port message, is decoded; other codes are logged at INFO level.
		switch (frame.getCode()) {
		case 4:
			handleAccessoryPort(frame);
			break;
		default:
			if (LOG.isLoggable(Level.INFO))
				LOG.info(frame.toString());
			break;
		}
	}

	private void handleAccessoryPort(Frame frame) {
		int length = frame.getLength();
		if (length < 4) {
			LOG.warning("Accessory port message to small");
			return;
		}

		int address = frame.getShortAt(0);
		int port = frame.getUnsignedByteAt(2);
		int value = frame.getUnsignedByteAt(3);

		if (address >= 12288 && address <= 12799) {
			// Inverse of writeAccessoryCommand: four numbers share one address and each takes an
			// even port. Example: address 12289, port 2, offset 0 gives 4 + 2 = number 6. A value
			// of 0 is ignored, 1 maps to RED and any other value maps to GREEN.
			int number = ((address - 12288) << 2) + ((port >> 1) + 1) - accessoryOffset;
			if (number > 0 && value > 0) {
				AccessoryState3 state = value == 1 ? AccessoryState3.RED : AccessoryState3.GREEN;
				updateAccessories(number, state, SelectableProtocol.DCC, false, null);
			}
		} else if (address >= 12800 && address <= 14847) {
			int number = (address - 12800) + 1 - accessoryOffset;
			if (number > 0)
				updateAspectOnAccessories(number, value, true);
		} else if (address >= 20544 && address <= 20607) {
			int number = ((address - 20545) << 4) + (port >> 1) + 1;
			if (number > 0) {
				AccessoryState3 state = (port & 1) != 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
				for (RouteList node = findAttachment(number, state); node != null; node = node.getNext()) {
					Block block = node.getItem();
					if (block.getStateObject().isMx8()) {
						ObjectType object = block.createNode(number, state, false);
						if (object != AccessoryState6.NO)
							applyAttachment(block, object);
					}
				}
			}
		}
		if (LOG.isLoggable(Level.FINE))
			LOG.fine(address + "." + port + " = " + value);
	}

	private void handleConfig(Frame frame) {
		switch (frame.getCode()) {
		default:
			if (LOG.isLoggable(Level.CONFIG))
				LOG.config(frame.toString());
			break;
		}
	}

	private void handleData(Frame frame) {
		switch (frame.getCode()) {
		default:
			if (LOG.isLoggable(Level.FINE))
				LOG.fine(frame.toString());
			break;
		}
	}

	private void handleError(Frame frame) {
		LOG.warning("Error: " + frame);
	}

	@Override
	public void setSwitch(Block block, ObjectType state, int value) throws IOException {
		// MX8 blocks (modules with feedbacks) send their outputs directly instead of going through the base
		// class.
		if (block.getStateObject().isMx8())
			sendFeedbackChanges(block, state);
		else
			super.setSwitch(block, state, value);
	}

	@Override
	protected void releaseHardware() {
		transport.close();
		trackCache.clear();
	}

	@Override
	protected void clearQueue() {
		// The keep-alive timer is stopped before the base class clears its queue.
		cancelKeepAlive();
		super.clearQueue();
	}

	public final boolean readCv(int address, int cv) throws IOException {
		// The decoder address goes out as 16 bits and the CV as 32 bits, both low byte first. The
		// method returns true for any reply, but handleTrackConfig only forwards replies that are
		// exactly 10 bytes long.
		Frame frame = transport.request(Category.TRACK_CONFIG, 8, Operation.CMD, session, address & 0xff, address >> 8,
				cv & 0xff, (cv >> 8) & 0xff, (cv >> 16) & 0xff, cv >> 24);
		if (frame != null) {
			handleTrackConfig(frame);
			return true;
		}
		return false;
	}

	@Override
	protected boolean writeFunctions(SpeedSteps speed, int start, int last) throws IOException {
		RouteView loc = speed.getLoc();
		AddressInfo proto = loc.getAddressInfo();
		int max = getLevelOf(proto);
		// The start value doubles as the vehicle address for setup and for every output frame. A
		// pin is only sent when it exists in the pin table and its wanted state differs from the
		// fallback table. The result is the OR of all sends, so it is false when nothing was sent.
		initVehicle(loc, proto, start);
		NamedPinTable tracker = loc.getPinTable();
		FunctionSet functions = speed.getFallbackTable();
		boolean result = false;
		// With last equal to 0, every mapped index below the smaller of the protocol bits and the
		// level cap is checked, and each is sent under its own index.
		if (last == 0) {
			int maxLevel = Math.min(proto.bits(), max);
			int maxFunctions = Math.min(tracker.lastIndex() + 1, maxLevel);
			for (int index = 0; index < maxFunctions; ++index)
				if (tracker.getPin(index) != null) {
					boolean newValue = speed.isStepValid(index);
					if (functions.get(index) != newValue)
						result |= sendVehicleOutput(start, index, newValue);
				}
		} else {
			AddressInfo.BitRotation rotation = proto.shiftMode();
			int protoLevel = Math.min(proto.effectiveBits(), max);
			// For example, with last 5 and protoLevel 4 under first-last rotation, pin 8 goes out
			// as output 0 and the loop then covers pins 5 to 7. These become outputs 1 to 3 when
			// the rotation is not normal.
			if (rotation.isFirstLast()) {
				// the last pin is sent as output 0
				int pin = last + protoLevel - 1;
				if (tracker.getPin(pin) != null) {
					boolean newValue = speed.isStepValid(pin);
					if (functions.get(pin) != newValue)
						result |= sendVehicleOutput(start, 0, newValue);
				}
				--protoLevel;
			}
			int offset = !rotation.isNormal() ? 1 : 0;
			for (int function = 0; function < protoLevel; function++) {
				if (tracker.getPin(last) != null) {
					boolean newValue = speed.isStepValid(last);
					if (functions.get(last) != newValue)
						result |= sendVehicleOutput(start, offset + function, newValue);
				}
				++last;
			}
		}
		return result;
	}

	@Override
	protected boolean setAspect(Block block, int value, int flag) throws IOException {
		// With an offset of 0, aspect 6 is sent to address 12805 on port 0, and the flag is the
		// value byte.
		int address = value + 12800 + accessoryOffset - 1;
		return transport.send(Category.ACCESSORY, 4, Operation.CMD, address, 0, flag);
	}

	public void sendFeedbackChanges(Block block, ObjectType state) throws IOException {
		Address addr = block.getStateFor(state);
		// The attachment is removed before the chain is walked. Number 1 maps to address 20545,
		// port 0 for red or port 1 for green. Numbers of zero or less are skipped, and the first
		// failed send ends the walk, so the remaining addresses are not sent.
		removeAttachment(block, state);
		while (addr != null) {
			int offs = addr.getNumber() - 1;
			if (offs >= 0) {
				int address = (offs >>> 4) + 20545;
				int port = (offs & 0xf) << 1;
				if (addr.getColor().isGreen())
					port |= 1;
				if (!transport.send(Category.ACCESSORY, 4, Operation.CMD, address, port, 1))
					break;
			}
			addr = addr.getTail();
		}
	}

	/**
	 * An I/O error stops the timer and is reported to the base class. Any other exception is only
	 * logged, and the timer keeps running.
	 */
	void onKeepAliveTimeout() {
		try {
			// keep-alive event
			transport.post(Category.NETWORK, 0, Operation.EVT, 44990, 4615, 18, 112, 0, 1, 0);
		} catch (IOException e) {
			cancelKeepAlive();
			reportIoError(e);
		} catch (Exception e) {
			LOG.severe("Unexpected exception in timer task:" + e);
		}
	}

	@Override
	protected boolean writeSpeedStep(LocoSpeedInfo speed, int level) throws IOException {
		AddressInfo proto = speed.getSpeedTable();
		// The address is masked to 14 bits, and the vehicle is set up before its speed is sent.
		int address = speed.getAddress() & 0x3fff;
		initVehicle(speed.getLoc(), proto, address);
		int value;
		// 0x8000 marks a stop and replaces any encoded step. Bit 10 is then set for backward.
		// Example: step 50 backward gives 0x432, sent low byte first as 0x32, 0x04.
		if (speed.isStopped())
			value = 0x8000;
		else
			value = SpeedCodec.encodeStep(proto, level);
		if (speed.isReverse())
			value |= 1 << 10;
		return transport.send(Category.VEHICLE, 2, Operation.CMD, address, value & 0xff, value >> 8, 0, 0);
	}

	/** Writes a CV on the programming track: the main-track write to decoder address 0. */
	private boolean programCv(int cv, int value) throws IOException {
		return writeCv(0, cv, value);
	}

	public final boolean writeCv(int address, int cv, int value) throws IOException {
		// The decoder address goes out as 16 bits, the CV as 32 bits and the value as 16 bits, all
		// low byte first.
		return transport.send(Category.TRACK_CONFIG, 9, Operation.CMD, session, address & 0xff, address >> 8,
				cv & 0xff, (cv >> 8) & 0xff, (cv >> 16) & 0xff, cv >> 24, value & 0xff, value >> 8);
	}

	@Override
	protected CommandResult2 writeAccessoryCommand(AccessoryBinding key, boolean on) throws IOException {
		Address4 addr = key.getConfig();
		// For example, number 6 with an offset of 0 goes to address 12288 + (5 >> 2) = 12289 on
		// port (5 & 3) << 1 = 2, with value 1 for red. A number of zero or less, or a failed send,
		// returns FAILED.
		int number = addr.getNumber();
		if (number > 0) {
			number += accessoryOffset;
			int value = addr.getDirection().isRed() ? 1 : 2;
			if (transport.send(Category.ACCESSORY, 4, Operation.CMD, 12288 + ((number - 1) >> 2),
					((number - 1) & 3) << 1, value))
				return CommandResult2.NOTIFIED;
		}
		return CommandResult2.FAILED;
	}

	@Override
	public void close() throws IOException {
		// The volatile field is read once, so the check and the frame use the same value.
		int session = this.session;
		if (session != 0)
			transport.post(Category.NETWORK, 7, Operation.CMD, session);
		super.close();
	}

	@Override
	public void onFinish() throws IOException {
		// Bit mask 0 sends STOP (code 4) to all ports; onDisconnect below sends GO (code 1) the
		// same way.
		if (sendSystemCommand(0, 4))
			LOG.config("STOP");
	}

	@Override
	public void onDisconnect() throws IOException {
		if (sendSystemCommand(0, 1))
			LOG.config("GO");
	}

	public void clearFeedbacks() {
	}

	@Override
	public void onCommand(RouteView loc, Address3 address, Register target, CvValue operation)
			throws IOException {
		// Registers that are not on the main track are written through programCv by index. On the
		// main track, a decoder address above zero is required, and only byte writes and byte
		// reads are sent. The read result arrives later through handleTrackConfig.
		if (!target.isMain())
			programCv(target.getIndex(), operation.getValue());
		else if (target.isMain()) {
			AddressChain addr = loc.getChain();
			int decoder;
			if (addr != null)
				decoder = addr.getAddress();
			else
				decoder = 0;
			if (decoder > 0) {
				int cv = target.getIndex();
				switch (operation.getOperation()) {
				case WRITE_BYTE:
					writeCv(decoder, cv, operation.getValue());
					break;
				case READ_BYTE:
					readCv(decoder, cv);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void initializeStation() throws IOException {
		// Pending input is flushed and the method pauses 100 ms before the four info queries. The
		// option-mask check and the name write run only if network option 1 was accepted. Next, 64
		// feedback numbers are read, and any positive value is printed to standard output. The
		// power info comes last.
		transport.flushInput();
		Sleeper.sleepMillis(100L);
		requestInfo(1); // hardware
		requestInfo(2); // software
		requestInfo(3); // build date
		requestInfo(4); // build time
		if (sendNetworkCommand(1, 112)) {
			ensureOptionMask();
			writeVehicleName(0xc200, "iTrain 4.1");
		}
		// read MX8 feedbacks
		for (int number = 0x5040; number <= 0x507f; ++number) {
			int value = readFeedback(number);
			if (value > 0)
				System.out.println(ByteCodec.hexString(number, 2, "MX8 #") + " = " + value);
		}
		readLongInfo();
	}

	@Override
	protected void initializeDevices() {
		// clearFeedbacks has an empty body, so only the log line does anything here.
		clearFeedbacks();
		LOG.fine("All feedbacks have been read");
	}

	@Override
	public void checkFeedbackModule(int delay) {
	}

	@Override
	protected void finishInitialization() throws IOException {
		super.finishInitialization();
		// Keep-alive starts only after the base initialization has completed.
		scheduleKeepAlive();
	}

	@Override
	public void releaseVehicle(RouteView loc, Address3 address, Object value) {
		for (AddressChain addr = loc.getChain(); addr != null; addr = addr.getNext())
			addr.getAddress();
		// Marking the vehicle removed makes its next command repeat the setup in initVehicle.
		trackCache.markRemoved(loc);
	}

	@Override
	protected AccessoryBinding buildAccessoryCommand(Address4 addr, int value, Block rule) {
		return new AccessoryBinding(rule.getListener(), addr);
	}

	@Override
	public void requestAccessoryState(Block rule) {
	}

	@Override
	public void requestVehicleState(RouteView loc) throws IOException {
		AddressChain addr = loc.getChain();
		if (addr == null)
			return;
		// A reply is accepted only when it is at least 6 bytes long and echoes the masked address.
		// Its 32-bit function mask at offset 2 is then applied to the vehicle.
		int address = addr.getAddress() & 0x3fff;
		Frame functions = transport.request(Category.VEHICLE, 3, Operation.REQ, address);
		if (functions != null && functions.getLength() >= 6 && functions.getShortAt(0) == address)
			sendFunctionBits(loc, functions.getIntAt(2), 32, 0);
	}

}
