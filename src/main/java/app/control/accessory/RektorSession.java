/*
 * Drives a command station over a request/reply session. Outgoing methods pack vehicle speed,
 * function, accessory, booster, CV and rail-speed display commands into opcode requests, and
 * onMessage decodes events from the station back into layout updates. initializeStation must run
 * first: it selects the protocols, reads the module list through readDevices, and starts the
 * watchdog and the optional channel timer on one shared scheduler. readDevices fills railSpeeds,
 * which the measurement and display methods read later. Booster outputs are numbered two per
 * module, so module m owns outputs 2m-1 and 2m in the event handlers and in onEvent alike.
 */
package app.control.accessory;

import app.archive.Version;
import app.cache2.Measurement;
import app.cache2.ProtocolCodes;
import app.cache2.SpeedCache;
import app.cache2.TextFormat;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.collect.immutable.Messages;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.Status;
import app.draw.Color2;
import app.layout.model.Accessory;
import app.layout.model.Channel;
import app.layout.model.ChannelValue;
import app.layout.model.DeviceState;
import app.layout.model.Zone;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.CvValue;
import app.layout.model2.DeviceAddress;
import app.layout.model2.DeviceList;
import app.layout.model2.Direction;
import app.layout.model2.ElementId;
import app.layout.model2.ItemTable;
import app.layout.model2.LayoutListener;
import app.layout.model2.MeasurementType2;
import app.layout.model2.PowerReading;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.layout.model2.SpeedSystem;
import app.model.Scale;
import app.station.AccessoryBinding;
import app.station.ChangeTracker;
import app.station.CommandResult2;
import app.station.DeviceCapabilities;
import app.station.DuplexStream;
import app.station.FeedbackRouter;
import app.station.LocoSpeedInfo;
import app.station.Protocol;
import app.control.accessory.ProtocolSession;
import app.station.ProtocolSet;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import app.station.ValueHandler;
import calnevan.vendor.EncoderSettings;
import loco.protocol.ProtocolType;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session for the LoDi-Rektor command station.
 */
public final class RektorSession extends LodiDevice implements ValueHandler, DeviceCapabilities {
    private static final Logger LOG = Logger.getLogger(RektorSession.class.getName());

    /**
     * A nonzero value makes each watchdog run also dump the diagnostics for that address to
     * standard output; 0 turns the dump off.
     */
    private static final int diagLevel = ParseUtil.parseInt(System.getProperty("lodi.rektor.diag"), 0);

    /**
     * The arguments are device name, module address and speed with one decimal, in that order, as
     * passed by reportMeasurement.
     */
    private static final String speedFormat = "%s (%d), " + Messages.translate("speed") + "=%.1f km/h";
    /**
     * Adds the length in centimetres as a fourth argument; reportMeasurement uses this format only
     * when the measurement carries a length.
     */
    private static final String speedLengthFormat = speedFormat + ", " + Messages.translate("item.length") + "=%.1f cm";

    /**
     * Static table that turns a module number into the Address3 used for descriptors, device
     * states and renderer lookups. readDevices indexes it by module position, and the booster and
     * measurement handlers index it by module address.
     */
    private static final ItemTable addressTable = ItemTable.of(64);

    /**
     * Replaced as a whole by readDevices and only read elsewhere; volatile makes each new list
     * visible to threads that read the field later.
     */
    private volatile DeviceList railSpeeds = DeviceList.EMPTY;

    /**
     * Runs both the watchdog and the channel diagnostics task, so cancelTimer stops both at once.
     */
    private final TaskScheduler timer = new TaskScheduler("Rektor timer");
    /**
     * A zero or negative period leaves the channel diagnostics task unscheduled.
     */
    private final int channelTimerPeriod;
    private final EncoderSettings config;
    /**
     * Must be assigned before the booster field below, because canWrite reads it to decide whether
     * that tracker exists.
     */
    private final ProtocolSet protocolSettings;
    /**
     * Remembers per route whether an element id was sent. It is null unless MFX is configured, and
     * every use either checks canWrite first or tests for null.
     */
    private final ChangeTracker booster;
    private final LayoutListener deviceInfo;
    // Cache for measurements
    private final SpeedCache measurements;
    /**
     * Present only when vehicles are handled; it calls back with protocol and address so that the
     * vehicle gets released on the station.
     */
    private final FeedbackRouter diagTask;

    public RektorSession(DuplexStream session, ProtocolSettings settings) {
        // The base class gets the stream, the settings, a fixed value of 25 and the device type;
        // the remaining fields depend on the settings it was given.
        super(session, settings, 25, DeviceType.REKTOR);
        channelTimerPeriod = settings.getEventInterval();
        config = settings;
        protocolSettings = ProtocolSet.fromCollection(settings.getProtocols());
        // canWrite depends only on protocolSettings, which is already set by this point, so the
        // tracker exists exactly when MFX is configured.
        booster = canWrite(Address3.DEFAULT) ? new ChangeTracker() : null;
        deviceInfo = getGameState().getIterator();
        measurements = new SpeedCache();
        if (hasVehicles()) {
            // Each address reported to this router becomes a RELEASE_VEHICLE request through
            // releaseVehicle(ProtocolType, int).
            diagTask = new FeedbackRouter(settings.getSettings(), settings.getHost()) {

                @Override
                protected void onAddress(int address, ProtocolType protocol) {
                    releaseVehicle(protocol, address);
                }

            };
        } else {
            diagTask = null;
        }
    }

    /**
     * Builds the accessory entry for one module, holding its module part, type, name and version.
     * Measurement channels are added only for booster types, with a current ceiling of 2.3 A.
     */
    private Accessory createDescriptor(Address3 address, BoosterType type, String name, Version version) {
        var module = address.getAddressPart(0);
        var data = MapFactory.<String, Object> newHashMap(2);
        data.put("module", module);
        data.put("type", type);
        data.put("name", name);
        data.put("version", version);
        return Accessory.createWithChannels(address, data, buildMeasurements(type, 2.3F));
    }

    private void startChannelTimer() {
        // The period is read into a local and only scheduled when positive, so a zero interval
        // leaves only the watchdog running.
        var period = channelTimerPeriod;
        if (period > 0) {
            timer.scheduleWithDelay(period, this::channelTimerTask);
        }
    }

    private void startWatchdog() {
        // The task runs after 1000 ms; every run re-arms the station watchdog through
        // watchdogTask.
        var self = this;
        timer.scheduleWithDelay(1000, () -> self.watchdogTask());
    }

    /**
     * Prints the DIAGNOSE reply for one address to standard output. The reply is a sequence of
     * blocks; each block starts with a record count, and each record starts with a byte whose low
     * five bits give its length and whose high three bits give a split position.
     */
    private void dumpDiagnostics(int address) throws IOException {
        var reply = session.request(Opcode.DIAGNOSE, address);
        if (reply != null) {
            var size = reply.getSize();
            var pos = reply.getHeaderSize();
            while (pos < size) {
                var records = reply.getUnsignedAt(pos++);
                for (int i = 0; i < records; i++) {
                    var value1 = reply.getUnsignedAt(pos++);
                    // For example, a header byte of 0x45 gives 5 data bytes and a split at 2, so "
                    // |" is printed before the third byte.
                    var bytes = value1 & 31;
                    var splitPos = value1 >>> 5;
                    // Pads record numbers below 10 to two digits so the columns line up.
                    if (i < 10) {
                        System.out.print('0');
                    }
                    System.out.print(i);
                    System.out.print(" =");
                    for (int s = 0; s < bytes; s++) {
                        var value = reply.getUnsignedAt(pos++);
                        if (splitPos > 0 && splitPos == s) {
                            System.out.print(" |");
                        }
                        System.out.print(ByteCodec.hexString(value, 1, " "));
                    }
                    System.out.println();
                }
                System.out.println("----------------------");
            }
        }
    }

