/*
 * BoosterManager runs a command-station connection that serves boosters, RailSpeed sensors,
 * vehicles and accessories. initializeStation decides whether track commands go through a
 * ProtocolHandler delegate or are encoded here as opcode packets, and every command method checks
 * that same delegate field to pick its path. It then sends the protocol setup, discovers sensors
 * and boosters, and starts the timer that runs the watchdog and the channel check. Replies from
 * the station arrive in onResponse, which parses fixed-size records and pushes states, power
 * readings and speed measurements into Booster schedules, the layout listener and the status line.
 * close undoes the setup in a fixed order before the base class closes.
 */
package app.cache2;

import app.codec.BaseAlphabetCodec;
import app.codec.Codecs;
import app.station.FeedbackRouter;
import app.station.ValueHandler;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import app.station.LocoSpeedInfo;
import app.station.LocoCommandRouter;
import app.station.DuplexStream;
import app.station.AccessoryBinding;
import app.station.CommandResult2;
import app.station.ProtocolHandler;
import app.station.Packet2;
import app.station.DeviceCapabilities;
import app.station.Protocol;
import app.station.MessageFilter;
import app.station.ProtocolSet;
import calnevan.vendor.DccTrackSink;
import calnevan.vendor.EncoderSettings;
import calnevan.vendor.PacketOutput;
import calnevan.vendor.DccPacket;
import motorola.MotorolaListener;
import motorola.MotorolaSink;
import motorola.MotorolaPacket;
import app.layout.model.Channel;
import app.layout.model.ChannelValue;
import app.layout.model.DeviceState;
import app.layout.model.Zone;
import app.layout.model.Accessory;
import app.layout.model2.Address;
import app.layout.model2.LayoutListener;
import app.layout.model2.DeviceAddress;
import app.layout.model2.DeviceList;
import app.layout.model2.SpeedSystem;
import app.layout.model2.AddressChain;
import app.layout.model2.Register;
import app.layout.model2.Address3;
import app.layout.model2.Booster;
import app.layout.model2.AccessoryState3;
import app.layout.model2.ItemTable;
import app.layout.model2.PowerReading;
import app.layout.model2.BoosterState;
import app.layout.model2.FunctionSet;
import app.layout.model2.Block;
import app.layout.model2.MeasurementType2;
import app.layout.model2.RouteView;
import app.layout.model2.CvValue;
import app.layout.model2.Address4;
import loco.protocol.SelectableProtocol;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import app.model.Scale;
import app.draw.Color2;
import app.archive.Version;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Status;
import app.collect.immutable.Sleeper;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.MapFactory;

