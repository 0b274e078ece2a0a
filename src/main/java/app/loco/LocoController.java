/*
 * Acts as the protocol half of a command-station driver. It turns layout actions into
 * XpressNetOpcode commands sent through getCommandStation(): accessory switching, loco speed and
 * function writes, CV programming on the programming track and on the main. It also routes
 * incoming replies through dispatchMessage to handlers that update vehicles, accessories, feedback
 * modules and track state. The station version stored by the service and system handlers gates
 * command forms through hasStationFeature, for example legacy V1/V2 loco commands versus
 * SET_LOCOMOTIVE groups. Initialization runs initializeStation, then initializeDevices, then
 * finishInitialization, which starts the poll of controlled locos; clearQueue stops that poll.
 */
package app.loco;

import app.archive.Version;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableSet;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.Block;
import app.layout.model2.RouteList;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.ObjectType;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.layout.model2.SignalSource2;
import app.layout.model2.TrackType;
import loco.protocol.SelectableProtocol;
import loco.protocol.AddressInfo.BitRotation;
import app.station.AbstractDccController;
import app.station.CommandResult2;
import app.station.DecoderMappingCache;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import app.station.TrackState;
import app.station.VersionInfo;
import app.layout.model.Zone;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * P is the concrete station link that every send goes through. ResponseSlot is the accessory slot
 * built by buildAccessoryCommand and later consumed by writeAccessoryCommand.
 */
public abstract class LocoController<P extends XpressNetController> extends AbstractDccController<ResponseSlot> {

    private static final Logger log = Logger.getLogger(LocoController.class.getName());

    /**
     * Stays null until a version reply arrives, so hasStationFeature returns false and the oldest
     * command forms are used until then. It is volatile so readers see the latest handler write.
     */
    private volatile VersionInfo station;
    private volatile Version interfaceInfo;
    /**
     * Holds the hardware code from the service version reply. It stays 0 until that reply arrives
     * and is unchanged by a system reply; isLegacyStation compares it with 0x10.
     */
    private volatile int stationType;
    /**
     * Set by clearQueue and never cleared here. checkControlledLocs tests it before each vehicle
     * so that a poll already running stops early.
     */
    private volatile boolean stopped;
    /**
     * The polling interval read from settings. A value of zero or below means no timer is created
     * and startLocTimer schedules nothing.
     */
    private final int timerPeriod;
    /**
     * Null when there are no vehicles or polling is disabled, so both cancelLocTimer and
     * startLocTimer check for null first.
     */
    private final TaskScheduler locTimer;
    /**
     * Either 4 or 0 when built through the settings-only constructor. It is applied only to DCC
     * accessory addresses, via getEffectiveOffset or the block's track type.
     */
    private final int addressOffset;
    /**
     * reversedSignals swaps the red/green meaning in getSignalAspect and buildAccessoryCommand.
     * extraFunctionsEnabled only takes effect together with station version 3.6 or later, in
     * hasExtraFunctions.
     */
    private final boolean reversedSignals, extraFunctionsEnabled;
    /**
     * Vehicles flagged through addControlledLoc by every reply handler. This is the set that
     * checkControlledLocs walks on each timer run.
     */
    private final ControlledVehicles controlledLocs;
    /**
     * Consulted by ensureLocoAddressWithCache to skip repeated address requests. It is cleared on
     * releaseHardware, so a new session asks again.
     */
    private final DecoderMappingCache locRequests;

    /**
     * Offset addressing in the settings maps to an accessory address offset of 4; otherwise the
     * offset is 0.
     */
    protected LocoController(BaseSettings settings) {
        this(settings, settings.isOffsetAddressing() ? 4 : 0);
    }

    protected LocoController(BaseSettings settings, int offset) {
        super(settings, 9999, 2048);
        timerPeriod = settings.getLocPollingInterval();
        locTimer = (hasVehicles() && timerPeriod > 0) ? new TaskScheduler("Loc timer") : null;
        addressOffset = offset;
        reversedSignals = settings.isCompactState();
        extraFunctionsEnabled = settings.getNewFunctions();
        controlledLocs = new ControlledVehicles();
        locRequests = new DecoderMappingCache();
    }

    /**
     * Legacy loco status query. Stations at version 2.0 or later get the V2 form carrying the
     * step-code index; older ones get V1. Any reply is decoded by handleLocoInfo, and a null reply
     * changes nothing.
     */
    private void requestLocoState(RouteView loco) throws IOException {
        int address = loco.getAddress();
        if (address >= 100) { // no short address >= 100
            return;
        }
        XpressNetMessage answer;
        if (hasStationFeature(2, 0)) {
            int stepCode = DecoderUtil.stepCodeToIndex(loco.getAddressInfo().number());
            answer = getCommandStation().sendCommand(XpressNetOpcode.GET_LOC_V2, address, stepCode);
        } else {
            answer = getCommandStation().sendCommand(XpressNetOpcode.GET_LOC_V1, address);
        }
        if (answer != null) {
            handleLocoInfo(answer);
        }
    }

    /**
     * Sends OPERATIONS with 129, the same byte onDisconnect logs as GO. It returns whether a reply
     * came within the timeout in milliseconds.
     */
    private boolean sendGoCommand(int timeout) throws IOException {
        XpressNetMessage command = XpressNetMessage.create(XpressNetOpcode.OPERATIONS, 129);
        return getCommandStation().sendAndCheckTimeout(command, timeout);
    }

    /**
     * Each feedback byte covers two accessory addresses. The base is deviceAddress*4+1 minus the
     * effective offset; bit 4 of the action moves it up by 2. Example: device 3, offset 0, bit 4
     * set gives 13+2=15, so 15 gets the low two state bits and 16 gets bits 2-3. With offset 4,
     * device 0 yields -3 and is rejected.
     */
    private void notifyAccessory(int deviceAddress, int action, boolean extended) {
        int address = (deviceAddress << 2) + 1 - getEffectiveOffset();
        if (address <= 0) {
            log.warning("Zero or negative address after applying offset");
            return;
        }
        if ((action & 0x10) != 0) {
            address += 2;
        }
        // A set bit 7 means the accessory has not finished switching, so nothing is reported to
        // listeners for this packet.
        if ((action & 0x80) == 0) {
            notifyAccessoryListeners(address, action, extended);
            notifyAccessoryListeners(++address, action >>> 2, extended);
        } else {
            log.warning("Accessory action not completed for address " + address);
        }
    }

    /**
     * Writes one nibble of a feedback module. The module is address/2+1; an odd address selects
     * the upper byte (offset 8), and bit 4 of state selects the upper nibble (+4). Example:
     * address 5, state 0x13 gives module 3, offset 12, inputState 0x3000, mask 0xF000. Only the
     * masked bits change in setAddressRange.
     */
    private void applyModuleOutput(int address, int state) {
        int module = (address >> 1) + 1;
        int inputState = state & 15;
        int offset;
        if ((address & 1) != 0) {
            offset = 8;
        } else {
            offset = 0;
        }
        if ((state & 16) != 0) {
            offset += 4;
        }
        int mask = 15;
        if (offset > 0) {
            inputState <<= offset;
            mask <<= offset;
        }
        Logger l = log;
        // The binary strings are built only when FINEST logging is on, which keeps the per-packet
        // cost low.
        if (l.isLoggable(Level.FINEST)) {
            l.finest("Module " + module + " (" + offset + ") : "
                    + ByteCodec.binaryString(inputState, 32, "")
                    + " : " + ByteCodec.binaryString(mask, 32, ""));
        }
        setAddressRange(module, inputState, mask);
    }