    /**
     * Asks the station for its module list, turns each occupied slot into an accessory descriptor,
     * collects the speed-measuring modules into railSpeeds, and sends the resulting zone and the
     * rail-speed setup. A missing reply or a count larger than the data only logs and keeps the
     * previous devices.
     */
    private void readDevices() throws IOException {
        var modules = session.request(Opcode.GET_MODULES);
        if (modules == null) {
            LOG.config("Cannot find devices");
            return;
        }

        var count = modules.getIntAt(0);
        // The reply carries one count byte and then one type byte per module; a count of 3
        // therefore needs at least 4 bytes.
        if (modules.getSize2() < count + 1) {
            LOG.warning("Illegal device count  " + count);
            return;
        }

        var accessories = ArrayBuilder.<Accessory> create();
        var devices = ArrayBuilder.<DeviceAddress> createWithCapacity(4);
        for (int i = 0; i < count; i++) {
            var type = modules.getIntAt(1 + i);
            // A type of 0 marks an empty slot, which gets neither a descriptor nor a measuring
            // device.
            if (type != 0) {
                var address = addressTable.get(i);
                // Only the low four bits select the module type.
                var code = type & 0xf;
                var moduleType = BoosterType.forValue(code);
                var name = getModuleName(i);
                var descriptor = createDescriptor(address, moduleType, name, getModuleVersion(i));
                accessories.add(descriptor);

                if (moduleType.isSpeedMeasure()) {
                    // DeviceAddress is given an empty name rather than null; the descriptor above
                    // still gets the raw name.
                    if (name == null) {
                        name = "";
                    }
                    SpeedSystem system;
                    switch (moduleType) {
                    case TRAINSPEED:
                        system = SpeedSystem.TRAINSPEED;
                        break;
                    default:
                        system = SpeedSystem.RAILSPEED;
                        break;

                    }
                    // The device address is the module position i, the same number that
                    // measurement events later use to find the device.
                    devices.add(new DeviceAddress(system, i, name));
                }
            }
        }
        // The list is fully rebuilt on each call, so modules that have gone away drop out.
        railSpeeds = DeviceList.of(devices.build());
        setMeasurementDevice(railSpeeds);

        // The zone name gets the station name and version only when a version is known; otherwise
        // it is just the module count.
        var cmdName = new StringBuilder();
        var version = getVersion();
        if (version != null) {
            cmdName.append("LoDi-Rektor");
            cmdName.append(" v");
            version.appendTo(cmdName, "");
            cmdName.append(", #");
        }

        cmdName.append(accessories.size());

        var zone = Zone.createWithAccessories(cmdName.toString(), accessories.build());
        sendDeviceData(zone);
        // Runs after the zone is sent so that every measuring module just found gets its scale and
        // an empty label.
        sendRailspeeds();
    }

    /**
     * Raw byte to amperes: 255 gives 2.5 A and 102 gives about 1.0 A.
     */
    private float scaleCurrent(int value) {
        // values from 0 to 255 mapped to the range of 2.5 A
        return value * 0.009803922F;
    }

    /**
     * With offset addressing, accessory 10 becomes 13; without it, accessory 10 becomes 9.
     * handleStateAccessory applies the inverse.
     */
    private int mapAccessoryAddress(int address) {
        return config.isOffsetAddressing() ? address + 3 : address - 1;
    }

    /**
     * Addresses below the configured maximum keep only their low seven bits. Any other address
     * gets the two top bits of the 16-bit word set, so 1000 becomes 0xC3E8, sent as low byte 0xE8
     * and high byte 0xC3.
     */
    private int encodeAddress(int address) {
        return address < config.getMaxAddress() ? address & 0x7f : address | 0xc000;
    }

    private float decodeTemperature(int value) {
        // A raw value of 102 gives 20 degrees.
        return value - 82;
    }

    private int toBit(boolean on) {
        return on ? 1 : 0;
    }

    private float decodeVoltage(int value) {
        // Linear raw-to-volts conversion: a raw value of 100 gives about 12.21 V.
        return value * 0.104166664F + 1.791667F;
    }

    /**
     * Sends the current layout scale to every measuring module with its discrete flag set, and
     * clears its display to the numbered label. Address 255 is then switched active; stopDevices
     * switches the same address off.
     */
    private void sendRailspeeds() throws IOException {
        var scale = getGameState().getDisplay().getColor();
        for (var device : railSpeeds) {
            var address = device.getAddress();
            setConfigRailspeed(address, scale, true, false);
            setFloatValue(address, Float.NaN, device.getRawName());
        }
        setActiveRailspeed(255, true);
    }

    /**
     * Tells whether the booster output at this number counts as on. An output with no booster
     * scheduled on it counts as on, so the sibling output is not forced off.
     */
    private boolean isOutputOn(int address) {
        var boosters = getSchedulesAt(address);
        if (boosters.isEmpty()) {
            return true;
        }
        var output = boosters.first();
        return isValid(output.getState());
    }

    private boolean isValid(BoosterState state) {
        // An unknown state is treated as off.
        return state.isKnown() && state.isOn();
    }

    /**
     * Posts the finished measurement as a status message, using the length format only when a
     * length was captured.
     */
    private void reportMeasurement(String name, Measurement data) {
        var format = data.hasLength() ? speedLengthFormat : speedFormat;
        String message;
        if (data.hasLength()) {
            message = String.format(format, name, data.getAddress(), data.getSpeed(), data.getLength());
        } else {
            message = String.format(format, name, data.getAddress(), data.getSpeed());
        }
        registerCallback(Status.of(message, 20));
    }

    /**
     * Decodes an accessory change from the station: protocol byte, address in bytes 1 and 2,
     * command byte at 3. A command with bit 7 clear carries an aspect in its low seven bits; with
     * bit 7 set, bit 0 selects red or green and bit 3 is passed as the pressed flag.
     */
    private void handleStateAccessory(Message event) {
        var size = event.getSize2();
        if (size < 4) {
            LOG.warning("Not enough data in setState event " + size);
            return;
        }

        var protocol = ProtocolCodes.decodeProtocol(event.getIntAt(0));

        var address = event.getSignedAt(1);
        var cmdValue = event.getIntAt(3);
        // The address is converted back to layout numbering. For DCC with offset addressing,
        // station address 13 becomes accessory 10; in every other case the station address is one
        // lower, so 9 becomes 10.
        var fromLoDi = protocol.isDcc() && config.isOffsetAddressing();
        int nextAddress;
        if (fromLoDi) {
            nextAddress = address - 3;
        } else {
            nextAddress = address + 1;
        }
        if ((cmdValue & 128) == 0) {
            updateAspectOnAccessories(nextAddress, cmdValue & 127, false);
        } else {
            var accessoryState = (cmdValue & 1) == 0 ? AccessoryState3.RED : AccessoryState3.GREEN;
            updateAccessories(nextAddress, accessoryState, protocol, (cmdValue & 8) != 0, null);
        }
    }