import java.io.EOFException;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BoosterManager extends BaseUconConnection implements ValueHandler, DeviceCapabilities {

	private static final Logger LOGGER = Logger.getLogger(BoosterManager.class.getName());

	/**
	 * Static table shared by every instance, built by ItemTable.of(64); it turns a module number
	 * into the Address3 used for accessories, device states and the validity check in
	 * handleInvalidAddress.
	 */
	private static final ItemTable addressLookup = ItemTable.of(64);

	/**
	 * The three request packets are built once and reused on each timer run or poll, so those
	 * paths do not build a packet per call.
	 */
	private static final Packet watchdogMessage = Packet.forData(Opcode.SET_WATCHDOG, 1);
	private static final Packet boosterStatusRequest = Packet.forData(Opcode.BOOSTER_STATUS, 255, 0);
	private static final Packet diagnosticsRequest = Packet.forData(Opcode.BOOSTER_DIAGNOSTICS, 255);

	private final EncoderSettings settings;
	private ProtocolSet protocolSettings;

	/**
	 * Null means commands are encoded directly as opcodes. Only initializeStation sets it and
	 * releaseHardware closes it, and volatile lets callers on other threads see the new handler.
	 */
	private volatile ProtocolHandler delegate;

	private final LayoutListener railSpeedSink;
	/**
	 * Holds partial RailSpeed measurements per sensor id between events; handleRailSpeedEvent
	 * fills it and removes an entry on an update event.
	 */
	private final SpeedCache speedTracker;
	/**
	 * Null when the settings have neither vehicles nor accessories, so each use checks for null
	 * first.
	 */
	private final FeedbackRouter refreshTask;

	/**
	 * Replaced as a whole by pollRailSpeeds and never changed in place; it starts empty and is
	 * read by the config, clear and event code.
	 */
	private volatile DeviceList railSpeeds = DeviceList.EMPTY;

	/**
	 * periodic task for polling etc.
	 */
	private final TaskScheduler timer = new TaskScheduler("Manager timer");
	/**
	 * Read from the event interval setting and used only as the delay for checkChannels; a value
	 * of zero or less means no channel check is scheduled.
	 */
	private final int channelCount;

	public BoosterManager(DuplexStream stream, UconSettings uconSettings) {
		super(stream, uconSettings, 25, DeviceType.MANAGER);
		channelCount = uconSettings.getEventInterval();
		this.settings = uconSettings;
		this.protocolSettings = ProtocolSet.fromCollection(uconSettings.getProtocols());
		railSpeedSink = getGameState().getIterator();
		speedTracker = new SpeedCache();
		// The anonymous router forwards each address it reports to releaseChannel, which frees it
		// through the delegate or with a RELEASE opcode.
		refreshTask = (hasVehicles() || hasAccessories()) ? new FeedbackRouter(uconSettings.getSettings(),
				uconSettings.getHost()) {
			@Override
			protected void onAddress(int address, ProtocolType protocol) {
				releaseChannel(protocol, address);
			}
		} : null;
	}

	/**
	 * Builds the accessory entry for one module: the Address3 comes from the shared lookup table,
	 * and the data map carries the display name and the boxed module number.
	 */
	private Accessory createChannelMessage(int address, String name, ImmutableList<Channel> channels) {
		Address3 switchStateRef = addressLookup.get(address);
		Integer module = Integer.valueOf(address);
		Map<String, Object> data = MapFactory.newHashMap(2);
		data.put("name", name);
		data.put("module", module);
		Accessory message = Accessory.createWithChannels(switchStateRef, data, channels);
		return message;
	}

	/**
	 * A non-positive interval skips the check entirely, which leaves the watchdog as the only
	 * timer task.
	 */
	private void scheduleChannelCheck() {
		int timeout = channelCount;
		if (timeout > 0) {
			timer.scheduleWithDelay(timeout, this::checkChannels);
		}
	}

	private Accessory railSpeedMessage(int address) {
		return createChannelMessage(address, "RailSpeed", ImmutableList.empty());
	}

	/**
	 * The watchdog is scheduled with a 1000 delay regardless of which devices are configured.
	 */
	private void scheduleWatchdog() {
		timer.scheduleWithDelay(1000, this::onWatchdog);
	}

	/**
	 * Asks for status records, lists each booster module and each known RailSpeed sensor as
	 * accessories, sends them with a summary title, and then applies the same records to booster
	 * states.
	 */
	private void reportBoosterStatus() throws IOException {
		Packet result = sendCommandWithData(Opcode.BOOSTER_STATUS, 255, 1);
		if (result != null) {
			int count = result.getDataByte(0);
			// The reply holds one count byte followed by 3-byte records, so it needs count * 3 + 1
			// data bytes; for example, 2 records need 7 bytes, and a shorter reply is logged and
			// ignored.
			if (count * 3 + 1 > result.getSize2()) {
				LOGGER.warning("Illegal record count in status " + count);
				return;
			}
			DeviceList devices = this.railSpeeds;
			int size = devices.size();
			// With 2.5 as the maximum, the current channels change color at 1.875, 2.1875 and 2.5.
			ImmutableList<Channel> channels = scaleVoltagesForBoosters(2.5f);
			ArrayBuilder<Accessory> builder = ArrayBuilder.createWithCapacity(count + size);
			for (int i = 0; i < count; i++) {
				// The first byte of each record is the module number; the other two state bytes
				// are read later in handleBoosterStatus.
				builder.add(createChannelMessage(result.getDataByte(i * 3 + 1), "Booster", channels));
			}
			devices.forEach(deviceAddress -> addRailSpeedRequest(builder, deviceAddress));
			StringBuilder message = new StringBuilder();
			// The title reads like "Manager v… | 2 Boosters, 1 RailSpeed"; the version part is
			// left out when no version is known and the RailSpeed part when there are none.
			Version version = getVersionInfo();
			if (version != null) {
				message.append("Manager v");
				version.appendTo(message, "");
				message.append(" | ");
			}
			message.append(count);
			message.append(" Booster");
			if (count != 1) {
				message.append('s');
			}
			if (size > 0) {
				message.append(", ");
				message.append(size);
				message.append(" RailSpeed");
				if (size != 1) {
					message.append('s');
				}
			}
			sendDeviceData(Zone.createWithAccessories(message.toString(), builder.build()));
			// The same reply is passed on so booster schedules get their states without a second
			// request.
			handleBoosterStatus(result);
		}
	}

	/**
	 * Linear scale of a raw byte: 102 gives about 1.0 and 255 gives 2.5, the same maximum passed
	 * to scaleVoltagesForBoosters in reportBoosterStatus.
	 */
	private final float scaleCurrent(int value) {
		return value * 0.009803922f;
	}

	/**
	 * Linear scale with an offset: a raw 0 gives about 1.79, 96 gives about 11.79 and 255 gives
	 * about 28.35, which lies above the highest voltage limit of 28.
	 */
	private final float scaleVoltage(int arg) {
		return arg * 0.104166664f + 1.791667f;
	}

	/**
	 * Below the configured maximum only the low 7 bits are kept; otherwise 0xC000 is set on top.
	 * For example, with a maximum of 128, address 3 stays 3 and address 200 becomes 0xC0C8, which
	 * callers split into bytes 0xC8 and 0xC0.
	 */
	private final int encodeAddress(int address) {
		return address < settings.getMaxAddress() ? (address & 0x7F) : (address | 0xC000);
	}

	private final int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Shifts a number by +3 in offset addressing mode and by -1 otherwise, so 10 becomes 13 or 9;
	 * accessory and aspect addresses go through it before they are split into bytes.
	 */
	private final int mapSpeedStep(int speedStep) {
		return settings.isOffsetAddressing() ? speedStep + 3 : speedStep - 1;
	}

	/**
	 * Same payload either way; the opcode depends on whether initializeStation created a delegate,
	 * so this has to run after that choice.
	 */
	private void sendConfigGenerator() throws IOException {
		if (delegate != null) {
			sendCommandWithData(Opcode.SET_CONFIG_GENERATOR, protocolSettings.getValues());
		} else {
			sendCommandWithData(Opcode.INIT_PROTOCOLS, protocolSettings.getValues());
		}
	}

	/**
	 * When this feature is present initializeStation creates no delegate, and every command uses
	 * the direct opcode path.
	 */
	private boolean isPowerEnabled() {
		return supportsFeature(4, 0);
	}

	private boolean isDiagnosticsEnabled() {
		return supportsFeature(1, 37);
	}

	/**
	 * Voltage limits and colors mark low, normal and high bands, while the current limits sit at
	 * 75%, 87.5% and 100% of maxCurrent. Channel indices 0, 1 and 2 match the ChannelValue indices
	 * written in handleBoosterDiagnostics.
	 */
	private final ImmutableList<Channel> scaleVoltagesForBoosters(float maxCurrent) {
		float[] limits = { 10.0f, 12.0f, 20.0f, 24.0f, 28.0f };
		Color2[] colors = { Color2.RED_240, Color2.KHAKI, Color2.DEFAULT_GREEN, Color2.KHAKI, Color2.RED_240 };
		float[] cLimits = { maxCurrent * 0.75f, maxCurrent * 0.875f, maxCurrent };
		Color2[] cColors = { Color2.DEFAULT_GREEN, Color2.KHAKI, Color2.RED_240 };
		Channel voltage = Channel.createDefaultNamed(0, MeasurementType2.VOLTAGE, limits, colors);
		MeasurementType2 currentType = MeasurementType2.CURRENT;
		Channel iA = Channel.create(1, currentType, currentType.getLabel() + " A", cLimits, cColors);
		Channel iB = Channel.create(2, currentType, currentType.getLabel() + " B", cLimits, cColors);
		return ImmutableList.of3(voltage, iA, iB);
	}

	/**
	 * With no booster at the address the output counts as free (true); otherwise only the first
	 * booster's state decides. onEvent uses this to keep the partner output of a channel as it is.
	 */
	private boolean isChannelFree(int address) {
		ImmutableSet<Booster> boosters = getSchedulesAt(address);
		if (boosters.isEmpty()) {
			return true;
		}
		Booster booster = boosters.first();
		return isStateIdle(booster.getState());
	}

	/**
	 * True only for a state that is both known and on; this result becomes the power flag sent to
	 * BOOSTER_ON.
	 */
	private boolean isStateIdle(BoosterState boosterState) {
		return boosterState.isKnown() && boosterState.isOn();
	}

	private final void addRailSpeedRequest(ArrayBuilder<Accessory> builder, DeviceAddress sensor) {
		builder.add(railSpeedMessage(sensor.getAddress()));
	}

	private Accessory railSpeedRequest(DeviceAddress deviceAddress) {
		return railSpeedMessage(deviceAddress.getAddress());
	}

	/**
	 * An IOException is reported through reportIoError and turned into false instead of being
	 * thrown; any reply, even an empty one, counts as success.
	 */
	private final boolean sendLoggedCommand(Opcode command, int... values) {
		Packet packet = Packet.forData(command, values);
		try {
			Packet result = sendRequest(packet);
			if (result != null) {
				if (result.getSize2() > 0 && LOGGER.isLoggable(Level.CONFIG)) {
					LOGGER.config("Response " + result);
				}
				return true;
			}
		} catch (IOException e) {
			reportIoError(e);
		}
		return false;
	}

	/**
	 * Releases a vehicle address for the refresh router: through the delegate when there is one,
	 * otherwise with a RELEASE packet whose address is encoded only for DCC and split into low and
	 * high bytes.
	 */
	final void releaseChannel(ProtocolType protocol, int address) {
		if (delegate != null) {
			delegate.purgeAddress(protocol, address);
		} else {
			int format = ProtocolCodes.getFormatCode(protocol, false);
			int addr = protocol.isDcc() ? encodeAddress(address) : address;
			int lbyte = addr & 0xFF;
			int hbyte = addr >> 8;
			sendLoggedCommand(Opcode.RELEASE, format, lbyte, hbyte);
		}
	}

	/**
	 * Every booster registered at that output gets one shared PowerReading built from the channel
	 * voltage and that output's current.
	 */
	private void notifyBoosterVoltages(int address, float voltage, float current) {
		AbstractSet<Booster> boosters = getSchedulesAt(address);
		if (!boosters.isEmpty()) {
			PowerReading reading = PowerReading.ofVoltageCurrent(voltage, current);
			for (Booster next : boosters) {
				next.updatePowerReading(reading);
			}
		}
	}

	/**
	 * Booster status is polled here only when feature (2,0) is missing; diagnostics are requested
	 * on every run. Every exception is caught, so a failure is logged or reported instead of
	 * leaving the timer task, and an EOFException is reported without a warning log.
	 */
	void checkChannels() {
		try {
			if (!supportsFeature(2, 0)) {
				requestBoosterStatus();
			}
			Packet response = sendRequest(diagnosticsRequest);
			if (response != null) {
				handleBoosterDiagnostics(response);
			}
		} catch (EOFException e) {
			reportIoError(e);
		} catch (IOException e) {
			LOGGER.warning("Channels could not be checked:" + e);
			reportIoError(e);
		} catch (Exception e) {
			LOGGER.severe("Unexpected exception in channel timer task:" + e);
		}
	}

	@Override
	public final boolean setBooleanValue(int address, boolean value) throws IOException {
		// Sends the rail speed config for one sensor with the current scale, passing the inverse
		// of value as the third flag.
		return sendSpeedConfig(address, getGameState().getDisplay().getColor(), !value, false);
	}

	/**
	 * Each sensor gets its config and a blank label, because NaN makes setFloatValue show the
	 * numbered name. After the loop, address 255 switches the sensors active; it is the same
	 * address that clearRailSpeeds uses to switch them off.
	 */
	private final void sendRailSpeedConfigs() throws IOException {
		Scale scale = getGameState().getDisplay().getColor();
		for (DeviceAddress deviceAddress : railSpeeds) {
			int address = deviceAddress.getAddress();
			sendSpeedConfig(address, scale, true, false);
			setFloatValue(address, Float.NaN, "");
		}
		setRailSpeedActive(255, true);
	}

	/**
	 * The old delegate and refresh task are released before the base class releases the hardware.
	 * initializeStation creates and attaches them again.
	 */
	@Override
	protected void releaseHardware() {
		// The delegate and refresh router have to be released before super.releaseHardware,
		// because initializeStation builds and attaches them again on the next start.
		if (delegate != null) {
			delegate.close();
		}
		if (refreshTask != null) {
			refreshTask.detach();
		}
		super.releaseHardware();
	}

	@Override
	protected AccessoryBinding buildAccessoryCommand(Address4 config, int decoderAddress, Block block) {
		// The binding keeps the block's effective track protocol, which writeAccessoryCommand
		// later checks against the enabled protocols.
		SelectableProtocol protocol = getEffectiveTrack(block);
		return new AccessoryBinding(protocol, config);
	}

	private final boolean sendSpeedConfig(int address, Scale scale, boolean supportsBiDi, boolean empty)
			throws IOException {
		// The scale ratio times ten is rounded and sent as a high and a low byte; for example, a
		// ratio of 87 gives 870, sent as 0x03 and 0x66.
		int len = Math.round(scale.getRatio() * 10.0f);
		Packet cmd = Packet.forData(Opcode.SET_CONFIG_RAILSPEED, address, len >> 8, len & 0xFF, TextFormat.nonGermanFlag,
				booleanToInt(supportsBiDi), booleanToInt(empty));
		return sendRequest(cmd) != null;
	}

	/**
	 * Blanks each sensor's text and then switches all of them inactive with address 255; close
	 * calls this before the protocols are shut down.
	 */
	private final void clearRailSpeeds() throws IOException {
		for (DeviceAddress deviceAddress : railSpeeds) {
			setFloatValue(deviceAddress.getAddress(), Float.NaN, "");
		}
		setRailSpeedActive(255, false);
	}

	private final void cancelTimer() {
		timer.shutdown(50);
		LOGGER.fine("Timer canceled");
	}

	/**
	 * The timer is stopped and the measurement devices are emptied before the base class clears
	 * its queue, so no timer task runs against a cleared queue.
	 */
	@Override
	protected void clearQueue() {
		cancelTimer();
		setMeasurementDevice(DeviceList.EMPTY);
		super.clearQueue();
	}

	private void sendCloseProtocols() throws IOException {
		// Closing uses the generator opcode when a delegate exists, which matches the choice made
		// in sendConfigGenerator.
		sendCommand(delegate != null ? Opcode.SET_CONFIG_GENERATOR : Opcode.CLOSE_PROTOCOLS);
	}

	@Override
	protected boolean writeFunctions(SpeedSteps steps, int decoderAddress, int speedStep) throws IOException {
		AddressInfo addressInfo = steps.getAddressInfo();
		ProtocolType protocol = addressInfo.protocol();
		if (!isSupportedProtocol(protocol)) {
			return false;
		}
		if (delegate != null) {
			delegate.sendFunctions(steps, decoderAddress, speedStep);
			return true;
		}
		FunctionSet fallbackFunctions = steps.getFallbackTable();
		AddressInfo.BitRotation rotation = addressInfo.shiftMode();
		int format = ProtocolCodes.getSpeedStepsMode(addressInfo, this);
		int addr = protocol.isDcc() ? encodeAddress(decoderAddress) : decoderAddress;
		int lByte = addr & 0xFF;
		int hByte = addr >> 8;
		if (protocol.isDcc()) {
			// Starting at 0 or with normal rotation, the first group is five bits wide and its
			// lowest bit is moved up to bit 4. For example, a value of 1 is sent as 16, and 3 is
			// sent as 17.
			if (speedStep == 0 || rotation.isNormal()) {
				int value = steps.getSpeedValue(speedStep, 5);
				if (value != (int) fallbackFunctions.extractBits(speedStep, 5)) {
					// lowest bit moves to the top of the five bit group
					int last = value >>> 1;
					if ((value & 1) != 0) {
						last |= 0x10;
					}
					sendCommandWithData(Opcode.SET_FUNCTION, format, lByte, hByte, 129, last & 31);
				}
				speedStep += 5;
			} else {
				// With other rotations the first group is five bits wide for first-last rotation
				// and four bits otherwise, and it is sent without reordering.
				int width = rotation.isFirstLast() ? 5 : 4;
				int value = steps.getSpeedValue(speedStep, width);
				if (value != (int) fallbackFunctions.extractBits(speedStep, width)) {
					sendCommandWithData(Opcode.SET_FUNCTION, format, lByte, hByte, 129, value);
				}
				speedStep += width;
			}
			// The next groups are 4, 4, 8 and 8 bits wide and go under selectors 130 to 133, in
			// that order.
			int value = steps.getSpeedValue(speedStep, 4);
			if (value != (int) fallbackFunctions.extractBits(speedStep, 4)) {
				sendCommandWithData(Opcode.SET_FUNCTION, format, lByte, hByte, 130, value);
			}
			speedStep += 4;

			value = steps.getSpeedValue(speedStep, 4);
			if (value != (int) fallbackFunctions.extractBits(speedStep, 4)) {
				sendCommandWithData(Opcode.SET_FUNCTION, format, lByte, hByte, 131, value);
			}
			speedStep += 4;

			value = steps.getSpeedValue(speedStep, 8);
			if (value != (int) fallbackFunctions.extractBits(speedStep, 8)) {
				sendCommandWithData(Opcode.SET_FUNCTION, format, lByte, hByte, 132, value);
			}
			speedStep += 8;

			value = steps.getSpeedValue(speedStep, 8);
			if (value != (int) fallbackFunctions.extractBits(speedStep, 8)) {
				sendCommandWithData(Opcode.SET_FUNCTION, format, lByte, hByte, 133, value);
			}
			speedStep += 8;

			int maxStep = steps.getMaxStep();
			// Functions after the groups are sent one at a time: the low 7 bits of the index go in
			// the number byte, bit 7 carries the state, and the rest of the index goes in the last
			// byte. For example, turning index 130 on sends 0x82 and then 1.
			for (int i = speedStep; i <= maxStep; i++) {
				boolean state = steps.isStepValid(i);
				if (fallbackFunctions.get(i) != state) {
					int number = i & 0x7F;
					if (state) {
						number |= 0x80;
					}
					sendCommandWithData(Opcode.SET_BINARY, format, lByte, hByte, number, i >>> 7);
				}
			}
		} else if (speedStep == 0 || rotation.isNormal()) {
			// For non-DCC protocols with normal rotation, five single bits are sent, with
			// positions 0 to 4 as the function number.
			for (int i = 0; i < 5; i++, speedStep++) {
				boolean value = steps.isStepValid(speedStep);
				if (value != fallbackFunctions.get(speedStep)) {
					sendCommandWithData(Opcode.SET_FUNCTION, format, lByte, hByte, i, value ? 1 : 0);
				}
			}
		} else {
			// In the rotated case, positions 1 to 4 come first, and only first-last rotation then
			// writes the next bit as position 0.
			for (int i = 1; i < 5; i++, speedStep++) {
				boolean value = steps.isStepValid(speedStep);
				if (value != fallbackFunctions.get(speedStep)) {
					sendCommandWithData(Opcode.SET_FUNCTION, format, lByte, hByte, i, value ? 1 : 0);
				}
			}
			if (rotation.isFirstLast()) {
				boolean value = steps.isStepValid(speedStep);
				if (value != fallbackFunctions.get(speedStep)) {
					sendCommandWithData(Opcode.SET_FUNCTION, format, lByte, hByte, 0, value ? 1 : 0);
				}
			}
		}
		return true;
	}

	@Override
	protected boolean setAspect(Block block, int aspect, int portValue) throws IOException {
		SelectableProtocol protocol = getEffectiveTrack(block);
		if (!protocol.isDcc() || !protocolSettings.supports(protocol)) {
			return false;
		}
		if (delegate != null) {
			return delegate.sendAspect(protocol, aspect, portValue);
		}
		int format = ProtocolCodes.getProtocolCode(protocol);
		int addr = mapSpeedStep(aspect);
		int lByte = addr & 0xFF;
		int hByte = addr >> 8;
		return sendCommandOk(Opcode.SET_STATE, format, lByte, hByte, portValue);
	}

	@Override
	protected boolean writeSpeedStep(LocoSpeedInfo speedBinding, int speedStep) throws IOException {
		AddressInfo addressInfo = speedBinding.getSpeedTable();
		if (!isSupportedProtocol(addressInfo.protocol())) {
			return false;
		}
		if (delegate != null) {
			delegate.sendSpeed(speedBinding, speedStep);
			return true;
		}
		// The speed binding's getSpeed value serves as the decoder address here and is encoded
		// only for DCC.
		int decoderAddress = speedBinding.getSpeed();
		int format = ProtocolCodes.getSpeedStepsMode(addressInfo, this);
		int addr = addressInfo.protocol().isDcc() ? encodeAddress(decoderAddress) : decoderAddress;
		int lByte = addr & 0xFF;
		int hByte = addr >> 8;
		// Bit 7 of the direction byte marks forward and bit 6 marks stop, so a stopped forward run
		// sends 0xC0.
		int number = speedBinding.isForward() ? 128 : 0;
		if (speedBinding.isStopped()) {
			number |= 0x40;
		}
		return sendCommandOk(Opcode.SET_SPEED, format, lByte, hByte, number, speedStep);
	}

	@Override
	public void releaseVehicle(RouteView source, Address3 block, Object signal) throws IOException {
		AddressInfo item = source.getAddressInfo();
		if (isSupportedProtocol(item.protocol())) {
			if (delegate != null) {
				delegate.purgeVehicle(source);
			} else {
				int format = ProtocolCodes.getSpeedStepsMode(item, this);
				AddressChain chain = source.getChain();
				while (chain != null) {
					int decoderAddress = chain.getAddress();
					int addr = item.protocol().isDcc() ? encodeAddress(decoderAddress) : decoderAddress;
					int lByte = addr & 0xFF;
					int hByte = addr >> 8;
					sendCommandWithData(Opcode.RELEASE, format, lByte, hByte);
					chain = chain.getNext();
				}
			}
		}
	}

	@Override
	public void onOperation(Block block2, Address3 block, Register request, CvValue data) throws IOException {
		SelectableProtocol protocol = getEffectiveTrack(block2);
		if (!protocol.isDcc() || !protocolSettings.supports(protocol)) {
			return;
		}
		if (request.isIndexZero()) {
			setServiceState(request.getKind(), data.getValue());
		} else if (request.isMain()) {
			Address switchState = block2.getSwitchState();
			if (switchState != null) {
				int address = switchState.getNumber();
				int cvIndex = request.getIndex();
				if (delegate != null) {
					delegate.onCommandSent(block2, protocol, address, cvIndex, data);
				} else {
					int format = ProtocolCodes.getProtocolCode(protocol);
					int addr = mapSpeedStep(address);
					int lByte = addr & 0xFF;
					int hByte = addr >> 8;
					// The CV number minus one is split so that bits 8 to 11 go into the high
					// nibble of cbyte, next to the operation value, and the low 8 bits go into
					// vbyte. For example, CV 1025 gives cbyte 0x40 plus the operation and vbyte 0.
					int number = cvIndex - 1;
					int cbyte = data.getOperation().getValue() | number >> 4 & 0xF0;
					// The block's invert flag sets bit 7 of the control byte.
					if (block2.getStateObject().hasInvert()) {
						cbyte |= 0x80;
					}
					int vbyte = number & 0xFF;
					int dcc = data.getValue();
					sendCommandWithData(Opcode.CV_ACCESSORY, format, lByte, hByte, cbyte, vbyte, dcc);
				}
			}
		}
	}

	@Override
	protected void initializeStation() throws IOException {
		super.initializeStation();
		if (hasVehicles() || hasAccessories()) {
			if (!isPowerEnabled()) {
				// Motorola together with DCC uses the combined router, Motorola alone uses the
				// Motorola listener, and any other setting uses the DCC sink. Each sink passes its
				// packets to sendMessageWithRetry.
				if (protocolSettings.contains(Protocol.MOTOROLA)) {
					if (protocolSettings.contains(Protocol.DCC)) {
						MessageFilter<Packet2> sink = new MessageFilter<Packet2>() {
							@Override
							public boolean accepts(Packet2 item) throws IOException {
								return sendMessageWithRetry(item);
							}
						};
						delegate = new LocoCommandRouter(sink, protocolSettings, settings, getContext().getCallback());
					} else {
						MotorolaSink sink = new MotorolaSink() {
							@Override
							public boolean accepts(MotorolaPacket packet) throws IOException {
								return sendMessageWithRetry(packet);
							}
						};
						delegate = new MotorolaListener(sink, getContext().getCallback());
					}
				} else {
					PacketOutput sink = new PacketOutput() {
						@Override
						public boolean accepts(DccPacket packet) throws IOException {
							return sendMessageWithRetry(packet);
						}
					};
					delegate = new DccTrackSink(sink, settings, getContext().getCallback());
				}
				delegate.flush();
			}
			sendConfigGenerator();
		}
		if (refreshTask != null) {
			refreshTask.attach();
		}
		// pollRailSpeeds fills railSpeeds, which sendRailSpeedConfigs then goes through.
		if (isDiagnosticsEnabled()) {
			pollRailSpeeds();
			sendRailSpeedConfigs();
		}
		if (hasBoosters()) {
			reportBoosterStatus();
			scheduleChannelCheck();
		}
		// The watchdog is started whatever devices are configured; close turns it off again with
		// setWatchdog(false).
		scheduleWatchdog();
	}

	/**
	 * Only a command the station accepts is logged; a refused one is silently ignored.
	 */
	private void setWatchdog(boolean value) throws IOException {
		if (sendCommandOk(Opcode.SET_WATCHDOG, booleanToInt(value))) {
			if (value) {
				LOGGER.fine("Poll for watchdog");
			} else {
				LOGGER.config("Stop watchdog");
			}
		}
	}

	@Override
	protected void initializeDevices() {
		// nothing here
	}

	@Override
	public final boolean setFloatValue(int address, float value, String description) throws IOException {
		String str = Float.isNaN(value) ? TextFormat.formatNumbered(address, description)
				: TextFormat.formatArrow(Math.round(value), description);
		String truncated = str.length() > 16 ? str.substring(0, 16) : str;
		BaseAlphabetCodec encoding = Codecs.defaultCodec();
		Packet msg = Packet.forText(Opcode.SET_TEXT_RAILSPEED, address, truncated, encoding);
		return sendRequest(msg) != null;
	}

	@Override
	protected CommandResult2 writeAccessoryCommand(AccessoryBinding cmd, boolean value) throws IOException {
		SelectableProtocol protocol = cmd.getProtocol();
		if (!protocolSettings.supports(protocol)) {
			return CommandResult2.FAILED;
		}
		Address4 switchState = cmd.getConfig();
		if (delegate != null) {
			return delegate.sendAccessoryState(protocol, switchState, value) ? CommandResult2.SUCCEEDED
					: CommandResult2.FAILED;
		}
		int address = switchState.getNumber();
		int format = ProtocolCodes.getProtocolCode(protocol);
		// DCC numbers go through mapSpeedStep; other protocols count from zero, so number 1 is
		// sent as 0.
		int addr = protocol.isDcc() ? mapSpeedStep(address) : address - 1;
		int lbyte = addr & 0xFF;
		int hbyte = addr >> 8;
		AccessoryState3 swdir = switchState.getDirection();
		// Compact state reverses the direction, but only for DCC.
		AccessoryState3 direction = protocol.isDcc() && settings.isCompactState() ? swdir.opposite() : swdir;
		// Bit 0 selects the direction and bit 3 carries value, so green with value true is sent as
		// 0x89.
		int cbyte = direction.isGreen() ? 0x81 : 0x80;
		if (value) {
			cbyte |= 8;
		}
		return sendCommandOk(Opcode.SET_STATE, format, lbyte, hbyte, cbyte) ? CommandResult2.SUCCEEDED
				: CommandResult2.FAILED;
	}

	@Override
	protected void onResponse(Packet result) {
		final Opcode response = result.getResponseOpcode();
		switch (response) {
		default:
			LOGGER.fine("Unknow event: " + result);
			break;
		case BOOSTER_STATUS:
			handleBoosterStatus(result);
			break;
		case BOOSTER_DIAGNOSTICS:
			handleBoosterDiagnostics(result);
			break;
		case BOOSTER_ON:
			handleBoosterOn(result);
			break;
		case EVENT_RAILSPEED:
			handleRailSpeedEvent(result);
			break;
		}
	}

	private final void requestBoosterStatus() throws IOException {
		Packet result = sendRequest(boosterStatusRequest);
		if (result != null) {
			handleBoosterStatus(result);
		}
	}

	/**
	 * Returns true only when the reported sensor list differs from the stored one, so onIdle
	 * resends configs only after a change. Each 3-byte record contributes its first byte as the
	 * sensor id.
	 */
	private final boolean pollRailSpeeds() throws IOException {
		Packet result = sendCommandWithData(Opcode.BOOSTER_STATUS, 255, 2);
		if (result == null) {
			return false;
		}
		int count = result.getDataByte(0);
		if (count * 3 + 1 > result.getSize2()) {
			LOGGER.warning("Illegal record count in status " + count);
			return false;
		}
		DeviceList devices = DeviceList.of(ImmutableList.generateNonNull(count, i -> {
			int id = result.getDataByte(i * 3 + 1);
			return new DeviceAddress(SpeedSystem.RAILSPEED, id, "");
		}));
		// An equal list changes nothing: no new device list is set and no accessory update is
		// sent.
		if (devices.equals(railSpeeds)) {
			return false;
		}
		this.railSpeeds = devices;
		setMeasurementDevice(devices);

		StringBuilder message = new StringBuilder();
		Version version = getVersionInfo();
		int n = devices.size();
		if (version != null) {
			message.append("Manager v");
			version.appendTo(message, "");
			message.append(" | ");
		}
		message.append(n);
		message.append(" RailSpeed");
		if (n != 1) {
			message.append('s');
		}
		sendDeviceData(Zone.createWithAccessories(message.toString(),
				devices.map(this::railSpeedRequest)));
		return true;
	}

	/**
	 * Applies one decoded state to every booster this connection owns; it is used for the
	 * broadcast form of the booster-on event.
	 */
	private final void notifyStatusListeners(int buf) {
		Collection<Booster> boosters = getOwnedSchedules();
		if (boosters.isEmpty()) {
			return;
		}
		BoosterState boosterState = BoosterState.fromValue17(buf);
		for (Booster next : boosters) {
			addToSchedule(next, boosterState);
		}
	}

	private final boolean isSupportedProtocol(ProtocolType type) {
		// mfx has no setting of its own, so its check uses the Motorola setting.
		if (type.isMfx()) {
			// mfx follows the Motorola protocol setting
			return protocolSettings.contains(Protocol.MOTOROLA);
		}
		return protocolSettings.supports(type);
	}

	private void notifyBooster(int address, int buf) {
		AbstractSet<Booster> boosters = getSchedulesAt(address);
		if (boosters.isEmpty()) {
			return;
		}
		BoosterState boosterState = BoosterState.fromValue17(buf);
		for (Booster next : boosters) {
			addToSchedule(next, boosterState);
		}
	}

	private final void handleBoosterOn(Packet result) {
		// The event carries a channel byte and one state byte for each of its two outputs.
		int len = result.getSize2();
		if (len < 3) {
			LOGGER.warning("Not enough data in Booster event " + len);
			return;
		}
		int cvIndex = result.getDataByte(0);
		int buf1 = result.getDataByte(1);
		int buf2 = result.getDataByte(2);
		// Channel 255 with matching states is treated as one state for all owned boosters.
		if (cvIndex == 255 && buf1 == buf2) {
			notifyStatusListeners(buf1);
			return;
		}
		if (handleInvalidAddress(cvIndex)) {
			return;
		}
		// Channel c covers outputs 2c-1 and 2c; for example, channel 3 updates outputs 5 and 6.
		int addr = (cvIndex - 1) << 1;
		notifyBooster(addr + 1, buf1);
		notifyBooster(addr + 2, buf2);
	}

	/**
	 * A zero or negative address, or one without a renderer, triggers onIdle, which re-polls rail
	 * speeds and booster status. It returns true so the caller drops the event.
	 */
	private boolean handleInvalidAddress(int address) {
		if (address <= 0 || getLookupRenderer(addressLookup.get(address)) == null) {
			try {
				onIdle();
			} catch (IOException e) {
				reportIoError(e);
			}
			return true;
		}
		return false;
	}

	private final void handleRailSpeedEvent(Packet result) {
		// Needs at least 8 data bytes. Byte 0 is the sensor id, byte 1 the value type and byte 2
		// the unsigned value, while bytes 4 and 5 are the timeout and update flags.
		int len = result.getSize2();
		if (len < 8) {
			LOGGER.warning("Not enough data in RailSpeed event " + len);
			return;
		}
		int id = result.getDataByte(0);
		if (handleInvalidAddress(id)) {
			return;
		}
		int type = result.getDataByte(1);
		int value = result.getUnsignedByte(2);
		boolean timeout = result.getDataByte(4) != 0;
		boolean update = result.getDataByte(5) != 0;
		if (value > 0) {
			switch (type) {
			case 1:
				Scale scale = getGameState().getDisplay().getColor();
				// Type 1 is scaled by the layout scale ratio; for example, ratio 87 and value 100
				// give 87 * 0.36 = 31.32. Type 2 is simply divided by ten, so 125 becomes 12.5.
				float kmh = scale.getRatio() * (value * 3.6f / 1000f);
				speedTracker.backward(id, kmh);
				break;
			case 2:
				speedTracker.forward(id, value / 10.0f);
				break;
			}
		}
		// On a timeout the sensor is cleared only when no partial measurement is waiting; an
		// update event removes the measurement and publishes it.
		if (timeout) {
			if (speedTracker.get(id) == null) {
				DeviceAddress deviceAddress = railSpeeds.findDevice(id);
				if (deviceAddress != null) {
					railSpeedSink.onCleared(deviceAddress);
				}
			}
		} else if (update) {
			Measurement measurement = speedTracker.remove(id);
			if (measurement != null) {
				DeviceAddress deviceAddress = railSpeeds.findDevice(id);
				if (deviceAddress != null) {
					railSpeedSink.applyEffect(deviceAddress, measurement);
				}
				// The length is shown only when it is positive.
				Status status = measurement.getLength() > 0 ? Status.of(String.format(
						"RailSpeed (%d), Speed=%.1f km/h, Length=%.1f cm", measurement.getAddress(),
						measurement.getSpeed(),
						measurement.getLength()), 20)
						: Status.of(String.format("RailSpeed (%d), Speed=%.1f km/h",
								measurement.getAddress(), measurement.getSpeed()),
								20);
				registerCallback(status);
				if (LOGGER.isLoggable(Level.CONFIG)) {
					LOGGER.config("RailSpeed " + measurement);
				}
			}
		}
	}

	private final void handleBoosterStatus(Packet result) {
		// Reads the raw packet from the end of its header: a count byte and then 3-byte records.
		// With a 4-byte header, 2 records need 11 bytes in total, and a shorter packet is ignored.
		int codeIndex = result.getHeaderLength();
		int recordCount = result.unsignedByte(codeIndex++);
		if (recordCount * 3 + codeIndex > result.getSize()) {
			LOGGER.warning("Illegal record count in status " + recordCount);
			return;
		}

		for (int i = 0; i < recordCount; i++) {
			int channelAddress = result.unsignedByte(codeIndex++);
			int buf1 = result.unsignedByte(codeIndex++);
			int buf2 = result.unsignedByte(codeIndex++);
			// The first record byte is the channel, and it is mapped to its two outputs the same
			// way as in handleBoosterOn.
			int addr = (channelAddress - 1) << 1;
			notifyBooster(addr + 1, buf1);
			notifyBooster(addr + 2, buf2);
		}
	}

	private final void handleBoosterDiagnostics(Packet result) {
		// Each 4-byte record holds a channel, a voltage and two currents. The voltage is shared by
		// both outputs of the channel, while each output gets its own current.
		int codeIndex = result.getHeaderLength();
		int recordCount = result.unsignedByte(codeIndex++);
		if (recordCount * 4 + codeIndex > result.getSize()) {
			LOGGER.warning("Illegal record count in current " + recordCount);
			return;
		}

		ArrayBuilder<DeviceState> builder = ArrayBuilder.createWithCapacity(recordCount);
		for (int i = 0; i < recordCount; i++) {
			int channelAddress = result.unsignedByte(codeIndex++);
			int voltageCValue = result.unsignedByte(codeIndex++);
			int currentCValueA = result.unsignedByte(codeIndex++);
			int currentCValueB = result.unsignedByte(codeIndex++);
			float voltage = scaleVoltage(voltageCValue);
			float currentA = scaleCurrent(currentCValueA);
			float currentB = scaleCurrent(currentCValueB);
			Address3 switchState = addressLookup.get(channelAddress);
			DeviceState state = DeviceState.create(switchState, ImmutableList.of3(new ChannelValue(0, voltage),
					new ChannelValue(1, currentA), new ChannelValue(2, currentB)));
			builder.add(state);
			int addr = (channelAddress - 1) << 1;
			notifyBoosterVoltages(1 + addr, voltage, currentA);
			notifyBoosterVoltages(2 + addr, voltage, currentB);
		}
		ImmutableList<DeviceState> messages = builder.build();
		// All channel states from one reply are set together after the loop.
		setMarkers(messages);
	}

	private final boolean setBoosterOn(int channelAddr, boolean power1, boolean power2) throws IOException {
		// The two flags switch the channel's first and second output; address 255 is used for all
		// channels in onFinish and onDisconnect.
		return sendCommandOk(Opcode.BOOSTER_ON, channelAddr, booleanToInt(power1), booleanToInt(power2));
	}

	/**
	 * An I/O failure cancels the timer, which also stops the channel check. Any other exception is
	 * only logged, so the task does not throw.
	 */
	void onWatchdog() {
		try {
			if (sendRequest(watchdogMessage) == null) {
				LOGGER.warning("Could not write watchdog");
			}
		} catch (EOFException e) {
			cancelTimer();
			reportIoError(e);
		} catch (IOException e) {
			cancelTimer();
			LOGGER.warning("Watch dog could not be checked:" + e);
			reportIoError(e);
		} catch (Exception e) {
			LOGGER.severe("Unexpected exception in watch dog task:" + e);
		}
	}

	@Override
	public void onIdle() throws IOException {
		if (isDiagnosticsEnabled()) {
			if (pollRailSpeeds()) {
				sendRailSpeedConfigs();
			}
		}
		if (hasBoosters()) {
			reportBoosterStatus();
		}
	}

	@Override
	public void onFinish() throws IOException {
		if (delegate != null) {
			delegate.onPowerChanged(false);
		}
		if (setBoosterOn(255, false, false)) {
			setTrackPowerOff();
		}
	}

	@Override
	public void onDisconnect() throws IOException {
		if (setBoosterOn(255, true, true)) {
			setTrackPowerOn();
			if (delegate != null) {
				delegate.onPowerChanged(true);
			}
		}
	}

	@Override
	public void close() throws IOException {
		setWatchdog(false);
		clearRailSpeeds();
		if (hasVehicles() || hasAccessories()) {
			sendCloseProtocols();
		}
		super.close();
	}

	/**
	 * Tries up to three times. No reply or an empty reply fails at once, and a positive first byte
	 * means the message was accepted. Error code 1 (also assumed when byte 2 is missing) causes a
	 * 20 ms pause and a retry; any other code fails, and three such pauses in a row also give
	 * false.
	 */
	final boolean sendMessageWithRetry(Packet2 message) throws IOException {
		int attempt = 0;
		while (attempt < 3) {
			Packet result = sendRequest(Packet.forTrack(message));
			if (result == null) {
				break;
			}
			int len = result.getSize2();
			if (len == 0) {
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.warning("Message not added: " + message);
				}
				return false;
			}
			if (result.getDataByte(0) > 0) {
				return true;
			}
			int error = len > 2 ? result.getDataByte(2) : 1;
			if (error != 1) {
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.warning("Error (" + error + ") in message: " + message);
				}
				return false;
			}
			// station reports sending too fast: wait and retry
			if (LOGGER.isLoggable(Level.CONFIG)) {
				LOGGER.config("Taking a nap, because sending too fast");
			}
			Sleeper.sleepMillis(20L);
			int sent = len > 1 ? result.getDataByte(1) : 0;
			if (sent > 0 && LOGGER.isLoggable(Level.CONFIG)) {
				LOGGER.config(sent + " messages sent, so sending to slow");
			}
			attempt++;
		}
		return false;
	}

	@Override
	public void onCommand(RouteView item, Address3 key, Register request, CvValue flags) throws IOException {
		ProtocolType protocol = item.getAddressInfo().protocol();
		if (!isSupportedProtocol(protocol)) {
			return;
		}
		if (request.isIndexZero()) {
			setServiceState(request.getKind(), flags.getValue());
		} else if (request.isMain()) {
			AddressChain map = item.getChain();
			if (map != null) {
				int address = map.getAddress();
				int cvIndex = request.getIndex();
				if (delegate != null) {
					delegate.sendCvService(protocol, address, cvIndex, flags);
				} else {
					int format = ProtocolCodes.getFormatCode(protocol, false);
					int addr = protocol.isDcc() ? encodeAddress(address) : address;
					int lByte = addr & 0xFF;
					int hByte = addr >> 8;
					int number = cvIndex - 1;
					int high = number >> 4 & 0xF0;
					int cByte = flags.getOperation().getValue() | high;
					int vByte = number & 0xFF;
					int dcc = flags.getValue();
					sendCommandWithData(Opcode.CV_VEHICLE, format, lByte, hByte, cByte, vByte, dcc);
				}
			}
		}
	}

	@Override
	public void onEvent(Booster booster, BoosterState state) throws IOException {
		AddressChain chain = booster.getAddressChain();
		if (chain == null) {
			addToSchedule(booster, state);
			return;
		}
		int address = chain.getAddress();
		int index = address - 1;
		// two booster outputs share one channel
		int channelAddress = (index >> 1) + 1;
		boolean power1;
		boolean power2;
		// An odd address is the first output and its partner is the next address; an even address
		// is the second output and its partner is the address before it.
		if ((address & 1) != 0) {
			power1 = isStateIdle(state);
			address++;
			power2 = isChannelFree(address);
		} else {
			power1 = isChannelFree(index);
			power2 = isStateIdle(state);
		}
		if (setBoosterOn(channelAddress, power1, power2)) {
			addToSchedule(booster, state);
		}
	}

	public final boolean setRailSpeedActive(int address, boolean value) throws IOException {
		return sendCommandOk(Opcode.SET_ACTIVE_RAILSPEED, address, booleanToInt(value));
	}

	@Override
	public boolean canRead(Address3 key) {
		// Reads are not supported for any key.
		return false;
	}

	@Override
	public boolean canWrite(Address3 key) {
		// Writes are not supported for any key.
		return false;
	}
}