    /**
     * Decodes a function-group notification. The low nibble of byte 1 picks the group: 0 gives 5
     * bits at offset 0; 1 and 2 give 4 bits at offsets 5 and 9; 3 and 8 give 8 bits at offsets 13
     * and 21. Any other type gives count 0 and is ignored. These offsets match the group order
     * written by writeFunctions.
     */
    private void applySpeedSteps(XpressNetMessage msg) {
        int code = msg.getDataByte(1);
        // Only the low 14 bits of the two address bytes form the loco address; the top two bits
        // are masked away.
        int address = msg.getDataInt(2) & 0x3fff;
        int state = msg.getDataByte(4);
        int type = code & 15;
        int value = 0;
        int offset = 0;
        int count;
        if (type != 0) {
            if (type == 1) {
                count = 4;
                value = state & 15;
                offset = 5;
            } else if (type == 2) {
                count = 4;
                value = state & 15;
                offset = 9;
            } else if (type != 3) {
                if (type == 8) {
                    count = 8;
                    value = state & 255;
                    offset = 21;
                } else {
                    count = 0;
                }
            } else {
                count = 8;
                value = state & 255;
                offset = 13;
            }
        } else {
            // For the 5-bit group, state bit 4 becomes value bit 0 and the low nibble moves up one
            // place. Example: state 0x13 gives (3<<1)|1 = 7.
            count = 5;
            int bit6 = (state >>> 4) & 1;
            value = (state & 15) << 1;
            value |= bit6;
        }
        if (count > 0) {
            ImmutableSet<? extends RouteView> set = getAllEntitiesAt(address);
            if (!set.isEmpty()) {
                sendFunctionRangeToVehicles(set, address, value, count, offset);
            }
        }
    }

    /**
     * The high nibble of byte 1 decides the handling: 0x10 is a speed/direction report and 0x20 is
     * a function-group report. Other values are dropped without logging.
     */
    private void handleSetLocomotive(XpressNetMessage msg) {
        if (msg.getOpcode() != XpressNetOpcode.SET_LOCOMOTIVE) {
            log.warning("Unexpected locomotive speed message: " + msg);
            return;
        }
        int code = msg.getDataByte(1);
        switch (code & 240) {
            case 16:
                handleLocoDrive(msg);
                break;
            case 32:
                applySpeedSteps(msg);
        }
    }

    /**
     * Only code 64 is acted on. No vehicle at the address leads to notifyDelay for that address;
     * otherwise every vehicle there is marked as externally controlled.
     */
    private void handleGetLocomotive(XpressNetMessage msg) {
        if (msg.getOpcode() != XpressNetOpcode.GET_LOCOMOTIVE) {
            log.warning("Unexpected locomotive message: " + msg);
            return;
        }
        int code = msg.getDataByte(1);
        if (code == 64) {
            int address = msg.getDataInt(2) & 0x3fff;
            ImmutableSet<? extends RouteView> set = getAllEntitiesAt(address);
            if (set.isEmpty()) {
                getContext().notifyDelay(address);
            } else if (set.size() == 1) {
                addControlledLoc(set.first(), true);
            } else {
                log.fine("Multiple vehicles controlled by device");
                RouteView item;
                // addControlledLoc sits in the update clause and runs after the body has assigned
                // item, so every element, the first included, is marked.
                for (Iterator<? extends RouteView> iterator = set.iterator(); iterator.hasNext(); addControlledLoc(item, true)) {
                    item = iterator.next();
                }
            }
        } else {
            log.fine("Loc: " + msg);
        }
    }

    /**
     * The result code is only decoded and logged; no state changes.
     */
    private void handleResult(XpressNetMessage msg) {
        if (msg.getOpcode() != XpressNetOpcode.RESULT) {
            log.warning("Unexpected status message: " + msg);
            return;
        }
        XpressNetError error = XpressNetError.fromCode(msg.getDataByte(1));
        log.info("Result: " + error);
    }