    /**
     * Applies the on or off state of a module's two outputs. Module 255 is instead a station-wide
     * command handled by handleBoosterCommand. An unknown module triggers a device re-read, and
     * its values are dropped.
     */
    private void handleBoosterOn(Message event) {
        var size = event.getSize2();
        if (size < 3) {
            LOG.warning("Not enough data in Booster event " + size);
            return;
        }

        var moduleAddress = event.getIntAt(0);
        var pri = event.getIntAt(1);
        var sec = event.getIntAt(2);

        // Module address 255 carries a station-wide power command in pri. The module handling
        // below does not run for it.
        if (moduleAddress == 255) {
            handleBoosterCommand(pri);
            return;
        }
        if (reconnectIfMissing(moduleAddress)) {
            // Module is unknown
            return;
        }
        // Module 3 gives base 2 and output 4, so its primary and secondary states go to outputs 5
        // and 6.
        var baseChannel = moduleAddress - 1;
        var output = baseChannel << 1;
        setChannelState(output + 1, pri);
        setChannelState(output + 2, sec);
    }

    /**
     * Decodes diagnostics records of five bytes each (id, voltage, primary current, secondary
     * current, temperature), publishes them as device states, and feeds the readings to the
     * booster outputs of each module.
     */
    private void handleBoosterDiagnostics(Message event) {
        var pos = event.getHeaderSize();
        var count = event.getUnsignedAt(pos++);
        // A count whose records would run past the end of the message rejects the whole message,
        // before anything is applied.
        if (pos + count * 5 > event.getSize()) {
            LOG.warning("Illegal record count in current " + count);
            return;
        }

        var result = ArrayBuilder.<DeviceState> createWithCapacity(count);
        for (int i = 0; i < count; i++) {
            var id = event.getUnsignedAt(pos++);
            var voltageValue = event.getUnsignedAt(pos++);
            var primaryCurrentValue = event.getUnsignedAt(pos++);
            var secondaryCurrentValue = event.getUnsignedAt(pos++);
            var temperatureValue = event.getUnsignedAt(pos++);

            // Only the low six bits of the id are the module address.
            var moduleAddress = id & 0x3f;
            // Convert to values with the physical unit
            float voltage = decodeVoltage(voltageValue);
            float primaryCurrent = scaleCurrent(primaryCurrentValue);
            float secondaryCurrent = scaleCurrent(secondaryCurrentValue);
            float temperature = decodeTemperature(temperatureValue);
            // The same module address selects the table entry for the device state and, through
            // the module-index shift, outputs 2m-1 and 2m below; module 2 updates outputs 3 and 4.
            var booster = addressTable.get(moduleAddress);
            result.add(DeviceState.create(booster, ImmutableList.of4(
                    new ChannelValue(0, voltage),
                    new ChannelValue(1, primaryCurrent),
                    new ChannelValue(2, secondaryCurrent),
                    new ChannelValue(3, temperature))));
            var moduleIndex = moduleAddress - 1;
            var output = moduleIndex << 1;
            setVoltage(output + 1, voltage, primaryCurrent, temperature);
            setVoltage(output + 2, voltage, secondaryCurrent, temperature);
        }
        // Published once for all records of the message, after every output has been updated.
        setMarkers(result.build());
    }

    /**
     * Decodes three-byte records (module id, primary state, secondary state) and applies them to
     * that module's outputs, with the same output numbering as handleBoosterOn.
     */
    private void handleBoosterStatus(Message event) {
        var pos = event.getHeaderSize();
        var count = event.getUnsignedAt(pos++);
        // Rejects the message when count times three bytes would exceed its size, before any
        // record is applied.
        if (pos + count * 3 > event.getSize()) {
            LOG.warning("Illegal record count " + count + " in status ");
            return;
        }
        for (int i = 0; i < count; i++) {
            var id = event.getUnsignedAt(pos++);
            var pri = event.getUnsignedAt(pos++);
            var sec = event.getUnsignedAt(pos++);

            var output = (id - 1) << 1;
            setChannelState(output + 1, pri);
            setChannelState(output + 2, sec);
        }
    }

