/*
 * Drives a layout through a tree of CalneVan bus nodes. Layout requests for speed, functions,
 * accessories, lights, CV access, boosters and the clock are encoded as byte frames and sent to
 * the node that owns the item's ID. Incoming node messages enter through dispatchEvent and are
 * decoded into feedback, accessory, booster and vehicle updates. Nodes are found at start-up by
 * initNodes and later through new-node and lost-node events, and each change ends in
 * rebuildRoutes, which republishes the node list and recomputes the primary and secondary lists
 * used as fallback targets for items without an assigned ID. Accessory commands run on a
 * single-thread executor or an optional queue group whose workers wait on this object's monitor
 * until an accessory event confirms the aspect.
 */
package calnevan.protocol;

import app.archive.Version;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.ListDeque;
import app.collect.immutable.MapFactory;
import app.collect.immutable.Weekday;
import app.concurrent.ThreadPools;
import app.concurrent.ThreadPriority;
import app.event.listener.ViewChangeListener;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address3;
import app.layout.model2.AddressChain;
import app.layout.model2.Section;
import app.layout.model2.RouteOutput;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.ChainNode;
import app.layout.model2.ChainNode2;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.Fuel;
import app.layout.model2.FunctionSet;
import app.layout.model2.LayoutClock;
import app.layout.model2.LeveledSoundState;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.LocationChain;
import app.layout.model2.InterfaceDevice;
import app.layout.model2.ObjectType;
import app.layout.model2.ObjectType2;
import app.layout.model2.PowerReading;
import app.layout.model2.TrackType;
import app.layout.model2.Register;
import app.layout.model2.RouteEntry;
import app.layout.model2.RouteView;
import app.layout.model2.Signal;
import app.layout.model2.Signal3;
import app.layout.model2.SignalFactory;
import app.layout.model2.FeedbackInputType;
import app.layout.model2.TimedValue;
import app.layout.model2.TrackPiece2;
import app.layout.model2.VehicleSource;
import app.layout.model2.VehicleState;
import loco.protocol.AddressInfo;
import loco.protocol.SelectableProtocol;
import app.station.AbstractDccController;
import app.station.Accessory;
import app.station.CommandResult2;
import app.station.DeviceCapabilities;
import app.station.RouteLookups;
import app.station.SpeedSteps;
import app.station.TrackState;
import app.station.DuplexStream;
import app.layout.model2.Address4;
import app.station.LocoSpeedInfo;
import app.loco.command.ReleaseCommand;
import app.layout.model.Channel;
import app.layout.model.ChannelValue;
import app.layout.model.DeviceState;
import app.layout.model.NodeList;
import app.layout.model.Zone;
import app.net.transport.SequencedTarget;
import app.net.transport.Transport;
import calnevan.vendor.Vendor;
import app.queue.QueueGroup;

import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplies the hardware side of AbstractDccController: CommandRequest objects are built by
 * buildAccessoryCommand and turned into frames by writeAccessoryCommand, and the write, read and
 * lifecycle hooks below are overridden here.
 */
public final class CalnevanController extends AbstractDccController<CommandRequest> implements DeviceCapabilities {

    /**
     * My logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(CalnevanController.class.getName());

    private static final Level FINER_LEVEL = Level.FINER;

    /**
     * Nodes that drive the main track, replaced as a whole by rebuildRoutes. Readers copy the
     * volatile reference once, so a concurrent rebuild cannot change the list under them. The last
     * element is the default target used by firstNode and nodeOrFirst.
     */
    private volatile ImmutableList<Node> primaryNodes = ImmutableList.empty();
    /**
     * Nodes that rebuildRoutes classes as RF bases; TrackPiece2 items without an assigned ID are
     * sent to each of them instead of to one primary node.
     */
    private volatile ImmutableList<Node> secondaryNodes = ImmutableList.empty();

    /**
     * Owns the stream, the node registry and message routing; incoming events reach dispatchEvent
     * through the callback given in the constructor.
     */
    private final CalnevanConnection nodeManager;
    /**
     * Null when the features set no receiver type; each use checks for null first.
     */
    private final MessageReceiver receiver;
    /**
     * Holds a periodic watchdog per track node; rebuildRoutes clears and refills it, and
     * handleNodeLost removes single nodes.
     */
    private final Watchdog watchdog;
    /**
     * A single worker, so accessory commands (when no queue group exists) and node start-up jobs
     * run one at a time in submission order.
     */
    private final ExecutorService executor;
    private final LayoutClock transport;
    /**
     * Resends the clock to the root node on each view or pause change; registered in
     * finishInitialization and removed in clearQueue.
     */
    private final ViewChangeListener transportListener;
    /**
     * Lower bound used by toShortAddress: addresses from this value up to 127 get the long-address
     * bits.
     */
    private final int shortAddressLimit;
    /**
     * Chooses the accessory address offset: when true, outgoing addresses are the layout number
     * plus 3 and incoming ones minus 3; when false, outgoing minus 1 and incoming plus 1.
     */
    private final boolean reversed;
    /**
     * Flips the two-state mapping in handleCsAccessory and the choice of the modern flag in
     * buildAccessoryCommand.
     */
    private final boolean invertAspects;
    /**
     * Number of slots in accessoryQueue; zero or less means no queue and direct use of the
     * executor.
     */
    private final int accessoryQueueSize;
    /**
     * When present, accessory commands are spread over its slots by parent node address, and
     * waitForAspectTime holds each slot until the aspect is confirmed.
     */
    private final QueueGroup accessoryQueue;

    public CalnevanController(final DuplexStream comHandler, final AccessoryFeatures accessoryFeatures) {
        super(accessoryFeatures, 16384, 4096);

        // A positive receiver type creates a receiver whose requests are routed to nodes by
        // handleReceiverMessage.
        final int receiverType = accessoryFeatures.getReceiver();
        this.nodeManager = new CalnevanConnection(comHandler, accessoryFeatures.getCallback(), this::dispatchEvent);
        this.receiver = receiverType > 0 ? ReceiverFactory.create(accessoryFeatures.getSettings(), receiverType, this::handleReceiverMessage) : null;
        this.watchdog = new Watchdog(Node::watchdog);
        this.executor = ThreadPools.newPrioritizedPool(1, "CalneVan-commands", ThreadPriority.DEFAULT);
        // The layout clock whose time and rate sendSystemClock transmits.
        this.transport = getGameState().getSchedule().getClock();
        // Both callbacks resend the full clock. IO errors are reported instead of thrown, because
        // the listener methods declare no checked exception.
        this.transportListener = new ViewChangeListener() {
            private void refreshSafely() {
                try {
                    onStartupClock();
                }
                catch (final IOException e) {
                    reportIoError(e);
                }
            }

            @Override
            public void onViewChanged(final Weekday day, final int time, final int rate) {
                refreshSafely();
            }

            @Override
            public void onPausedChanged(final boolean paused) {
                refreshSafely();
            }
        };
        this.shortAddressLimit = accessoryFeatures.getMaxAddress();
        this.reversed = accessoryFeatures.isOffsetAddressing();
        this.invertAspects = accessoryFeatures.isCompactState();
        this.accessoryQueueSize = accessoryFeatures.getMaximumQueueCount();
        // Created only for a positive queue count.
        this.accessoryQueue = this.accessoryQueueSize > 0 ? new QueueGroup("CalneVan Accessory Queue", this.accessoryQueueSize) : null;
    }

    /**
     * Runs on the executor when scheduleNodeStart finds an outdated node table.
     */
    private void startNode(final Node node) {
        startNodeNow(node);
    }

    /**
     * Sends one drive frame per address in the route's chain: address low byte then high byte, the
     * speed format, then zeros from byte 3 on. Unlike writeSpeedSteps (1 at byte 3) and
     * writeFunctions (group bits at byte 3), no speed or function group is flagged. Replies are
     * ignored.
     */
    private void sendOutputsToNode(final RouteView loc, final Node node) throws IOException {
        for (AddressChain chain = loc.getChain(); chain != null; chain = chain.getNext()) {
            final int address = toShortAddress(chain.getAddress());
            final int options = ValueCodec.speedFormat(loc, this);
            final int[] data = new int[] {address & 0xFF, (address >>> 8) & 0xFF, options, 0, 0, 0, 0, 0, 0};

            sendDriveCommand(node, data);
        }
    }

    /**
     * Moves layout items from an old node ID to a newly found one. Only items whose ID is
     * assigned, equals oldAddress and belongs to this interface are rewritten. The stores scanned
     * follow the node's flag bits and features in the same way rebuildRoutes chooses route entry
     * types, so only item kinds the node can serve are touched.
     */
    private void replaceOccupiedAddress(final Address3 oldAddress, final Address3 newAddress, final Node owner) {
        final Accessory player = getPlayer();
        final NodeId nodeId = owner.getUniqueId();
        final FeatureSet2 features = owner.getFeatures();
        final Consumer<InterfaceDevice> convertHead = h -> {
            final Address3 headAddress = h.getId();

            if (headAddress.isAssigned() && headAddress.isSameAs(oldAddress) && h.getInterface() == player) {
                h.setId(newAddress);
            }
        };

        if (nodeId.hasFlag16()) {
            getLocStore().forEach(convertHead);
            getWagonStore().forEach(convertHead);
            getTrainBlockStore().forEach(convertHead);
            getAttachmentStore().forEach(convertHead);
            getVehicleStore().forEach(convertHead);
        }
        if (nodeId.hasFlag2()) {
            getScheduleStore().forEach(convertHead);
        }
        if (nodeId.hasFlag4() || nodeId.hasFlag16() || (nodeId.hasFlag1() && features.getCombined(FeatureId.CTRL_LPORT_COUNT, FeatureId.CTRL_BACKLIGHT_COUNT) > 0)) {
            getAttachmentStore().forEach(convertHead);
        }
        // && binds tighter than ||, so the first clause needs both flag 64 and a nonzero feedback
        // size; notifying inputs or position reporting also select the switch store.
        if (nodeId.hasFlag64() && features.getInt(FeatureId.BM_SIZE, 0) > 0
            || (nodeId.hasFlag1() && features.isEnabled(FeatureId.CTRL_INPUT_NOTIFY) && features.getInt(FeatureId.CTRL_INPUT_COUNT, 0) > 0)
            || features.isEnabled(FeatureId.BM_POSITION_ON)) {
            getSwitchStore().forEach(convertHead);
        }
    }

    /**
     * Registers the children listed in the node's table and returns how many were new. A child is
     * initialised and counted only when register reports it as newly added, so rereading a table
     * does not count known nodes again. Hub children (flag 128) are collected and walked
     * recursively after the loop, and their counts are added. A node without a table returns 0.
     */
    private int countRetrievedNodes(final Node node) throws IOException {
        final NodeTable nodeTable = node.getNodeTable();
        int count = 0;

        if (nodeTable == null) {
            return count;
        }

        final NodeRegistry nodeRegistry = nodeManager.getNodeRegistry();
        final NodeAddress nodeAddress = node.getAddress();
        final ListDeque<Node> children = ListDeque.empty();

        for (final Node child : nodeTable) {
            if (nodeRegistry.register(child)) {
                child.initialize();

                // A child whose address equals this node's address is not recursed into, so a node
                // never walks itself again.
                if (child.getUniqueId().hasFlag128() && !nodeAddress.equals(child.getAddress())) {
                    children.add(child);
                }
                count++;
            }
        }

        for (final Node child : children) {
            count += countRetrievedNodes(child);
        }

        return count;
    }

    /**
     * Entry point for CALNEVAN_ACCESSORY items. An unassigned ID only updates the stored state; an
     * unknown node ID logs a warning and sends nothing. The connection ID is read here, before
     * queuing, so the command carries the port that applied at request time.
     */
    private void handleAccessoryRequest(final Block source, final ObjectType head) {
        final Address3 address = source.getId();

        if (!address.isAssigned()) {
            applyAttachment(source, head);

            return;
        }
        final Node node = findNode(address);

        if (node == null) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Accessory '" + source.getName() + "' has an unknown ID " + address);
            }