    /**
     * Code 33 is a version reply: byte 2 is decoded as the version and byte 3 is both stored as
     * stationType and turned into a hardware name. Codes 20-23 are CV replies, forwarded with
     * address 0. All other codes are ignored.
     */
    private void handleServiceMessage(XpressNetMessage msg) {
        if (msg.getOpcode() != XpressNetOpcode.SERVICE) {
            log.warning("Unexpected service message: " + msg);
            return;
        }
        int code = msg.getDataByte(1);
        switch (code) {
            case 33:
                int major = msg.getDataByte(2);
                int minor = msg.getDataByte(3);
                Version version = DecoderUtil.decodeDefault(major);
                String name = DecoderUtil.getHardwareName(minor);
                stationType = minor;
                station = VersionInfo.ofSimple(name, version);
                // station must be assigned first because appendStationInfo, reached from here,
                // reads it.
                updateStationInfo();
                Logger l = log;
                if (l.isLoggable(Level.CONFIG)) {
                    l.config(version.formatWithPrefix("Version: ", ""));
                    l.config("Station: " + name);
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                handleVehicleCvReply(msg, 0);
        }
    }

    /**
     * Bit 3 of the code flags control by another device, and the low three bits give the decoder
     * type for speed conversion. Byte 4 holds the speed in bits 0-6 and forward direction in bit
     * 7. The result is applied to every vehicle at the address.
     */
    private void handleLocoDrive(XpressNetMessage msg) {
        int code = msg.getDataByte(1);
        int address = msg.getDataInt(2) & 0x3fff;
        boolean externalControl = (code & 8) != 0;
        int stepCode = DecoderUtil.decoderTypeToStepCode(code & 7);
        int state = msg.getDataByte(4);
        int speed = DecoderUtil.convertSpeedSteps(state & 0x7f, stepCode);
        Direction direction = (state & 128) != 0 ? Direction.FORWARD : Direction.BACKWARD;
        ImmutableSet<? extends RouteView> controlledLocs = getAllEntitiesAt(address);
        for (RouteView loco : controlledLocs) {
            setVehicleAttribute(loco, speed, direction);
            addControlledLoc(loco, externalControl);
        }
    }

    /**
     * Codes 0, 1, 2 and 8 map to track states that are passed to registerListener. Every other
     * code returns before that call.
     */
    private void handleStatus(XpressNetMessage msg) {
        if (msg.getOpcode() != XpressNetOpcode.STATUS) {
            log.warning("Unexpected status message: " + msg);
            return;
        }
        TrackState status;
        int code = msg.getDataByte(1);
        switch (code) {
            case 0:
                status = TrackState.STOP;
                break;
            case 1:
                status = TrackState.GO;
                break;
            case 2:
                status = TrackState.PROGRAM;
                break;
            case 8:
                status = TrackState.SHORT_CIRCUIT;
                break;
            default:
                // Code 130 is logged and then falls through to the return, so neither it nor any
                // other unlisted code reaches registerListener.
                switch (code) {
                    case 130:
                        log.config("Unknown command received: " + msg);
                    default:
                        return;
                }
        }
        registerListener(status);
    }

    /**
     * Byte 0 is the loco address used for lookup. Byte 1 holds speed in bits 0-4, F0 in bit 5 and
     * forward in bit 6. state2 puts bit 5 at bit 0 above byte 2 shifted up one. Example: mode 0x65
     * with byte 2 = 3 gives speed code 5, forward, state2 = 7. Only five bits of state2 are
     * written at offset 0.
     */
    private void handleLocoInfo(XpressNetMessage msg) {
        XpressNetOpcode result = msg.getOpcode();
        int decoderName = msg.getDataByte(0);
        int mode = msg.getDataByte(1);
        int state1 = mode & 31;
        int state2 = msg.getDataByte(2);
        state2 = (state2 << 1) | ((mode & 0x20) >>> 5);
        int stepCode;
        int speed;
        // A reply of three data bytes or fewer has no step byte, so step code 0 is assumed for the
        // speed conversion.
        if (msg.getSize() > 3) {
            stepCode = msg.getDataByte(3) & 3;
            speed = DecoderUtil.convertSpeedSteps(state1, DecoderUtil.decoderTypeToStepCode(stepCode));
        } else {
            stepCode = 0;
            speed = DecoderUtil.convertSpeedSteps(state1, DecoderUtil.decoderTypeToStepCode(stepCode));
        }
        Direction direction = (mode & 64) != 0 ? Direction.FORWARD : Direction.BACKWARD;
        // The *_OTHER reply forms mark the loco as controlled elsewhere; the *_AVAILABLE forms
        // clear that flag through addControlledLoc.
        boolean externalControl = result == XpressNetOpcode.GET_LOC_V2_OTHER || result == XpressNetOpcode.GET_LOC_V1_OTHER;
        ImmutableSet<? extends RouteView> controlledLocs = getAllEntitiesAt(decoderName);
        for (RouteView loco : controlledLocs) {
            setVehicleAttribute(loco, speed, direction);
            FunctionSet fs = loco.getFunctions();
            fs = fs.setBits(state2, 5, 0);
            applyEntityEffect(loco, fs);
            addControlledLoc(loco, externalControl);
        }
    }

    /**
     * Only a timer that exists and is still running is shut down, so calling this twice is
     * harmless.
     */
    private void cancelLocTimer() {
        if (locTimer != null && !locTimer.isShutdown()) {
            locTimer.shutdown(50);
            log.fine("Loc timer canceled");
        }
    }

    /**
     * Hands checkControlledLocs to the scheduler with the configured period as its delay.
     */
    private void startLocTimer() {
        if (locTimer != null && timerPeriod > 0) {
            locTimer.scheduleWithDelay(timerPeriod, this::checkControlledLocs);
        }
    }

    /**
     * Only the low two bits count. 1 is red and 2 is green, swapped when reversedSignals is set; 3
     * is both and 0 is none.
     */
    protected final AccessoryState3 getSignalAspect(int state) {
        switch (state & 3) {
            case 1:
                return reversedSignals ? AccessoryState3.GREEN : AccessoryState3.RED;
            case 2:
                return reversedSignals ? AccessoryState3.RED : AccessoryState3.GREEN;
            case 3:
                return AccessoryState3.BOTH;
            default:
                return AccessoryState3.NONE;
        }
    }

    public final int getAddressOffset() {
        return addressOffset;
    }

    /**
     * Converts a received speed code to a speed step using the decoder type in stepCode.
     * requestVehicleState uses it on SET_LOCOMOTIVE replies.
     */
    protected int encodeLocoByte(int speed, int stepCode) {
        return DecoderUtil.convertSpeedSteps(speed, DecoderUtil.decoderTypeToStepCode(stepCode));
    }

    /**
     * The reply goes to handleInterfaceMessage, which ignores anything that is not an INTERFACE
     * message; a null reply is skipped.
     */
    public void requestInterfaceInfo() throws IOException {
        log.finer("Retrieving interface info");
        XpressNetMessage answer = getCommandStation().sendCommand(XpressNetOpcode.EXTRA);
        if (answer != null) {
            handleInterfaceMessage(answer);
        }
    }

    protected abstract P getCommandStation();

    /**
     * The offset applies only when the block's track is DCC, and the result is zero-based.
     * Example: number 5 with offset 4 gives 8. The hook runs before the slot is built. The opcode
     * is 129 when the aspect counts as active (green normally, red when reversed) and 128
     * otherwise.
     */
    @Override
    protected final ResponseSlot buildAccessoryCommand(Address4 decoderAddress, int deviceId, Block block) throws IOException {
        SelectableProtocol type = getEffectiveTrack(block);
        int effectiveOffset = type.isDcc() ? addressOffset : 0;
        int address = decoderAddress.getNumber() + effectiveOffset - 1;
        AccessoryState3 state = decoderAddress.getDirection();
        onDecoderDetected(type, address);
        boolean active = reversedSignals ? state.isRed() : state.isGreen();
        int opcode = active ? 129 : 128;
        return new ResponseSlot(address, opcode, type);
    }

    /**
     * The station may answer as either a SERVICE or a SYSTEM message; each goes to its own
     * handler, and other replies are ignored.
     */
    public void requestVersionInfo() throws IOException {
        log.finer("Retrieving version info");
        XpressNetMessage answer = getCommandStation().sendCommand(XpressNetOpcode.OPERATIONS, 33);
        if (answer != null) {
            XpressNetOpcode result = answer.getOpcode();
            if (result == XpressNetOpcode.SERVICE) {
                handleServiceMessage(answer);
            } else if (result == XpressNetOpcode.SYSTEM) {
                handleSystemMessage(answer);
            }
        }
    }

    /**
     * The command station is closed before the address cache is cleared, so the next session
     * requests every address again.
     */
    @Override
    protected void releaseHardware() throws IOException {
        getCommandStation().close();
        locRequests.clear();
    }

    /**
     * Both the setting and station version 3.6 or later are required; until a version reply
     * arrives this is false.
     */
    protected final boolean hasExtraFunctions() {
        return extraFunctionsEnabled && hasStationFeature(3, 6);
    }

    /**
     * stationType stays 0 until a service version reply, so this is false before then.
     */
    protected final boolean isLegacyStation() {
        return stationType == 0x10;
    }

    /**
     * This is true while station is still null, so the V1/V2 loco commands are used until a
     * version of 3.0 or later is known.
     */
    protected boolean usesLegacyLocoProtocol() {
        return !hasStationFeature(3, 0);
    }

    /**
     * Sends GET_LOCOMOTIVE subcode 0 with the extended address split into high and low bytes; for
     * example, 0x1234 is sent as 0x12, 0x34. The reply goes through dispatchMessage, so any
     * recognised opcode in it is handled.
     */
    protected void requestLocoAddress(RouteView loco, int address) throws IOException {
        int extAddress = DecoderUtil.toExtendedAddress(address);
        XpressNetMessage answer = getCommandStation().sendCommand(XpressNetOpcode.GET_LOCOMOTIVE, 0, (extAddress >>> 8) & 255, extAddress & 255);
        if (answer != null) {
            dispatchMessage(answer);
        }
    }

    /**
     * The timer is cancelled before the queue is cleared, and stopped is then set so that a poll
     * loop already running breaks at its next vehicle.
     */
    @Override
    protected void clearQueue() {
        cancelLocTimer();
        super.clearQueue();
        stopped = true;
    }

    /**
     * Bits 5-6 of the action pick the decoder kind. 0 is an accessory without feedback. 1 is an
     * accessory with feedback, reported as extended and also passed to the feedback module when
     * feedbacks are enabled. 2 is feedback only, and 3 is unknown. Example: action 0x45 gives 2,
     * so only applyModuleOutput runs.
     */
    protected final void handleDecoderPacket(int deviceAddress, int action) {
        switch ((action >>> 5) & 3) {
            case 0:
                if (hasAccessories()) {
                    notifyAccessory(deviceAddress, action, false);
                }
                return;
            case 1:
                if (hasAccessories()) {
                    notifyAccessory(deviceAddress, action, true);
                }
                if (!hasFeedbacks()) {
                    return;
                }
                break;
            case 2:
                if (!hasFeedbacks()) {
                    return;
                }
                break;
            default:
                log.fine("Unknown decoder");
                return;
        }
        applyModuleOutput(deviceAddress, action);
    }

    /**
     * Reads (address, data) byte pairs starting at data byte 1, with count (length-2)/2. Example:
     * length 6 gives pairs at bytes 1-2 and 3-4. A leftover odd byte is ignored.
     */
    protected void handleAccessoryMessage(XpressNetMessage msg) {
        int data = msg.length() - 2;
        int count = data >>> 1;
        for (int i = 0, d = 1; i < count; ++i) {
            int a = msg.getDataByte(d++);
            int b = msg.getDataByte(d++);
            handleDecoderPacket(a, b);
        }
    }

    /**
     * Walks the linked list of attachments found for the address and aspect, skipping
     * SignalSource2 tiles. A created node is applied unless it is NO, and then only when the
     * report is extended or the tile cannot enter that node type.
     */
    protected final void notifyAccessoryListeners(int address, int state, boolean extended) {
        AccessoryState3 aspect = getSignalAspect(state);
        if (aspect.isActive()) {
            RouteList place = findAttachment(address, aspect);
            while (place != null) {
                Block tile = place.getItem();
                if (!(tile instanceof SignalSource2)) {
                    ObjectType type = tile.createNode(address, aspect, false);
                    if (type != AccessoryState6.NO && (extended || !tile.canEnter(type))) {
                        applyAttachment(tile, type);
                    }
                }
                place = place.getNext();
            }
        }
    }

    /**
     * After the base read, onSelect is called with 0 for the vehicle.
     */
    @Override
    protected void readVehicle(RouteView view) throws IOException {
        super.readVehicle(view);
        onSelect(view, 0);
    }

    /**
     * Actions 20-23 carry the top two CV bits, giving cv = (action-20)*256 + byte 2. Example:
     * action 21 with byte 2 = 5 gives 261. A result of 0 stands for the top of the range: 1024 on
     * stations at version 3.6 or later, 256 otherwise. The value goes to sendAccessoryCommand.
     */
    protected void handleCvReply(XpressNetMessage msg, int loco) {
        if (msg.getOpcode() != XpressNetOpcode.SERVICE && msg.getOpcode() != XpressNetOpcode.SERVICEX) {
            log.warning("Unexpected message: " + msg);
            return;
        }
        int action = msg.getDataByte(1);
        if (action >= 20 && action <= 23) {
            int cv = ((action - 20) << 8) + msg.getDataByte(2);
            int value = msg.getDataByte(3);
            if (cv <= 0) {
                cv = hasStationFeature(3, 6) ? 1024 : 256;
            }
            sendAccessoryCommand(loco, cv, value);
        } else {
            log.warning("Unexpected service message: " + msg);
        }
    }

    /**
     * A null reply counts as UNKNOWN. A STATUS or UNKNOWN reply reports -1, and the CV number that
     * programAccessoryCv passed as value is forwarded in the CV position.
     */
    protected final void handleAccessorCvResult(XpressNetMessage msg, int address, int value) {
        XpressNetOpcode opcode = msg != null ? msg.getOpcode() : XpressNetOpcode.UNKNOWN;
        switch (opcode) {
            case SERVICE:
            case SERVICEX:
                handleCvReply(msg, address);
                break;
            case STATUS:
            case UNKNOWN:
                sendAccessoryCommand(address, value, -1);
                break;
            default:
                log.warning("Unknown message for accessor CV");
        }
    }

    /**
     * Bytes 1 and 2 are decoded together into the interface version, which is then stored and
     * published.
     */
    protected final void handleInterfaceMessage(XpressNetMessage msg) {
        if (msg.getOpcode() != XpressNetOpcode.INTERFACE) {
            log.warning("Unexpected interface message: " + msg);
            return;
        }
        int major = msg.getDataByte(1);
        int minor = msg.getDataByte(2);
        Version version = DecoderUtil.decodeWithMode(major, minor);
        setInterfaceInfo(version);
    }

    /**
     * GO is sent only when the output's service flag differs from whether value is nonzero. The
     * timeout result is ignored.
     */
    @Override
    protected void setServiceState(TrackType output, int value) throws IOException {
        if (output.isService() != (value != 0)) {
            sendGoCommand(2000); // resume normal operation
        }
    }

    /**
     * Before version 3.0 the whole state goes through the legacy combined command. Otherwise func
     * is a starting bit index, and each group is sent only if it differs from the fallback table.
     * Starting at 0, the groups are 0(5 bits, 0x20), 5(4, 0x21), 9(4, 0x22), 13(8, 0x23), 21(8,
     * 0x28). The result is true if any send reported success and false if nothing changed.
     */
    @Override
    protected boolean writeFunctions(SpeedSteps key, int loco, int func) throws IOException {
        RouteView vehicle = key.getLoc();
        onLocoAddressed(vehicle, loco);
        if (usesLegacyLocoProtocol()) {
            return ensureLocoAddress(vehicle, loco, vehicle.getSpeedStep(), vehicle.getDirection(), key.getTable());
        } else {
            int extAddress = DecoderUtil.toExtendedAddress(loco);
            int addrH = (extAddress >>> 8) & 255;
            int addrL = extAddress & 255;
            FunctionSet fs = key.getFallbackTable();
            BitRotation rot = key.getAddressInfo().shiftMode();
            boolean response = false;
            int value;
            // With a skip-first mapping and func above 0, the first 0x20 group is four bits wide
            // and func advances by 4 instead of 5.
            if (func > 0 && rot.isSkipFirst()) {
                value = key.getSpeedValue(func, 4);
                if (value != (int) fs.extractBits(func, 4)) {
                    response |= getCommandStation().sendCommandCheck(
                            XpressNetOpcode.SET_LOCOMOTIVE, 0x20,
                            addrH, addrL, value);
                }
                value = key.getSpeedValue(func += 4, 4);
            } else {
                value = key.getSpeedValue(func, 5);
                if (value != (int) fs.extractBits(func, 5)) {
                    // Unless the mapping is direct and func is not 0, bit 0 (F0) moves to bit 4
                    // and the rest shift down. For example 0b00011 becomes 0b10001 (17). requestVehicleState
                    // undoes this for rotated mappings.
                    if (func != 0 && rot.isNormal()) {
                        // keep
                    } else {
                        // rotate right by one within the 5 bits
                        value = ((value & 1) << 4) | (value >>> 1);
                    }
                    response |= getCommandStation().sendCommandCheck(
                            XpressNetOpcode.SET_LOCOMOTIVE, 0x20,
                            addrH, addrL, value);
                }
                value = key.getSpeedValue(func += 5, 4);
            }
            // func now points past the first group, so this third-group send starts there.
            if (value != (int) fs.extractBits(func, 4)) {
                response |= getCommandStation().sendCommandCheck(
                        XpressNetOpcode.SET_LOCOMOTIVE, 0x21,
                        addrH, addrL, value);
            }
            value = key.getSpeedValue(func += 4, 4);
            if (value != (int) fs.extractBits(func, 4)) {
                response |= getCommandStation().sendCommandCheck(
                        XpressNetOpcode.SET_LOCOMOTIVE, 0x22,
                        addrH, addrL, value);
            }
            // Skips past the 0x22 group so that the 8-bit groups start at the following bit.
            func += 4;
            // With extra functions, two 8-bit groups are sent, 0x23 then 0x28. A legacy station
            // instead gets a single 8-bit group under 0xF3. Any other station gets no group beyond
            // the 0x22 one.
            if (hasExtraFunctions()) {
                value = key.getSpeedValue(func, 8);
                if (value != (int) fs.extractBits(func, 8)) {
                    response |= getCommandStation().sendCommandCheck(
                            XpressNetOpcode.SET_LOCOMOTIVE, 0x23,
                            addrH, addrL, value);
                }
                value = key.getSpeedValue(func += 8, 8);
                if (value != (int) fs.extractBits(func, 8)) {
                    response |= getCommandStation().sendCommandCheck(
                            XpressNetOpcode.SET_LOCOMOTIVE, 0x28,
                            addrH, addrL, value);
                }
            } else if (isLegacyStation()) {
                value = key.getSpeedValue(func, 8);
                if (value != (int) fs.extractBits(func, 8)) {
                    response |= getCommandStation().sendCommandCheck(
                            XpressNetOpcode.SET_LOCOMOTIVE, 0xF3,
                            addrH, addrL, value);
                }
            }
            return response;
        }
    }

    /**
     * Overridable catch-all for opcodes that dispatchMessage does not route; it only logs at FINE
     * level.
     */
    protected void logUnhandledMessage(XpressNetMessage msg) {
        Logger l = log;
        if (l.isLoggable(Level.FINE)) {
            l.fine(msg.toString());
        }
    }

    /**
     * Before version 3.0, the value named address is passed where ensureLocoAddress expects its
     * step argument, together with direction and functions. Otherwise it goes to
     * sendLocoFunctionState with the split extended address.
     */
    @Override
    protected boolean writeSpeedStep(LocoSpeedInfo info, int address) throws IOException {
        RouteView vehicle = info.getLoc();
        int loco = info.getAddress();
        onLocoAddressed(vehicle, loco);
        if (usesLegacyLocoProtocol()) {
            return ensureLocoAddress(vehicle, loco, address, info.getDirection(), info.getFunctions());
        } else {
            int extAddress = DecoderUtil.toExtendedAddress(loco);
            int addrH = (extAddress >>> 8) & 255;
            int addrL = extAddress & 255;
            return sendLocoFunctionState(info, address, addrH, addrL);
        }
    }

    /**
     * Code 33 records the station under the fixed name "X-Bus" and leaves stationType unchanged,
     * so isLegacyStation stays as before. Code 34 only logs the status byte in binary.
     */
    protected void handleSystemMessage(XpressNetMessage msg) {
        if (msg.getOpcode() != XpressNetOpcode.SYSTEM) {
            log.warning("Unexpected system message: " + msg);
            return;
        }
        int code = msg.getDataByte(1);
        switch (code) {
            case 33:
                int version = msg.getDataByte(2);
                Version v = DecoderUtil.decodeDefault(version);
                station = VersionInfo.ofSimple("X-Bus", v);
                updateStationInfo();
                Logger l = log;
                if (l.isLoggable(Level.CONFIG)) {
                    l.config(v.formatWithPrefix("Version: ", ""));
                }
                break;
            case 34:
                int status = msg.getDataByte(2);
                log.config(ByteCodec.binaryString(status, 8, "Status system: "));
                break;
            default:
                // unknown
        }
    }

    /**
     * Decodes the CV exactly as handleCvReply does, including mapping 0 to 1024 or 256, but
     * reports the result to vehicles through sendCommandToAll.
     */
    protected void handleVehicleCvReply(XpressNetMessage msg, int address) {
        if (msg.getOpcode() != XpressNetOpcode.SERVICE && msg.getOpcode() != XpressNetOpcode.SERVICEX) {
            log.warning("Unexpected message: " + msg);
            return;
        }
        int action = msg.getDataByte(1);
        if (action >= 20 && action <= 23) {
            int cv = ((action - 20) << 8) + msg.getDataByte(2);
            int value = msg.getDataByte(3);
            if (cv <= 0) {
                cv = hasStationFeature(3, 6) ? 1024 : 256;
            }
            sendCommandToAll(address, cv, value);
        } else {
            log.warning("Unexpected service message: " + msg);
        }
    }

    /**
     * A null reply counts as UNKNOWN. STATUS or UNKNOWN reports -1, and the CV passed in as value
     * is forwarded in the CV position.
     */
    protected final void handleVehicleCvResult(XpressNetMessage msg, int address, int value) {
        XpressNetOpcode opcode = msg != null ? msg.getOpcode() : XpressNetOpcode.UNKNOWN;
        switch (opcode) {
            case SERVICE:
            case SERVICEX:
                handleVehicleCvReply(msg, address);
                break;
            case STATUS:
            case UNKNOWN:
                sendCommandToAll(address, value, -1);
                break;
            default:
                Logger l = log;
                if (l.isLoggable(Level.WARNING)) {
                    l.warning("Unknown message for vehicle CV " + value);
                }
        }
    }

    /**
     * OPERATIONS 128 is the byte logged here as STOP; the log line appears only if the send
     * succeeded.
     */
    @Override
    public final void onFinish() throws IOException {
        if (getCommandStation().sendCommandCheck(XpressNetOpcode.OPERATIONS, 128)) {
            Logger l = log;
            if (l.isLoggable(Level.CONFIG)) {
                l.config(getContext().getDisplayName() + " -> STOP");
            }
        }
    }

    /**
     * Central router for every incoming message. All accessory reply variants share one parser,
     * and each loco info version shares handleLocoInfo.
     */
    protected final void dispatchMessage(XpressNetMessage msg) {
        XpressNetOpcode opcode = msg.getOpcode();
        switch (opcode) {
            case GET_ACCESSORY:
            case GET_ACCESSORY3:
            case GET_ACCESSORY4:
            case GET_ACCESSORY5:
            case GET_ACCESSORY6:
            case GET_ACCESSORY7:
            case GET_ACCESSORY_EXT:
                handleAccessoryMessage(msg);
                break;
            case SERVICE:
                handleServiceMessage(msg);
                break;
            case SYSTEM:
                handleSystemMessage(msg);
                break;
            case INTERFACE:
                handleInterfaceMessage(msg);
                break;
            case STATUS:
                handleStatus(msg);
                break;
            case RESULT:
                handleResult(msg);
                break;
            case GET_LOC_V2_AVAILABLE:
            case GET_LOC_V2_OTHER:
            case GET_LOC_V1_AVAILABLE:
            case GET_LOC_V1_OTHER:
                handleLocoInfo(msg);
                break;
            case GET_LOCOMOTIVE:
                handleGetLocomotive(msg);
                break;
            case SET_LOCOMOTIVE:
                handleSetLocomotive(msg);
                break;
            case UNKNOWN:
                Logger l = log;
                if (l.isLoggable(Level.FINE)) {
                    l.fine(msg.toString());
                }
                break;
            default:
                logUnhandledMessage(msg);
        }
    }

    /**
     * On stations at version 3.6 or later, subcodes 24-27 pick the 256-CV bank and the low byte
     * follows. Example: cv 300 (0x12C) gives 25, 0x2C. CV 1024 goes as 24 with byte 0, the same
     * value the reply decoder maps back to 1024. Older stations accept up to 256 under subcode 21.
     * A null return makes callers report failure.
     */
    protected XpressNetMessage buildCvReadRequest(int cv) {
        if (hasStationFeature(3, 6)) {
            // the command selects the range of 256 CVs
            if (cv < 0x100 || cv == 1024) {
                return XpressNetMessage.create(XpressNetOpcode.CV_READ, 24, cv & 0xFF);
            } else if (cv < 0x200) {
                return XpressNetMessage.create(XpressNetOpcode.CV_READ, 25, cv & 0xFF);
            } else if (cv < 0x300) {
                return XpressNetMessage.create(XpressNetOpcode.CV_READ, 26, cv & 0xFF);
            } else if (cv < 0x400) {
                return XpressNetMessage.create(XpressNetOpcode.CV_READ, 27, cv & 0xFF);
            }
            log.warning("CV " + cv + " not supported (1-1024).");
        } else {
            if (cv <= 0x100) {
                return XpressNetMessage.create(XpressNetOpcode.CV_READ, 21, cv & 0xFF);
            }
            log.warning("CV " + cv + " not supported (1-256).");
        }
        return null;
    }

    /**
     * Same bank scheme as reads: subcodes 28-31 on stations at version 3.6 or later, and 22 for
     * CVs up to 256 otherwise. The value byte is appended, and CVs out of range return null.
     */
    protected XpressNetMessage buildCvWriteRequest(int cv, int value) {
        if (hasStationFeature(3, 6)) {
            // the command selects the range of 256 CVs
            if (cv < 0x100 || cv == 1024) {
                return XpressNetMessage.create(XpressNetOpcode.CV_WRITE, 28, cv & 0xFF, value);
            } else if (cv < 0x200) {
                return XpressNetMessage.create(XpressNetOpcode.CV_WRITE, 29, cv & 0xFF, value);
            } else if (cv < 0x300) {
                return XpressNetMessage.create(XpressNetOpcode.CV_WRITE, 30, cv & 0xFF, value);
            } else if (cv < 0x400) {
                return XpressNetMessage.create(XpressNetOpcode.CV_WRITE, 31, cv & 0xFF, value);
            }
            log.warning("CV " + cv + " not supported (1-1024).");
        } else {
            if (cv <= 0x100) {
                return XpressNetMessage.create(XpressNetOpcode.CV_WRITE, 22, cv & 0xFF, value);
            }
            log.warning("CV " + cv + " not supported (1-256).");
        }
        return null;
    }

    /**
     * OPERATIONS 129 is logged as GO, the same byte sendGoCommand uses; the log line appears only
     * if the send succeeded.
     */
    @Override
    public final void onDisconnect() throws IOException {
        if (getCommandStation().sendCommandCheck(XpressNetOpcode.OPERATIONS, 129)) {
            Logger l = log;
            if (l.isLoggable(Level.CONFIG)) {
                l.config(getContext().getDisplayName() + " -> GO");
            }
        }
    }

    /**
     * The CV here is zero-based, since programPomVehicle passes cv-1. Bits 8-9 go into the low
     * bits of the command byte and bits 0-7 into their own byte. Example: cv 0x2A5 with a byte
     * write gives command 0xEE and index 0xA5. Operations other than byte read, byte write and bit
     * write return null.
     */
    protected final XpressNetMessage buildPomMessage(int unit, int decoderAddress, int cv, CvValue data) {
        int addrH = (decoderAddress >>> 8) & 255;
        int addrL = decoderAddress & 255;
        int cvValue = (cv >> 8) & 3;
        int cvIndex = cv & 255;
        int command;
        int value;
        switch (data.getOperation()) {
            case READ_BYTE:
                command = 0xE4; // PoM
                value = 0;
                break;
            case WRITE_BYTE:
                command = 0xEC; // PoM
                value = data.getValue();
                break;
            case WRITE_BIT:
                command = 0xE8; // PoM
                // The bit write packs the bit index into bits 0-2 and the bit value into bit 3 of
                // a 0xF0 base.
                value = encodeFunctionByte(data.getBitIndex(), data.getBitValue());
                break;
            default:
                return null;
        }
        return XpressNetMessage.create(XpressNetOpcode.POM, unit, addrH, addrL, command | cvValue, cvIndex, value);
    }

    /**
     * Hook with no default action; buildAccessoryCommand calls it with the zero-based accessory
     * address.
     */
    protected void onDecoderDetected(SelectableProtocol type, int address) throws IOException {
    }

    /**
     * Only byte reads and writes are supported on the programming track; any other operation logs
     * a warning and returns null.
     */
    protected final XpressNetMessage buildCvRequest(int cv, CvValue data) {
        XpressNetMessage msg;
        switch (data.getOperation()) {
            case READ_BYTE:
                msg = buildCvReadRequest(cv);
                break;
            case WRITE_BYTE:
                msg = buildCvWriteRequest(cv, data.getValue());
                break;
            default:
                log.warning("CV " + data.getOperation() + " not supported.");
                msg = null;
        }
        return msg;
    }

    /**
     * Polls each controlled vehicle in turn. An IOException for one vehicle is logged and the loop
     * moves on, while stopped ends the loop early.
     */
    void checkControlledLocs() {
        for (RouteView loco : controlledLocs) {
            if (stopped) {
                break;
            }
            try {
                requestVehicleState(loco);
            } catch (IOException e) {
                log.warning("While checking controlled loc: " + e);
            }
        }
    }

    protected final void addControlledLoc(RouteView vehicle, boolean controlled) {
        controlledLocs.setControlled(vehicle, controlled);
    }

    /**
     * Hook with no default action, called before each speed or function write.
     */
    protected void onLocoAddressed(RouteView vehicle, int address) throws IOException {
    }

    /**
     * The field is set before updateStationInfo so that the published text includes the new
     * interface version.
     */
    protected final void setInterfaceInfo(Version version) {
        interfaceInfo = version;
        updateStationInfo();
        Logger l = log;
        if (l.isLoggable(Level.CONFIG)) {
            l.config("Interface: " + interfaceInfo);
        }
    }

    /**
     * Register index zero switches the track service state. A main register programs on the main,
     * and only for a chain address above 0. Any other register uses the programming track with the
     * address, or 0 when the vehicle has no chain.
     */
    @Override
    public void onCommand(RouteView vehicle, Address3 parentAddress, Register reg, CvValue data) throws IOException {
        AddressChain chain = vehicle.getChain();
        int address = chain != null ? chain.getAddress() : 0;
        int variant = reg.getIndex();
        if (reg.isIndexZero()) {
            setServiceState(reg.getKind(), data.getValue());
        } else if (reg.isMain()) {
            if (address > 0) {
                programPomVehicle(address, variant, data);
            }
        } else {
            programCvOperations(address, variant, data);
        }
    }

    /**
     * The version reply must come first because hasStationFeature decides which command forms
     * later steps use.
     */
    @Override
    protected void initializeStation() throws IOException {
        getCommandStation().flushInput();
        requestVersionInfo();
        requestInterfaceInfo();
    }

    /**
     * Modules are numbered from 1 to the capacity inclusive.
     */
    public void readFeedbackModules() throws IOException {
        int capacity = getCapacity();
        for (int i = 1; i <= capacity; ++i) {
            checkFeedbackModule(i);
        }
    }

    protected final void updateStationInfo() {
        StringBuilder buf = new StringBuilder();
        appendStationInfo(buf);
        sendDeviceData(createLogMessage(buf.toString()));
    }

    @Override
    protected void initializeDevices() throws IOException {
        readFeedbackModules();
    }

    /**
     * The address is requested only when the cache reports that the vehicle's address info is no
     * longer valid.
     */
    protected final void ensureLocoAddressWithCache(RouteView vehicle, int address) throws IOException {
        if (!locRequests.update(vehicle, vehicle.getAddressInfo()).isValid()) {
            requestLocoAddress(vehicle, address);
        }
    }

    /**
     * Legacy combined command, with addresses of 100 and above refused. The speed byte holds the
     * step value, bit 6 for forward and bit 5 for F0, and F1-F4 come from bits 1-4 of the function
     * set. Example: a step value of 10, forward, with F0 on gives 0x6A. The V2 form adds the
     * step-code index.
     */
    protected final boolean ensureLocoAddress(RouteView vehicle, int address, int func, Direction direction, FunctionSet fs) throws IOException {
        if (address >= 100) { // no short address >= 100
            return false;
        }
        int code = vehicle.getAddressInfo().number();
        int speed = DecoderUtil.nextStepValue(func, code);
        if (direction.isForward()) {
            speed |= 0x40;
        }
        if (fs.get(0)) {
            speed |= 0x20;
        }
        int functionState = (int) fs.extractBits(1, 4);
        if (hasStationFeature(2, 0)) {
            int stepCode = DecoderUtil.stepCodeToIndex(code);
            return getCommandStation().sendCommandCheck(XpressNetOpcode.SET_LOC_V2, address, speed, functionState, stepCode);
        } else {
            return getCommandStation().sendCommandCheck(XpressNetOpcode.SET_LOC_V1, address, speed, functionState);
        }
    }

    /**
     * Each module covers two accessory pair addresses starting at (count-1)*2, since 8>>2 is 2.
     * Each pair is queried for group 0 and group 1 with bit 7 set. Example: count 3 queries pairs
     * 4 and 5, four requests in all.
     */
    @Override
    public void checkFeedbackModule(int count) throws IOException {
        int accessoryStart = (count - 1) * (8 >> 2);
        for (int i = accessoryStart, e = i + 2; i < e; ++i) {
            for (int j = 0; j < 2; ++j) {
                XpressNetMessage answer = getCommandStation().sendCommand(XpressNetOpcode.GET_ACCESSORY, i, j | 0x80);
                if (answer == null || answer.getOpcode() != XpressNetOpcode.GET_ACCESSORY) {
                    log.warning("No S8 feedback module read " + accessoryStart + "." + j);
                } else {
                    handleAccessoryMessage(answer);
                }
            }
        }
    }

    /**
     * Reads the volatile field once, so the null check and the version test use the same value.
     */
    protected final boolean hasStationFeature(int major, int minor) {
        VersionInfo st = station;
        return st != null && st.getSource().isAtLeast(major, minor);
    }

    /**
     * Despite its name, this sends speed: the step count picks the command byte, and the value
     * named address is converted into a step value.
     */
    protected boolean sendLocoFunctionState(LocoSpeedInfo vehicle, int address, int addrH, int addrL) throws IOException {
        int steps = vehicle.getSpeedTable().number();
        int code = DecoderUtil.getSpeedStepCode(steps);
        address = DecoderUtil.nextStepValue(address, steps);
        // Bit 7 marks a forward loco (CommandStationChannel sets bit 7 the same way)
        if (vehicle.isForward()) {
            address |= 0x80;
        }
        return getCommandStation().sendCommandCheck(XpressNetOpcode.SET_LOCOMOTIVE, code, addrH, addrL, address);
    }

    /**
     * The loco poll starts only at this last initialization step, after the feedback modules have
     * been read.
     */
    @Override
    protected void finishInitialization() throws IOException {
        startLocTimer();
    }

    /**
     * The -1 result is reported immediately so that whoever waits for this CV gets an answer.
     */
    protected void handleMainAccessoryCv(int address, int cv, CvValue data) throws IOException {
        log.warning("Accessory on MAIN programming not supported");
        sendAccessoryCommand(address, cv, -1);
    }

    /**
     * Bits 2 and up of the slot address pick the four-output group, and bits 0-1 shifted left one
     * pick the output pair. Bit 0 comes from the slot length, and bit 3 means on. Example: address
     * 9 with an odd length, switched on, gives group 2 and extra 11.
     */
    @Override
    protected CommandResult2 writeAccessoryCommand(ResponseSlot slot, boolean on) throws IOException {
        int address = slot.getAddress() >>> 2;
        int extra = (slot.getAddress() & 3) << 1;
        extra |= slot.getLength() & 1;
        if (on) {
            extra |= 8;
        }
        return getCommandStation().sendCommandCheck(XpressNetOpcode.SET_ACCESSORY, address, extra)
                ? CommandResult2.SUCCEEDED : CommandResult2.FAILED;
    }

    /**
     * GET_LOCOMOTIVE subcode 68 is sent for every address in the chain, and each send result is
     * ignored.
     */
    @Override
    public void releaseVehicle(RouteView vehicle, Address3 parentAddress, Object value) throws IOException {
        for (AddressChain chain = vehicle.getChain(); chain != null; chain = chain.getNext()) {
            int extAddress = DecoderUtil.toExtendedAddress(chain.getAddress());
            int addrH = (extAddress >>> 8) & 255;
            int addrL = extAddress & 255;
            getCommandStation().sendCommandCheck(XpressNetOpcode.GET_LOCOMOTIVE, 68, addrH, addrL);
        }
    }

    /**
     * After a successful send, OPERATIONS 0x10 asks the station for the result, which is then
     * decoded. A failed or unbuildable request reports -1 for the CV.
     */
    protected void programAccessoryCv(int address, int cv, CvValue data) throws IOException {
        XpressNetMessage msg = buildCvRequest(cv, data);
        boolean success = msg != null && getCommandStation().sendAndCheck(msg);
        if (success) {
            msg = getCommandStation().sendCommand(XpressNetOpcode.OPERATIONS, 0x10);
            handleAccessorCvResult(msg, address, cv);
        } else {
            sendAccessoryCommand(address, cv, -1);
        }
    }

    /**
     * Programming on the main needs an address above 0; programming-track requests with CV index 0
     * are ignored.
     */
    @Override
    public void onOperation(Block resource, Address3 parentAddress, Register reg, CvValue data) throws IOException {
        Address address = resource.getSwitchState();
        int mainAddress = address != null ? address.getNumber() : 0;
        int variant = reg.getIndex();
        if (reg.isMain()) {
            if (mainAddress > 0) {
                handleMainAccessoryCv(mainAddress, variant, data);
            }
        } else if (variant != 0) {
            programAccessoryCv(mainAddress, variant, data);
        }
    }

    /**
     * Sends under unit 0x30 with a zero-based CV. Writes, or stations below version 3.8, return
     * after success without a report. Reads fetch the answer with OPERATIONS 0x27, which must be
     * SERVICEX with more than four bytes, byte 1 0x24 and a matching address; byte 4 is the value.
     * A failed send reports -1, while a rejected answer reports nothing.
     */
    protected void programPomVehicle(int address, int cv, CvValue data) throws IOException {
        int decoderAddress = DecoderUtil.toExtendedAddress(address);
        XpressNetMessage msg = buildPomMessage(0x30, decoderAddress, cv - 1, data);
        int response;
        boolean success = msg != null && getCommandStation().sendAndCheck(msg);
        if (success) {
            Logger l = log;
            l.config("POM vehicle action succeeded");
            if (!data.isRead() || !hasStationFeature(3, 8)) {
                return;
            }
            reportError(50);
            XpressNetMessage answer = getCommandStation().sendCommand(XpressNetOpcode.OPERATIONS, 0x27);
            if (answer == null || answer.getOpcode() != XpressNetOpcode.SERVICEX || answer.getSize() <= 4
                    || answer.getDataByte(1) != 0x24) {
                return;
            }
            if (decoderAddress != answer.getDataInt(2)) {
                if (l.isLoggable(Level.WARNING)) {
                    l.warning("Other PoM answer: " + answer);
                }
                return;
            }
            response = answer.getDataByte(4);
        } else {
            response = -1;
        }
        sendCommandToAll(address, cv, response);
    }

    /**
     * Each linked address is made zero-based with the effective offset; the pair is address/4 and
     * the group is bit 1. Example: number 7 with offset 0 gives address 6, pair 1, group 1, sent
     * as 0x81.
     */
    @Override
    public void requestAccessoryState(Block resource) throws IOException {
        XpressNetOpcode opcode = XpressNetOpcode.GET_ACCESSORY;
        int offset = getEffectiveOffset();
        Address adr = resource.getSwitchState();
        while (adr != null) {
            int address = adr.getNumber() + offset - 1;
            int pair = (address >> 2);
            int group = ((address >> 1) & 1);
            XpressNetMessage answer = getCommandStation().sendCommand(opcode, pair, 0x80 | group);
            if (answer != null && answer.getOpcode() == opcode) {
                handleAccessoryMessage(answer);
            } else {
                log.warning("Unexpected response: " + answer);
            }
            adr = adr.getNext();
        }
    }

    /**
     * Reads get 8000 ms and writes 3000 ms before the result is fetched with a 2000 ms wait. A
     * null result counts as UNKNOWN and reports -1.
     */
    protected void programCvOperations(int address, int cv, CvValue data) throws IOException {
        int timeout = data.isRead() ? 8000 : 3000;
        XpressNetMessage msg = buildCvRequest(cv, data);
        boolean success = msg != null && getCommandStation().sendAndCheckTimeout(msg, timeout);
        if (success) {
            reportError(100);
            msg = XpressNetMessage.create(XpressNetOpcode.OPERATIONS, 0x10);
            msg = getCommandStation().sendWithTimeout(msg, 2000);
            handleVehicleCvResult(msg, address, cv);
        } else { // immediate error
            sendCommandToAll(address, cv, -1);
        }
    }

    /**
     * Overridable wrapper that turns the station info text into the message sent by
     * updateStationInfo.
     */
    protected Zone createLogMessage(String text) {
        return Zone.create(text);
    }

    /**
     * The legacy query runs first, but the newer query still follows. Byte 1 holds the controlled
     * flag (bit 3) and decoder type, and byte 2 holds speed and direction. Byte 3 bit 4 is F0 and
     * its low nibble gives function bits 0-3; byte 4 gives bits 4-11. Extras add bits 12-27, and a
     * second chain address fills the bits above them.
     */
    @Override
    public void requestVehicleState(RouteView loco) throws IOException {
        if (usesLegacyLocoProtocol()) {
            requestLocoState(loco);
        }
        AddressChain chain = loco.getChain(); // first item only
        if (chain == null) {
            return;
        }
        int genericAddress = chain.getAddress();
        int extAddress = DecoderUtil.toExtendedAddress(genericAddress);
        int addrH = (extAddress >>> 8) & 255;
        int addrL = extAddress & 255;
        XpressNetController station = getCommandStation();
        XpressNetOpcode opcode = XpressNetOpcode.GET_LOCOMOTIVE;
        XpressNetMessage answer = station.sendCommand(opcode, 0x00, addrH, addrL);
        if (answer == null || answer.getOpcode() != XpressNetOpcode.SET_LOCOMOTIVE) {
            log.warning("Wrong message received for getLocomotive: " + answer);
            return;
        }
        int state1 = answer.getDataByte(1);
        int state2 = answer.getDataByte(2);
        int state3 = answer.getDataByte(3);
        int state4 = answer.getDataByte(4);

        boolean d8 = (state1 & 0x08) != 0;
        int type1 = state1 & 0x07;
        int speedCode = state2 & 127;
        int speed = encodeLocoByte(speedCode, type1);
        Direction direction = (state2 & 0x80) != 0 ? Direction.FORWARD : Direction.BACKWARD;
        boolean f0 = (state3 & 0x10) != 0;
        long function = state3 & 0x0F;
        function |= state4 << 4;
        int offset = 12;
        // Extra function bytes are requested only for extended-protocol decoders when extra
        // functions are available. The reply must carry 0x52 in byte 1; otherwise only a warning
        // is logged.
        if (loco.getAddressInfo().protocol().isExtended() && hasExtraFunctions()) {
            answer = station.sendCommand(opcode, 0x09, addrH, addrL);
            if (answer == null || answer.getOpcode() != opcode || answer.getDataByte(1) != 0x52) {
                log.warning("Wrong message + received for extra functions: " + answer);
            } else {
                int state5 = answer.getDataByte(2);
                int state6 = answer.getDataByte(3);
                // Example: bytes 0x01 and 0x80 give 0x8001, placed at bit 12 and up.
                function |= ((long) ((state6 << 8) | state5)) << offset;
            }
            // offset moves to 28 even when the extra-function reply was rejected, so
            // second-address bits start above the extra range.
            offset = 28;
        }
        AddressChain second = chain.getNext();
        if (second != null) {
            // second address
            int extAddress2 = DecoderUtil.toExtendedAddress(second.getAddress());
            int addrH2 = (extAddress2 >>> 8) & 255;
            int addrL2 = extAddress2 & 255;
            answer = station.sendCommand(opcode, 0x00, addrH2, addrL2);
            if (answer == null || answer.getOpcode() != XpressNetOpcode.SET_LOCOMOTIVE) {
                Logger l = log;
                if (l.isLoggable(Level.WARNING)) {
                    l.warning("Wrong message + received for second address: " + answer);
                }
            } else {
                int stateS3 = answer.getDataByte(3);
                int stateS4 = answer.getDataByte(4);
                long lowerF = 0L;
                BitRotation rot = loco.getAddressInfo().shiftMode();
                // A normal mapping takes the five low bits of byte 3 as they stand. Otherwise the
                // low nibble and byte 4 are combined; first-last then shifts left and puts F0 in
                // bit 0. Example: byte 3 0x13 and byte 4 0 give 3, then 6, then 7.
                if (rot.isNormal()) {
                    lowerF = stateS3 & 31;
                } else {
                    lowerF |= stateS3 & 0x0F;
                    lowerF |= stateS4 << 4;
                    if (rot.isFirstLast()) {
                        lowerF <<= 1;
                        if ((stateS3 & 0x10) != 0) {
                            ++lowerF;
                        }
                    }
                }
                function |= lowerF << offset;
            }
        }
        setVehicleAttribute(loco, speed, direction);
        // F0 is passed separately from the other function bits, and bit 3 of byte 1 sets whether
        // the loco counts as controlled.
        applyEntityEffect(loco, FunctionSet.ofFlagged(f0, function));
        addControlledLoc(loco, d8);
    }

    /**
     * Reads both volatile fields once into locals. The text is station version, then station
     * source, then interface version; it is empty when neither is known.
     */
    protected void appendStationInfo(StringBuilder buf) {
        VersionInfo station = this.station;
        Version iv = interfaceInfo;
        if (station != null) {
            buf.append(station.getVersion());
            buf.append(", XpressNet ");
            station.getSource().appendTo(buf, "");
        }
        if (iv != null) {
            buf.append(", Interface ");
            iv.appendTo(buf, "");
        }
    }

    /**
     * Uses the player's accessory protocol, unlike buildAccessoryCommand, which checks the block's
     * own track type.
     */
    public final int getEffectiveOffset() {
        return addressOffset != 0 && getPlayer().getAccessoryProtocol().isDcc() ? addressOffset : 0;
    }

    /**
     * Example: index 3 with F0 true gives 0xFB, and with false gives 0xF3.
     */
    protected int encodeFunctionByte(int value, boolean f0) {
        return (value & 0x7) | (f0 ? 0xF8 : 0xF0);
    }
}
