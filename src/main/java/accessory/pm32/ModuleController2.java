/*
 * Translates layout operations into short request frames for a command station, and turns the
 * station's event messages back into layout state. Outgoing paths (accessory switching, analog and
 * digital speed, function groups, block polarity, module queries) pack numbers into 7-bit words
 * and queue them on commandSender. Incoming messages arrive through the handleEvent callback given
 * to that sender. They are dispatched by their first parameter to handlers that update blocks,
 * accessories, routes and the subdevice registry. Station facts learned from events
 * (protocolVersion, hasExtendedAddressing, analogMask, hardwareInfo) are kept in volatile fields
 * and decide which command forms later sends use. initializeStation runs the startup request
 * sequence and registers two store listeners, which beforeClose removes; per-vehicle speed and
 * function sends look up the vehicle's block while holding the lock on blockMap.
 */
package accessory.pm32;

import app.archive.Version;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.MapFactory;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.Sleeper;
import app.event.listener.BlockListenerAdapter;
import app.event.listener.BlockListener;
import app.event.listener.SignalEventAdapter;
import app.event.listener.TrainVisitor;
import app.layout.model.Accessory;
import app.layout.model.NodeList;
import app.layout.model.Zone;
import app.layout.model2.Address4;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.AddressChain;
import app.layout.model2.Address3;
import app.layout.model2.Block;
import app.layout.model2.RouteList;
import app.layout.model2.BlockProperty;
import app.layout.model2.BlockReservation;
import app.layout.model2.BoosterState;
import app.layout.model2.ChainNode;
import app.layout.model2.RouteView;
import app.layout.model2.Direction;
import app.layout.model2.FeedbackType;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.FunctionSet;
import app.layout.model2.DecoderOptions;
import app.layout.model2.ItemSource;
import app.layout.model2.Locomotive4;
import app.layout.model2.NamedPinTable;
import app.layout.model2.ObjectType;
import app.layout.model2.ObjectType2;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteEntry;
import app.layout.model2.Signal3;
import app.layout.model2.ChainNode2;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalFactory2;
import app.layout.model2.SignalSource;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState;
import app.layout.model2.TimedValue;
import app.layout.model2.Controllable;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackSide;
import app.layout.model2.Train;
import app.layout.model2.Train2;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainBlockManager;
import app.layout.model2.TrainSequence;
import app.signal.FeedbackModuleManager;
import app.signal.LocoUtils;
import app.layout.model2.TrainBlockContext;
import app.station.AbstractDccController;
import app.station.CommandResult2;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.VersionInfo;
import loco.protocol.AddressInfo;

import java.io.IOException;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Command station driver for the Dinamo system.
 */