            return;
        }

        final int connectionId = node.getConnectionId(address);
        final Runnable command = () -> applyAccessoryAspects(source, head, node, connectionId);

        if (accessoryQueue == null) {
            executor.execute(command);
        }
        else {
            // Accessories whose nodes share a parent value map to the same slot and run in order;
            // with 4 slots, parents 1 and 5 both use slot 1.
            final int index = node.getAddress().getParent() % accessoryQueueSize;

            accessoryQueue.submit(index, command);
        }
    }

    /**
     * Puts the vehicle decoded from an address report on the feedback item.
     */
    private void handleFeedbackItem(final VehicleState data, final Signal3 item) {
        setSwitchConfig(item, data);
    }

    /**
     * Handles register index zero. For a service-mode kind, a nonzero value moves the service node
     * into programming and zero moves it back to GO. The node's recorded state is taken from byte
     * 0 of the reply, not from the request, and a mismatch is logged. For other kinds, a nonzero
     * value while the interface is not in GO calls onDisconnect, which restores power or GO.
     */
    private void handleServiceMode(final Address3 address, final TrackType mode, final int value) {
        final boolean progMode = value != 0;

        if (mode.isService()) {
            final Node node = findServiceNode(address);

            if (node != null) {
                final BoosterState state = progMode ? BoosterState.STATE_PROG : BoosterState.GO;
                final CalnevanMessage message = node.switchState(state);

                if (message != null) {
                    final BoosterState receivedState = BoosterState.fromValue3(message.getUnsignedByteAt(0));

                    node.setCurrentState(receivedState);

                    if (!state.equals(receivedState)) {
                        LOGGER.warning("Could not change control in service mode");
                    }
                }
            }
            else {
                LOGGER.config("No node found with service programming");
            }
        }
        else if (progMode && !getPlayer().getOptions().isGo()) {
            onDisconnect();
        }
    }

    /**
     * A free report records false and, unless the item is blocked, clears its vehicle with the
     * shared empty state.
     */
    private void applyFeedbackItemFree(final TimedValue data, final VehicleState location, final Signal3 item) {
        setLocationConfig(item, data);

        if (!item.isBlocked()) {
            setSwitchConfig(item, location);
        }
    }

    /**
     * Sets a light output port. The port is the node's connection ID for the item, and a negative
     * value means no port. flatGroup adds the extended flat count as a high byte, so counts 16 and
     * 1 give 272. The item's local state is removed before sending and applied only after every
     * frame gets a usable reply; a missing or LC_NA reply returns early and leaves it removed.
     */
    private void handleLightOutput(final Signal item, final LightState lightState) throws IOException {
        final Address3 address = item.getId();
        final Node node = findNode(address);

        if (node == null) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Light '" + item.getName() + "' has an unknown ID " + address);
            }

            return;
        }
        final int port = node.getConnectionId(address);

        if (port < 0) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Light '" + item.getName() + "' has no port");
            }

            return;
        }

        final LightType lightType = item.getStyle();
        final FeatureSet2 features = node.getFeatures();
        int size;
        int index, flatItem;
        final int flatGroup = features.getInt(FeatureId.CTRL_PORT_FLAT_MODEL, 0) + (features.getInt(FeatureId.CTRL_PORT_FLAT_MODEL_EXTENDED, 0) << 8);

        // Without a flat model, on/off lights are checked against the light port count with index
        // 1, and other light types against 64 with index 6; the port itself is the item byte.
        if (flatGroup == 0) {

            if (lightType.isOnOff()) {
                size = features.getInt(FeatureId.CTRL_LPORT_COUNT, 0);
                index = 1;
            }
            else {
                size = 64;
                index = 6;
            }
            // A light spanning several channels needs all of them in range; port 62 with 3
            // channels fails against 64 because 65 > 64.
            if (port + lightType.getChannels() > size) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.warning("Light '" + item.getName() + "' port out of range " + port);
                }

                return;
            }
            flatItem = port;
        }
        else {
            if (port + lightType.getChannels() > flatGroup) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.warning("Light '" + item.getName() + "' flat port out of range " + port);
                }

                return;
            }
            // With a flat model the port is split: the low byte goes first and bits 8 to 11
            // second, so port 0x123 gives 0x23 and 1.
            index = port & 0xff;
            flatItem = (port >> 8) & 0xf;
        }
        removeAttachment(item, lightState);

        if (lightType.isOnOff()) {
            // On/off lights send 3 for on and 2 for off.
            final int lightValue = lightState.isOn() ? 3 : 2;
            final CalnevanMessage response = node.requestWith(MessageType.LC_OUTPUT, index, flatItem, lightValue);

            if (isNotAvailable(response)) {
                return;
            }
        }
        else {
            final int count = lightType.getChannels();
            int onlyItem;
            int onlyGroup;

            // A single-channel type sends its one field. With several channels the new state is
            // compared with the item's current head, channel by channel.
            if (count == 1) {
                onlyGroup = lightType.extractField(lightState, 8);
                onlyItem = 0;
            }
            else {
                final LightState old = item.getHead();
                int first = 0;

                // onlyItem ends as the index of the only changed channel. It stays -1 when nothing
                // changed and is reset to -1 on a second change; both cases fall through to
                // sending every channel.
                onlyItem = -1;
                for (int i = 0; i < count; i++) {
                    final int value = lightType.extractBits(i, lightState, 8);

                    if (value != lightType.extractBits(i, old, 8)) {
                        if (onlyItem >= 0) {
                            onlyItem = -1;

                            break;
                        }
                        first = value;
                        onlyItem = i;
                    }
                }
                onlyGroup = first;
            }

            CalnevanMessage response;

            if (onlyItem >= 0) {

                if (flatGroup == 0) {
                    response = node.requestWith(MessageType.LC_OUTPUT, index, flatItem + onlyItem, onlyGroup);
                }
                else {
                    // With a flat model the channel's port is port plus the channel index, split
                    // into low and high bytes; port 0x1FF with channel 1 gives bytes 0x00 and
                    // 0x02.
                    final int item2 = port + onlyItem;

                    response = node.requestWith(MessageType.LC_OUTPUT, item2 & 0xff, (item2 >> 8) & 0xff, onlyGroup);
                }

                if (isNotAvailable(response)) {
                    return;
                }
            }
            else if (flatGroup == 0) {
                // Several channels changed, or none did: each channel is sent in turn, and the
                // first unusable reply stops the rest.
                for (int i = 0; i < count; i++) {
                    final int value = lightType.extractBits(i, lightState, 8);

                    response = node.requestWith(MessageType.LC_OUTPUT, index, flatItem + i, value);

                    if (isNotAvailable(response)) {
                        return;
                    }
                }
            }
            else {
                // Same loop with each channel's port split as in the flat single-channel case.
                for (int i = 0; i < count; i++) {
                    final int item2 = port + i;
                    final int value = lightType.extractBits(i, lightState, 8);

                    response = node.requestWith(MessageType.LC_OUTPUT, item2 & 0xff, (item2 >> 8) & 0xff, value);

                    if (isNotAvailable(response)) {
                        return;
                    }
                }
            }
        }

        // Reached only when every frame got a reply other than LC_NA.
        applyAttachment(item, lightState);
    }

    /**
     * An occupied report only records true; the item's vehicle is left as it is.
     */
    private void applyFeedbackItemOccupied(final TimedValue data, final Signal3 item) {
        setLocationConfig(item, data);
    }

    /**
     * Only LIGHT blocks are handled; other types are logged at CONFIG and get no output.
     */
    private void setAccessoryOutput(final Block source, final ObjectType head) throws IOException {
        switch (source.getType()) {
        case LIGHT:
            handleLightOutput((Signal) source, (LightState) head);

            break;
        default:
            LOGGER.config("Cannot set output of accessory " + source.getName());

            break;
        }
    }

    private void sendPositionItem(final Signal3 source, final TrackPiece2 item) {
        setSwitchConfig(source, VehicleSource.ofFeedback(item));
    }

    /**
     * Returns true when at least one Section's count was updated; blocks of other types are
     * skipped.
     */
    private boolean updateAspectValues(final ImmutableSet<Block> items, final int actual, final int dest) {
        boolean changed = false;

        for (final Block block : items) {
            if (block instanceof Section) {
                final Section item = (Section) block;
                // Scales the item's position count by actual/240. For example, 100 positions with
                // actual 120 give 50. Only items whose count changes are updated.
                final int value = (item.getOptions().size() * actual) / 240;
                final LeveledSoundState state = item.getTypeInfo();

                if (value != state.getCount()) {
                    applyAttachment(block, state.withCount(value));
                    changed = true;
                }
            }
        }

        return changed;
    }

    private void processNodeAsync(final Node node) {
        updateNodeState(node);
    }

    /**
     * Sends a CS_BIN_STATE frame. It counts as accepted only for a CS_DRIVE_ACK reply longer than
     * 2 bytes with byte 2 above zero, so no reply or another reply type is false.
     */
    private boolean sendBinaryStateQuery(final Node node, final int[] data) throws IOException {
        final CalnevanMessage response = node.requestWith(MessageType.CS_BIN_STATE, data);
        final boolean accepted = response != null && response.getType() == MessageType.CS_DRIVE_ACK && response.getLength() > 2
            && response.getUnsignedByteAt(2) > 0;

        return accepted;
    }

    /**
     * Runs on the executor or a queue slot. With no output positions for the state, hidden states
     * are still stored locally and others are only logged. Otherwise the state is stored before
     * sending, each position index goes out with ACCESSORY_SET, an IO error is reported while the
     * remaining positions are still sent, and the worker then waits for confirmation.
     */
    private void applyAccessoryAspects(final Block source, final ObjectType head, final Node node, final int connectionId) {
        final Collection<RouteOutput> entries = RouteLookups.lookupPositions(source, head, 7);

        if (entries.isEmpty()) {
            if (head.isHidden()) {
                applyAttachment(source, head);
            }
            else if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("No aspect available for state " + head + " of accessory " + source.getName());
            }
            return;
        }

        applyAttachment(source, head);

        for (final RouteOutput entry : entries) {
            int value = entry.getIndex();

            try {
                sendAccessorySetting(node, connectionId, value);
            }
            catch (final IOException e) {
                reportIoError(e);
            }
        }

        waitForAspectTime(source, head);
    }

    /**
     * Switches one node and records the state it reports back in byte 0; the reply also goes to
     * the receiver so its clients see the change. No reply leaves the node's recorded state
     * unchanged.
     */
    private void sendStateToNode(final BoosterState state, final Node node) {
        final CalnevanMessage message = node.switchState(state);

        if (message != null) {
            final BoosterState receivedState = BoosterState.fromValue3(message.getUnsignedByteAt(0));

            node.setCurrentState(receivedState);

            if (!state.equals(receivedState) && LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("State received (" + receivedState + ") is not equal to send state " + state);
            }

            if (this.receiver != null) {
                this.receiver.broadcast(message);
            }
        }
    }

    /**
     * Accepts only a CS_ACCESSORY_ACK reply of exactly 3 bytes with byte 2 above zero; anything
     * else, including no reply, is FAILED.
     */
    private CommandResult2 sendAccessoryCommand(final Node node, final int... data) throws IOException {
        final CalnevanMessage response = node.requestWith(MessageType.CS_ACCESSORY, data);
        final boolean accepted = response != null //
            && response.getType() == MessageType.CS_ACCESSORY_ACK //
            && response.getLength() == 3 //
            && response.getUnsignedByteAt(2) > 0;

        return accepted ? CommandResult2.SUCCEEDED : CommandResult2.FAILED;
    }

    /**
     * Same acceptance rule as sendBinaryStateQuery, applied to a CS_DRIVE frame.
     */
    private boolean sendDriveCommand(final Node node, final int[] data) throws IOException {
        final CalnevanMessage response = node.requestWith(MessageType.CS_DRIVE, data);
        final boolean accepted = response != null //
            && response.getType() == MessageType.CS_DRIVE_ACK //
            && response.getLength() > 2 //
            && response.getUnsignedByteAt(2) > 0;

        return accepted;
    }

    /**
     * Treats no reply the same as an explicit LC_NA reply.
     */
    private static boolean isNotAvailable(final CalnevanMessage response) {
        return response == null || response.getType() == MessageType.LC_NA;
    }

    /**
     * Chooses drive frame targets. The node owning the ID gets the frame. An assigned but unknown
     * ID gives false. For an unassigned TrackPiece2 each secondary node gets the frame, and the
     * result is true if any accepted. Otherwise the last primary node gets it, or false is
     * returned when none exists.
     */
    private boolean sendDriveToNodes(final RouteView route, final Address3 address, final int[] data) throws IOException {
        final Node node = findNode(address);

        if (node != null) {
            return sendDriveCommand(node, data);
        }
        if (address.isAssigned()) {
            return false;
        }
        boolean accepted = false;

        if (route instanceof TrackPiece2) {

            for (final Node owner : secondaryNodes) {
                accepted |= sendDriveCommand(owner, data);
            }
        }
        else {
            final ImmutableList<Node> items = primaryNodes;
            final Node owner = items.isEmpty() ? null : items.getLast();

            if (owner != null) {
                accepted = sendDriveCommand(owner, data);
            }
        }

        return accepted;
    }

    /**
     * Routes ACCESSORY_STATE and ACCESSORY_NOTIFY events from a known node to
     * handleAccessoryEvent.
     */
    private void handleAccessoryState(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Accessory state event from unknown node " + message);

            return;
        }
        handleAccessoryEvent(node, message);
    }

    /**
     * Sends the clock to the root node only; without a root nothing is sent. The hour, day and
     * rate bytes carry 0x80, 0x40 and 0xC0 in their top bits, and the rate is capped at 63, so
     * rate 100 is sent as 0xFF and a paused clock (rate 0) as 0xC0.
     */
    private void sendSystemClock(final int time, final int rate) throws IOException {
        final Node node = nodeManager.getNodeRegistry().getRoot();

        if (node != null) {
            final int minute = LayoutClock.minuteOfHour(time);
            final int hour = 0x80 | LayoutClock.hourOfDay(time);
            final int day = 0x40 | LayoutClock.dayOfWeek(time).getValue();
            final int rateVal = 0xC0 | Math.min(rate, 63);

            node.sendWith(MessageType.SYS_CLOCK, minute, hour, day, rateVal);
        }
    }

    /**
     * Decodes an accessory status, for unsolicited events and for replies to ACCESSORY_SET and
     * ACCESSORY_GET. Byte 0 is the port, byte 1 the aspect, byte 3 the state flags and byte 4 a
     * wait or error code. State bit 7 marks an error whose number is in the low 7 bits of byte 4.
     * Bit 0 clear means the aspect is reached: each item whose route for that aspect is active
     * takes the state, and waiting workers are woken.
     */
    private void handleAccessoryEvent(final Node node, final CalnevanMessage message) {
        final int port = message.getUnsignedByteAt(0);
        final int aspect = message.getUnsignedByteAt(1);
        final int state = message.getUnsignedByteAt(3);
        final int wait = message.getUnsignedByteAt(4);

        if ((state & 0x80) != 0) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Error " + (wait & 0x7F) + " in accessory on port " + port);
            }
        }
        else {
            final int length = message.getLength();
            final Address3 address = node.getLinkAt(ObjectType2.ACCESSORY, port);

            if (address.isAssigned()) {
                final SignalFactory signalFactory = getAttachmentStore();
                final ImmutableSet<Block> items = signalFactory.findAll(address);

                if ((state & 0x01) == 0) {
                    for (final Block item : items) {
                        final ObjectType head = RouteLookups.findRoute(item, aspect, 7, false);

                        if (head.isActive()) {
                            signalFactory.updateState(item, head);
                            notifyAccessoryWaiters();
                        }
                    }
                }
                else if (length > 5) {
                    int index = 5;
                    int actual = -1;
                    int dest = -1;

                    // extra state entries: type byte, then 1, 2 or 3 data bytes depending on the type range
                    while (index < length) {
                        final int type = message.getUnsignedByteAt(index++);
                        final int data;

                        if (type < 0x40) {
                            data = message.getUnsignedByteAt(index++);
                        }
                        else if (type < 0x80) {
                            data = message.getShortAt(index);
                            index += 2;
                        }
                        else if (type < 0xC0) {
                            data = message.getShortAt(index) | (message.getUnsignedByteAt(index + 2) << 8);
                            index += 3;
                        }
                        else {
                            break;
                        }

                        switch (type) {
                        case 1:
                            actual = data;
                            break;
                        case 2:
                            dest = data;
                            break;
                        default:
                            break;
                        }
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.fine("Extra state info: type=" + type + ", value=" + data);
                        }
                    }

                    // Items are rescaled only when both an actual value (type 1) and a destination
                    // value (type 2) arrived; other types are only logged.
                    if (actual >= 0 && dest >= 0) {
                        updateAspectValues(items, actual, dest);

                        if (LOGGER.isLoggable(FINER_LEVEL)) {
                            LOGGER.log(FINER_LEVEL, "State value actual=" + actual + ", dest=" + dest);
                        }
                    }
                }
                else if (LOGGER.isLoggable(FINER_LEVEL)) {
                    final int delay = ValueCodec.decodeWait(wait);

                    LOGGER.log(FINER_LEVEL, node.getUniqueId().toVidPidString() + ", Port=" + port + ", Wait=" + delay + " ms" + " for Aspect=" + aspect);
                }
            }
            else if (LOGGER.isLoggable(FINER_LEVEL)) {
                LOGGER.log(FINER_LEVEL, "Unknown accessory with aspect " + aspect);
            }
        }
        // The notify variant is answered with ACCESSORY_GET for the same port, even after an
        // error, so the node reports its current state again.
        if (message.getType() == MessageType.ACCESSORY_NOTIFY) {

            try {
                node.sendWith(MessageType.ACCESSORY_GET, port);
            }
            catch (final IOException e) {
                reportIoError(e);
            }
        }
    }

    /**
     * Decodes a booster diagnostic as (type, data) byte pairs; length 6 gives 3 pairs, and an odd
     * trailing byte is ignored. Types 0, 1 and 2 are current, voltage and temperature; other types
     * are skipped and left out of the channel list. The values are always published as markers for
     * the node's booster ID, while power readings reach the boosters only in debug mode, with any
     * missing type left as NaN.
     */
    private void handleBoosterDiagnostic(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Booster diagnostics event from unknown node " + message);

            return;
        }

        final int count = message.getLength() >> 1;
        final ArrayBuilder<ChannelValue> builder = ArrayBuilder.createWithCapacity(count);
        float voltage = Float.NaN;
        float current = Float.NaN;
        float temperature = Float.NaN;

        for (int pos = 0; pos < count; pos++) {
            final int index = pos << 1;
            final int type = message.getUnsignedByteAt(index);
            final int data = message.getUnsignedByteAt(index + 1);
            final ChannelValue value;

            switch (type) {
            case 0:
                value = new ChannelValue(type, current = ValueCodec.decodeCurrent(data));
                break;
            case 1:
                value = new ChannelValue(type, voltage = ValueCodec.decodeVoltage(data));
                break;
            case 2:
                value = new ChannelValue(type, temperature = ValueCodec.decodeTemperature(data));
                break;
            default:
                continue;
            }

            builder.add(value);
        }

        final Address3 boosterId = node.getLink(ObjectType2.BOOSTER);
        setMarkers(ImmutableList.ofSingle(DeviceState.create(boosterId, builder.build())));

        if (isDebug()) {
            final PowerReading reading = PowerReading.ofAll(voltage, current, temperature);
            final ImmutableSet<Booster> boosterList = getScheduleStore().findAll(boosterId);

            for (final Booster booster : boosterList) {
                booster.setPowerReading(reading);
            }
        }
    }

    /**
     * Debug mode is this driver's logger at FINE or finer.
     */
    private static boolean isDebug() {
        return LOGGER.isLoggable(Level.FINE);
    }

    /**
     * Applies the status byte to each booster linked to the node, then logs it. Codes 4 and 131
     * also switch track power on or off and return before the log; unknown codes are applied but
     * not logged. When no booster matches, nothing happens at all.
     */
    private void handleBoosterStatus(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Feedback event from unknown node " + message);

            return;
        }

        final int data = message.getUnsignedByteAt(0);
        final Address3 boosterId = node.getLink(ObjectType2.BOOSTER);
        final AbstractSet<Booster> boosterList = getScheduleStore().findAll(boosterId);

        if (boosterList.isEmpty()) {
            return;
        }
        final app.layout.model2.BoosterState state = ValueCodec.boosterState(data);

        for (final Booster booster : boosterList) {
            addToSchedule(booster, state);
        }

        String message2 = null;

        switch (data) {
        case 0:
            message2 = "Booster off manually";

            break;
        case 1:
            message2 = "Booster off short circuit";

            break;
        case 2:
            message2 = "Booster off overheat";

            break;
        case 3:
            message2 = "Booster off no power";

            break;
        case 4:
            LOGGER.config("Booster off, on requested");
            setTrackPowerOn();

            return;
        case 5:
            message2 = "Booster off, local press";

            break;
        case 6:
            message2 = "Booster off, no input";

            break;
        case 128:
            message2 = "Booster on";

            break;
        case 129:
            message2 = "Booster on, current limit reached";

            break;
        case 130:
            message2 = "Booster on, temp limit reached";

            break;
        case 131:
            LOGGER.config("Booster on, off requested");
            setTrackPowerOff();

            return;
        case 132:
            message2 = "Booster on, local press";

            break;
        default:
            return;
        }
        LOGGER.config(message2);
    }

    /**
     * Sets the fuel period from a battery percentage on each vehicle at the ID, limited to
     * vehicles with no ID or an ID matching the reporting node.
     */
    private void applyBatteryLevel(final NodeId nodeId, final int vehicleId, final int value) {
        final ImmutableSet<TrackPiece2> vehicleList = getVehiclesForPlayer().getItemsAt(vehicleId);

        vehicleList.forEach(v -> {
            final Address3 address2 = v.getId();

            if (!address2.isAssigned() || nodeId.matches(address2)) {
                Fuel.setFuelPeriod(v, value);
            }
        });
    }

    /**
     * Forwards a CV value read back from a decoder. The first short holds the decoder address in
     * its low 14 bits and a kind in the top two bits: 0 and 2 go to locomotive handling, 1 and 3
     * to accessory handling. The accessory offset is undone as onOperation applied it, so 4
     * returns to 5 without offset and 7 returns to 4 with it. The CV index is passed on plus one.
     */
    private void handleCvEvent(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("CV event from unknown node " + message);

            return;
        }
        final int value = message.getShortAt(0);
        final int index = message.getShortAt(2);
        final int data = message.getUnsignedByteAt(4);
        final int architecture = (value >>> 14) & 0x03;
        final int address = value & 0x3FFF;

        switch (architecture) {
        default:
            return;
        case 0:
        case 2:
            sendCommandToAll(address, index + 1, data);
            break;
        case 1:
        case 3:
            sendAccessoryCommand(address - (reversed ? 3 : -1), index + 1, data);
            break;
        }
    }

    /**
     * Decodes an accessory switch seen on the bus. The first short is the address, with the offset
     * reversed as in writeAccessoryCommand; the low 5 bits of byte 2 are the aspect, and bit 5
     * says whether the output executes. Bit 7 selects aspect-based accessories; otherwise aspect 0
     * maps to RED and any other aspect to GREEN, swapped when invertAspects is set.
     */
    private void handleCsAccessory(final CalnevanMessage message) {
        final int value = message.getShortAt(0);
        final int data = message.getUnsignedByteAt(2);
        final int address = reversed ? value - 3 : value + 1;
        final int aspect = data & 0x1F;
        final boolean execute = (data & 0x20) != 0;

        if ((data & 0x80) != 0) {
            updateAspectOnAccessories(address, aspect, execute);
        }
        else {
            final AccessoryState3 state = invertAspects ^ (aspect > 0) //
                ? AccessoryState3.GREEN
                : AccessoryState3.RED;

            updateAccessories(address, state, SelectableProtocol.DEFAULT, execute, null);
        }
    }

    /**
     * Decodes a drive frame seen on the bus for the vehicles at the address in its first short.
     * Byte 3 bit 0 flags speed: the low nibble of byte 2 picks the step mode, byte 4 bit 7 means
     * forward and its low 7 bits are the speed. Only vehicles whose chain starts with exactly that
     * address take the speed. Bits 1 to 5 of byte 3 flag function groups in bytes 5 to 8.
     */
    private void handleCsDrive(final CalnevanMessage message) {
        final int value = message.getShortAt(0);
        final ImmutableSet<? extends RouteView> items = getAllEntitiesAt(value);

        if (items.isEmpty()) {
            return;
        }

        final int divider = message.getUnsignedByteAt(3);

        if ((divider & 0x01) != 0) {
            final int speed = message.getUnsignedByteAt(2);
            final int direction = message.getUnsignedByteAt(4);
            int value2 = ValueCodec.decodeSpeed(ValueCodec.speedSteps(speed & 0x0F), direction & 0x7F);
            final Direction directionValue = (direction & 0x80) != 0 ? Direction.FORWARD : Direction.BACKWARD;

            for (final RouteView item : items) {
                final AddressChain chain = item.getChain();

                if (chain != null && chain.getAddress() == value) {
                    setVehicleAttribute(item, value2, directionValue);
                }
            }
        }

        final int mode = divider & 0x3E;

        if (mode != 0) {
            // All group bits set means bytes 5 to 8 form one int. Bit 4 moves to bit 0, bits 0 to
            // 3 move up by one, and bits 8 and up shift down by 3 to follow at bit 5; data 0x110
            // becomes 0x21.
            if (mode == 0x3E) {
                final int data = message.getIntAt(5);
                final int functions = ((data & 0xFFFFFF00) >>> 3) | ((data & 0x0F) << 1) | ((data & 0x10) >>> 4);

                applyFunctionStates(items, value, functions);
            }
            else {
                // Five functions from 0 in byte 5, with bit 4 moved to the bottom as above.
                if ((mode & 0x02) != 0) {
                    final int data = message.getUnsignedByteAt(5);
                    final int value3 = ((data & 0x0F) << 1) | ((data & 0x10) >>> 4);

                    sendFunctionRangeToVehicles(items, value, value3, 5, 0);
                }
                if ((mode & 0x0C) != 0) {
                    final int data = message.getUnsignedByteAt(6);
                    final int step, count, value4;

                    // Both nibble bits give 8 functions from 5; bit 3 alone gives the high nibble
                    // as 4 functions from 9, and bit 2 alone the low nibble as 4 functions from 5.
                    switch (mode & 0x0C) {
                    case 0x0C:
                        count = 8;
                        step = 5;
                        value4 = data;
                        break;
                    case 0x08:
                        count = 4;
                        step = 9;
                        value4 = (data >>> 4) & 0x0F;
                        break;
                    default:
                        count = 4;
                        step = 5;
                        value4 = data & 0x0F;
                        break;
                    }
                    sendFunctionRangeToVehicles(items, value, value4, count, step);
                }
                // Byte 7 carries 8 functions from 13, and byte 8 carries 8 functions from 21.
                if ((mode & 0x10) != 0) {
                    final int data = message.getUnsignedByteAt(7);

                    sendFunctionRangeToVehicles(items, value, data, 8, 13);
                }
                if ((mode & 0x20) != 0) {
                    final int data = message.getUnsignedByteAt(8);

                    sendFunctionRangeToVehicles(items, value, data, 8, 21);
                }
            }
        }
    }

    /**
     * Maps a node state onto the interface track state; a state that is neither stopping, going
     * nor programming changes nothing but is still logged.
     */
    private void updateControlState(final BoosterState state) {
        if (state.isStopping()) {
            registerListener(TrackState.STOP);
        }
        else if (state.isGo()) {
            registerListener(TrackState.GO);
        }
        else if (state.isProgramming()) {
            registerListener(TrackState.PROGRAM);
        }
        if (LOGGER.isLoggable(Level.CONFIG)) {
            LOGGER.config(getPlayer().getName() + " -> " + state);
        }
    }

    /**
     * Applies a state event. Nothing happens when swapState returns a value equal to the received
     * state. Only the last primary node, or any node while no primary node exists, changes the
     * interface track state; reports from other nodes only update their own record.
     */
    private void handleCsState(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("CsState event from unknown node " + message);

            return;
        }

        final BoosterState state = BoosterState.fromValue3(message.getUnsignedByteAt(0));

        if (state.equals(node.swapState(state))) {
            return;
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("State changed to " + state);
        }

        if (primaryNodes.isEmpty() || primaryNodes.getLast() == node) {
            updateControlState(state);
        }
    }

    /**
     * Central handler for all node events, called by the connection. After the type-specific
     * handler returns, every message, including unhandled types and drive acks, is broadcast to
     * the receiver when one exists.
     */
    private void dispatchEvent(final CalnevanMessage message) {
        switch (message.getType()) {
        case BM_OCC:
            handleFeedbackOccupied(message);

            break;
        case BM_FREE:
            handleFeedbackFree(message);

            break;
        case BM_ADDRESS:
            handleFeedbackAddress(message);

            break;
        case BM_MULTIPLE:
            handleFeedbacks(message);

            break;
        case BM_DYN_STATE:
            handleDynState(message);

            break;
        case BM_POSITION:
            handleFeedbackPosition(message);

            break;
        case BM_CV:
            handleCvEvent(message);

            break;
        case BOOST_STAT:
            handleBoosterStatus(message);

            break;
        case BOOST_DIAGNOSTIC:
            handleBoosterDiagnostic(message);

            break;
        case CS_STATE:
            handleCsState(message);

            break;
        case CS_PROG_STATE:
            handleProgState(message);

            break;
        case CS_DRIVE:
        case CS_DRIVE_MANUAL:
            handleCsDrive(message);

            break;
        case CS_ACCESSORY:
        case CS_ACCESSORY_MANUAL:
            handleCsAccessory(message);

            break;
        case ACCESSORY_STATE:
        case ACCESSORY_NOTIFY:
            handleAccessoryState(message);

            break;
        case LC_KEY:
            handleKeyEvent(message);

            break;
        case LC_STAT:
            handleLcStat(message);

            break;
        case NODE_LOST:
            handleNodeLost(message);

            break;
        case NODE_NEW:
            handleNewNode(message);

            break;
        case FEATURE:
            handleFeatureSet(message);

            break;
        case STRING:
            handleStringEvent(message);

            break;
        case SYS_IDENTIFY_STATE:
            handleIdentify(message);

            break;
        case CS_DRIVE_ACK:
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Ack as event: " + message);
            }

            break;
        default:
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Event: " + message);
            }
        }
        if (this.receiver != null) {
            this.receiver.broadcast(message);
        }
    }

    /**
     * Stores one feature value from byte 1 under the code in byte 0; codes FeatureId does not know
     * are ignored.
     */
    private void handleFeatureSet(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Feature set from unknown node " + message);

            return;
        }

        final FeatureId type = FeatureId.fromCode(message.getUnsignedByteAt(0));

        if (!type.isNone()) {
            node.setFeature(type, message.getUnsignedByteAt(1));
        }
    }

    /**
     * Acknowledges a node change with 9 bytes: the parent and caps bytes echoed back and the node
     * ID written from byte 2. IO errors are reported, not thrown, so event handling continues.
     */
    private void sendNodeChangedAck(final Node node, final int parent, final int caps, final NodeId target) {
        try {
            final int[] data = new int[9];

            data[0] = parent;
            data[1] = caps;
            target.writeBytes(data, 2);
            node.sendWith(MessageType.NODE_CHANGED_ACK, data);
        }
        catch (final IOException e) {
            reportIoError(e);
        }
    }

    /**
     * Decodes vehicle addresses detected on a feedback port; byte 0 is the port. Address words are
     * read from the last one backward, stepping by 2 while the index stays above 0, and each is
     * decoded with the previous result, so a 5-byte message reads the shorts at 3 and then at 1.
     * The final result goes to each item on that port; with no words they get the empty vehicle
     * state.
     */
    private void handleFeedbackAddress(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Feedback address event from unknown node " + message);

            return;
        }

        // With BM_ADDR_AND_DIR enabled the words are decoded in the simplified format.
        final boolean simplified = node.getFeatures().isEnabled(FeatureId.BM_ADDR_AND_DIR);
        int index = message.getLength() - 2;
        LocationChain head = null;
        VehicleState tail = null;

        while (index > 0) {
            head = ValueCodec.decodeAddress(message.getShortAt(index), head, simplified);
            tail = head;
            index -= 2;
        }
        final int port = message.getUnsignedByteAt(0);

        if (tail == null) {
            tail = VehicleState.getInstance();
        }
        final Address3 feedbackId = node.getLinkAt(ObjectType2.FEEDBACK, port);
        final ImmutableSet<Signal3> items = getSwitchStore().findAll(feedbackId);

        if (!items.isEmpty()) {
            final VehicleState data = tail;

            items.forEach(c -> handleFeedbackItem(data, c));
        }
    }

    /**
     * Runs on the executor for a newly found node. The node is disabled while its features are
     * read and, for a hub, its children registered, then enabled again. rebuildRoutes runs in
     * finally, so the layout sees the node even when reading failed.
     */
    private void updateNodeState(final Node node) {
        try {
            node.disable();
            node.initialize();

            if (node.getUniqueId().hasFlag128()) {
                countRetrievedNodes(node);
            }
            node.enable();
        }
        catch (final IOException e) {
            reportIoError(e);
        }
        finally {
            rebuildRoutes();
        }
    }

    /**
     * Byte 0 is the port, the short at 1 holds the vehicle ID in its low 14 bits, byte 3 is the
     * value type and byte 4 the value. Type 3 is a battery percentage, applied only when bit 14 of
     * the short is clear; other types are only logged.
     */
    private void handleDynState(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Feedback dynamic state event from unknown node " + message);

            return;
        }

        final int port = message.getUnsignedByteAt(0);
        final int value = message.getShortAt(1);
        final int type = message.getUnsignedByteAt(3);
        final int data = message.getUnsignedByteAt(4);
        final int vehicleId = value & 0x3FFF;

        // The text is built only at FINE; otherwise the method returns early.
        final String text;
        switch (type) {
        case 3:
            if ((value & 0x4000) == 0) {
                applyBatteryLevel(node.getUniqueId(), vehicleId, data);
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                text = "Battery level " + data + "% for " + vehicleId;
            }
            else {
                return;
            }
            break;
        default:
            if (LOGGER.isLoggable(Level.FINE)) {
                text = "Type(" + type + ") = " + data + " on port " + port;
            }
            else {
                return;
            }
        }
        LOGGER.fine(text);
    }

    /**
     * Used when a node comes back under a new ID. When it has a product description and its
     * address is not yet in the old list, the first old entry whose name ends with that
     * description supplies the old key, and items move from it to the new address. rebuildRoutes
     * builds entry names as name, arrow and label, where the label is the product when set.
     */
    private void matchRouteByName(final NodeList list, final Address3 address, final Node node) {
        final String description = node.getProduct();

        if (description.isEmpty() || list.getNode(address) != null) {
            return;
        }

        for (final RouteEntry item : list) {

            if (item.getName().endsWith(description)) {
                replaceOccupiedAddress(item.getKey(), address, node);

                break;
            }
        }
    }

    /**
     * Records free on each item at the port, and unblocked items also lose their vehicle. When the
     * node asks for secure acknowledgement the port is mirrored back, whether or not any item
     * matched.
     */
    private void handleFeedbackFree(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Feedback free event from unknown node " + message);

            return;
        }

        final int port = message.getUnsignedByteAt(0);
        final Address3 feedbackId = node.getLinkAt(ObjectType2.FEEDBACK, port);
        final ImmutableSet<Signal3> items = getSwitchStore().findAll(feedbackId);
        final VehicleState location = VehicleState.getInstance();

        if (!items.isEmpty()) {
            final TimedValue timedValue = TimedValue.ofBooleanNow(false);

            items.forEach(c -> applyFeedbackItemFree(timedValue, location, c));
        }
        if (node.hasSecAck()) {

            try {
                node.sendWith(MessageType.BM_MIRROR_FREE, port);
            }
            catch (final IOException e) {
                reportIoError(e);
            }
        }
    }

    /**
     * Records occupied with the current time on each item while keeping its vehicle; the mirror
     * reply follows the same rule as for free reports.
     */
    private void handleFeedbackOccupied(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Feedback occupied event from unknown node " + message);

            return;
        }

        final int port = message.getUnsignedByteAt(0);
        final Address3 feedbackId = node.getLinkAt(ObjectType2.FEEDBACK, port);
        final ImmutableSet<Signal3> items = getSwitchStore().findAll(feedbackId);

        if (!items.isEmpty()) {
            final TimedValue timedValue = TimedValue.ofBooleanNow(true);

            items.forEach(c -> applyFeedbackItemOccupied(timedValue, c));
        }
        if (node.hasSecAck()) {

            try {
                node.sendWith(MessageType.BM_MIRROR_OCC, port);
            }
            catch (final IOException e) {
                reportIoError(e);
            }
        }
    }

    /**
     * The short at 0 holds the vehicle address in its low 14 bits, byte 2 is a function code and
     * the short at 3 the port. Only function 0 with bit 14 clear updates positions. A feedback
     * chain of this interface at the port takes precedence; without one, items linked to the
     * node's POSITION port and owned by this interface are used. The whole payload is mirrored
     * when BM_POSITION_SECACK is on, for any code.
     */
    private void handleFeedbackPosition(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Feedback position event from unknown node " + message);

            return;
        }

        final int mode = message.getShortAt(0);
        final int function = message.getUnsignedByteAt(2);
        final int port = message.getShortAt(3);
        final int value = mode & 0x3FFF;

        if (function == 0 && (((mode >>> 14) & 0x03) & 0x01) == 0) {
            ChainNode2 chain = getSwitchStore().getFeedbackModule(getPlayer()).getFeedbackAt(port);

            if (chain != null) {
                final ImmutableSet<TrackPiece2> source = getVehiclesForPlayer().getItemsAt(value);

                if (!source.isEmpty()) {

                    // Every CALNEVAN_POSITION signal in the chain for this port gets every vehicle at
                    // the reported address.
                    for (; chain != null; chain = chain.getNext()) {
                        final Signal3 item = chain.getItem();

                        if (item.getLamp() == FeedbackInputType.CALNEVAN_POSITION) {
                            source.forEach(c -> sendPositionItem(item, c));
                        }
                    }
                }
            }
            else {
                final Address3 address = node.getLinkAt(ObjectType2.POSITION, port);
                final AbstractSet<Signal3> items = getSwitchStore().findAll(address);

                if (!items.isEmpty()) {
                    final ImmutableSet<TrackPiece2> source = getVehiclesForPlayer().getItemsAt(value);

                    if (!source.isEmpty()) {
                        final Accessory player = getPlayer();

                        for (final Signal3 item2 : items) {

                            if (item2.getInterface() == player) {
                                source.forEach(c -> sendPositionItem(item2, c));
                            }
                        }
                    }
                }
            }
        }
        if (node.getFeatures().isEnabled(FeatureId.BM_POSITION_SECACK)) {

            try {
                node.sendWith(MessageType.BM_MIRROR_POSITION, message.getDataAsInts());
            }
            catch (final IOException e) {
                reportIoError(e);
            }
        }
    }

    /**
     * Reloads the owner's node table on the executor only when its stored version is below the
     * byte from the event.
     */
    private void scheduleNodeStart(final Node node, final int version) {
        if (node.getNodeTable().getVersion() < version) {
            executor.execute(() -> startNode(node));
        }
    }

    /**
     * Decodes a bit field of feedback states: byte 0 is the first port and byte 1 the count, both
     * multiples of 8, with one byte per 8 ports from byte 2 and bit i meaning port base + i. With
     * base 16 and count 16, bit 0 of the second byte is port 24. All states share one timestamp
     * and one TimedValue per state. Also used for the range reply in readFeedbackRange.
     */
    private void handleFeedbacks(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Feedbacks event from unknown node " + message);

            return;
        }

        final int port = message.getUnsignedByteAt(0);
        final int count = message.getUnsignedByteAt(1);

        // A base or count that is not a multiple of 8 rejects the whole message, with no
        // acknowledgement sent.
        if ((port & 0x07) != 0 || (count & 0x07) != 0) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Wrong base and/or count in feedback message " + message);
            }

            return;
        }
        final int bytes = count >>> 3;
        final long time = System.currentTimeMillis();
        final VehicleState location = VehicleState.getInstance();
        TimedValue onValue = null;
        TimedValue offValue = null;
        int address = port;

        for (int index = 0; index < bytes; index++) {
            final int data = message.getUnsignedByteAt(index + 2);

            for (int i = 0; i < 8; i++, address++) {
                final boolean occupied = (data & (1 << i)) != 0;
                final Address3 feedbackId = node.getLinkAt(ObjectType2.FEEDBACK, address);
                final AbstractSet<Signal3> items = getSwitchStore().findAll(feedbackId);

                if (!items.isEmpty()) {
                    final TimedValue timedValue;

                    if (occupied) {

                        if (onValue == null) {
                            onValue = TimedValue.ofBooleanAt(true, time);
                        }
                        timedValue = onValue;
                    }
                    else {

                        if (offValue == null) {
                            offValue = TimedValue.ofBooleanAt(false, time);
                        }
                        timedValue = offValue;
                    }

                    for (final Signal3 item : items) {
                        setLocationConfig(item, timedValue);

                        // A reference comparison is enough, because every off state in this
                        // message is the single offValue instance.
                        if (timedValue == offValue && !item.isBlocked()) {
                            setSwitchConfig(item, location);
                        }
                    }
                }
            }
        }

        // The mirror repeats base, count and the raw state bytes, count / 8 + 2 bytes in all.
        if (node.hasSecAck()) {
            final int length = bytes + 2;
            final int[] data = new int[length];

            data[0] = port;
            data[1] = count;
            for (int i = 2; i < length; i++) {
                data[i] = message.getUnsignedByteAt(i);
            }

            try {
                node.sendWith(MessageType.BM_MIRROR_MULTIPLE, data);
            }
            catch (final IOException e) {
                reportIoError(e);
            }
        }
    }

    /**
     * Rebuilds everything derived from the registry: route entries per node type, device channels,
     * the version summary of root nodes, the primary and secondary lists and the watchdogs. The
     * lists are built locally and published only at the end. Entries are sorted before publishing,
     * so their order does not depend on registry order.
     */
    private void rebuildRoutes() {
        final NodeList oldList = getPlayer().getNodes();
        // When an earlier node list exists, each node is also matched by name against it, so items
        // move to a node that came back with a new ID.
        final boolean initial = !oldList.isEmpty();
        final Collection<Node> nodes = nodeManager.getNodeRegistry().getNodes();
        final ArrayBuilder<RouteEntry> entries = ArrayBuilder.create();
        final ArrayBuilder<app.layout.model.Accessory> channels = ArrayBuilder.createWithCapacity(nodes.size());
        final StringBuilder summary = new StringBuilder();
        ImmutableList<Node> primaryList = ImmutableList.empty();
        ImmutableList<Node> secondaryList = ImmutableList.empty();

        watchdog.clearAll();

        for (final Node node : nodes) {
            final NodeId uniqueId = node.getUniqueId();
            String name = node.getName();
            String label = node.getProduct();
            final FeatureSet2 features = node.getFeatures();
            final int pidBits = features.getInt(FeatureId.RELEVANT_PID_BITS, 16);
            final ProductType productType = ProductType.find(uniqueId, pidBits);
            final String vendorName = Vendor.describe(uniqueId.getVendorId());
            final Version swVersion = node.getSwVersion();
            final Version protocol = node.getPVersion();
            final Address3 address = uniqueId.toBareMessage();
            final String number = uniqueId.toShortString();

            // A missing name falls back to the product type name, or for unknown types to the
            // masked product ID prefixed with "PID="; a missing label falls back to the short
            // serial string.
            if (name.isEmpty()) {
                if (productType.isKnown()) {
                    name = productType.getName();
                }
                else {
                    name = uniqueId.formatMasked(pidBits, "PID=");
                }
            }
            if (label.isEmpty()) {
                label = number;
            }
            final String description = name + " \u2192 " + label;
            final String display = uniqueId.toVidPidString();
            final Map<String, Object> value = MapFactory.newHashMap(6);

            value.put("name", name);
            value.put("vendor", vendorName);
            value.put("serial", number);
            value.put("address", node.getAddress());
            value.put("protocol", protocol);
            value.put("version", swVersion);
            value.put("description", node.getProduct());

            ImmutableList<Channel> deviceList = ImmutableList.empty();

            if (node.isRoot() && swVersion != null) {

                if (summary.length() > 0) {
                    summary.append(", ");
                }
                summary.append(name);
                summary.append("=v");
                swVersion.appendTo(summary, "");
            }
            final RouteEntry data;

            if (uniqueId.hasFlag16()) {
                final int delay = features.getInt(FeatureId.GEN_WATCHDOG, 0);

                if (delay > 0) {
                    // Watchdog intervals are the feature value times 100, so 5 gives 500.
                    watchdog.addWatchdog(node, delay * 100);
                }

                // Drive-bus nodes go to the front and other track nodes to the back, so getLast
                // picks the last non-bus node. Registry order A (bus), B, C (bus) gives C, A, B,
                // and B becomes the default node; with only bus nodes, the first one met is the
                // default.
                if (productType.isRfBasis()) {
                    secondaryList = secondaryList.withAppended(node);
                }
                else if (features.isEnabled(FeatureId.GEN_DRIVE_BUS)) {
                    primaryList = primaryList.prepend(node);
                }
                else {
                    primaryList = primaryList.append(node);
                }

                // Track nodes with flag 8 get a combined track-and-program entry unless their
                // vendor type is PD_DIY; nodes with flag 8 but no flag 16 get a program entry.
                if (uniqueId.hasFlag8() && productType.getVendorType() != Vendor.PD_DIY) {
                    data = new RouteEntry(ObjectType2.TRACK_PROGRAM, address, description, display);
                }
                else {
                    data = new RouteEntry(ObjectType2.TRACK, address, description, display);
                }
                entries.add(data);
            }
            else if (uniqueId.hasFlag8()) {
                data = new RouteEntry(ObjectType2.PROGRAM, address, description, display);
                entries.add(data);
            }

            if (uniqueId.hasFlag2()) {
                entries.add(new RouteEntry(ObjectType2.BOOSTER, address, description, display));
                // Booster channels are sized from the BST_AMPERE feature, with 0x93 used when the
                // feature is absent.
                final float current = ValueCodec.decodeCurrent(features.getInt(FeatureId.BST_AMPERE, 0x93));
                deviceList = ValueCodec.boosterChannels(current);
                if (LOGGER.isLoggable(Level.CONFIG)) {
                    LOGGER.config("Diagnostics '" + name + "' every " + (features.getInt(FeatureId.BST_CURMEAS_INTERVAL, 0) * 10) + " ms");
                    LOGGER.config("MaxCurrent=" + current + " A");
                }
            }
            if (uniqueId.hasFlag64()) {
                final int portCount = features.getInt(FeatureId.BM_SIZE, 0);

                if (portCount > 0) {
                    entries.add(new RouteEntry(ObjectType2.FEEDBACK, address, portCount, description, display));
                }
            }

            if (uniqueId.hasFlag4()) {
                final int count = features.getInt(FeatureId.ACCESSORY_COUNT, 0);

                if (count > 0) {
                    entries.add(new RouteEntry(ObjectType2.ACCESSORY, address, count, description, display));
                }
            }

            // Flag-1 nodes get light and input entries sized by the flat port count when one
            // exists, else by their own counts; inputs appear only when CTRL_INPUT_NOTIFY is on.
            if (uniqueId.hasFlag1()) {
                final int ports = features.getInt(FeatureId.CTRL_PORT_FLAT_MODEL, 0)
                    + (features.getInt(FeatureId.CTRL_PORT_FLAT_MODEL_EXTENDED, 0) << 8);
                final int getLightCount = features.getCombined(FeatureId.CTRL_LPORT_COUNT, FeatureId.CTRL_BACKLIGHT_COUNT);

                if (getLightCount > 0) {
                    entries.add(
                        new RouteEntry(ObjectType2.SWITCH, address, ports > 0 ? ports : getLightCount, description, display));
                }
                if (features.isEnabled(FeatureId.CTRL_INPUT_NOTIFY)) {
                    final int getInputCount = features.getInt(FeatureId.CTRL_INPUT_COUNT, 0);

                    if (getInputCount > 0) {
                        entries.add(
                            new RouteEntry(ObjectType2.INPUT, address, ports > 0 ? ports : getInputCount, description, display));
                    }
                }
            }

            if (uniqueId.hasFlag128()) {
                entries.add(new RouteEntry(ObjectType2.HUB, address, description, display));
            }

            if (features.isEnabled(FeatureId.BM_POSITION_ON)) {
                entries.add(new RouteEntry(ObjectType2.POSITION, address, description, display));
            }

            channels.add(app.layout.model.Accessory.createWithChannels(address, value, deviceList));

            if (initial) {
                matchRouteByName(oldList, address, node);
            }
        }
        // Each volatile write publishes a complete new list, so readers see either the old or the
        // new list.
        primaryNodes = primaryList;
        secondaryNodes = secondaryList;
        entries.sortNatural();
        addNode(NodeList.create(entries.build()));
        sendDeviceData(Zone.createWithAccessories(summary.toString(), channels.build()));
    }

    /**
     * Passes the identify state (byte 0 nonzero) to the context under the node's bare message ID.
     */
    private void handleIdentify(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Identify event from unknown node " + message);

            return;
        }

        final NodeId uniqueId = node.getUniqueId();
        final boolean state = message.getUnsignedByteAt(0) != 0;

        getContext().notifyIdChanged(uniqueId.toBareMessage(), state);

        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("Identify (" + state + "): " + uniqueId);
        }
    }

    /**
     * Sends an accessory state for a track piece, plus a zero drive frame. It returns false
     * without sending when the piece's address is 0 or less, or when the ID is assigned but
     * unknown. The value is offset by 511 (32 * 16 - 1) and sent as low byte and high 7 bits, so 3
     * becomes 514, bytes 0x02 and 0x02. With no node found, each secondary node gets the state,
     * and all but the node owning the piece's own ID get the drive frame.
     */
    private boolean sendAccessoryState(final TrackPiece2 source, final Address3 address, final int value) throws IOException {
        final int port = source.getAddress();

        if (port <= 0) {
            return false;
        }
        final Node node = findNode(address);

        if (node == null && address.isAssigned()) {
            return false;
        }
        final int output = toShortAddress(port);
        final int state = value + 32 * 16 - 1;
        final int[] data = new int[] {output & 0xFF, (output >>> 8) & 0xFF, state & 0xFF, (state >> 8) & 0x7F, 1};
        final int options = ValueCodec.speedFormat(source, this);
        final int[] data2 = new int[] {output & 0xFF, (output >>> 8) & 0xFF, options, 0, 0, 0, 0, 0, 0};

        if (node != null) {
            sendBinaryStateQuery(node, data);
            sendDriveCommand(node, data2);
        }
        else {
            final Node slave = findNode(source.getId());

            for (final Node master : secondaryNodes) {
                sendBinaryStateQuery(master, data);

                if (master != slave) {
                    sendDriveCommand(master, data2);
                }
            }
        }

        return true;
    }

    /**
     * Inputs with the default lamp type store the raw byte; other types store whether it is
     * nonzero.
     */
    private void applyKeyState(final Node node, final int port, final int data) {
        final Address3 inputId = node.getLinkAt(ObjectType2.INPUT, port);
        final AbstractSet<Signal3> items = getSwitchStore().findAll(inputId);

        if (!items.isEmpty()) {

            for (final Signal3 item : items) {
                setLocationConfig(item,
                    item.getLamp().isDefault() ? TimedValue.ofNow(data) : TimedValue.ofBooleanNow(data != 0));
            }
        }
    }

    private void handleKeyEvent(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Key event from unknown node " + message);

            return;
        }

        final int port = message.getUnsignedByteAt(0);
        final int data = message.getUnsignedByteAt(1);

        applyKeyState(node, port, data);
    }

    /**
     * The default node for items without an assigned ID: the last primary node, or null while
     * there is none.
     */
    private Node firstNode() {
        final ImmutableList<Node> items = primaryNodes;
        final Node localData = items.isEmpty() ? null : items.getLast();

        return localData;
    }

    /**
     * Handles a node reported by an existing owner. The ack is sent first, before any lookup. An
     * unknown ID creates a node at the owner's address extended by the caps byte and attaches it
     * to the owner; if it is newly registered, it is read on the executor. A known ID instead
     * reloads the owner's table when that table's version is older than the parent byte.
     */
    private void handleNewNode(final CalnevanMessage message) {
        final Node owner = nodeManager.getNode(message);

        if (owner == null) {
            LOGGER.info("New node event from unknown node " + message);

            return;
        }

        final int parent = message.getUnsignedByteAt(0);
        final int caps = message.getUnsignedByteAt(1);
        final NodeId id = NodeId.fromBuffer(message, 2);

        sendNodeChangedAck(owner, parent, caps, id);
        final NodeRegistry nodeRegistry = nodeManager.getNodeRegistry();

        if (nodeRegistry.getNode(id) == null) {
            final NodeAddress address1 = owner.getAddress();
            final NodeAddress address2 = address1.appendSub(caps);
            final Node node = new Node(id, address2, nodeManager);

            owner.addNode(node);

            if (nodeRegistry.register(node)) {
                executor.execute(() -> processNodeAsync(node));
            }
        }
        else {
            scheduleNodeStart(owner, parent);
        }
    }

    /**
     * Falls back to the default node when the ID is unassigned or unknown.
     */
    private Node nodeOrFirst(final Address3 address) {
        final Node node = findNode(address);

        if (node == null) {
            return firstNode();
        }

        return node;
    }

    /**
     * Removes a node its owner reports as lost: the owner is updated, the ID leaves the registry,
     * and for track nodes the watchdog stops. The change is then acknowledged and routes are
     * rebuilt, so the node's entries disappear.
     */
    private void handleNodeLost(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Node lost event from unknown node " + message);

            return;
        }

        final int parent = message.getUnsignedByteAt(0);
        final int caps = message.getUnsignedByteAt(1);
        final NodeId id = NodeId.fromBuffer(message, 2);

        node.updateNode(id);
        nodeManager.getNodeRegistry().remove(id);

        if (id.hasFlag16()) {
            watchdog.removeWatchdog(id);
        }
        sendNodeChangedAck(node, parent, caps, id);
        rebuildRoutes();
    }

    /**
     * Finds a node able to program on the service track. For an assigned ID, that node is returned
     * only if it has flag 8, else null; for an unassigned ID, the first primary node with flag 8.
     */
    private Node findServiceNode(final Address3 address) {
        if (address.isAssigned()) {
            final NodeId nodeId = NodeId.fromMessage(address);
            final Node node = nodeManager.getNodeRegistry().getNode(nodeId);

            return node == null || !node.getUniqueId().hasFlag8() ? null : node;
        }
        return primaryNodes.findFirst(c -> c.getUniqueId().hasFlag8());
    }

    /**
     * Reads an input state from an LC_STAT message. With a flat model the port is the short at 0;
     * otherwise the message is used only when byte 0 is 0x0F, with the port in byte 1. Byte 2 is
     * the state in both cases.
     */
    private void handleLcStat(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Key event from unknown node " + message);

            return;
        }

        final FeatureSet2 features = node.getFeatures();
        final int flatGroup = features.getInt(FeatureId.CTRL_PORT_FLAT_MODEL, 0) + (features.getInt(FeatureId.CTRL_PORT_FLAT_MODEL_EXTENDED, 0) << 8);
        final int data = message.getUnsignedByteAt(2);
        int port;

        if (flatGroup > 0) {
            port = message.getShortAt(0);
        }
        else if (message.getUnsignedByteAt(0) == 0x0F) {
            port = message.getUnsignedByteAt(1);
        }
        else {
            return;
        }
        applyKeyState(node, port, data);
    }

    /**
     * Handles a programming-track report: byte 0 is the result code, and byte 1 times 100 is the
     * wait logged in ms. On success the CV index is the short at 2 and the value is byte 4. They
     * are passed on with address 0 and the index plus one only when both are present.
     */
    private void handleProgState(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Prog state event from unknown node " + message);

            return;
        }

        final int mode = message.getUnsignedByteAt(0);
        final int wait = 100 * message.getUnsignedByteAt(1);
        int index = -1;
        int value = -1;

        switch (mode) {
        case 0x00:
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Programming started, wait " + wait + " ms");
            }
            break;
        case 0x01:
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Programming busy for " + wait + " ms");
            }
            break;
        case 0x80:
            LOGGER.config("Programming succeeded");

            index = message.getShortAt(2);
            if (message.getLength() > 4) {
                value = message.getUnsignedByteAt(4);
            }
            break;
        case 0xC0:
            LOGGER.config("Programming aborted, invalid result");
            break;
        case 0xC1:
            LOGGER.config("Programming aborted, no load recognized");
            break;
        case 0xC2:
            LOGGER.config("Programming aborted, no ack or respone");
            break;
        case 0xC3:
            LOGGER.config("Programming aborted, short circuit detected");
            break;
        case 0xC4:
            LOGGER.config("Programming aborted, verify failed");
            break;
        default:
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Programming aborted with code " + mode);
            }
            break;
        }

        if (index >= 0 && value >= 0) {
            sendCommandToAll(0, index + 1, value);
            sendAccessoryCommand(0, index + 1, value);
        }
    }

    /**
     * Requests from the receiver go to the addressed node, which answers through the given target.
     */
    private void handleReceiverMessage(final SequencedTarget<CalnevanMessage> target, final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Receiver message from unknown node " + message);

            return;
        }

        node.handleRequest(target, message);
    }

    /**
     * Asks each owned booster's node for its state with BOOST_QUERY; replies arrive later as
     * BOOST_STAT events. Boosters without an ID are skipped, and unknown IDs are logged.
     */
    private void queryBoosters() throws IOException {
        for (final Booster source : getOwnedSchedules()) {
            final Address3 address = source.getId();

            if (address.isAssigned()) {
                final Node node = findNode(address);

                if (node != null) {
                    node.sendSimple(MessageType.BOOST_QUERY);
                }
                else {
                    if (LOGGER.isLoggable(Level.WARNING)) {
                        LOGGER.warning("Booster '" + source.getName() + "' has an unknown ID " + address);
                    }
                }
            }
        }
    }

    /**
     * Byte 1 selects the string slot: 0 sets the product and 1 the name, both later used for
     * labels by rebuildRoutes. The text starts at byte 2.
     */
    private void handleStringEvent(final CalnevanMessage message) {
        final Node node = nodeManager.getNode(message);

        if (node == null) {
            LOGGER.info("Feature set from unknown node " + message);

            return;
        }

        final int namespace = message.getUnsignedByteAt(1);
        final String value = message.getStringAt(2);

        switch (namespace) {
        case 0:
            node.setProduct(value);
            break;
        case 1:
            node.setName(value);
            break;
        default:
            break;
        }
    }

    /**
     * Discovers the bus at start-up. A provisional node is made root first so the probe and the
     * first messages have a target; the probed magic value is only logged. After the node is
     * disabled, its unique node replaces it as root and is initialised only when setRoot reports a
     * change. All reachable nodes are then registered, the root is enabled and routes are built.
     */
    private void initNodes() throws IOException {
        final NodeRegistry registry = nodeManager.getNodeRegistry();
        final Node node = Node.create(this.nodeManager);

        registry.setRoot(node);

        final int magic = node.probeMagic(3);

        if (magic == 0xAFFE) {
            LOGGER.config("Standard CalneVan node");
        }
        else if (magic == 0xB00D) {
            LOGGER.config("Reduced bootloader only");
        }
        node.disable();

        final Node rootnode = node.getUniqueNode();

        if (registry.setRoot(rootnode)) {
            rootnode.initialize();
        }
        final int count = countRetrievedNodes(rootnode);

        if (LOGGER.isLoggable(Level.CONFIG)) {
            LOGGER.config(count == 1 ? "1 node has been retrieved" : (count + " nodes have been retrieved"));
        }
        rootnode.enable();
        rebuildRoutes();
    }

    /**
     * Sends a READ_BLOCK access: the first int fills the ID field and the second the port field,
     * which sendWithCvAccess lowers by one.
     */
    public final void readBlock(final Node node, final int port, final int length) throws IOException {
        sendWithCvAccess(node, Vendor.NONE, port, PortOperation.READ_BLOCK, length, 0);
    }

    /**
     * Routes CALNEVAN_ACCESSORY items to the queued accessory path and CALNEVAN_LC_OUTPUT items to
     * light output; all other output types are left to the base class.
     */
    @Override
    public void setSwitch(final Block source, final ObjectType aspect, final int value) throws IOException {
        final AccessoryOutputType type = source.getStateObject();

        switch (type) {
        case CALNEVAN_ACCESSORY:
            handleAccessoryRequest(source, aspect);

            return;
        case CALNEVAN_LC_OUTPUT:
            setAccessoryOutput(source, aspect);

            return;
        default:
            super.setSwitch(source, aspect, value);
        }
    }

    /**
     * Loads the node's table and registers new children; routes are rebuilt even when loading
     * failed.
     */
    final void startNodeNow(final Node node) {
        try {
            node.loadNodeTable();
            countRetrievedNodes(node);
        }
        catch (final IOException e) {
            reportIoError(e);
        }
        rebuildRoutes();
    }

    @Override
    public void releaseHardware() throws IOException {
        // The nodes are probed in initializeStation; close runs this after beforeClose has closed
        // the node connection, so there is nothing to probe here.
    }

    /**
     * Sends one aspect value to a connection ID. A reply is decoded as an accessory event, which
     * also wakes waiting workers when it confirms the aspect.
     */
    final void sendAccessorySetting(final Node node, final int connectionId, final int value) throws IOException {
        final CalnevanMessage response = node.requestWith(MessageType.ACCESSORY_SET, connectionId, value);

        if (response != null) {
            handleAccessoryEvent(node, response);
        }
    }

    /**
     * Turns the node's identify indication on or off; unknown IDs are only logged.
     */
    @Override
    public void onIdChanged(final Address3 address, final boolean value) throws IOException {
        final Node node = findNode(address);

        if (node == null) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning(address + " is unknown.");
            }

            return;
        }
        node.sendWith(MessageType.SYS_IDENTIFY, value ? 1 : 0);
    }

    /**
     * Sends the state to each primary node, then to each secondary node, and then sets the
     * interface track state from the requested state rather than from the node replies.
     */
    public final void broadcastState(final BoosterState state) {
        final Consumer<Node> feed = n -> sendStateToNode(state, n);

        primaryNodes.forEach(feed);
        secondaryNodes.forEach(feed);

        updateControlState(state);
    }

    @Override
    protected void beforeClose() throws IOException {
        final Transport channel = this.receiver;

        if (channel != null) {
            channel.close();
        }
        nodeManager.close();
    }

    /**
     * Dispatches a main-track CV operation by kind. address is the encoded decoder address and
     * value the CV index; sendWithCvAccess places both into the request. Other operations send
     * nothing.
     */
    public void sendCvCommand(final Node node, final int address, final int value, final CvValue cv) throws IOException {

        switch (cv.getOperation()) {
        case WRITE_BYTE:
            writeByte(node, address, value, cv.getValue());
            break;
        case WRITE_BIT:
            writeBit(node, address, value, cv.getBitIndex(), cv.getBitValue());
            break;
        case READ_BYTE:
            readByte(node, address, value);
            break;
        case READ_BLOCK:
            readBlock(node, address, value);
            break;
        default:
            break;
        }
    }

    /**
     * Sends a programming-track request with the CV index lowered by one, as low and high bytes,
     * led by 4 when the CV value carries a payload and by 2 otherwise; CV 1 becomes bytes 0 and 0.
     * A direct reply is decoded as a programming state.
     */
    public void sendProgCommand(final Node node, final int address, final CvValue cv) throws IOException {
        final int item = address - 1;
        final CalnevanMessage message = cv.hasPayload()
            ? node.requestWith(MessageType.CS_PROG, 4, item & 0xFF, item >> 8, cv.getValue())
            : node.requestWith(MessageType.CS_PROG, 2, item & 0xFF, item >> 8);

        if (message != null) {
            handleProgState(message);
        }
    }

    /**
     * Removes the clock listener first, so clock changes stop producing frames, then stops the
     * queue group, the watchdog and the executor, which gets up to 2000 ms to finish, before the
     * base class clears its queue.
     */
    @Override
    protected void clearQueue() {
        transport.removeMinuteListener(transportListener);
        if (accessoryQueue != null) {
            accessoryQueue.shutdown();
        }
        watchdog.shutdown();
        ThreadPools.shutdownAndAwait(executor, 2000);
        super.clearQueue();
    }

    /**
     * Holds an accessory worker until the item shows the requested head or the time runs out, and
     * only when the queue group exists. The limit is the larger of the block length and the
     * interface switch time, so 0 and 500 give 500 ms. Each wake-up rechecks the head and waits
     * only the remaining time, so a notification for another accessory does not end the wait
     * early.
     */
    void waitForAspectTime(final Block source, final ObjectType aspect) {
        if (this.accessoryQueue != null) {
            long time = Math.max(source.getLength(), getPlayer().getSwitchTime());

            if (time <= 0) {
                return;
            }
            final long endTime = System.currentTimeMillis() + time;

            while (time > 0) {
                waitForAccessory(time);

                if (source.getHead() == aspect) {
                    break;
                }
                time = endTime - System.currentTimeMillis();
            }
        }
    }

    /**
     * Waits on this controller's monitor for at most the given time; notifyAccessoryWaiters wakes
     * it. An interrupt ends the wait and restores the interrupt flag.
     */
    final synchronized void waitForAccessory(final long value) {

        try {
            wait(value);
        }
        catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The decoder address fills the ID field, the CV index the port field, and the value the tail.
     */
    public final void writeByte(final Node node, final int address, final int port, final int data) throws IOException {
        sendWithCvAccess(node, Vendor.NONE, address, PortOperation.WRITE_BYTE, port, data);
    }

    /**
     * The bit-write byte is 0xF0, plus the bit index in bits 0 to 2, plus the new value in bit 3;
     * bit 3 set to on gives 0xFB.
     */
    public final void writeBit(final Node node, final int address, final int port, final int bitIndex, final boolean on) throws IOException {
        int data = 0xF0 | (bitIndex & 0x07);

        if (on) {
            data |= 0x08;
        }
        sendWithCvAccess(node, Vendor.NONE, address, PortOperation.WRITE_BIT, port, data);
    }

    @Override
    protected final boolean usesHalfSpeedSteps(final RouteView loc) {
        return false;
    }

    /**
     * Sends changed function states and returns whether any send was accepted. Groups are compared
     * with the last sent table: a first group of 4 functions (positive first in a skip-first
     * format) or 5, then three groups of 8. Changed groups share one drive frame, with flag bits
     * in byte 3 as handleCsDrive decodes them. When starting from 0, functions beyond the frame go
     * out as binary states.
     */
    @Override
    protected boolean writeFunctions(final SpeedSteps loc, final int address, final int first) throws IOException {
        boolean changed;
        final FunctionSet functions = loc.getFallbackTable();
        final RouteView component = loc.getLoc();
        final AddressInfo addressInfo = component.getAddressInfo();
        final AddressInfo.BitRotation format = addressInfo.shiftMode();
        final int[] data = new int[9];
        int mode;
        int step;

        if (first > 0 && format.isSkipFirst()) {
            int value = loc.getSpeedValue(first, 4);

            if (value != (int) functions.extractBits(first, 4)) {
                data[5] = value;
                mode = 0x02;
            }
            else {
                mode = 0;
            }
            step = first + 4;
        }
        else {
            int value = loc.getSpeedValue(first, 5);

            if (value != (int) functions.extractBits(first, 5)) {
                // For the 5-bit group, bit 0 moves to bit 4 and the rest shift down, the reverse
                // of the reorder in handleCsDrive, so 0b00011 becomes 0x11. With a positive first
                // in first-last format the value is sent unchanged.
                data[5] = first == 0 || !format.isFirstLast()
                    ? ((value & 0x01) << 4) | (value >>> 1)
                    : value;
                mode = 0x02;
            }
            else {
                mode = 0;
            }
            step = first + 5;
        }
        int value = loc.getSpeedValue(step, 8);
        int bits = (int) functions.extractBits(step, 8);

        if (value != bits) {
            data[6] = value;
            // Each nibble of the 8-bit group has its own flag, so one changed nibble sets only
            // 0x04 or 0x08.
            if ((value & 0x0F) != (bits & 0x0F)) {
                mode |= 0x04;
            }
            if ((value & 0xF0) != (bits & 0xF0)) {
                mode |= 0x08;
            }
        }
        step += 8;
        value = loc.getSpeedValue(step, 8);
        if (value != (int) functions.extractBits(step, 8)) {
            data[7] = value;
            mode |= 0x10;
        }
        step += 8;
        value = loc.getSpeedValue(step, 8);
        if (value != (int) functions.extractBits(step, 8)) {
            data[8] = value;
            mode |= 0x20;
        }
        // After the three 8-bit groups, step is first + 29 or first + 28, the first function the
        // drive frame does not carry.
        step += 8;

        if (mode != 0) {
            final int option = toShortAddress(address);

            data[0] = (option) & 0xFF;
            data[1] = (option >>> 8) & 0xFF;
            data[2] = ValueCodec.speedFormat(component, this);
            data[3] = mode;
            changed = sendDriveToNodes(component, loc.getId(), data);
        }
        else {
            changed = false;
        }
        final int last = loc.getMaxStep();

        if (first == 0 && step <= last) {
            int[] data2 = null;
            Node master = null;

            // Groups of 8 are sent with the group number (6 up to 10) in byte 2 and 0x80 in byte 3
            // while steps remain; step moves past each group whether or not it was sent.
            if (addressInfo.isAlternate() && canRead(loc.getId())) {
                for (int index = 6; step <= last && index <= 10; step += 8, index++) {
                    final int value2 = loc.getSpeedValue(step, 8);

                    if (value2 != (int) functions.extractBits(step, 8)) {
                        if (data2 == null) {
                            final int option = toShortAddress(address);

                            master = nodeOrFirst(component.getId());
                            data2 = new int[5];
                            data2[0] = (option) & 0xFF;
                            data2[1] = (option >>> 8) & 0xFF;
                        }
                        data2[2] = index;
                        data2[3] = 0x80;
                        data2[4] = value2;
                        changed |= sendBinaryStateQuery(master, data2);
                    }
                }
            }
            // Remaining steps go one at a time as a 15-bit step number (low byte, then high 7
            // bits) with a 0 or 1 state. The target node and frame are set up on the first change
            // only and then reused.
            for (; step <= last; step++) {
                final int active = loc.isStepValid(step) ? 1 : 0;

                if ((functions.get(step) ? 1 : 0) != active) {
                    if (data2 == null) {
                        final int option = toShortAddress(address);

                        master = nodeOrFirst(component.getId());
                        data2 = new int[5];
                        data2[0] = (option) & 0xFF;
                        data2[1] = (option >>> 8) & 0xFF;
                    }
                    data2[2] = (step) & 0xFF;
                    data2[3] = (step >> 8) & 0x7F;
                    data2[4] = active;
                    changed |= sendBinaryStateQuery(master, data2);
                }
            }
        }

        return changed;
    }

    /**
     * Wakes each accessory worker blocked in waitForAccessory; without the queue group no worker
     * waits, so nothing is done.
     */
    final void notifyAccessoryWaiters() {
        if (accessoryQueue != null) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Turns a built request into a CS_ACCESSORY frame: the layout address offset by +3 or -1
     * according to reversed, sent low byte first, then the operation with bit 5 set when active
     * and cleared otherwise, then the value. Address 5 gives 4 without the offset mode and 8 with
     * it. A request without a node fails at once.
     */
    @Override
    protected final CommandResult2 writeAccessoryCommand(final CommandRequest request, final boolean active) throws IOException {
        final Node node = request.getNode();

        if (node == null) {
            return CommandResult2.FAILED;
        }
        final int firstData = request.getAddress();
        final int secondData = reversed ? (firstData + 3) : (firstData - 1);
        final int address1 = (secondData >>> 8) & 0xFF;
        final int address2 = secondData & 0xFF;
        final int operation1 = request.getOperation();
        final int operation = active ? (operation1 | 0x20) : (operation1 & 0xDF);

        return sendAccessoryCommand(node, address2, address1, operation, request.getValue());
    }

    /**
     * Sends an aspect command to the owning or default node. Amounts below 32 go into the
     * operation byte as 0x80 plus the amount, with a count of 0; larger amounts use operation 0xC0
     * with the amount in the count byte. So 5 gives 0x85 and 0, and 40 gives 0xC0 and 40. The
     * address uses the same offset as writeAccessoryCommand.
     */
    @Override
    protected boolean setAspect(final Block source, final int value, final int amount) throws IOException {
        final Node node = nodeOrFirst(source.getId());
        boolean success = true;

        final int item = reversed ? (value + 3) : (value - 1);
        final int address1 = (item >>> 8) & 0xFF;
        final int address2 = item & 0xFF;
        final int operation;
        final int count;

        if (amount < 32) {
            count = 0;
            operation = 0x80 | (amount & 0x1F);
        }
        else {
            operation = 0xC0;
            count = amount;
        }
        final CommandResult2 result = sendAccessoryCommand(node, address2, address1, operation, count);

        if (result != CommandResult2.SUCCEEDED) {
            success = false;
        }

        return success;
    }

    /**
     * Builds the 13-byte CS_POM request with all fields little-endian: 4 bytes of id, the vendor
     * byte, the operation code, 3 bytes of port minus one, and 4 bytes of tail. Returns byte 5 of
     * a reply longer than 5 bytes, else 0.
     */
    public final int sendWithCvAccess(final Node node, final Vendor data, final int id, final PortOperation operation, final int port, final int tail)
        throws IOException {
        final int index = port - 1;
        final int[] request = new int[13];

        request[0] = ((id >> 0) & 0xFF);
        request[1] = ((id >> 8) & 0xFF);
        request[2] = ((id >> 16) & 0xFF);
        request[3] = ((id >> 24) & 0xFF);
        request[4] = data.getValue();
        request[5] = operation.getCode();
        request[6] = ((index >> 0) & 0xFF);
        request[7] = ((index >> 8) & 0xFF);
        request[8] = ((index >> 16) & 0xFF);
        request[9] = ((tail >> 0) & 0xFF);
        request[10] = ((tail >> 8) & 0xFF);
        request[11] = ((tail >> 16) & 0xFF);
        request[12] = ((tail >> 24) & 0xFF);

        final CalnevanMessage response = node.requestWith(MessageType.CS_POM, request);
        int value = 0;

        if (response != null && response.getLength() > 5) {
            value = response.getUnsignedByteAt(5);
        }

        return value;
    }

    /**
     * A paused clock is sent with rate 0; otherwise the panel's factor is used.
     */
    void onStartupClock() throws IOException {
        sendSystemClock(transport.getSeconds(), transport.isPaused() ? 0 : transport.getPanel().getFactor());
    }

    @Override
    protected final boolean writeSpeedStep(final LocoSpeedInfo loc, final int step) throws IOException {
        return writeConvertedSpeed(loc, step);
    }

    /**
     * Only the root node is disabled, and only when one exists.
     */
    @Override
    public void close() throws IOException {
        final Node root = nodeManager.getNodeRegistry().getRoot();

        if (root != null) {
            root.disable();
        }
        super.close();
    }

    /**
     * Builds a speed-only drive frame: address low then high, the speed format, flag 1 in byte 3,
     * and the step in byte 4 with bit 7 set when the decoder step mode applies. sendDriveToNodes
     * chooses the targets.
     */
    @Override
    protected final boolean writeSpeedSteps(final LocoSpeedInfo loc, final int step) throws IOException {
        final RouteView component = loc.getLoc();
        final int address = toShortAddress(loc.getAddress());
        final int address1 = (address >>> 8) & 0xFF;
        final int address2 = (address) & 0xFF;
        final int options = ValueCodec.speedFormat(component, this);
        final int speed = loc.hasDecoderStep() ? step | 0x80 : step;
        final int[] data = new int[] {address2, address1, options, 1, speed, 0, 0, 0, 0};

        return sendDriveToNodes(component, component.getId(), data);
    }

    /**
     * On finish the nodes are switched off when the track output is active; otherwise only the
     * local state is set to off.
     */
    @Override
    public void onFinish() {

        if (isTrackPowerOn()) {
            broadcastState(BoosterState.OFF);
        }
        else {
            setTrackPowerOff();
        }
    }

    @Override
    public final int getSpeedStepsUp(final RouteView loc, final int begin) {
        return ValueCodec.decodeSpeed(loc.getSpeedSteps(), begin);
    }

    /**
     * The counterpart of onFinish: GO is sent to the nodes when the track output is active;
     * otherwise power is switched on locally.
     */
    @Override
    public void onDisconnect() {

        if (isTrackPowerOn()) {
            broadcastState(BoosterState.GO);
        }
        else {
            setTrackPowerOn();
        }
    }

    /**
     * The interface's track output is active (connected, stopped or going), so the nodes take a
     * new state; while it is not, only the local state changes.
     */
    private boolean isTrackPowerOn() {
        return getPlayer().getOptions().isActive();
    }

    @Override
    protected final int getSpeedStepsDown(final RouteView loc, final int begin) {
        return ValueCodec.encodeSpeed(loc.getSpeedSteps(), begin);
    }

    /**
     * Reads the first state of a node's feedback and inputs. Feedback states come from one range
     * query whose reply is decoded like a multi-feedback event, and address detection is requested
     * only when it is both available and switched on. Inputs are queried in one message for
     * protocol 0.7 and later, otherwise by one repeated key query covering the input count. A node
     * without a listener is skipped.
     */
    public void readFeedbackRange(final Node node) throws IOException {
        final FeedbackNode feedback = node.getListener();

        if (feedback != null) {
            final int count = feedback.getFeedbackCount();

            if (count > 0) {
                final CalnevanMessage response = node.requestWith(MessageType.BM_GET_RANGE, 0, count);

                if (response != null) {
                    handleFeedbacks(response);
                }
                final FeatureSet2 features = node.getFeatures();

                if (features.isEnabled(FeatureId.BM_ADDR_DETECT_AVAILABLE)
                    && features.isEnabled(FeatureId.BM_ADDR_DETECT_ON)) {
                    node.sendWith(MessageType.BM_ADDR_GET_RANGE, 0, count);
                }
            }
            final int inputs = feedback.getInputCount();

            if (inputs > 0) {

                if (node.getPVersion().isAtLeast(0, 7)) {
                    node.sendWith(MessageType.LC_PORT_QUERY_ALL, 0, 0x80, 0, 0, 0xFF, 0xFF);
                }
                else {
                    node.sendRepeated(MessageType.LC_KEY_QUERY, inputs, 0);
                }
            }
        }
    }

    /**
     * Handles a CV request for a vehicle. Register index zero switches service mode. Main-track
     * access needs a first chain address above 0, encoded by toShortAddress with bit 14 cleared,
     * so 110 with a limit of 100 becomes 0x806E; the target follows the same node, secondary or
     * last-primary choice as sendDriveToNodes. Other registers go to the service node.
     */
    @Override
    public void onCommand(final RouteView loc, final Address3 address, final Register item, final CvValue value) throws IOException {

        if (item.isIndexZero()) {
            handleServiceMode(address, item.getKind(), value.getValue());
        }
        else if (item.isMain()) {
            final AddressChain chain = loc.getChain();
            final int currentAddress = chain != null ? chain.getAddress() : 0;

            if (currentAddress > 0) {
                final Address3 useAddress = address.isAssigned() ? address : loc.getId();
                final Node node = findNode(useAddress);
                final int option = toShortAddress(currentAddress) & 0xBFFF;

                if (node != null) {
                    sendCvCommand(node, option, item.getIndex(), value);
                }
                else if (loc instanceof TrackPiece2) {

                    for (final Node owner : secondaryNodes) {
                        sendCvCommand(owner, option, item.getIndex(), value);
                    }
                }
                else {
                    final ImmutableList<Node> items = primaryNodes;

                    if (!items.isEmpty()) {
                        sendCvCommand(items.getLast(), option, item.getIndex(), value);
                    }
                }
            }
        }
        else {
            final Node node = findServiceNode(address);

            if (node != null) {
                sendProgCommand(node, item.getIndex(), value);
            }
        }
    }

    /**
     * Pending input is flushed before nodes are discovered.
     */
    @Override
    protected void initializeStation() throws IOException {
        nodeManager.flushInput();
        initNodes();
    }

    /**
     * Only nodes the registry reports as changed are read.
     */
    public void readAllFeedbacks() throws IOException {
        for (final Node node : nodeManager.getNodeRegistry().getChangedNodes()) {
            readFeedbackRange(node);
        }
    }

    @Override
    protected void initializeDevices() throws IOException {
        readAllFeedbacks();
        LOGGER.fine("All feedbacks have been read");
    }

    @Override
    public void checkFeedbackModule(final int delay) {
    }

    /**
     * Claims a vehicle for an accessory request. A vehicle on a known node, or one without an ID,
     * is initialised. A track piece on a node with a positive GEN_REFERENCE value is handled only
     * there. Without an accessory, a zero drive frame goes to the node owning address or, with no
     * owner, to the other secondary nodes for track pieces or to the default node, unless that is
     * the vehicle's own node. An active accessory gets a release observer instead.
     */
    @Override
    public void onAccessory(final RouteView route, final Accessory accessory, final Address3 address) throws IOException {
        final Address3 useAddress = route.getId();
        final Node node = findNode(useAddress);

        if (node != null) {
            initVehicle(route);

            if (route instanceof TrackPiece2) {
                final TrackPiece2 item = (TrackPiece2) route;
                final int delay = node.getFeatures().getInt(FeatureId.GEN_REFERENCE, 0);

                if (delay > 0) {

                    if (accessory == null) {
                        sendAccessoryState(item, address, delay);
                    }
                    else if (accessory.isActive()) {
                        accessory.setObserver(new ReleaseCommand<>(route, address, delay));
                    }
                    return;
                }
            }
        }
        else if (!useAddress.isAssigned()) {
            initVehicle(route);
        }

        if (accessory == null) {
            Node owner = findNode(address);

            if (owner != null) {

                // A vehicle without an ID that is a track piece, or whose owner is the default
                // node, gets no frame here.
                if (!useAddress.isAssigned() && (route instanceof TrackPiece2 || owner == firstNode())) {
                    return;
                }
            }
            else {
                if (address.isAssigned() || node == null) {
                    return;
                }

                if (route instanceof TrackPiece2) {

                    for (final Node slave : secondaryNodes) {

                        if (slave != node) {
                            sendOutputsToNode(route, slave);
                        }
                    }
                    return;
                }
                owner = firstNode();

                if (owner == null || owner == node) {
                    return;
                }
            }
            sendOutputsToNode(route, owner);
        }
        else if (accessory.isActive()) {
            accessory.setObserver(new ReleaseCommand<>(route, address));
        }
    }

    /**
     * The base class initialisation runs first; then boosters are queried, the clock is sent once
     * and kept updated, and the receiver is opened. A receiver that fails to open is logged, and
     * the station runs without it.
     */
    @Override
    protected void finishInitialization() throws IOException {
        super.finishInitialization();

        queryBoosters();

        transport.addMinuteListener(transportListener);
        onStartupClock();

        final Transport channel = this.receiver;

        if (channel != null) {

            try {
                channel.open();
            }
            catch (final IOException e) {
                LOGGER.config("CalneVan receiver could not be started: " + e.getMessage());
            }
        }
    }

    /**
     * A track piece released with a positive number sends an accessory state with that number;
     * anything else sends a zero drive frame for each chained address.
     */
    @Override
    public void releaseVehicle(final RouteView loc, final Address3 address, final Object value) throws IOException {

        if (loc instanceof TrackPiece2 && value instanceof Number) {
            final int index = ((Number) value).intValue();

            if (index > 0) {
                sendAccessoryState((TrackPiece2) loc, address, index);

                return;
            }
        }
        for (AddressChain chain = loc.getChain(); chain != null; chain = chain.getNext()) {
            final int option = toShortAddress(chain.getAddress());
            final int options = ValueCodec.speedFormat(loc, this);
            final int[] data = new int[] {(option) & 0xFF, (option >>> 8) & 0xFF, options, 0, 0, 0, 0, 0, 0};

            sendDriveToNodes(loc, address, data);
        }
    }

    /**
     * Sets the top two bits on addresses from shortAddressLimit up to 127; with a limit of 100,
     * 110 becomes 0xC06E while 50 and 200 stay unchanged.
     */
    public int toShortAddress(final int address) {
        return address >= shortAddressLimit && address < 128 ? address | 0xC000 : address;
    }

    /**
     * Handles a CV request for an accessory. The index is offset by +3 or -1, then tagged 0x4000
     * for DEFAULT output or 0xC000 for ASPECT, the kinds handleCvEvent reads back as 1 and 3;
     * index 5 as DEFAULT without offset gives 0x4004. Other output types send address 0. The
     * target is the owner or the default node.
     */
    @Override
    public void onOperation(final Block source, final Address3 address, final Register register, final CvValue value) throws IOException {

        if (register.isIndexZero()) {
            handleServiceMode(address, register.getKind(), value.getValue());
        }
        else if (register.isMain()) {
            final int currentAddress = source.getIndex();

            if (currentAddress > 0) {
                final Address3 useAddress = address.isAssigned() ? address : source.getId();
                final Node node = nodeOrFirst(useAddress);

                if (node != null) {
                    final int option = currentAddress + (reversed ? 3 : -1);
                    final int addrVal;

                    switch (source.getStateObject()) {
                    case DEFAULT:
                        addrVal = option | 0x4000;
                        break;
                    case ASPECT:
                        addrVal = 0xC000 | option;
                        break;
                    default:
                        addrVal = 0;
                        break;
                    }

                    sendCvCommand(node, addrVal, register.getIndex(), value);
                }
            }
        }
        else {
            final Node node = findServiceNode(address);

            if (node != null) {
                sendProgCommand(node, register.getIndex(), value);
            }
        }
    }

    /**
     * Queries only CALNEVAN_ACCESSORY items on a known node; the reply is decoded as an accessory
     * event.
     */
    @Override
    public void requestAccessoryState(final Block source) throws IOException {

        if (source.getStateObject() == AccessoryOutputType.CALNEVAN_ACCESSORY) {
            final Address3 address = source.getId();
            final Node node = findNode(address);

            if (node != null) {
                final int localId = node.getConnectionId(address);
                final CalnevanMessage message = node.requestWith(MessageType.ACCESSORY_GET, localId);

                if (message != null) {
                    handleAccessoryEvent(node, message);
                }
            }
        }
    }

    /**
     * A booster without an ID gets only the local state, and an unknown ID is logged; otherwise
     * BOOST_ON is sent for unknown or on states and BOOST_OFF for the rest.
     */
    @Override
    public void onEvent(final Booster source, final app.layout.model2.BoosterState state) throws IOException {
        final Address3 boosterId = source.getId();

        if (!boosterId.isAssigned()) {
            addToSchedule(source, state);

            return;
        }
        final Node node = findNode(boosterId);

        if (node == null) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Booster '" + source.getName() + "' has an unknown ID " + boosterId);
            }

            return;
        }
        node.sendWith(state.isUnknownOrOn() ? MessageType.BOOST_ON : MessageType.BOOST_OFF, 0x01);
    }

    /**
     * Write support is bit 1 of the default node's GEN_EXT_AVAILABLE; the address is not
     * consulted.
     */
    @Override
    public boolean canWrite(final Address3 address) {
        final Node node = firstNode();

        return node != null && (node.getFeatures().getInt(FeatureId.GEN_EXT_AVAILABLE, 0) & 0x02) != 0;
    }

    /**
     * Unassigned IDs never reach the registry and give null.
     */
    final Node findNode(final Address3 address) {
        final Node node;

        if (address.isAssigned()) {
            final NodeId nodeId = NodeId.fromMessage(address);

            node = nodeManager.getNodeRegistry().getNode(nodeId);
        }
        else {
            node = null;
        }

        return node;
    }

    @Override
    public void requestVehicleState(final RouteView remove) {
    }

    /**
     * Packs an accessory command. The modern flag is 1 for bus kinds when invertAspects is set and
     * for DCC kinds otherwise. Values below 12700 become value / 100 rounded; larger ones become
     * value / 1000 rounded with bit 7 set. So 2500 gives 25 and 20000 gives 148.
     */
    @Override
    protected final CommandRequest buildAccessoryCommand(final Address4 command, final int value, final Block source) {
        final AccessoryState3 kind = command.getKind();
        final boolean modern = invertAspects ? kind.isBus() : kind.isDcc();
        final int switchTime = value < 100 * 127
            ? Math.round(value / 100.0f)
            : Math.round(value / 1000.0f) | 0x80;
        final Node node = nodeOrFirst(source.getId());

        return new CommandRequest(node, command.getNumber(), modern ? 1 : 0, switchTime);
    }

    /**
     * Read support is bit 3 of GEN_EXT_AVAILABLE on the owning or default node.
     */
    @Override
    public boolean canRead(final Address3 address) {
        final Node node = nodeOrFirst(address);

        return node != null && (node.getFeatures().getInt(FeatureId.GEN_EXT_AVAILABLE, 0) & 0x08) != 0;
    }

    /**
     * The first int fills the ID field and the second the port field of the READ_BYTE access.
     */
    public final void readByte(final Node node, final int port, final int address) throws IOException {
        sendWithCvAccess(node, Vendor.NONE, port, PortOperation.READ_BYTE, address, 0);
    }
}