    /**
     * Follows a speed or length measurement through its events. Each event carries module address,
     * unit type, a 16-bit value and start and finished flags. A start event opens a cached entry;
     * values are folded in while it is open; the first non-start event reports and removes it.
     */
    private void handleMeasurement(Message event) {
        var size = event.getSize2();
        if (size < 6) {
            LOG.warning("Not enough data in measurement event " + size);
            return;
        }
        var address = event.getIntAt(0);
        if (reconnectIfMissing(address)) {
            // Module is unknown
            return;
        }
        var type = event.getIntAt(1);
        var value = event.getWordAt(2);
        var start = event.getIntAt(4) != 0;
        var finished = event.getIntAt(5) != 0;
        var data = measurements.get(address);
        // A second start event while a measurement is open keeps the existing entry instead of
        // resetting it.
        if (start && data == null) {
            data = measurements.reset(address);
            var device = railSpeeds.findDevice(address);
            if (device != null) {
                // The device's previous result is cleared when a new measurement begins.
                deviceInfo.onCleared(device);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Measurement started for address " + address);
            }
        }

        // Values are collected during measurement process
        if (value > 0 && data != null) {
            if (finished) {
                data = resolveMeasurement(address, type, value);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Valid unit=" + type + ", value=" + value);
                }
            } else if (type == 1 && !data.hasSpeed()
                    || type == 2 && !data.hasLength()) {
                data = resolveMeasurement(address, type, value);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Invalid unit=" + type + ", value=" + value);
                }
            }

        }
        // Reports only when the removed cache entry is the same object as data, so the result is
        // reported once. Any event with the start flag clear ends the measurement, whether or not
        // it was marked finished.
        if (!start && data != null && measurements.remove(address) == data) {
            String name;
            var device = railSpeeds.findDevice(address);
            if (device != null) {
                deviceInfo.applyEffect(device, data);
                name = device.getName();
            } else {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("No device found with address " + address);
                }
                // Without a matching device the report still goes out, under the label of
                // SpeedSystem.NONE.
                name = SpeedSystem.NONE.getLabel();
            }
            reportMeasurement(name, data);

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Measurement finished with valid=" + finished);
            }
        }
    }

    /**
     * Command 0 switches track power off and 1 switches it on; other values are ignored.
     */
    private void handleBoosterCommand(int cmd) {
        switch (cmd) {
        case 0:
            setTrackPowerOff();
            break;
        case 1:
            setTrackPowerOn();
            break;
        default:
            // Ignore
        }
    }

    /**
     * Decodes one function state. The 14-bit address comes from bytes 1 and 2. The low seven bits
     * of byte 3 and an optional byte 4 form the function number, and bit 7 of byte 3 is the state:
     * a low byte of 0x85 with a high byte of 2 gives function 261, on.
     */
    private void handleBinary(Message event) {
        var size = event.getSize2();
        if (size < 4) {
            LOG.warning("Not enough data in setBinary event " + size);
            return;
        }
        var protocol = ProtocolCodes.decodeMode(event.getIntAt(0));
        var address = event.getSignedAt(1) & 0x3fff;
        var lowValue = event.getIntAt(3);
        // Function number: 7 low bits plus an optional high byte, bit 7 is the state
        var highValue = size == 4 ? 0 : event.getIntAt(4);
        setFunctionForProtocol(protocol, address, highValue << 7 | lowValue & 0x7f, (lowValue & 0x80) != 0);
    }

    /**
     * Decodes a function event. A group byte below 128 is a single function number whose state is
     * nonzero bits. Higher values select a group whose bits are passed on with the offset of its
     * first function and a bit count.
     */
    private void handleFunctions(Message event) {
        var size = event.getSize2();
        if (size < 5) {
            LOG.warning("Not enough data in setFunctions event " + size);
            return;
        }
        var protocol = ProtocolCodes.decodeMode(event.getIntAt(0));
        var address = event.getSignedAt(1) & 0x3fff;
        var functionGroup = event.getIntAt(3);
        var bits = event.getIntAt(4);
        if (functionGroup < 128) {
            setFunctionForProtocol(protocol, address, functionGroup, bits != 0);
        } else {
            long functions;
            int offset;
            int count;
            // For MFX only groups 129 and 130 are used, giving functions 0 to 7 and 8 to 15; any
            // other group is dropped without a message.
            if (protocol.isMfx()) {
                boolean discard = false;
                switch (functionGroup) {
                case 129:
                    functions = bits;
                    offset = 0;
                    count = 8;
                    break;
                case 130:
                    functions = bits;
                    offset = 8;
                    count = 8;
                    break;
                default:
                    discard = true;
                    functions = 0;
                    offset = 0;
                    count = 4;
                    break;
                }
                if (discard) {
                    return;
                }
            } else {
                // DCC protocol
                switch (functionGroup) {
                case 129:
                    // F0 to F4
                    functions = (bits >>> 4) & 1 | bits << 1;
                    offset = 0;
                    count = 5;
                    break;
                case 130:
                    // F5 to F8
                    functions = bits;
                    offset = 5;
                    count = 4;
                    break;
                case 131:
                    // F9 to F12
                    functions = bits;
                    offset = 9;
                    count = 4;
                    break;
                case 132:
                    // F13 to F20
                    functions = bits;
                    offset = 13;
                    count = 8;
                    break;
                case 133:
                    // F21 to F28
                    functions = bits;
                    offset = 21;
                    count = 8;
                    break;
                case 134:
                    // F29 to F36
                    functions = bits;
                    offset = 29;
                    count = 8;
                    break;
                case 135:
                    // F37 to F44
                    functions = bits;
                    offset = 37;
                    count = 8;
                    break;
                case 136:
                    // F45 to F52
                    functions = bits;
                    offset = 45;
                    count = 8;
                    break;
                case 137:
                    // F53 to F60
                    functions = bits;
                    offset = 53;
                    count = 8;
                    break;
                case 138:
                    // F61 to F68
                    functions = bits;
                    offset = 61;
                    count = 8;
                    break;
                default:
                    // Unknown DCC groups are dropped without a message.
                    return;
                }
            }
            sendFunctionBitsForProtocol(protocol, address, functions, count, offset);
        }
    }

    /**
     * Decodes a speed event: protocol, 14-bit address, a direction byte whose bit 7 means forward,
     * and the raw speed step.
     */
    private void handleSpeed(Message event) {
        var size = event.getSize2();
        if (size < 5) {
            LOG.warning("Not enough data in setSpeed event " + size);
            return;
        }
        var protocol = ProtocolCodes.decodeMode(event.getIntAt(0));
        var address = event.getSignedAt(1) & 0x3fff;
        var direction = event.getIntAt(3);
        var speedStep = event.getIntAt(4);
        setSpeedForProtocol(protocol, address, speedStep,
                (direction & 0x80) == 0 ? Direction.BACKWARD
                        : Direction.FORWARD);
    }

    /**
     * Used when neither vehicles nor accessories are handled, so that the station keeps no
     * protocol selection.
     */
    private void removeProtocols() throws IOException {
        requestAndCheck(Opcode.REMOVE_PROTOCOLS);
    }

    /**
     * Scope selects one module or, with 255, all of them; each output flag is sent as 0 or 1.
     */
    private boolean setBooster(int scope, boolean pri, boolean sec) throws IOException {
        return requestAndCheck(Opcode.BOOSTER_ON, scope, toBit(pri), toBit(sec));
    }

    /**
     * Sends an MFX element id for a vehicle address. The address takes two bytes, low first, and
     * the 32-bit id takes four bytes, low first, so 0x12345678 is sent as 0x78, 0x56, 0x34, 0x12.
     */
    private void setId(ProtocolType protocol, int address, ElementId id) throws IOException {
        var format = ProtocolCodes.getFormatCode(protocol, true);
        var value = id.getValue();
        requestAndCheck(Opcode.SET_ID,
                format,
                address & 255, address >> 8,
                value & 255,
                value >>> 8 & 255,
                value >>> 16 & 255,
                value >>> 24 & 255);
    }

    private boolean setConfigRailspeed(int address, Scale scale, boolean discrete, boolean spare) throws IOException {
        // The scale ratio is sent in tenths as a 16-bit value, high byte first: a ratio of 87
        // gives 870, sent as 3 and 102.
        int value = Math.round(scale.getRatio() * 10f);
        return requestAndCheck(Opcode.SET_CONFIG_RAILSPEED, address, value >> 8, value & 255, TextFormat.nonGermanFlag,
                toBit(discrete), toBit(spare));
    }

    /**
     * Only the first configured protocol set is sent, and only when it is defined; otherwise the
     * station keeps its current selection.
     */
    private void setProtocols() throws IOException {
        var protocol = protocolSettings.getFirst();
        if (protocol.isDefined()) {
            requestAndCheck(Opcode.SET_PROTOCOLS, protocol.getValue());
        }
    }

    private void setWatchdog(boolean on) throws IOException {
        var code = toBit(on);
        // The log line is written only when the station accepted the request.
        if (requestAndCheck(Opcode.SET_WATCHDOG, code)) {
            if (on) {
                LOG.fine("Poll for watchdog");
            } else {
                LOG.config("Stop watchdog");
            }
        }
    }

    /**
     * Returns true when a module address is zero or negative or has no renderer, after starting a
     * device re-read through onIdle. Callers then drop the event; an I/O error during the re-read
     * is reported and does not escape.
     */
    private boolean reconnectIfMissing(int moduleAddress) {
        if (moduleAddress <= 0 || getLookupRenderer(addressTable.get(moduleAddress)) == null) {
            try {
                onIdle();
            } catch (IOException e) {
                reportIoError(e);
            }
            return true;
        }
        return false;
    }

    /**
     * Re-arms the station watchdog on each run and, with diagLevel set, dumps diagnostics. A
     * rejected watchdog request is only logged.
     */
    private void watchdogTask() {
        IOException error;
        try {
            if (!requestAndCheck(Opcode.SET_WATCHDOG, 1)) {
                LOG.warning("Could not write watchdog");
            }
            if (diagLevel != 0) {
                dumpDiagnostics(diagLevel);
            }
            return;
        } catch (EOFException e) {
            error = e;
            cancelTimer();
        } catch (IOException e) {
            error = e;
            cancelTimer();
            LOG.warning("Watch dog could not be checked:" + error);
        } catch (Exception e) {
            LOG.severe("Unexpected exception in watch dog task:" + e);
            return;
        }
        reportIoError(error);
    }

    /**
     * Folds one value into the open measurement. Unit 2 is a length in tenths, so 1234 gives
     * 123.4. Unit 1 is a model speed that is converted and scaled: 500 at a ratio of 87 gives 500
     * × 3.6 / 1000 × 87 = 156.6 km/h. Any other unit returns the cached entry unchanged.
     */
    private Measurement resolveMeasurement(int address, int type, int value) {
        Measurement data;
        switch (type) {
        case 2:
            data = measurements.forward(address, value / 10.0F);
            break;
        case 1:
            var scale = getGameState().getDisplay().getColor();
            // mm/s to km/h, scaled up to the real vehicle
            float speed = scale.getRatio() * (value * 3.6F / 1000.0F);
            data = measurements.backward(address, speed);
            break;
        default:
            data = measurements.get(address);
        }
        return data;
    }

    /**
     * Gives every booster scheduled on the output the same reading; an output with none is
     * skipped.
     */
    private void setVoltage(int output, float voltage, float current, float temperature) {
        var boosters = getSchedulesAt(output);
        if (boosters.isEmpty()) {
            return;
        }
        var state = PowerReading.ofAll(voltage, current, temperature);
        for (var booster : boosters) {
            booster.setPowerReading(state);
        }
    }

    /**
     * Converts the raw state once and schedules it for every booster on that output; an output
     * without boosters ignores the event.
     */
    private void setChannelState(int output, int value) {
        var boosters = getSchedulesAt(output);
        if (boosters.isEmpty()) {
            return;
        }
        var state = BoosterState.fromValue17(value);
        for (var booster : boosters) {
            addToSchedule(booster, state);
        }
    }

    private void cancelTimer() {
        // Stops the scheduler that both periodic tasks share.
        timer.shutdown(50);
        LOG.fine("Timer canceled");
    }

    /**
     * Sends an MFX element id only when the tracker reports a change for the route and the route
     * has a positive address. Other protocols pass the zero id.
     */
    private void sendRouteAddress(RouteView route) throws IOException {
        var protocol = route.getAddressInfo().protocol();
        var id = protocol.isMfx() ? route.getElementId() : ElementId.ZERO;
        if (booster.trackChange(route, id.isSet())) {
            var address = route.getAddress();
            if (address > 0) {
                setId(protocol, address, id);
            }
        }
    }

    /**
     * MFX also counts as supported when Motorola is configured.
     */
    private boolean isSupported(ProtocolType protocol) {
        return protocolSettings.supports(protocol)
                || (protocol.isMfx() && protocolSettings.contains(Protocol.MOTOROLA));
    }

    /**
     * Blanks every measuring display, then switches address 255 off, mirroring sendRailspeeds.
     */
    private void stopDevices() throws IOException {
        for (var d : railSpeeds) {
            setFloatValue(d.getAddress(), Float.NaN, "");
        }
        // Switch off device
        setActiveRailspeed(255, false);
    }

    /**
     * Builds the display channels for booster modules: voltage bands, two current channels and,
     * for the module's own booster type, a temperature channel. With the 2.3 A passed in by
     * createDescriptor, the current bands end at 1.725 A, 2.0125 A and 2.3 A.
     */
    private ImmutableList<Channel> buildMeasurements(BoosterType type, float maxCurrent) {
        // Modules that are not boosters get no channels.
        if (!type.isBooster()) {
            return ImmutableList.empty();
        }
        var volt = new float[] { 10f, 12f, 20f, 24f, 28f };
        var voltTime = new Color2[] { Color2.RED, Color2.YELLOW, Color2.GREEN, Color2.YELLOW, Color2.RED };
        float limit1 = 0.75f * maxCurrent;
        float limit2 = 0.875f * maxCurrent;
        var amp = new float[] { limit1, limit2, maxCurrent };
        var ampTime = new Color2[] { Color2.GREEN, Color2.YELLOW, Color2.RED };
        var voltage = Channel.createDefaultNamed(0, MeasurementType2.VOLTAGE, volt, voltTime);
        var primary = Channel.create(1, MeasurementType2.CURRENT,
                MeasurementType2.CURRENT.getLabel() + " A",
                amp, ampTime);
        var secondary = Channel.create(2, MeasurementType2.CURRENT,
                MeasurementType2.CURRENT.getLabel() + " B",
                amp, ampTime);
        if (type.isLoDiBooster()) {
            var thermo = new float[] { 40f, 60f, 100 };
            var thermoTime = new Color2[] { Color2.SKY_BLUE, Color2.ORANGE, Color2.RED };
            var temperature = Channel.createDefaultNamed(3, MeasurementType2.TEMPERATURE, thermo,
                    thermoTime);
            return ImmutableList.of4(voltage, primary, secondary, temperature);
        }
        return ImmutableList.of3(voltage, primary, secondary);
    }

    /**
     * An idle notification rebuilds the device list, which is also how unknown modules in events
     * are picked up.
     */
    @Override
    public void onIdle() throws IOException {
        readDevices();
    }

    /**
     * Shows a text on a measuring module's display: the numbered name when the value is NaN,
     * otherwise the rounded speed with the name. Success means any reply came back.
     */
    @Override
    public final boolean setFloatValue(int address, float value, String name) throws IOException {
        String text;
        if (Float.isNaN(value)) {
            text = TextFormat.formatNumbered(address, name);
        } else {
            int speed = Math.round(value);
            text = TextFormat.formatArrow(speed, name);
        }
        // Texts longer than 16 characters are cut to 16 before sending.
        String extra = text.length() > 16 ? text.substring(0, 16) : text;
        return session.requestWithText(Opcode.SET_TEXT_RAILSPEED, extra, address, 0) != null;
    }

    /**
     * Polls diagnostics for address 255 and handles the reply like a diagnostics event. Unlike the
     * watchdog, an I/O error here does not cancel the timer; it is only reported.
     */
    void channelTimerTask() {
        IOException error;
        try {
            var reply = session.request(Opcode.BOOSTER_DIAGNOSTICS, 255);
            if (reply != null) {
                handleBoosterDiagnostics(reply);
            }
            return;
        } catch (EOFException e) {
            error = e;
        } catch (IOException e) {
            error = e;
            LOG.warning("Channels could not be checked:" + error);
        } catch (Exception e) {
            LOG.severe("Unexpected exception in channel timer task:" + e);
            return;
        }
        reportIoError(error);
    }

    /**
     * Sends the close opcode before the base class tears the session down.
     */
    @Override
    protected void beforeClose() throws IOException {
        requestAndCheck(Opcode.CLOSE);
    }

    /**
     * A true value sends the scale with the discrete flag cleared, a false value with it set.
     */
    @Override
    public final boolean setBooleanValue(int address, boolean value) throws IOException {
        var scale = getGameState().getDisplay().getColor();
        return setConfigRailspeed(address, scale, !value, false);
    }

    /**
     * Attaches the feedback router and clears the element-id tracker before the base class
     * releases the rest.
     */
    @Override
    protected void releaseHardware() {
        if (diagTask != null) {
            diagTask.attach();
        }
        if (booster != null) {
            booster.clear();
        }
        super.releaseHardware();
    }

    /**
     * The binding is built from the block's effective protocol and the address; aspect and block
     * are used for nothing else.
     */
    @Override
    protected AccessoryBinding buildAccessoryCommand(Address4 address, int aspect, Block block) {
        var protocol = getEffectiveTrack(block);
        return new AccessoryBinding(protocol, address);
    }

    /**
     * Stops the periodic tasks and empties the measuring device list before the base class clears
     * its queue.
     */
    @Override
    protected void clearQueue() {
        cancelTimer();
        setMeasurementDevice(DeviceList.EMPTY);
        super.clearQueue();
    }

    /**
     * Reads a vehicle's speed and function state back from the station and applies them to the
     * route. It runs only for supported protocols, positive addresses and firmware 2.7 or later; a
     * missing or short reply skips that part.
     */
    @Override
    protected void readVehicle(RouteView route) throws IOException {
        var info = route.getAddressInfo();
        var protocol = info.protocol();
        var address = route.getAddress();
        if (isSupported(protocol) && address > 0 && isVersionAtLeast(2, 7)) {
            var table = ProtocolCodes.getSpeedStepsMode(info, this);
            if (protocol.isDcc()) {
                address = encodeAddress(address);
            }
            int addressLow = address & 255;
            int addressHigh = address >> 8;
            var reply = session.request(Opcode.SPEED_VEHICLE,
                    table,
                    addressLow,
                    addressHigh);
            // The speed reply needs at least five bytes: direction at 3, with bit 7 meaning
            // forward, and speed at 4.
            if (reply != null && reply.getSize2() > 4) {
                var direction = reply.getIntAt(3);
                var speedValue = reply.getIntAt(4);
                setVehicleAttribute(route, speedValue,
                        (direction & 0x80) == 0 ? Direction.BACKWARD
                                : Direction.FORWARD);
            }
            reply = session.request(Opcode.FUNCTION_VEHICLE,
                    table,
                    addressLow,
                    addressHigh,
                    223);
            if (reply != null) {
                var size = reply.getSize2();
                if (size > 3) {
                    // The byte count is the low five bits of byte 3, limited by the bytes actually
                    // present after the first four.
                    var bytes = Math.min(size - 4, reply.getIntAt(3) & 31);
                    if (bytes > 0) {
                        var pos = reply.getHeaderSize() + 4;
                        long value = reply.getUnsignedAt(pos++);
                        if (protocol.isMfx()) {
                            // MFX protocol, bytes in function order
                            int shift = 8;
                            for (int i = 1; i < bytes; i++) {
                                value |= ((long)reply.getUnsignedAt(pos++)) << shift;
                                shift += 8;
                            }
                        } else {
                            // DCC protocol, rotated bit order
                            value = ((value & 0xfL) << 1)
                                    | (((value & 0x10L) != 0) ? 1L
                                            : 0L);
                            int shift = 5;
                            for (int i = 1; i < bytes; i++) {
                                value |= ((long)reply.getUnsignedAt(pos++)) << shift;
                                shift += 8;
                            }
                        }
                        sendFunctionGroup(route, value);
                    }
                }
            }
        }
    }

    /**
     * Sends the changed functions of a vehicle, starting at functionNumber. A value goes out only
     * when the record differs from the fallback table. Returns false for unsupported protocols and
     * true otherwise, whatever individual requests report.
     */
    @Override
    protected boolean writeFunctions(SpeedSteps record, int address, int functionNumber) throws IOException {
        var info = record.getAddressInfo();
        var protocol = info.protocol();
        if (!isSupported(protocol)) {
            return false;
        }
        var functions = record.getFallbackTable();
        var rotation = info.shiftMode();
        var table = ProtocolCodes.getSpeedStepsMode(info, this);
        if (protocol.isDcc()) {
            address = encodeAddress(address);
        }
        int addressLow = address & 255;
        int addressHigh = address >> 8;
        int maxStep;
        if (protocol.isDcc()) {
            int option;
            // With a non-normal rotation, group 129 carries the record bits as they are: five
            // functions for first-last, otherwise four.
            if (functionNumber != 0 && !rotation.isNormal()) {
                int count;
                if (rotation.isFirstLast()) {
                    count = 5;
                } else {
                    count = 4;
                }
                var commandValue = record.getSpeedValue(functionNumber, count);
                if (commandValue != (int) functions.extractBits(functionNumber, count)) {
                    requestAndCheck(Opcode.FUNCTION_VEHICLE,
                            table,
                            addressLow,
                            addressHigh,
                            129,
                            commandValue);
                }
                option = functionNumber + count;
            } else {
                var commandValue = record.getSpeedValue(functionNumber, 5);
                if (commandValue != (int) functions.extractBits(functionNumber, 5)) {
                    // F0 is moved to bit 4, F1 to F4 to bits 0 to 3
                    commandValue = (commandValue & 1) != 0 ? commandValue >>> 1 | 0x10 : commandValue >>> 1;
                    requestAndCheck(Opcode.FUNCTION_VEHICLE,
                            table,
                            addressLow,
                            addressHigh,
                            129,
                            commandValue & 0x1f);
                }
                option = functionNumber + 5;
            }

            // After the first group come two four-bit groups: 130 for F5 to F8 and 131 for F9 to
            // F12 when starting at 0.
            int speedStep = record.getSpeedValue(option, 4);
            if (speedStep != (int) functions.extractBits(option, 4)) {
                requestAndCheck(Opcode.FUNCTION_VEHICLE,
                        table,
                        addressLow,
                        addressHigh,
                        130,
                        speedStep);
            }
            option += 4;

            speedStep = record.getSpeedValue(option, 4);
            if (speedStep != (int) functions.extractBits(option, 4)) {
                requestAndCheck(Opcode.FUNCTION_VEHICLE,
                        table,
                        addressLow,
                        addressHigh,
                        131,
                        speedStep);
            }
            option += 4;

            // Groups of eight functions
            int slot = 132;
            int limit;
            // Groups of eight run from slot 132 up to F28, or up to F68 when the address info is
            // alternate and the firmware is 2.5 or later, but never past the vehicle's top
            // function.
            if (info.isAlternate() && canRead(Address3.DEFAULT)) {
                limit = 68;
            } else {
                limit = 28;
            }
            maxStep = record.getMaxStep();
            int decompact = Math.min(maxStep, limit);
            // Starting at 0 with a top function of 25: option 13 sends slot 132, option 21 sends
            // slot 133 covering 21 to 28, and the loop stops at 29.
            while (option <= decompact) {
                speedStep = record.getSpeedValue(option, 8);
                if (speedStep != (int) functions.extractBits(option, 8)) {
                    requestAndCheck(Opcode.FUNCTION_VEHICLE,
                            table,
                            addressLow,
                            addressHigh,
                            slot,
                            speedStep);
                }
                slot++;
                option += 8;
            }
            // Functions left over up to 127 go singly, with the function number itself as the
            // group byte; handleFunctions reads numbers below 128 the same way.
            final int maxFunction = Math.min(127, maxStep);
            while (option <= maxFunction) {
                boolean on = record.isStepValid(option);
                if (functions.get(option) != on) {
                    requestAndCheck(Opcode.FUNCTION_VEHICLE,
                            table,
                            addressLow,
                            addressHigh,
                            option,
                            on ? 1 : 0);
                }
                option++;
            }
            // Functions above 127 use the binary request, with the same packing that handleBinary
            // decodes: 261 goes out as 0x85 and 2 when on.
            while (option <= maxStep) {
                boolean on = record.isStepValid(option);
                // Test if bit value has changed
                if (functions.get(option) != on) {
                    int binaryFunction = option & 0x7f;
                    if (on) {
                        binaryFunction |= 0x80;
                    }
                    requestAndCheck(Opcode.BINARY_VEHICLE,
                            table,
                            addressLow,
                            addressHigh,
                            binaryFunction,
                            option >>> 7);
                }
                option++;
            }
        } else if (protocol.isMfx() && canWrite(Address3.DEFAULT) && functionNumber == 0) {
            // MFX specific transmission
            sendRouteAddress(record.getLoc());
            maxStep = record.getMaxStep();
            // Groups 129 and 130 carry functions 0 to 7 and 8 to 15, each only if it starts at or
            // below the top function; any higher functions follow singly.
            for (int i = 0; i < 2; i++) {
                if (functionNumber <= maxStep) {
                    int speedStep = record.getSpeedValue(functionNumber, 8);
                    if (speedStep != (int) functions.extractBits(functionNumber, 8)) {
                        requestAndCheck(Opcode.FUNCTION_VEHICLE,
                                table,
                                addressLow,
                                addressHigh,
                                129 + i,
                                speedStep);
                    }
                }
                functionNumber += 8;
            }
            while (functionNumber <= maxStep) {
                boolean on = record.isStepValid(functionNumber);
                if (on != functions.get(functionNumber)) {
                    requestAndCheck(Opcode.FUNCTION_VEHICLE,
                            table,
                            addressLow,
                            addressHigh,
                            functionNumber,
                            on ? 1 : 0);
                }
                functionNumber++;
            }
        } else if (functionNumber != 0 && !rotation.isNormal()) {
            // Special bit order
            for (int i = 1; i < 5; i++) {
                boolean on = record.isStepValid(functionNumber);
                if (on != functions.get(functionNumber)) {
                    requestAndCheck(Opcode.FUNCTION_VEHICLE,
                            table,
                            addressLow,
                            addressHigh,
                            i,
                            on ? 1 : 0);
                }
                functionNumber++;
            }
            if (rotation.isFirstLast()) {
                boolean on = record.isStepValid(functionNumber);
                if (on != functions.get(functionNumber)) {
                    requestAndCheck(Opcode.FUNCTION_VEHICLE,
                            table,
                            addressLow,
                            addressHigh,
                            0,
                            on ? 1 : 0);
                }
            }
        } else {
            // Regular function group
            for (int i = 0; i < 5; i++) {
                boolean on = record.isStepValid(functionNumber);
                if (on != functions.get(functionNumber)) {
                    requestAndCheck(Opcode.FUNCTION_VEHICLE,
                            table,
                            addressLow,
                            addressHigh,
                            i,
                            on ? 1 : 0);
                }
                functionNumber++;
            }
        }
        return true;
    }

    /**
     * Sets an aspect only for DCC accessories with a supported protocol; the mapped address is
     * sent in two bytes, low first, with the aspect cut to seven bits.
     */
    @Override
    protected boolean setAspect(Block block, int aspectAddress, int aspect) throws IOException {
        var protocol = getEffectiveTrack(block);
        // Only DCC accessories are supported
        if (protocol.isDcc() && protocolSettings.supports(protocol)) {
            var rbusAddress = ProtocolCodes.getProtocolCode(protocol);
            int address = mapAccessoryAddress(aspectAddress);
            int addressLow = address & 255;
            int addressHigh = address >> 8;
            return requestAndCheck(Opcode.STATE_ACCESSORY,
                    rbusAddress, addressLow, addressHigh, aspect & 127);
        }
        return false;
    }

    /**
     * Sends speed and direction for a supported vehicle, syncing the MFX element id first when MFX
     * is configured. For example, forward and stopped gives a direction byte of 0xC0.
     */
    @Override
    protected boolean writeSpeedStep(LocoSpeedInfo loc, int speedStep) throws IOException {
        var info = loc.getSpeedTable();
        var protocol = info.protocol();
        if (!isSupported(protocol)) {
            return false;
        }
        if (protocol.isMfx() && canWrite(Address3.DEFAULT)) {
            sendRouteAddress(loc.getLoc());
        }
        int address = loc.getAddress();
        var table = ProtocolCodes.getSpeedStepsMode(info, this);
        if (protocol.isDcc()) {
            address = encodeAddress(address);
        }
        int addressLow = address & 255;
        int addressHigh = address >> 8;
        // Bit 7 marks forward and bit 6 a stopped vehicle.
        int direction = loc.isForward() ? 128 : 0;
        if (loc.isStopped()) {
            direction |= 0x40;
        }
        return requestAndCheck(Opcode.SPEED_VEHICLE, table, addressLow, addressHigh, direction, speedStep);
    }

    /**
     * Releases one vehicle using the format code; an I/O error is reported instead of being
     * thrown, since the feedback router calls this.
     */
    final void releaseVehicle(ProtocolType protocol, int address) {
        var format = ProtocolCodes.getFormatCode(protocol, canWrite(Address3.DEFAULT));
        if (protocol.isDcc()) {
            address = encodeAddress(address);
        }
        int addressLow = address & 255;
        int addressHigh = address >> 8;
        try {
            requestAndCheck(Opcode.RELEASE_VEHICLE,
                    format,
                    addressLow,
                    addressHigh);
        } catch (IOException e) {
            reportIoError(e);
        }
    }

    /**
     * The watchdog is stopped and the displays are blanked before the base class closes.
     */
    @Override
    public void close() throws IOException {
        setWatchdog(false);
        stopDevices();
        super.close();
    }

    /**
     * Switches a measuring module's display on or off; address 255 is used for the switch after
     * setup and on close.
     */
    public final boolean setActiveRailspeed(int address, boolean on) throws IOException {
        return requestAndCheck(Opcode.SET_ACTIVE_RAILSPEED, address, toBit(on));
    }

    /**
     * Switches all outputs off through scope 255; the base class finish runs only when the station
     * accepts it.
     */
    @Override
    public void onFinish() throws IOException {
        if (setBooster(255, false, false)) {
            super.onFinish();
        }
    }

    /**
     * Switches all outputs on through scope 255; the base class handling runs only when the
     * station accepts it.
     */
    @Override
    public void onDisconnect() throws IOException {
        if (setBooster(255, true, true)) {
            super.onDisconnect();
        }
    }

    /**
     * Switches an accessory output. DCC numbers go through mapAccessoryAddress and others are
     * lowered by one. The value sets bit 7, bit 0 for green and bit 3 while pressed: DCC accessory
     * 10 with offset addressing, green and pressed, sends address 13 and value 137.
     */
    @Override
    protected CommandResult2 writeAccessoryCommand(AccessoryBinding addressChain, boolean press) throws IOException {
        var protocol = addressChain.getProtocol();
        if (protocolSettings.supports(protocol)) {

            var config = addressChain.getConfig();
            int address = config.getNumber();
            int rbusAddress = ProtocolCodes.getProtocolCode(protocol);
            if (protocol.isDcc()) {
                address = mapAccessoryAddress(address);
            } else {
                address -= 1;
            }
            // With the compact-state setting, DCC directions are sent inverted.
            boolean reverseState = protocol.isDcc() && this.config.isCompactState();
            int addressLow = address & 255;
            int addressHigh = address >> 8;
            var state = config.getDirection();
            if (reverseState) {
                state = state.opposite();
            }
            int value = state.isGreen() ? 129 : 128;
            if (press) {
                value |= 8;
            }
            if (requestAndCheck(Opcode.STATE_ACCESSORY, rbusAddress, addressLow, addressHigh, value)) {
                return CommandResult2.SUCCEEDED;
            }
        }
        return CommandResult2.FAILED;
    }

    /**
     * Writes a CV for a supported vehicle. An index of zero goes to the service state; a
     * main-track register is sent to the first address of the route's chain. CV 300 becomes index
     * 299, sent as low byte 43 with 1 << 4 merged into the mode byte.
     */
    @Override
    public void onCommand(RouteView route, Address3 address, Register slot, CvValue cvValue) throws IOException {
        var info = route.getAddressInfo();
        var protocol = info.protocol();

        if (isSupported(protocol)) {
            if (slot.isIndexZero()) {
                setServiceState(slot.getKind(), cvValue.getValue());
            } else if (slot.isMain()) {
                var adrs = route.getChain();
                if (adrs != null) {
                    int vehicleAddress = adrs.getAddress();

                    var index = slot.getIndex();
                    var format = ProtocolCodes.getFormatCode(protocol, canWrite(Address3.DEFAULT));
                    if (protocol.isDcc()) {
                        vehicleAddress = encodeAddress(vehicleAddress);
                    }
                    int addressLow = vehicleAddress & 255;
                    int addressHigh = vehicleAddress >> 8;
                    index = index - 1;
                    // High bits of the index share a byte with the mode
                    var cvIndex = index & 255;
                    int cmdData = (index >> 8) << 4 | cvValue.getMode().getValue();
                    int cvValueData = cvValue.getValue();
                    requestAndCheck(Opcode.CV_VEHICLE,
                            format,
                            addressLow,
                            addressHigh,
                            cmdData,
                            cvIndex,
                            cvValueData);

                }
            }
        }
    }

    /**
     * Base setup first, then the protocol selection, detaching the feedback router, reading the
     * modules and starting both timers; readDevices must run before the timers so that the
     * diagnostics map onto known outputs.
     */
    @Override
    protected void initializeStation() throws IOException {
        super.initializeStation();
        if (hasVehicles() || hasAccessories()) {
            setProtocols();
        } else {
            removeProtocols();
        }
        if (diagTask != null) {
            diagTask.detach();
        }
        readDevices();
        startWatchdog();
        startChannelTimer();
    }

    /**
     * Routes each station event to its decoder; unknown opcodes are logged at fine level only.
     */
    @Override
    protected void onMessage(Message message) {
        var event = message.getOpcode();
        switch (event) {
        case BOOSTER_ON:
            handleBoosterOn(message);
            break;
        case BOOSTER_STATUS:
            handleBoosterStatus(message);
            break;
        case BOOSTER_DIAGNOSTICS:
            handleBoosterDiagnostics(message);
            break;
        case EVENT_RAILSPEED:
            handleMeasurement(message);
            break;
        case SPEED_VEHICLE:
            handleSpeed(message);
            break;
        case FUNCTION_VEHICLE:
            handleFunctions(message);
            break;
        case BINARY_VEHICLE:
            handleBinary(message);
            break;
        case STATE_ACCESSORY:
            handleStateAccessory(message);
            break;
        default:
            LOG.fine("Unknow event: " + message);
            break;
        }
    }

    @Override
    protected void initializeDevices() {
        // NOP
    }

    /**
     * Releases every address in the route's chain, each encoded like a DCC speed request, using
     * the speed-steps table code as the format.
     */
    @Override
    public void releaseVehicle(RouteView loc, Address3 address, Object value) throws IOException {
        var info = loc.getAddressInfo();
        var protocol = info.protocol();

        if (isSupported(protocol)) {
            int table = ProtocolCodes.getSpeedStepsMode(info, this);
            // Release all addresses
            var addresses = loc.getChain();
            while (addresses != null) {
                int address1 = addresses.getAddress();
                if (protocol.isDcc()) {
                    address1 = encodeAddress(address1);
                }
                int addressLow = address1 & 255;
                int addressHigh = address1 >> 8;
                requestAndCheck(Opcode.RELEASE_VEHICLE,
                        table,
                        addressLow,
                        addressHigh);
                addresses = addresses.getNext();
            }
        }
    }

    /**
     * Writes a CV to a DCC accessory decoder, with the same index packing as onCommand plus bit 7
     * for aspect outputs. CV 1 on an aspect output gives index 0 and a mode byte with 128 set.
     */
    @Override
    public void onOperation(Block block, Address3 address, Register slot, CvValue cvValue) throws IOException {
        var protocol = getEffectiveTrack(block);

        // Only DCC accessories
        if (protocol.isDcc() && protocolSettings.supports(protocol)) {
            if (slot.isIndexZero()) {
                setServiceState(slot.getKind(), cvValue.getValue());
            } else if (slot.isMain()) {
                var adrs = block.getSwitchState();
                if (adrs != null) {
                    int accessoryAddress = mapAccessoryAddress(adrs.getNumber());
                    var accessoryLow = accessoryAddress & 255;
                    var accessoryHigh = accessoryAddress >> 8;
                    var index = slot.getIndex();
                    var format = ProtocolCodes.getProtocolCode(protocol);
                    index = index - 1;
                    // High bits of the index share a byte with the mode
                    int indexLow = index & 255;
                    // The same packing as for vehicles, with bit 7 set for DCC aspect (extended)
                    // accessory decoders.
                    int cmdData = (index >> 8) << 4 | cvValue.getMode().getValue();
                    var state = block.getStateObject() == AccessoryOutputType.ASPECT;
                    if (state) {
                        cmdData |= 128;
                    }
                    int cvValueData = cvValue.getValue();
                    requestAndCheck(Opcode.CV_ACCESSORY,
                            format,
                            accessoryLow, accessoryHigh,
                            cmdData,
                            indexLow, cvValueData);
                }
            }
        }
    }

    /**
     * Switches one booster output. Because the station switches both outputs of a module together,
     * the sibling's current state is looked up and sent too. Id 5 gives scope 3 with its own state
     * as primary and output 6's state as secondary; id 6 gives scope 3 with output 5's state as
     * primary.
     */
    @Override
    public void onEvent(Booster output, BoosterState state) throws IOException {
        var port = output.getAddressChain();
        if (port == null) {
            // No address assigned to the booster
            addToSchedule(output, state);
            return;
        }
        int id = port.getAddress();
        int index = id - 1;
        int scope = (index >> 1) + 1;
        boolean pri;
        boolean sec;
        // Uneven address is the primary output
        if ((id & 1) != 0) {
            pri = isValid(state);
            id++;
            // Check if other side of the output is on
            sec = isOutputOn(id);
        } else {
            pri = isOutputOn(index);
            sec = isValid(state);
        }
        // The new state is scheduled only when the station accepted it; a booster without an
        // address gets it at once.
        if (setBooster(scope, pri, sec)) {
            addToSchedule(output, state);
        }
    }

    /**
     * The type argument is ignored; writing is allowed exactly when MFX is among the configured
     * protocols.
     */
    @Override
    public boolean canWrite(Address3 type) {
        return protocolSettings.contains(Protocol.MFX);
    }

    /**
     * Reading depends only on firmware 2.5 or later, whatever type is asked for.
     */
    @Override
    public boolean canRead(Address3 type) {
        return isVersionAtLeast(2, 5);
    }

}