public final class ModuleController2 extends AbstractDccController<ChannelAddress>
        implements ThreeIntListener, RelaySink, Om32Writer, Om32Listener {
    private static final Logger LOG = Logger.getLogger(ModuleController2.class.getName());
    /**
     * Milliseconds that sendNetworkStart sleeps after queueing the version request; read once from
     * the system property dinamo.version.delay, with 1750 passed to ParseUtil.parseInt as the
     * fallback.
     */
    private static final int VERSION_DELAY_MS = ParseUtil.parseInt(System.getProperty("dinamo.version.delay"), 1750);

    /**
     * Set by handleVersionInfo and null until the station reports a version, so isProtocolAtLeast
     * answers false before then.
     */
    private volatile Version protocolVersion; // version of the protocol
    /**
     * Filled from system info code 2 and tested bit by bit through isAnalogMaskSet; it is zero
     * until that report arrives, so checkFeedbackModule clears nothing before then.
     */
    private volatile int analogMask; // TM-H module mask
    /**
     * Set in handleVersionInfo when the protocol is at least 3.1.2; selects the extended speed
     * form in sendDigitalSpeed and the extra function groups in syncFunctionStates.
     */
    private volatile boolean hasExtendedAddressing;
    /**
     * Gates the one-function-per-command loops at the end of syncFunctionStates; they are only
     * reached when hasExtendedAddressing is also set.
     */
    private volatile boolean hasLongAddresses;
    /**
     * Set by handleHardwareInfo; while it is null, new subsystem reports and module-ID responses
     * only fill the registry and do not republish it.
     */
    private volatile VersionInfo hardwareInfo; // hardware type and version
    /**
     * Loc addresses below this limit are sent as one trailing word, others as two words: low seven
     * bits first, then the rest.
     */
    private final int shortAddressLimit;
    private final int hfiLevel;
    private final int flashPeriod;
    /**
     * Set to false in the constructor; when true, writeAccessoryCommand returns SUCCEEDED and
     * incoming accessory events leave accessories untouched.
     */
    private final boolean passive;
    /**
     * XORed with a block's inversion to choose which side flag gives an analog vehicle's polarity.
     */
    private final boolean invertPolarity;
    /**
     * Taken from isDc3Rail; when set, polarity comes from the vehicle's direction for analog
     * vehicles and is fixed to true for digital ones, instead of the side rule.
     */
    private final boolean legacyPolarity;

    private final SubdeviceRegistry subdevices;
    private final DinamoDriver commandSender;
    /**
     * Knows which block each train occupies; writeFunctions and writeSpeedSteps hold its lock
     * across the block lookup and the queued commands.
     */
    private final BlockLinker blockMap;
    /**
     * Handles aspect-type accessory outputs in send and onComplete; built with this controller as
     * its sink, the value 32 and the configured maximum queue count.
     */
    private final Om32Dispatcher accessoryController;
    /**
     * Routes accessory states of signal-source blocks; it is loaded with the train block list at
     * construction and reloaded on each store-wide blocksChanged.
     */
    private final RelayControl feedbackRouter;
    /**
     * Registered on the signal store in initializeStation; it passes train removals and
     * reservation changes on to the block linker.
     */
    private final TrainVisitor trackListener;
    /**
     * Registered on the train block store in initializeStation; each per-block callback ignores
     * blocks not owned by this player.
     */
    private final BlockListener eventListener;

    /**
     * Utility to handle subdevice registry
     */
    static final class SubdeviceRegistry {
        /**
         * Each change assigns a new list under the instance lock, and getSubdevices hands out the
         * current reference.
         */
        private ImmutableList<ModuleAddress> subdeviceList = ImmutableList.empty();

        /**
         * Appends without checking for duplicates, so a module reported twice is listed twice; the
         * append order gives the one-based indexes used in updateSubdevices.
         */
        public synchronized void add(ModuleAddress addr) {
            subdeviceList = subdeviceList.withAppended(addr);
        }

        public synchronized ImmutableList<ModuleAddress> getSubdevices() {
            return subdeviceList;
        }

        /**
         * Renames the first entry that matches test. It returns false when nothing matches or when
         * withName hands back the same instance (compared by identity), so callers republish only
         * after a real rename.
         */
        public synchronized boolean updateSubdevice(String name, Predicate<ModuleAddress> test) {
            int index = subdeviceList.indexWhere(test);
            if (index < 0) {
                return false;
            }
            ModuleAddress old = subdeviceList.get(index);
            ModuleAddress mod = old.withName(name);
            if (mod == old) {
                return false;
            }
            subdeviceList = subdeviceList.set2(index, mod);
            return true;
        }
    }

    /**
     * @param port stream to communicate with
     * @param cfgData configuration data
     */
    public ModuleController2(DuplexStream port, DeviceConfig cfgData) {
        super(cfgData, 9999, 512);
        this.shortAddressLimit = cfgData.getLongAddressOffset();
        this.hfiLevel = cfgData.getHfiLevel();
        this.flashPeriod = cfgData.getFlashPeriod();
        this.passive = false;
        this.invertPolarity = cfgData.isInvertPolarity();
        this.legacyPolarity = cfgData.isDc3Rail();
        this.subdevices = new SubdeviceRegistry();
        // Every message the station sends is delivered to handleEvent; the sender is given the
        // configured callback and transmission interval.
        commandSender = new DinamoDriver(port, cfgData.getCallback(), this::handleEvent, cfgData.getTransmissionInterval());
        // Kept in a local so that the anonymous listeners below capture the linker directly rather
        // than through the field.
        BlockLinker local = new BlockLinker(getPlayer(), legacyPolarity, this);
        SignalFactory mapping = cfgData.getSettings().getBuffer();
        blockMap = local;
        accessoryController = new Om32Dispatcher(mapping, this, 32, cfgData.getMaximumQueueCount());
        feedbackRouter = new RelayControl(mapping, this);
        // Both listeners are only registered in initializeStation when vehicles exist, and
        // beforeClose removes them under the same condition.
        trackListener = new SignalEventAdapter() {

            @Override
            public void trainRemoved(SignalFactory2 map, RollingStock itemId) {
                local.removeTrain(itemId);
            }

            @Override
            public void blocksChanged(SignalFactory2 map, RollingStock itemId, BlockReservation br, boolean takeOver) {
                local.onTrainChanged(itemId, br, takeOver);
            }
        };
        eventListener = new BlockListenerAdapter() {

            @Override
            public void blockAdded(TrainBlockManager blg, Locomotive4 blk) {
                // isOwnedByPlayer keeps blocks of other players out of the router and the linker.
                if (isOwnedByPlayer(blk)) {
                    getFeedbackRouter().onAdded(blk);
                }
            }

            @Override
            public void wiredChanged(TrainBlockManager blg, Locomotive4 blk) {
                if (isOwnedByPlayer(blk)) {
                    local.scheduleBlockCheck(blk);
                }
            }

            @Override
            public void blockDefinitionChanged(TrainBlockManager blg, Locomotive4 blk, BlockProperty property, Object old) {
                if (isOwnedByPlayer(blk)) {
                    ModuleController2.this.handleFeedbackChange(blk, property, old);
                }
            }

            @Override
            public void blockRemoved(TrainBlockManager blg, Locomotive4 blk) {
                if (isOwnedByPlayer(blk)) {
                    // The router drops the block before its turnout entries are removed from the
                    // linker.
                    getFeedbackRouter().onRemoved(blk);
                    local.removeTurnoutBlocks(blk);
                }
            }

            @Override
            public void blocksChanged(TrainBlockManager blg) {
                // No ownership filter here: the router reloads from the full train block list.
                getFeedbackRouter().reload(getTrainBlockList());
            }

            @Override
            public void blockStateChanged(TrainBlockManager blg, Locomotive4 blk, TrainSequence seq) {
                if (isOwnedByPlayer(blk)) {
                    local.scheduleRouteUpdate(blk, seq);
                }
            }
        };
        // Initial load. Later reloads come through blocksChanged.
        feedbackRouter.reload(getTrainBlockList());
    }

    @Override
    protected void releaseHardware() {
        // Shuts down in the order accessory dispatcher, block links, command sender.
        accessoryController.close();
        blockMap.clearAll();
        commandSender.close();
    }

    /**
     * Sends the accessory command when {@code isOutput} is set.
     *
     * @param address accessory command
     * @param isOutput whether the command is sent
     * @return result of the command
     */
    @Override
    protected CommandResult2 writeAccessoryCommand(ChannelAddress address, boolean on) {
        // Only the on phase sends anything. The module word is split into its upper and lower
        // 7-bit parts, followed by the channel. Example: module 2565 (0x0A05) gives 20 and 5. The
        // returned result does not depend on whether a request was queued.
        if (on) {
            int word = address.getModule();
            int channel = address.getChannel();
            commandSender.queueRequest((word >>> 7) & 0x7f, word & 0x7f, channel);
        }
        return passive ? CommandResult2.SUCCEEDED : CommandResult2.NOTIFIED;
    }

    /**
     * Clears the feedback of all modules.
     */
    public void requestSubdeviceInfo() {
        // Walks module numbers 1 to getCapacity() inclusive; each call clears feedback only when
        // that module's analog-mask bit is set.
        final int count = getCapacity();
        for (int i = 1; i <= count; i++) {
            checkFeedbackModule(i);
        }
    }

    /**
     * Returns the active block with the id of the given element.
     *
     * @param item element to look up
     * @return the block, or {@code null} if there is none or it is not active
     */
    @Override
    public Locomotive4 getInfo(Controllable item) {
        // Uses only the first block found for the item's id, and returns null when there is none
        // or when that first block is not locked.
        ImmutableSet<Locomotive4> found = getTrainBlockStore().findAll(item.getId());
        Locomotive4 tli = found.isEmpty() ? null : found.first();
        return tli == null || !tli.isLocked() ? null : tli;
    }

    @Override
    public void onDisconnect() {
        commandSender.resume();
        setTrackPowerOn();
    }

    @Override
    public void onFinish() {
        commandSender.pause();
        setTrackPowerOff();
    }

    @Override
    public void onOutput(int value, boolean isOutput, boolean ascending) {
        // The value's low byte is ORed with 0x1c00 and split at bit 7. The state word adds 2 for
        // ascending and 4 for output. Example: lowByte 5 with an ascending output gives words
        // 0x38, 0x05 and 6.
        int word = BlockLinker.lowByte(value) | 0x1c00;
        int state = ascending ? 2 : 0;
        if (isOutput) {
            state |= 4;
        }
        commandSender.queueRequest(word >>> 7, word & 0x7f, state);
    }

    @Override
    public void checkFeedbackModule(int value) {
        ItemSource mi = getModuleAt(value);
        int address = mi.getOffset();
        // The mask bit comes from the module's first address as (offset − 1) >>> 7, so offsets
        // 1–128 test bit 0 and 129–256 test bit 1. When the bit is set, each slot from offset to
        // offset + slotCount − 1 gets a clear-feedback command.
        if (isAnalogMaskSet((address - 1) >>> 7)) {
            int size = mi.getSlotCount();
            for (int i = 0; i < size; i++) {
                sendClearFeedback(address + i);
            }
        }
    }

    private boolean isAnalog(RouteView item) {
        return item.getAddressInfo().protocol().isAnalog();
    }

    /**
     * Dispatches an event message received from the station.
     *
     * @param message incoming message
     */
    void handleEvent(Om32Message3 message) {
        int size = message.getSize2();
        // Messages with fewer than two parameters carry no event code and are dropped with a
        // warning.
        if (size < 2) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning("Event message too short " + size);
            }
            return;
        }
        // Codes 0 and 1 go to the subsystem and system-control handlers, and any code with bit
        // 0x40 set is an output event. The rest are sorted by their 0x70 group and logged unless
        // an exact code matches. Example: 0x31 has group 48 and 0x31 >>> 3 = 6, so it is a block
        // alarm. 0x22 has group 32 and 0x22 >>> 1 = 17, so it is an analog speed event.
        int code = message.getParameter(0);
        if (code == 0) {
            handleSubsystemEvent(message);
        } else if (code == 1) {
            handleSystemControlEvent(message);
        } else if ((code & 0x40) != 0) {
            handleOutputEvent(message.getWordParameter(0));
        } else {
            String prefix;
            // Since 0, 1 and every code with bit 0x40 were handled above, this branch only sees
            // codes 2 to 7.
            if ((code & 0x78) == 0) {
                prefix = "Car event: ";
            } else {
                int group = code & 0x70;
                if (group == 48) {
                    if (code >>> 3 == 6) {
                        handleBlockAlarmEvent(message.getWordParameter(0));
                        return;
                    }
                    prefix = "Other block event: ";
                } else if (group == 32) {
                    if (code >>> 1 == 17) {
                        handleAnalogSpeedEvent(message);
                        return;
                    }
                    prefix = "Other loc event: ";
                } else if (group == 16) {
                    // Codes 0x10 to 0x17 satisfy code >>> 3 == 2 and carry accessory states.
                    if (code >>> 3 == 2) {
                        handleAccessoryEvent(message.getWordParameter(0));
                        return;
                    }
                    prefix = "Other output event: ";
                } else {
                    prefix = "Unknown event: ";
                }
            }
            LOG.info(prefix + message);
        }
    }

    private void handleOperationalEvent(int address, Message message) {
        // Data byte 1 equal to 1 marks a feedback event; any other value is only logged at CONFIG
        // level.
        if (message.getSize2() < 2) {
            LOG.warning("Operational event has only one data byte");
        } else if (message.getDataByte(1) == 1) {
            handleFeedbackEvent(address, message);
        } else if (LOG.isLoggable(Level.CONFIG)) {
            LOG.config("Event: " + message);
        }
    }

    private void handleSystemEvent(int address, Message message) {
        // Data byte 0 selects the kind: 0 is an operational event, 0x70 a system response, and
        // anything else is only logged.
        int eventCode = message.getDataByte(0);
        switch (eventCode) {
            case 0: // operational
                handleOperationalEvent(address, message);
                break;
            case 0x70:
                handleSystemResponse(address, message);
                break;
            default:
                if (LOG.isLoggable(Level.CONFIG)) {
                    LOG.config("OC32 Config: " + message);
                }
                break;
        }
    }

    /**
     * Handles subsystem events.
     *
     * @param message subsystem message
     */
    private void handleSubsystemEvent(Om32Message3 message) {
        // Parameter 1 packs the source: bits 5 and up pick the kind and the low five bits the
        // subsystem id. Example: 0x65 gives kind 3 and id 5, and goes to handleSystemEvent with
        // address 5.
        int sourceCode = message.getParameter(1);
        int subsystemId = sourceCode & 0x1f;
        switch (sourceCode >> 5) {
            case 1:
                if (LOG.isLoggable(Level.CONFIG)) {
                    LOG.config("TM44 event: " + message);
                }
                break;
            case 2:
                handlePmEvent(message.toPm32Message());
                break;
            case 3:
                handleSystemEvent(subsystemId, message.toMessage());
                break;
            default:
                if (LOG.isLoggable(Level.CONFIG)) {
                    LOG.config("Unknown sub-system event: " + message);
                }
                break;
        }
    }

    private void handleAnalogSpeedEvent(Om32Message3 message) {
        if (message.getSize2() < 3) {
            LOG.warning("Wrong loc message: " + message);
        }
        // The block number is the low byte of word parameter 0 and is looked up one-based, so 0
        // means block 1. The step is the low six bits of parameter 2, 0–63.
        int memAddress = message.getWordParameter(0) & 0xff;
        int step = message.getParameter(2) & 0x3f;
        // Every block at that number is visited. Only an active train whose loco info is analog
        // takes the step; a digital loco only produces a warning.
        for (Locomotive4 bi : getTrainBlocksAt(memAddress + 1)) {
            RollingStock actItem = bi.getSequence().getActiveId();
            if (actItem != null) {
                Train wi = LocoUtils.getLocoInfo(actItem);
                if (wi != null) {
                    if (isAnalog(wi)) {
                        setEntityAttribute(wi, step);
                    } else if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning("Analog speed notification (" + step + ") for digital loc :" + wi.getName());
                    }
                }
            }
        }
    }

    private void handleBlockAlarmEvent(int value) {
        // The low byte is the zero-based block number and bit 8 the alarm flag. Example: 0x105
        // sets every block at number 6 to ALARM, and 0x005 sets them back to ON.
        int number = value & 0xff;
        boolean alarm = (value & 0x100) != 0;
        for (Locomotive4 block : getTrainBlocksAt(number + 1)) {
            block.setStatus(alarm ? BoosterState.ALARM : BoosterState.ON);
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("Block '" + block.getName() + "' alarm status=" + alarm);
            }
        }
    }

    private void handleAccessoryEvent(int value) {
        // The low nine bits give the zero-based accessory number and bit 9 the state. Example:
        // 0x205 means accessory 6 RED, and 0x005 means accessory 6 GREEN.
        int number = (value & 0x1ff) + 1;
        AccessoryState3 state = (value & 0x200) != 0 ? AccessoryState3.RED : AccessoryState3.GREEN;
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Accessory " + number + " -> " + state);
        }
        if (!passive) {
            // Walks every attachment node for that number and state. A block's createNode result
            // is applied only when it is not NO and canEnter reports false for it.
            for (ChainNode tn = findAttachment(number, state); tn != null; tn = (RouteList) tn.getNext()) {
                Block b = (Block) tn.getItem();
                ObjectType ss = b.createNode(number, state, false);
                if (ss != AccessoryState6.NO && !b.canEnter(ss)) {
                    applyAttachment(b, ss);
                }
            }
        }
    }

    private void handleOutputEvent(int value) {
        // Bits 0–10 give the zero-based route number and bit 11 the active flag. Example: 0x805
        // activates route 6, and 0x005 deactivates it.
        setRouteActive((value & 0x7ff) + 1, (value & 0x800) != 0);
    }

    /**
     * Handles configuration info event and logs the CV value.
     *
     * @param message configuration info message
     */
    private void handleConfigInfo(Om32Message3 message) {
        if (message.getSize2() < 4) {
            LOG.warning("Wrong config info message: " + message);
        }
        int config = message.getParameter(1);
        int byte1 = message.getParameter(2);
        int byte2 = message.getParameter(3);
        // Bit 0 of parameter 1 adds the (P) mark. The logged value puts parameter 3's low nibble
        // above parameter 2's low nibble. Example: 0x3A and 0x05 give 0x5A.
        int programBit = (config & 1) == 0 ? 0 : 1;
        int key = (byte1 >>> 4) | ((byte2 >>> 1));
        int value = ((byte2 & 15) << 4) | (byte1 & 15);
        StringBuilder sb = new StringBuilder();
        sb.append("CV ").append(key).append(" = ");
        ByteCodec.appendBinary(sb, value, 8);
        if (programBit != 0) {
            sb.append(" (P)");
        }
        LOG.config(sb.toString());
    }

    /**
     * Handles hardware info event.
     *
     * @param msg incoming message
     */
    private void handleHardwareInfo(Om32Message3 msg) {
        if (msg.getSize2() < 5) {
            LOG.warning("Wrong hardware info message: " + msg);
        }
        int type = msg.getParameter(2);
        int major = msg.getParameter(3);
        int minor = msg.getParameter(4);
        hardwareInfo = VersionInfo.ofSimple(moduleTypeName(type),
                Version.of(major >>> 3, major & 7, minor >>> 3, minor & 7));
        // Republishes unconditionally, because the other update paths wait until hardwareInfo is
        // set.
        updateSubdevices();
    }

    /**
     * Handles subsystem info and registers the reported module.
     *
     * @param msg incoming message
     */
    private void handleSubsystemInfo(Om32Message3 msg) {
        if (msg.getSize2() < 6) {
            LOG.warning("Wrong subsystem info message: " + msg);
        }
        int info = msg.getParameter(3);
        // Only reports with bit 3 of the info parameter set are registered; other reports are
        // ignored without logging.
        boolean master = (info & 8) != 0;
        if (master) {
            int address = msg.getParameter(2);
            // Parameter 2 holds the module kind in bits 5 and up and the device number in the low
            // five bits; the low three bits of info refine the type.
            int module = address >> 5;
            int device = address & 31;
            int major = msg.getParameter(4);
            int minor = msg.getParameter(5);
            int v1 = major >> 3;
            int v2 = major & 7;
            int v3 = minor >> 3;
            int v4 = minor & 7;
            ModuleType md = ModuleType.typeOf(module, info & 7);
            Version ver = Version.of(v1, v2, v3, v4);
            int moduleNumber = device;
            // Types whose isTm44() holds use two numbers per device: the device is doubled and
            // kind 0 adds one. Example: device 3 gives 7 for kind 0 (logged as 3.1) and 6
            // otherwise (logged as 3.0).
            if (md.isTm44()) {
                moduleNumber <<= 1;
                if (module == 0) {
                    moduleNumber++;
                }
            }
            // Each report appends an entry with an empty name; a later module-ID response can
            // rename entries whose type reports isOc32().
            subdevices.add(new ModuleAddress(md, ver, moduleNumber, ""));
            if (LOG.isLoggable(Level.CONFIG)) {
                String mod = md.isTm44()
                        ? (device + (module == 0 ? ".1" : ".0"))
                        : Integer.toString(device);
                LOG.config(md + " (" + mod + "), v" + v1 + '.' + v2 + '.' + v3 + '.' + v4);
            }
            // Before hardware info arrives, reports are only collected; handleHardwareInfo
            // publishes them later.
            if (hardwareInfo != null) {
                updateSubdevices();
            }
        }
    }

    private String moduleTypeName(int type) {
        // Codes other than 1, 2, 3 and 10 give "???".
        switch (type) {
            case 1:
                return "RM-H";
            case 2:
                return "RM-U";
            case 3:
                return "RM-C";
            case 10:
                return "UCCI";
            default:
                return "???";
        }
    }

    private void handleSystemControlEvent(Om32Message3 event) {
        // Parameter 1 selects the report kind; 14 and 15 both go to the config handler, and
        // unmatched kinds are logged at INFO level.
        switch (event.getParameter(1)) {
            case 2:
                handleVersionInfo(event);
                break;
            case 3:
                handleSystemInfo(event);
                break;
            case 10:
                handleHardwareInfo(event);
                break;
            case 14: // E
            case 15: // F
                handleConfigInfo(event);
                break;
            case 11: // B
                handleSubsystemInfo(event);
                break;
            default:
                LOG.info("System control event: " + event);
                break;
        }
    }

    /**
     * Handles system info. The high nibble of the second parameter is the info code.
     *
     * @param msg incoming message
     */
    private void handleSystemInfo(Om32Message3 msg) {
        if (msg.getSize2() < 3) {
            LOG.warning("Wrong system info message: " + msg);
        }
        // The high nibble of parameter 2 picks the report, and its low nibble can carry data, as
        // for code 0. Codes 2, 3, 4 and 6 read a mask from parameter 2 onward, but only code 2
        // stores it, in analogMask. Codes 5 and 7 and above do nothing.
        int infoCode = msg.getParameter(2);
        int code = infoCode >>> 4;
        switch (code) {
            case 0:
                LOG.config(ByteCodec.binaryString(infoCode & 0xf, 4, "Switches="));
                break;
            case 1:
                int channelCount = msg.getParameter(3);
                LOG.config("Capacity=" + channelCount);
                break;
            case 2:
                analogMask = decodeNibbles(msg, 2);
                LOG.config(ByteCodec.binaryString(analogMask, 16, "TM-H mask(" + code + ")="));
                break;
            case 3:
            case 4:
                int mask = decodeNibbles(msg, 2);
                LOG.config(ByteCodec.binaryString(mask, 16, "TM-H mask(" + code + ")="));
                break;
            case 6:
                int dacMask = decodeNibbles(msg, 2);
                LOG.config(ByteCodec.binaryString(dacMask, 8, "PM-32 mask="));
                break;
        }
    }

    /**
     * Handles the protocol version and requests the module information it supports.
     *
     * @param msg incoming message
     */
    private void handleVersionInfo(Om32Message3 msg) {
        if (msg.getSize2() < 4) {
            LOG.warning("Wrong version info message: " + msg);
        }
        int major = msg.getParameter(2);
        int minor = msg.getParameter(3);
        // Same packing as the hardware version. Example: major 0x19 and minor 0x09 give 3.1.1.1.
        protocolVersion = Version.of(major >>> 3, major & 7, minor >>> 3, minor & 7);
        // Must run after the assignment above, because isProtocolAtLeast reads protocolVersion.
        hasExtendedAddressing = isProtocolAtLeast(3, 1, 2);
        // Publishes a device description that now includes the software version, before any module
        // requests go out.
        sendDeviceData(buildDeviceDescription());
        if (LOG.isLoggable(Level.CONFIG)) {
            LOG.config("Protocol version=" + protocolVersion);
        }
        // From protocol 3.1.1 every subsystem is queried; older protocols only get the
        // sensor-state requests.
        if (isProtocolAtLeast(3, 1, 1)) {
            requestSubsystemInfo();
        } else {
            requestSensorStates();
        }
    }

    private int decodeNibbles(Om32Message3 msg, int position) {
        int mask = 0;
        // Takes the low nibble of each parameter from position to the last, with the last one in
        // the highest nibble. Example: parameters 2–4 holding 0x21, 0x05 and 0x0C give 0xC51. When
        // size is not above position, the loop does not run and the mask is 0.
        for (int i = msg.getSize2() - position - 1; i >= 0; i--) {
            mask <<= 4;
            mask |= (msg.getParameter(position + i) & 15);
        }
        return mask;
    }

    /**
     * Send prepared version request.
     */
    public void sendNetworkStart() {
        commandSender.queueRequest(1, 2);
        // Sleeps the calling thread after queueing, so the following steps in initializeStation
        // start only after that pause.
        Sleeper.sleepMillis(VERSION_DELAY_MS);
    }

    public void sendIdleStatus() {
        commandSender.queueRequest(1, 0);
    }

    public boolean isAnalogMaskSet(int bit) {
        // Java uses only the low five bits of an int shift count, so bit 32 tests bit 0 again.
        return (1 << bit & analogMask) != 0;
    }

    protected boolean isProtocolAtLeast(int major, int minor, int service) {
        // Reads the volatile field once, so the null check and the comparison see the same
        // version.
        Version pv = protocolVersion;
        return pv != null && pv.isAtLeastWithPatch(major, minor, service);
    }

    /**
     * Sends speed, direction and functions of a vehicle in the block.
     *
     * @param vehicle vehicle to send
     * @param side side of the train in the block
     * @param adr block number
     * @param reversed whether the block is reversed
     */
    public void sendVehicleState(RouteView vehicle, TrackSide side, int adr, boolean reversed) {
        AddressInfo decoder = vehicle.getAddressInfo();
        boolean analog = decoder.protocol().isAnalog();
        // Polarity has three values. With legacyPolarity it is the direction for analog vehicles
        // and true for digital ones. Otherwise digital vehicles get null, meaning no polarity is
        // sent. Analog vehicles use the side rule: isPrev() when reversed and invertPolarity
        // agree, isNext() when exactly one is true.
        Boolean polarity;
        if (legacyPolarity) {
            polarity = analog ? vehicle.getDirection().isForward() : true;
        } else if (!analog) {
            polarity = null;
        } else {
            polarity = reversed ^ invertPolarity ? side.isNext() : side.isPrev();
        }
        if (analog) {
            // Speed is sent only for Train instances, but the light state is sent for any analog
            // vehicle whose pin table has a "light" entry.
            if (vehicle instanceof Train) {
                sendAnalogLoc((Train) vehicle, adr, vehicle.getSpeedStep(), polarity);
            }
            int light = lightFunctionIndex(vehicle.getPinTable());
            if (light >= 0) {
                sendLocState(adr, vehicle.getFunctions().get(light));
            }
        } else {
            int digits = vehicle.getAddress();
            // Digital vehicles outside the decoder's address range get nothing. Otherwise speed
            // goes first, then the changed function groups, using flag 0, which makes function 0
            // part of the first group.
            if (isAddressInRange(decoder, digits)) {
                int speed = vehicle.getSpeedStep();
                Direction direction = vehicle.getDirection();
                SpeedSteps steps = SpeedSteps.ofLoc(vehicle);
                sendDigitalSpeed(adr, digits, decoder, speed, direction, polarity);
                syncFunctionStates(adr, digits, steps, 0);
            }
        }
    }

    @Override
    public void setSwitch(Block block, ObjectType state, int delay) throws IOException {
        // Signal-source blocks given an AccessoryState go through the feedback router with their
        // delay; everything else takes the send path.
        if (block instanceof SignalSource && state instanceof AccessoryState) {
            feedbackRouter.route((SignalSource) block, (AccessoryState) state, delay);
        } else {
            send(block, state, delay);
        }
    }

    @Override
    public void send(Block block, ObjectType state, int delay) throws IOException {
        AccessoryOutputType type = block.getStateObject();
        // Handled here only when the block has an output type and is owned by this player or
        // already has a switch state; otherwise the base class setSwitch takes it.
        if (!type.isNone() && (isOwnedByPlayer(block) || block.getSwitchState() != null)) {
            // RMH outputs go through RouteSetter. Aspect types go to the dispatcher, and because
            // of the && order, linked blocks are updated only when dispatch returns true and the
            // block has ADDR_DUPLICATE.
            if (type == AccessoryOutputType.RMH) {
                RouteSetter.update(block, state, delay, getAttachmentStore(), this);
            } else if (type.isAspectType() && accessoryController.dispatch(block, state, delay)
                    && block.hasFlag(DecoderOptions.ADDR_DUPLICATE)) {
                propagateToLinked(block, state);
            }
        } else {
            super.setSwitch(block, state, delay);
        }
    }

    @Override
    public void onComplete(Block block, ObjectType state) throws IOException {
        // Same split as send with zero delay, but it only needs an existing switch state, not
        // ownership, and never updates linked blocks.
        AccessoryOutputType type = block.getStateObject();
        if (block.getSwitchState() != null && !type.isNone()) {
            if (type == AccessoryOutputType.RMH) {
                RouteSetter.update(block, state, 0, getAttachmentStore(), this);
            } else if (type.isAspectType()) {
                accessoryController.dispatch(block, state, 0);
            }
        } else {
            super.onComplete(block, state);
        }
    }

    @Override
    public void setVehicleFunctions(RouteView ds, FunctionSet functions) throws IOException {
        // TrackPiece2 vehicles are addressed through their own address chain; other vehicles are
        // wrapped in SpeedSteps for the base class command path.
        if (ds instanceof TrackPiece2) {
            sendFunctionStates((TrackPiece2) ds, functions);
        } else {
            sendCommand(SpeedSteps.ofTable(ds, functions));
        }
    }

    /**
     * Sends speed and direction of a vehicle.
     */
    @Override
    public void onSend(RouteView ds, int speed,
            Direction dr) {
        // For TrackPiece2 a speed of -1 reaches sendSpeed, which queues the emergency-stop form.
        if (ds instanceof TrackPiece2) {
            sendSpeed((TrackPiece2) ds, speed);
        } else {
            processLocoCommand(LocoSpeedInfo.ofDirection(ds, speed, dr));
        }
    }

    /**
     * Sends a direction change of a vehicle.
     *
     * @param ds vehicle
     * @param dr direction
     */
    @Override
    public void onStateChange(RouteView ds, Direction dr) {
        // Direction-only changes are ignored for TrackPiece2 vehicles.
        if (!(ds instanceof TrackPiece2)) {
            processLocoCommand(LocoSpeedInfo.ofDirectionOnly(ds, dr));
        }
    }

    @Override
    public void onLevel(int address, int ackAddress, boolean ack, boolean success) {
        // The first word pair comes from the low byte of ackAddress with 0x1d00. The level word is
        // the low byte of address plus 256 for success and 512 for ack, split at bit 7. Example:
        // address 3 with success and ack gives 0x303, sent as 6 and 3.
        int msg = 0x1d00 | BlockLinker.lowByte(ackAddress);
        int level = BlockLinker.lowByte(address);
        if (success) {
            level |= 256;
        }
        if (ack) {
            level |= 512;
        }
        commandSender.queueRequest(msg >>> 7, msg & 0x7f, level >>> 7, level & 0x7f);
    }

    public void setFlashPeriod(int period) {
        // Negative periods are logged and nothing is queued.
        if (period < 0) {
            LOG.warning("Illegal flash period " + period);
            return;
        }
        commandSender.queueRequest(1, 4, period);
    }

    @Override
    protected void initializeStation() throws IOException {
        // Stale input is flushed before the idle and version requests. requestBlockStates walks
        // the registry as it stands at this point, so modules reported later are not queried here.
        commandSender.flushInput();
        sendIdleStatus();
        sendNetworkStart();
        requestBlockStates();
        resetSystem();
        setHfiLevel(hfiLevel);
        setFlashPeriod(flashPeriod);
        // Existing links are cleared first. Both listeners are registered before the current
        // trains are linked from a store snapshot, so changes made after registration still reach
        // the linker.
        if (hasVehicles()) {
            blockMap.unlinkAll(getTrainBlockList());
            getSignalStore().addListener(trackListener);
            getTrainBlockStore().addListener(eventListener);
            blockMap.linkTrains(getSignalStore().getSnapshot());
        }
    }

    @Override
    protected void beforeClose() throws IOException {
        // Removes the listeners under the same hasVehicles condition that added them.
        if (hasVehicles()) {
            getTrainBlockStore().removeListener(eventListener);
            getSignalStore().removeListener(trackListener);
        }
        super.beforeClose();
    }

    @Override
    protected final boolean usesHalfSpeedSteps(RouteView vehicle) {
        return false;
    }

    @Override
    protected boolean writeFunctions(SpeedSteps steps, int digits, int flag) {
        RouteView vehicle = steps.getLoc();
        // Only vehicles that know their train can be placed in a block; other vehicles fail with
        // false.
        if (!(vehicle instanceof TrainBlockContext)) {
            return false;
        }
        RollingStock stock = ((TrainBlockContext) vehicle).getTrain();
        if (stock == null) {
            LOG.fine("No train attached to vehicle");
            return false;
        }
        // The block lookup and the send share the lock on blockMap, like writeSpeedSteps. An unwired
        // block counts as done (true), while a missing block or block number fails (false).
        synchronized (blockMap) {
            Locomotive4 block = blockMap.findTrainBlock(stock);
            if (block == null) {
                LOG.fine("No block attached to vehicle");
                return false;
            }
            if (!block.isElectrified()) {
                LOG.fine("Block not wired");
                return true;
            }
            int number = BlockLinker.blockNumber(block);
            if (number < 0) {
                LOG.warning("Unknown block number");
                return false;
            }
            // The fallback table is the last state sent. An analog vehicle has only its light
            // function, sent when its new state differs from that table; everything else on an
            // analog vehicle counts as done.
            FunctionSet previous = steps.getFallbackTable();
            if (isAnalog(vehicle)) {
                int light = lightFunctionIndex(vehicle.getPinTable());
                if (light >= 0) {
                    boolean on = steps.isStepValid(light);
                    if (on != previous.get(light)) {
                        sendLocState(number, on);
                        return true;
                    }
                }
                LOG.fine("No functions for analog vehicle, verified immediately.");
                return true;
            }
            // Digital vehicles send only the groups that changed, and return false when no group
            // differed.
            return syncFunctionStates(number, digits, steps, flag);
        }
    }

    @Override
    protected boolean writeSpeedStep(LocoSpeedInfo info, int speed) throws IOException {
        return writeConvertedSpeed(info, speed);
    }

    @Override
    protected boolean writeSpeedSteps(LocoSpeedInfo info, int speed) {
        RouteView vehicle = info.getLoc();
        if (!(vehicle instanceof TrainBlockContext)) {
            return false;
        }
        RollingStock stock = ((TrainBlockContext) vehicle).getTrain();
        if (stock == null) {
            LOG.fine("No train attached to vehicle");
            return false;
        }
        // Same lock, lookup and outcomes as writeFunctions: an unwired block counts as done, and a
        // missing block or block number fails.
        synchronized (blockMap) {
            Locomotive4 block = blockMap.findTrainBlock(stock);
            if (block == null) {
                LOG.fine("No block attached to vehicle");
                return false;
            }
            if (!block.isElectrified()) {
                LOG.fine("Block not wired");
                return true;
            }
            int number = BlockLinker.blockNumber(block);
            if (number < 0) {
                LOG.warning("Unknown block number");
                return false;
            }
            AddressInfo decoder = vehicle.getAddressInfo();
            boolean analog = decoder.protocol().isAnalog();
            // Polarity stays null for digital vehicles without legacyPolarity, and for analog
            // vehicles whose train is missing from the block sequence or whose side is not
            // directional.
            Boolean polarity = null;
            if (legacyPolarity) {
                polarity = analog ? vehicle.getDirection().isForward() : true;
            } else if (analog) {
                TrainAssignment assignment = block.getSequence().findTrain(stock);
                if (assignment != null) {
                    TrackSide side = assignment.getDirection();
                    if (side.isDirectional()) {
                        // Unlike sendVehicleState, which gets reversed as a parameter, the
                        // inversion here is read from the block itself.
                        boolean reversed = block.getPolarity().isInverted() ^ invertPolarity;
                        // Same rule as sendVehicleState, except that the side flips for a forward
                        // speed request.
                        if (info.isForward()) {
                            side = side.opposite();
                        }
                        polarity = reversed ? side.isNext() : side.isPrev();
                    }
                }
            }
            if (analog) {
                // Analog vehicles that are not Train instances fail with false, where
                // sendVehicleState skips them.
                if (!(vehicle instanceof Train)) {
                    return false;
                }
                sendAnalogLoc((Train) vehicle, number, speed, polarity);
            } else {
                // A stopped request is sent as step -1, which sendDigitalSpeed turns into 127 in
                // the extended form, 31 with extended addressing otherwise, and 0 without it.
                sendDigitalSpeed(number, info.getAddress(), decoder, info.isStopped() ? -1 : speed,
                        info.getDirection(), polarity);
            }
            return true;
        }
    }

    @Override
    protected void initializeDevices() {
        requestSubdeviceInfo();
    }

    /**
     * Sends the current function states of a vehicle.
     */
    @Override
    public void initVehicle(RouteView ds) throws IOException {
        if (ds instanceof TrackPiece2) {
            sendFunctionStates((TrackPiece2) ds, ds.getFunctions());
        } else {
            sendCommand(SpeedSteps.ofLoc(ds));
        }
    }

    @Override
    public void onSelect(RouteView ds, int capacity) {
        if (ds instanceof TrackPiece2) {
            sendSpeed((TrackPiece2) ds, capacity);
        } else {
            processLocoCommand(LocoSpeedInfo.of(ds, capacity));
        }
    }

    @Override
    public void onEnable(RouteView ds, int functions, boolean sound) throws IOException {
        if (ds instanceof TrackPiece2) {
            // For TrackPiece2 the changed function set is built here and sent whole through the
            // address chain.
            FunctionSet state = ds.getFunctions()
                    .set(functions, sound);
            sendFunctionStates((TrackPiece2) ds, state);
        } else {
            sendCommand(SpeedSteps.of(ds, functions, sound));
        }
    }

    @Override
    public void requestVehicleState(RouteView ds) {
    }

    @Override
    public void requestAccessoryState(Block block) {
    }

    /**
     * Handles a feedback event of a module.
     *
     * @param mid module ID
     * @param msg message to handle
     */
    private void handleFeedbackEvent(int mid, Message msg) {
        if (msg.getSize2() < 4) {
            LOG.warning("Aspect event has not enought bytes");
            return;
        }
        int pin = msg.getDataByte(2);
        int aspect = msg.getDataByte(3);
        // Module id and pin form one address, offset by 2049. Example: module 2, pin 5 gives 256 +
        // 5 + 2049 = 2310.
        int address = (mid << 7) + pin + 2049;
        ChainNode2 list = null;
        FeedbackModuleManager sm = getSlotsForPlayer();
        if (sm != null) {
            list = sm.getFeedbackAt(address);
        }
        // With no slot manager, or no feedback list at the address, the address is treated as a
        // route that is active for any non-zero aspect.
        if (list == null) {
            setRouteActive(address, aspect != 0);
        } else {
            do {
                // Every signal in the chain is updated. For direct types, or aspects other than
                // 127, only the aspect value is applied.
                Signal3 atn = list.getItem();
                FeedbackType dat = atn.getStatus();
                TimedValue tearg;
                // aspect 127: switch on first, then apply the delayed value
                if ((!dat.isDirect()) && (aspect == 127)) {
                    TimedValue teon = TimedValue.ofState(true);
                    setLocationConfig(atn, teon);
                    // The on-state was applied just above; it is applied again below carrying the
                    // primary on delay.
                    tearg = teon.withDelay(atn.getPrimary().getOn());
                } else {
                    tearg = TimedValue.ofAspect(aspect);
                }
                setLocationConfig(atn, tearg);
                list = list.getNext();
            } while (list != null);
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Feedback event for module " + mid + " on pin " + pin + " with aspect " + aspect);
        }
    }

    /**
     * Handles a system response; code 10 carries the module ID text.
     *
     * @param mid module ID
     * @param message incoming message
     */
    private void handleSystemResponse(int mid, Message message) {
        if (message.getSize2() < 2) {
            LOG.warning("System response has only one data byte");
            return;
        }
        // Only code 10 is acted on. Its text, read from data byte 2, renames the isOc32() registry
        // entry whose address equals the module id. The list is republished only if a name changed
        // and hardware info is known.
        int code = message.getDataByte(1);
        switch (code) {
            case 10:
                String text = message.getString(2, 0);
                if (subdevices.updateSubdevice(text, (na) -> na.type().isOc32() && na.address() == mid)
                        && hardwareInfo != null) {
                    updateSubdevices();
                }
                if (LOG.isLoggable(Level.CONFIG)) {
                    LOG.config("ID of module " + mid + " is " + text);
                }
                break;
        }
    }

    /**
     * Handles PM32 event.
     *
     * @param pe incoming message
     */
    private void handlePmEvent(Pm32Message pe) {
        if (LOG.isLoggable(Level.CONFIG)) {
            LOG.config("PM32 event: " + pe);
        }
    }

    /**
     * Sends speed and direction to a digital locomotive in the block.
     */
    private void sendDigitalSpeed(int adr, int digits, AddressInfo ai, int step, Direction dr, Boolean polarity) {
        // The block number is reduced to its low byte before flag bits such as 0x100 are added.
        adr = BlockLinker.lowByte(adr);
        int steps = ai.number();
        // Decoders with 31 or more steps use the extended form when the protocol allows it: the
        // step is capped at 126, a negative step becomes 127, and bit 7 marks forward. Example:
        // step 200 forward gives 126 | 128 = 254.
        if (steps >= 31 && hasExtendedAddressing) {
            int st = 0;
            if (step > 0) {
                st = step < 126 ? step : 126;
            } else if (step < 0) {
                st = 127;
            }
            sendExtendedFunction(adr, dr.isForward() ? st | 128 : st, digits);
        } else {
            int steps5 = 0;
            if (step > 0) {
                // Otherwise a five-bit value is used. Decoders under 31 steps pass the step as is,
                // and larger ones scale it to 28. Example: 128 steps at step 64 gives 64 * 28 /
                // 128 = 14. Bit 5 marks forward.
                steps5 = steps < 31 ? step : ((step * 28 / steps) & 31);
            } else if (step < 0 && hasExtendedAddressing) {
                steps5 = 31;
            }
            if (dr.isForward()) {
                steps5 |= 32;
            }
            // Without a polarity, bit 6 is always set. With one, the address gets 0x100 and bit 6
            // carries the polarity.
            if (polarity == null) {
                sendSimpleFunction(adr, steps5 | 0x40, digits);
            } else {
                sendSimpleFunction(adr | 0x100, polarity ? (steps5 | 0x40) : steps5, digits);
            }
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Digital address=" + digits + ", step=" + step + ", polarity=" + polarity);
        }
    }

    /**
     * Sends the light state of an analog loc.
     *
     * @param adr block number
     * @param st light state
     */
    private void sendLocState(int adr, boolean st) {
        int msg0 = BlockLinker.lowByte(adr) | 0x1000;
        // The light state is bit 4 of the third word: 0x10 for on, 0 for off.
        int msg2 = st ? 0x10 : 0;
        commandSender.queueRequest(msg0 >>> 7, msg0 & 0x7f, msg2);
    }

    /**
     * Sends speed and polarity of an analog loc.
     *
     * @param pck locomotive instance
     * @param adr block number
     * @param value speed step
     * @param polarity polarity, or {@code null} if not known
     */
    private void sendAnalogLoc(Train pck, int adr, int value, Boolean polarity) {
        int abs = BlockLinker.lowByte(adr);
        int msg0 = abs;
        // The speed fills the low six bits. Without a polarity the command uses 0x1000 and sets
        // bit 6. With one it uses 0x1100, and bit 6 is the polarity XOR the timetable's inversion.
        int msg2 = value & 0x3f;
        if (polarity == null) {
            msg0 |= 0x1000;
            msg2 |= 0x40;
        } else {
            msg0 |= 0x1100;
            if (polarity ^ pck.getTimetable().isInverted()) {
                msg2 |= 0x40;
            }
        }
        // Starting from standstill (positive step, current speed 0), a limit command with the
        // maximum speed, truncated to int, is queued before the speed command.
        if (value > 0 && pck.getSpeed() == 0) {
            int lim0 = abs | 0x1e00;
            int lim2 = (int) pck.getMaxSpeed();
            commandSender.queueRequest(lim0 >>> 7, lim0 & 0x7f, lim2);
        }
        commandSender.queueRequest(msg0 >>> 7, msg0 & 0x7f, msg2);
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Analog loc='" + pck.getName() + "', step=" + value + ", polarity=" + polarity);
        }
    }

    /**
     * Sends all function states for the address starting from the given address.
     *
     * @param pck locomotive descriptor
     * @param st list of function states
     */
    private void sendFunctionStates(TrackPiece2 pck, FunctionSet st) {
        // Each address in the chain carries eight functions, sent as two four-bit values: the
        // first address gets functions 0–7, the next 8–15, and so on. After queueing,
        // applyEntityEffect records the whole set.
        AddressChain seg = pck.getAddressChain();
        int index = 0;
        while (seg != null) {
            int segAddress = seg.getAddress();
            int byte0 = (int) st.extractBits(index, 4);
            int byte1 = (int) st.extractBits(index + 4, 4);
            commandSender.queueRequest(7, segAddress >>> 7, segAddress & 0x7f,
                    byte0, byte1);
            seg = seg.getNext();
            index += Byte.SIZE;
        }
        applyEntityEffect(pck, st);
    }

    /**
     * Sends the function groups that differ from the previously sent table.
     *
     * @return {@code true} if a command was sent
     */
    private boolean syncFunctionStates(int address, int digits, SpeedSteps st, int flag) {
        // Compares the last sent table (fallback) with the new one group by group and sends only
        // the groups that differ; identical tables return false before anything is sent.
        final int steps = 4;
        FunctionSet buffered = st.getFallbackTable();
        if (buffered.equals(st.getTable())) {
            return false;
        }
        boolean sent = false;
        int absAddress = BlockLinker.lowByte(address);
        int msg1 = 5;
        // With flag 0, the first group covers functions 0–4: bits 1–4 are sent with function 0 as
        // 0x10, and the next group starts at 5. With a non-zero flag, the first group is four
        // functions from flag and the next starts at flag + 4.
        if (flag == 0) {
            if (buffered.extractBits(0, 5) != st.getSpeedValue(0,5)) {
                int b14 = st.getSpeedValue(1, 4);
                sendSimpleFunction(absAddress, st.isStepValid(0) ? (b14 | 0x10) : b14, digits);
                sent = true;
            }
        } else {
            int b0 = st.getSpeedValue(flag, 4);
            if (buffered.extractBits(flag, 4) != b0) {
                sendSimpleFunction(absAddress, b0, digits);
                sent = true;
            }
            msg1 = flag + steps;
        }
        // Two four-function groups follow, tagged 0x30 and 0x20; with flag 0 they are functions
        // 5–8 and 9–12.
        int b1 = st.getSpeedValue(msg1, steps);
        if (buffered.extractBits(msg1, steps) != b1) {
            sendSimpleFunction(absAddress, b1 | 0x30, digits);
            sent = true;
        }
        msg1 += steps;
        int b2 = st.getSpeedValue(msg1, steps);
        if (buffered.extractBits(msg1, steps) != b2) {
            sendSimpleFunction(absAddress, b2 | 0x20, digits);
            sent = true;
        }
        msg1 += steps;
        // Extended addressing adds two eight-function groups tagged 0x200 and 0x300, which are
        // 13–20 and 21–28 when flag is 0.
        if (hasExtendedAddressing) {
            int b10 = st.getSpeedValue(msg1, 2 * steps);
            if (buffered.extractBits(msg1, 2 * steps) != b10) {
                sendExtendedFunction(absAddress, b10 | 0x200, digits);
                sent = true;
            }
            msg1 += 2 * steps;
            b10 = st.getSpeedValue(msg1, 2 * steps);
            if (buffered.extractBits(msg1, 2 * steps) != b10) {
                sendExtendedFunction(absAddress, b10 | 0x300, digits);
                sent = true;
            }
            msg1 += 2 * steps;
            // The remaining functions go one per command: up to 127 in the short form (0x1400 off,
            // 0x1500 on), and above that in the wide form (0xb0000 off, 0xb8000 on). The
            // maxShort++ below starts the second loop right after the first.
            if (hasLongAddresses) {
                int maxState = st.getMaxStep();
                int maxShort = Math.min(maxState, 127);
                for (int i = msg1; i <= maxShort; i++) {
                    boolean state = st.isStepValid(i);
                    if (buffered.get(i) != state) {
                        sendExtendedFunction(absAddress, i | (state ? 0x1500 : 0x1400), digits);
                        sent = true;
                    }
                }
                maxShort++;
                for (int i = maxShort; i <= maxState; i++) {
                    boolean state = st.isStepValid(i);
                    if (buffered.get(i) != state) {
                        sendWideExtendedFunction(absAddress, i | (state ? 0xb8000 : 0xb0000), digits);
                        sent = true;
                    }
                }
            }
        }
        return sent;
    }

    /**
     * Sends speed to the locomotive.
     *
     * @param ps locomotive descriptor
     * @param speed speed to set, -1 for emergency stop
     */
    private void sendSpeed(TrackPiece2 ps, int speed) {
        int adr = ps.getAddress();
        // Addresses outside 1–4095 are ignored entirely, including the setEntityValue update.
        if (isValidAddress(adr)) {
            int mov2 = 0x10;
            if (speed == -1) {
                commandSender.queueRequest(6, adr >>> 7, adr & 0x7f, 0x10, 0);
            } else {
                // The step count is 0 when FunctionCatalog.isDirectOn holds, and the vehicle's
                // speed steps otherwise.
                int stepCount = FunctionCatalog.isDirectOn(ps) ? 0 : ps.getSpeedSteps();
                if (speed > 0) {
                    int maxtc = ps.getAddressInfo().number();
                    // Under 16 steps the speed goes in the low nibble. With 16–31 steps, 1 + speed
                    // is halved into the nibble and bit 4 is cleared when 1 + speed is even. With
                    // 32 or more, or speed 0, the value stays 0x10. Example: 28 steps, speed 6
                    // gives 0x13, and speed 5 gives 0x03.
                    if (maxtc < 16) {
                        mov2 = 0x10 | (speed & 15);
                    } else if (maxtc < 32) {
                        int step = 1 + speed;
                        mov2 = 0x10 | ((step >> 1) & 15);
                        if ((step & 1) == 0) {
                            mov2 &= 15;
                        }
                    }
                }
                commandSender.queueRequest(6, adr >>> 7, adr & 0x7f, mov2, stepCount);
            }
            setEntityValue(ps, speed);
        }
    }

    /**
     * Sends "clear feedback" command.
     *
     * @param address block address
     */
    private void sendClearFeedback(int address) {
        int msg0 = 0x3000;
        // Converted to zero-based and kept to eleven bits. Example: address 1 gives 0x3000, sent
        // as 0x60 and 0.
        msg0 |= (address - 1) & 0x7ff;
        commandSender.queueRequest(msg0 >>> 7, msg0 & 0x7f);
    }

    private void sendExtendedFunction(int address, int msg2, int digits) {
        // The address is ORed in without masking, so callers pass it already reduced to its low
        // byte. msg2 is split at bit 7. Example: long address 1000 is sent as 104 and then 7.
        int msg0 = 0x1600;
        msg0 |= address;
        if (digits < shortAddressLimit) {   // short address
            commandSender.queueRequest(msg0 >>> 7, msg0 & 0x7f, msg2 >>> 7, msg2 & 0x7f, digits);
        } else {    // long address
            commandSender.queueRequest(msg0 >>> 7, msg0 & 0x7f, msg2 >>> 7, msg2 & 0x7f, digits & 0x7f, digits >>> 7);
        }
    }

    private void sendWideExtendedFunction(int address, int msg2, int digits) {
        // Like sendExtendedFunction, but msg2 spans three words, sent in the order bits 14–20,
        // bits 0–6, bits 7–13.
        int msg0 = 0x1600;
        msg0 |= address;
        if (digits < shortAddressLimit) {   // short address
            commandSender.queueRequest(msg0 >>> 7, msg0 & 0x7f, msg2 >>> 14 & 0x7f, msg2 & 0x7f,
                    msg2 >>> 7 & 127, digits);
        } else {    // long address
            commandSender.queueRequest(msg0 >>> 7, msg0 & 0x7f, msg2 >>> 14 & 0x7f, msg2 & 0x7f,
                    msg2 >>> 7 & 127, digits & 0x7f, digits >>> 7);
        }
    }

    /**
     * Sends simple function command.
     *
     * @param address block address
     * @param value function value
     * @param digits loc address
     */
    private void sendSimpleFunction(int address, int value, int digits) {
        // The address may already carry 0x100 from sendDigitalSpeed; the word is split at bit 7,
        // and the loc address follows in short or long form.
        int absAddress = address | 0x1400;
        if (digits < shortAddressLimit) {   // short address
            commandSender.queueRequest(absAddress >>> 7, absAddress & 0x7f, value, digits);
        } else {    // long address
            commandSender.queueRequest(absAddress >>> 7, absAddress & 0x7f, value, digits & 0x7f, digits >>> 7);
        }
    }

    /**
     * Sends status request for the block.
     *
     * @param adr block number
     * @param value request value
     */
    private void sendStatusRequest(int adr, int value) {
        int msg0 = BlockLinker.lowByte(adr) | 0x1f00;
        commandSender.queueRequest(msg0 >>> 7, msg0 & 0x7f, value);
    }

    /**
     * Callers treat a negative index as "no light function" and send no light command.
     */
    private int lightFunctionIndex(NamedPinTable tab) {
        return tab.indexOfKey("light");
    }

    private void applyFunctionEvent(TrackSide dir, int adr, boolean st, TrainBlockContext bci) {
        // Only active contexts are resent; st is the block's inversion, passed on as reversed.
        if (bci.isActive()) {
            sendVehicleState(bci, dir, adr, st);
        }
    }

    /**
     * Creates the command for switching an accessory output.
     *
     * @param sp accessory output
     * @param cache switching time
     * @param block accessory
     * @return command to send
     */
    @Override
    protected ChannelAddress buildAccessoryCommand(Address4 sp, int cache, Block block) {
        // The module word holds the zero-based output number in nine bits, 512 for red, and always
        // 2048. The switching time is scaled by 60/1000 with integer division. Example: output 6
        // red with 500 gives 2565 and 30.
        int address = sp.getNumber() - 1;
        int message = address & 511;
        if (sp.getDirection().isRed()) {
            message |= 512;
        }
        message |= 2048;
        int zaText = (cache * 60) / 1000;
        return new ChannelAddress(message, zaText);
    }

    /**
     * Updates subdevice list so the state becomes actual.
     */
    private void updateSubdevices() {
        // Rebuilds the whole accessory list from the registry in registry order, with indexes
        // starting at 1. Entries whose type reports isOc32() also get a route marker.
        ImmutableList<ModuleAddress> source = this.subdevices.getSubdevices();
        int size = source.size();
        ArrayBuilder modules = ArrayBuilder.createWithCapacity(size);
        ArrayBuilder markers = ArrayBuilder.create();
        int index = 1;
        for (ModuleAddress device : source) {
            Address3 sa = Address3.of(index++);
            ModuleType md = device.type();
            int do16 = device.address();
            String address = md.formatAddress(do16);
            String period = device.settings().format(".");
            String name = device.name();
            Map<String, Object> meta = MapFactory.newHashMap(3);
            meta.put("type", md);
            meta.put("address", address);
            meta.put("version", period);
            meta.put("name", name);
            modules.add(Accessory.create(sa, meta));
            if (md.isOc32()) {
                Address3 ma = Oc32Utils.fromIndex(do16);
                // With the name "Yard" and address 4 the label is "Yard → 4"; with an empty name
                // it is MODULE_LABEL followed by 4.
                String label = (name.isEmpty() ? ModuleController.MODULE_LABEL : name + " \u2192 ") + Integer.toString(do16);
                markers.add(new RouteEntry(ObjectType2.ACCESSORY, ma, 128, label, address));
            }
        }
        String description = buildDeviceDescription();
        // The markers are added before the device data is sent.
        addNode(NodeList.create(markers.build()));
        sendDeviceData(Zone.createWithAccessories(description, modules.build()));
        if (LOG.isLoggable(Level.CONFIG)) {
            LOG.config("Subdevices found " + size);
        }
    }

    private String buildDeviceDescription() {
        StringBuilder sb = new StringBuilder();
        // Reads each volatile field once. Either part may be absent: with both, they are joined by
        // ", "; with only the protocol it is "Software=" plus the version; with neither it is
        // empty.
        VersionInfo hi = hardwareInfo;
        Version pv = protocolVersion;
        if (hi != null) {
            sb.append(hi.getVersion());
            sb.append(" (");
            hi.getSource().appendTo(sb, ".");
            sb.append(")");
        }
        if (pv != null) {
            if (hi != null) {
                sb.append(", ");
            }
            sb.append("Software=");
            pv.appendTo(sb, ".");
        }
        return sb.toString();
    }

    /**
     * Synchronizes the state of the trains in the block.
     *
     * @param bi block
     * @param digits block number
     */
    @Override
    public void onInfo(Locomotive4 bi, int digits) {
        // Each train in the block sequence is handled in turn, with the block's inversion passed
        // as reversed. Trains without an analog lead loco get a status request with value 48, and
        // each of their active contexts is resent; analog leads get their state sent directly.
        TrainSequence rpi = bi.getSequence();
        int count = rpi.size();
        for (int i = 0; i < count; i++) {
            TrainAssignment ri = rpi.trainAt(i);
            RollingStock stock = ri.getTrain();
            TrackSide dir = ri.getDirection();
            Train2 ti = stock.getRoute();
            boolean st = bi.getPolarity().isInverted();
            Train pck = ti.getLeadLocomotive();
            if (pck == null || !isAnalog(pck)) {
                sendStatusRequest(digits, 48);
                ti.forEachContext((tc) -> applyFunctionEvent(dir, digits, st, tc));
            } else {
                sendVehicleState(pck, dir, digits, st);
            }
        }
    }

    @Override
    public final void writeMessage(Om32Message2 cmd) {
        int module = cmd.module();
        int output = cmd.command();
        int flags = cmd.output();
        int param = cmd.parameter();
        // Outputs below 32 use a four-word form: 0x18 plus module bits 2–4, then the output plus
        // module bits 0–1 at bit 5. Example: module 5, output 3 gives 0x19 and 0x23. Higher
        // outputs use a five-word form starting with 0 and module | 0x60.
        if (output < 32) {
            commandSender.queueRequest(0x18 | ((module >>> 2) & 7),
                (output & 31) | ((module & 3) << 5), flags, param);
        } else {
            commandSender.queueRequest(0, module | 0x60, flags, output, param);
        }
    }

    @Override
    public void onEvent(int address, int action, int parameter) {
        // The first word is 8 plus the low two action bits; the parameter is sent only when action
        // has bit 6 or bit 7 set.
        int physical = 8 | (action & 3);
        if ((action & 0xc0) != 0) {
            commandSender.queueRequest(physical, address, parameter);
        } else {
            commandSender.queueRequest(physical, address);
        }
    }

    /**
     * Requests block states.
     */    
    public void requestBlockStates() {
        // Queries each registry entry whose type reports isOc32() with a fixed request, pausing
        // 100 ms on the calling thread between modules.
        for (ModuleAddress md : subdevices.getSubdevices()) {
            if (md.type().isOc32()) {
                int address = md.address();
                commandSender.queueRequest(0x00, 0x60 + address, 98, 112, 10);
                Sleeper.sleepMillis(100L);
            }
        }
    }

    /**
     * Resets system
     */
    public void resetSystem() {
        commandSender.queueRequest(1, 10);
        // Blocks the calling thread for 250 ms after queueing the reset.
        Sleeper.sleepMillis(250L);
    }

    /**
     * Sets HFI level.
     * @param level level of HFI device
     */
    public void setHfiLevel(int level) {
        // Only 0–15 is sent; anything else is logged and dropped.
        if (level < 0 || level > 15) {
            LOG.warning("Illegal HFI level: " + level);
            return;
        }
        commandSender.queueRequest(1, 1, level);
    }

    /**
     * Requests sensor states.
     */    
    public void requestSensorStates() {
        // Report 5 is not requested.
        commandSender.queueRequest(1, 3, 0);
        commandSender.queueRequest(1, 3, 1);
        commandSender.queueRequest(1, 3, 2);
        commandSender.queueRequest(1, 3, 3);
        commandSender.queueRequest(1, 3, 4);
        commandSender.queueRequest(1, 3, 6);
    }

    /**
     * Requests information about all subsystems.
     */
    public void requestSubsystemInfo() {
        // Queues 112 requests in all: 32 pairs with and without 0x20, then 8 with 0x40, 8 with
        // 0x50 and 32 with 0x60.
        for (int i = 0; i < 32; i++) {
            commandSender.queueRequest(1, 11, i | 0x20);
            commandSender.queueRequest(1, 11, i);
        }
        for (int i = 0; i < 8; i++) {
            commandSender.queueRequest(1, 11, i | 0x40);
        }
        for (int i = 0; i < 8; i++) {
            commandSender.queueRequest(1, 11, i | 0x50);
        }
        for (int i = 0; i < 32; i++) {
            commandSender.queueRequest(1, 11, i | 0x60);
        }
    }

    /**
     * Cleans up resources
     *
     * @throws IOException if I/O errors occur
     */
    @Override
    public void close() throws IOException {
        // The finally block makes super.close run even when clearing the block links throws.
        try {
            blockMap.clearAll();
        } finally {
            super.close();
        }
    }

    /**
     * Checks validity of {@code adr}.
     *
     * @param adr address to validate.
     * @return true if address is valid
     */
    private boolean isValidAddress(int adr) {
        return adr > 0 && adr < 4096;
    }

    @Override
    protected int getAccessoryDelay(int timeui) {
        // Integer division truncates toward zero: 1–64 give 0, 65–128 give 1, and 0 gives (−1)/64
        // = 0.
        return (timeui - 1) / 64;
    }

    final RelayControl getFeedbackRouter() {
        return feedbackRouter;
    }

    /**
     * Handles block changes.
     * @param im block descriptor.
     * @param pu property updated.
     * @param ob address or relay passed with the change.
     */
    final void handleFeedbackChange(Locomotive4 im, BlockProperty pu, Object ob) {
        // Only address and relay changes are forwarded, and each needs the other half, the relay
        // or the address chain, to be present; other properties are ignored.
        switch (pu) {
            // The previous address chain arrives in ob, and the new one is read from the block.
            case ADDRESS: {
                SignalSource id = im.getRelay();
                if (id != null) {
                    AddressChain oldAdr = (AddressChain) ob;
                    AddressChain newAdr = im.getAddressChain();
                    feedbackRouter.onChanged(id, oldAdr, newAdr);
                }
                break;
            }
            // The previous signal source arrives in ob.
            case RELAY: {
                AddressChain addressChain = im.getAddressChain();
                if (addressChain != null) {
                    SignalSource oldId = (SignalSource) ob;
                    SignalSource newId = im.getRelay();
                    feedbackRouter.onRelayChanged(addressChain, oldId, newId);
                }
                break;
            }
            default:
                break;
        }
    }

}
