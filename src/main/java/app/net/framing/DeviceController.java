package app.net.framing;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Sets;
import app.collect.immutable.Sleeper;
import app.collect.immutable.Status;
import app.control.feedback.DccFeedback;
import app.control.feedback.FeedbackController;
import app.control.feedback.FeedbackMessage;
import app.control.feedback.SxBusState;
import app.event.listener.EmptyNotifyListener;
import app.event.listener.RouteEventListener;
import app.event.listener.TrainEventListener;
import app.event.listener.LocomotiveObserver;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.EntryFactory;
import app.layout.model2.LocomotiveType;
import app.layout.model2.Register;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteStore;
import app.layout.model2.RouteView;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.Train;
import app.station.AddressableItem;
import app.station.CommandResult2;
import app.station.DuplexStream;
import calnevan.vendor.DccPacket;
import loco.protocol.Address;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;
import loco.protocol.BrarevanAddress;

import java.io.IOException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller of devices that communicate with the RMX
 */
public abstract class DeviceController extends FeedbackController {

    private static final Logger logger8 = Logger.getLogger(DeviceController.class.getName());

    /**
     * In speed and function messages this decides whether the address is read from the message or
     * looked up through the channel index.
     */
    private final boolean useLongAddress;
    private final ChannelList channels;
    private final RmxCommandChannel connection;
    private final LocomotiveObserver vehicleListener;
    private final RouteEventListener rawListener;

    private final boolean autoLoadDatabase;
    private final int databaseBus;
    /**
     * DCC addresses below this limit need a dual write, see needsWrite.
     */
    private final int shortAddressLimit;

    public DeviceController(DuplexStream stream, RmxConnection settings) {
        super(settings,9999, 7 * 0x80,104,112);
        this.useLongAddress = settings.isWatchdog();
        this.autoLoadDatabase = settings.isImportLocs();
        this.databaseBus = settings.getMode();
        this.shortAddressLimit = settings.getMaxAddress();
        // Multiplex channels are cached here and looked up by address or by index.
        this.channels = new ChannelList(128);
        this.connection = new RmxCommandChannel(stream, settings.getCallback(),
                this::dispatchEvent,settings.isWatchdog());
        // Both store listeners are added in finishInitialization and removed in beforeClose.
        this.vehicleListener = new TrainEventListener() {
            @Override
            public void onDefinitionChanged(EntryFactory factory, Train changed, LocomotiveProperty key, Object value) {
                onVehicleChanged(changed);
            }
        };
        this.rawListener = new EmptyNotifyListener() {
            @Override
            public void onStart(RouteStore store, RouteLink link) {
                onVehicleChanged(link);
            }
        };
    }

    /**
     * Writes an entry without a name for the given address to the loc
     * database, which marks it for removal.
     * @param address an address of a vehicle
     * @param addressInfo the address descriptor of the vehicle
     * @return whether the entry was written
     */
    private boolean writeVehicleByAddress(int address, AddressInfo addressInfo) {
        try {
            boolean dual = needsWrite(address, addressInfo);
            // Type 31 (0x1F) with an empty name makes writeVehicle log a removal instead of
            // registering a status callback.
            return writeVehicle(address,dual,31,"");
        } catch (IOException e) {
            reportIoError(e);
            return false;
        }
    }

    /**
     * Enabled vehicles with an address chain and an active protocol. The linked set keeps locs
     * before wagons and collapses duplicates.
     */
    private Set<RouteView> collectKnownLocos() {
        ImmutableList<Train> trains = getLocList();
        Iterable<RouteLink> wagons = getWagonList();
        Set<RouteView> wagonSet = Sets.newLinkedHashSetWithExpectedSize(trains.size());
        Consumer<RouteView> addWagon = rv -> {
            if (rv.isEnabled() && rv.getChain() != null
                    && RmxUtils.isActive(rv.getAddressInfo().protocol())) {
                wagonSet.add(rv);
            }
        };
        trains.forEach(addWagon);
        wagons.forEach(addWagon);
        return wagonSet;
    }

    private MultiplexChannel findChannel(int address) {
       // Addresses outside 1..maxAddress give null without a lookup, so the caller asks the
       // station instead.
       return address>0 && address<=maxAddress ? channels.getByAddress(address) : null;
    }

    private ImmutableList<RmxMessage> readLocDatabaseEntries(int databaseBus)
            throws IOException {
        RmxMessage request = RmxMessage.ofOpcode(RmxOpcode.LOC_DATABASE, databaseBus);
        ArrayBuilder builder = ArrayBuilder.create();
        // Every LOC_DATABASE reply is collected until an ACK with first argument 1 arrives or 2500
        // ms pass. An ACK with more than two arguments resets the builder with the value at
        // argument 1.
        sendWithListener(request,new ChannelFilter() {
            @Override
            public boolean matchesLocDatabase(RmxMessage message) {
                if (message.getOpcode()==RmxOpcode.LOC_DATABASE) {
                    builder.add(message);
                    return true;
                }
                return false;
            }

            @Override
            public boolean matchesAckOk(RmxMessage message) {
                if (message.getOpcode()==RmxOpcode.ACK && message.getArg(0)==1) {
                    if (message.getArgCount()>2) {
                        int channel = message.getInt(1);
                        builder.reset(channel);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean isAck(RmxMessage message) {
                return message.getOpcode()==RmxOpcode.ACK;
            }
        },2500);
        return builder.build();
    }

    private void writeVehicleDeferred(int trainAddress, AddressInfo info) {
        // Runs on the UI thread; an IOException is reported there and never thrown.
        writeVehicleByAddress(trainAddress, info);
    }

    private void handleMultiplexChannel(RmxMessage rmxMessage) {
        // The address fills arguments 0-1, followed by index, mode and step count. Mode and step
        // count both zero means the channel was released.
        int address = rmxMessage.getInt(0);
        int index = rmxMessage.getArg(2);
        int mode = rmxMessage.getArg(3);
        int stepCount = rmxMessage.getArg(4);
        if (mode==0 && stepCount==0) {
            // Loc removed from multiplex, deregister it
            MultiplexChannel removed = channels.removeAt(index,address);
            if (removed!=null) {
                // Called only when a channel was actually registered, and with that channel's
                // stored mode.
                onStepChanged(address,removed.getChannel());
            }
        }
        else {
            MultiplexChannel channel = new MultiplexChannel(index, address, mode, stepCount);
            channels.register(channel);
        }
    }

    private void handleProgramReply(RmxMessage rmxMessage) {
        int type = rmxMessage.getArg(0);
        int index = rmxMessage.getInt(1);
        int stateFlags = rmxMessage.getArg(3);
        int data = rmxMessage.getArg(4);
        // Type 0 means no channel, so the value is reported for address 0.
        MultiplexChannel reference = type==0 ? null : channels.getByIndex(type);
        int address = reference!=null ? reference.getAddress() : 0;
        if ((stateFlags & 0x80)!=0) {
            // Programming was unsuccessful
            sendCommandToAll(address,index,-1);
            if (logger8.isLoggable(Level.WARNING)) {
                logger8.warning("Failed to program CV " + index + " for address " + address);
            }
        }
        else if ((stateFlags&1)==0 || (stateFlags&2)!=0) {
            sendCommandToAll(address,index,data);
        }
    }

    private void handleReadEvent(RmxMessage rmxMessage) {
        int id = rmxMessage.getArg(0);
        // Bus numbers at or above the bus count are dropped.
        if (id>=getBusCount()) {
            logger8.warning("No support for bus " + id);
            return;
        }
        int index = rmxMessage.getArg(1);
        int data = rmxMessage.getArg(2);
        handleChannelChange(getBus(id),index,data);
    }

    private void addMissingLocos(ImmutableList<RmxMessage> locMessages) throws IOException {
        // This runs first because reading entries may create locs. The missing set is then built
        // from the store after those imports.
        Iterable<RouteView> knownLocs = ImmutableList.mapCollectionNonNull(locMessages,this::readVehicleFromDatabase);

        // Collect the locos that must be added
        Set<RouteView> addList = collectKnownLocos();
        knownLocs.forEach(addList::remove);
        if (addList.isEmpty()) {
            logger8.config("All locs already in database");
        }
        else {
            int sz = addList.size();
            if (logger8.isLoggable(Level.CONFIG)) {
                logger8.config("Adding missing " + sz + " locs to database");
            }
            int errors = 0;
            // Stops after the second failure. It pauses 80 ms after every attempt, failed ones
            // included.
            for (RouteView add : addList) {
                if (!addVehicleToDatabase(add)) {
                    if (logger8.isLoggable(Level.CONFIG)) {
                        logger8.config("Could not add '" + add.getName() + "' to the database");
                    }
                    if (++errors==2) {
                        // Do not keep trying
                        break;
                    }
                }
                // Give the server time to process
                Sleeper.sleepMillis(80);
            }
            if (errors>0) {
                logger8.warning("Not all missing vehicles could be added to the database");
            }
            else if (logger8.isLoggable(Level.CONFIG)) {
                logger8.config("Succesfully added all " + sz + " vehicles to the database.");
            }
        }
    }

    private void loadVehicleDatabase() throws IOException {
        logger8.config("Retrieving vehicle database");
        ImmutableList<RmxMessage> msgs = readLocDatabaseEntries(databaseBus);
        Sleeper.sleepMillis(160);

        setProgress(8);
        logger8.config("Processing vehicle database");

        addMissingLocos(msgs);
    }

    private boolean writeVehicle(int address, boolean dual, int messageType,
                                 String trainName) throws IOException {
        // The address is split into bytes, e.g. 1027 gives hi 4, lo 3. When dual, the low 7 bits
        // are sent as well: 1027 & 0x7F = 3.
        int hi = (address>>8) & 0xFF;
        int lo = address & 0xFF;
        int dualRegion = dual ? address & 0x7F : 0;
        // Names are stored with at most 12 characters.
        String storeName = trainName.length()<=12 ? trainName : trainName.substring(0,12);
        RmxMessage message =
                RmxMessage.ofText(RmxOpcode.LOC_DATABASE,storeName,hi,lo,dualRegion,messageType);
        if (trainName.length()==0 && messageType==0x1F) {
            if (logger8.isLoggable(Level.WARNING)) {
                logger8.warning("Vehicle write with address " + address + " for removal");
            }
        }
        else {
            Status status = Status.of("+ '" + trainName + "'",1);
            registerCallback(status);
            if (logger8.isLoggable(Level.CONFIG)) {
                logger8.config("Vehicle write with name '" + trainName +
                        "', address=" + address + ", number=" + dualRegion +
                        ", mode=" + messageType);
            }
        }
        long t0 = System.currentTimeMillis();
        RmxMessage reply = connection.sendAndWaitReply(message, 2500);
        // Retry while the station rejects the write with a control error,
        // giving up after 5 attempts
        int count = 1;
        while (reply!=null && reply.getOpcode()==RmxOpcode.NACK &&
                RmxError.fromCode(reply.getArg(0))==RmxError.CONTROL) {
            if (count>=5) {
                if (trainName.length()==0) {
                    logger8.warning("Vehicle with address " + address + " could not be written after " + count + " tries.");
                }
                else {
                    logger8.warning("Vehicle with name '" + trainName + "' could not be written after " + count + " tries.");
                }
                return false;
            }
            reportError(200);
            // Try to write it again
            logger8.fine("Retrying write loc request.");
            reply = connection.sendAndWaitReply(message, 2500);
            ++count;
        }
        long t1 = System.currentTimeMillis();
        if (reply!=null) {
            if (logger8.isLoggable(Level.FINE)) {
                if (trainName.length()==0) {
                    logger8.fine("Vehicle " + address + " written after " + (t1-t0) + " ms.");
                }
                else {
                    logger8.fine("Vehicle '" + trainName + "' written after " + (t1-t0) + " ms.");
                }
            }
            // The reply is dispatched like a received event, so local state follows the write.
            reportError(600);
            dispatchEvent(reply);
        } else {
            if (logger8.isLoggable(Level.FINE)) {
                if (trainName.length()==0) {
                    logger8.fine("Vehicle with address " + address + " could not be written");
                }
                else {
                    logger8.fine("Vehicle with name '" + trainName + "' could not be written");
                }
            }
            return false;
        }
        return true;
    }

    private boolean addVehicleToDatabase(RouteView vehicle) throws IOException {
        String name = vehicle.getName();
        AddressInfo addressInfo = vehicle.getAddressInfo();
        int address = vehicle.getAddress();
        boolean dual = needsWrite(address, addressInfo);
        // The message type comes from the address descriptor and the dual flag.
        return writeVehicle(address, dual, RmxUtils.messageTypeFor(addressInfo, dual), name);
    }

    //----------------- Overriding package protected methods ------------------

    @Override
    protected void releaseHardware() {
        connection.close();
    }

    @Override
    protected void beforeClose() throws IOException {
        getLocStore().removeListener(vehicleListener);
        getWagonStore().removeListener(rawListener);
        super.beforeClose();
    }

    @Override
    protected final SxBusState getActiveBus() {
       // Bus 1 serves as both the active and the primary bus. There is no main bus.
       return getBus(1);
    }

    @Override
    protected final SxBusState getMainBus() {
        return null;
    }

    @Override
    protected final SxBusState getPrimaryBus() {
        return getBus(1);
    }

    @Override
    protected void readAllVehicles(boolean neededOnly) {
    }

    @Override
    protected final boolean usesHalfSpeedSteps(RouteView link) {
        return false;
    }

    @Override
    protected void pollAccessories() {
        refreshAccessories();
    }

    @Override
    protected final boolean writeAccessory(SxBusState bus, int n, int c) throws IOException {
        // The local bus value changes only after the station acknowledges the write.
        if (sendMessage(RmxOpcode.WRITE,bus.getBusNumber(),n,c)) {
            bus.exchangeValue(n,c);
            return true;
        }
        return false;
    }

    @Override
    protected final void writeChannel(SxBusState bus, int index) throws IOException {
        RmxMessage reply = requestAndRead(RmxOpcode.READ,bus.getBusNumber(),index);
        // A null reply or one with another opcode is ignored.
        if (reply!=null && reply.getOpcode()==RmxOpcode.READ) {
            handleReadEvent(reply);
        }
    }

    @Override
    protected final boolean updateFeedbackValue(int index, int value) {
        // Always refused. It only logs the address.
        logger8.warning("SX loc event in RMX commands for address " + index);
        return false;
    }

    @Override
    protected final boolean acceptsAccessory(Block block) {
        // Only Brarevan blocks are handled as accessories.
        return getEffectiveTrack(block).isBrarevan();
    }

    @Override
    protected FeedbackMessage buildAccessoryCommand(Address4 address4, int contact, Block block) {
        // DCC blocks get a DccFeedback, which the cast in writeAccessoryCommand relies on.
        if (getEffectiveTrack(block).isDcc()) {
            return new DccFeedback(address4);
        }
        return super.buildAccessoryCommand(address4,contact,block);
    }

    @Override
    protected CommandResult2 writeAccessoryCommand(FeedbackMessage message, boolean on) throws IOException {
        SelectableProtocol protocol3 = message.getProtocol();
        // Brarevan goes through the superclass and DCC is sent as a packet. Any other protocol
        // fails.
        if (protocol3.isBrarevan()) {
            return super.writeAccessoryCommand(message,on);
        }
        if (protocol3.isDcc()) {
            // Switching off needs no DCC packet
            if (!on) {
                return CommandResult2.SUCCEEDED;
            }
            Address4 dccAddress = ((DccFeedback) message).getSource();
            DccPacket packet = DccPacket.makeState(dccAddress.getNumber() + 3, on,
                    dccAddress.getDirection());
            if (connection.sendDcc(packet,0)) {
                return CommandResult2.SUCCEEDED;
            }
        }
        return CommandResult2.FAILED;
    }

    protected void onVehicleChanged(RouteView vehicle) {
        int address = vehicle.getAddress();
        // Only vehicles with a positive address that the player owns and that use an active
        // protocol are written. Address and descriptor are captured at the time of the change.
        if (address>0 && isOwnedByPlayer(vehicle)) {
            AddressInfo addressInfo = vehicle.getAddressInfo();
            if (RmxUtils.isActive(addressInfo.protocol())) {
                runOnUiThread(() -> writeVehicleDeferred(address, addressInfo));
            }
        }
    }

    @Override
    public final void requestVehicleState(RouteView link) {
    }

    @Override
    protected boolean handleSpecialChannel(SxBusState bus, int index, int value) {
        return false;
    }

    @Override
    protected void initializeStation() throws IOException {
        connection.flushInput();
        // A failed check logs and returns without throwing, and the database is then not loaded.
        if (!checkCommunication()) {
            logger8.severe("No communication possible");
            return;
        }
        if (!connection.isClosed() && autoLoadDatabase) {
            loadVehicleDatabase();
        }
    }

    @Override
    protected void finishInitialization() throws IOException {
        // The store listeners come last, so vehicle changes reach the database only after device
        // initialization.
        super.finishInitialization();
        initializeDevice();
        getLocStore().addListener(vehicleListener);
        getWagonStore().addListener(rawListener);
    }

    /**
     * Specific initialization for the hardware device.
     * @throws IOException if an I/O error occurs
     */
    protected abstract void initializeDevice() throws IOException;

    /**
     * Called when a multiplex channel of an address has been removed.
     */
    protected void onStepChanged(int address, int stepMode) {
        // Do nothing by default
    }

    //------------------- Methods for use by concrete code --------------------

    /**
     * Returns the raw address for the given address, applying the shift mode
     * of the address descriptor.
     * @param address an address of a vehicle
     * @param addressInfo descriptor of a vehicle
     * @return a raw address
     */
    protected final int encodeAddress(int address, AddressInfo addressInfo) {
        // If the protocol has a manual encoding, perhaps apply it
        AddressInfo.BitRotation rotation = addressInfo.shiftMode();
        // Shifting doubles the address, e.g. 5 becomes 10. Rotation uses at most 17 bits.
        if (rotation.isSkipFirst()) {
            // Shift the address one bit to the left
            return address<<1;
        }
        else if (rotation.isFirstLast()) {
            return AddressInfo.BitRotation.rotateRight(address, Math.min(addressInfo.effectiveBits(),17));
        }
        // Just leave it the way it is
        return address;
    }

    /**
     * Sends an ACK message to check whether communication with the station
     * is possible.
     * @return whether the message was acknowledged
     * @throws IOException if an I/O error occurs
     */
    protected boolean checkCommunication() throws IOException {
        return sendMessage(RmxOpcode.ACK,0);
    }

    /**
     * Returns whether or not dual addresses should be written
     * @param address an address that is about to be written
     * @param addressInfo the address descriptor
     * @return whether dual addresses should be written
     */
    protected final boolean needsWrite(int address, AddressInfo addressInfo) {
        // DCC: true below the short address limit. Brarevan: true unless a BrarevanAddress is
        // marked dual. Other protocols: false.
        switch (addressInfo.protocol()) {
            case DCC:
                return address<shortAddressLimit;
            case BRAREVAN:
                if (addressInfo instanceof BrarevanAddress) {
                    return !((BrarevanAddress)addressInfo).isDual();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles a control message.
     * @param rmxMessage a message
     */
    protected final void handleControl(RmxMessage rmxMessage) {
        int argCount = rmxMessage.getArgCount();
        // Only option 2, which carries the server version at argument 1, is acted on. Other
        // options are ignored.
        if (argCount<2) {
            logger8.warning("Unknown control message");
        }
        else {
            int opt = rmxMessage.getArg(0);
            if (opt==2) {
                int version = rmxMessage.getArg(1);
                if (logger8.isLoggable(Level.CONFIG)) {
                    logger8.config("Server version " + version);
                }
            }
        }
    }

    /**
     * Dispatches an RMX event message to the corresponding event handler for
     * that kind of message.
     * @param rmxMessage a message
     */
    protected final void dispatchEvent(RmxMessage rmxMessage) {
        RmxOpcode opcode = rmxMessage.getOpcode();
        // Unknown opcodes are logged at FINE only. Database events may create locs, and their
        // result is dropped here.
        switch (opcode) {
            case READ:
                handleReadEvent(rmxMessage);
                break;
            case CONTROL:
                handleControl(rmxMessage);
                break;
            case STATUS:
                handleStatus(rmxMessage);
                break;
            case MULTIPLEX_CHANNEL:
                handleMultiplexChannel(rmxMessage);
                break;
            case LOC_SPEED:
                handleLocSpeed(rmxMessage);
                break;
            case LOC_FUNCTIONS:
                handleLocFunctions(rmxMessage);
                break;
            case LOC_DATABASE:
                readVehicleFromDatabase(rmxMessage);
                break;
            case PROGRAM:
                handleProgramReply(rmxMessage);
                break;
            default:
                if (logger8.isLoggable(Level.FINE)) {
                    logger8.fine("Unknown event: " + rmxMessage);
                }
        }
    }

    /**
     * Event handler for status messages.
     * @param rmxMessage a message
     */
    protected void handleStatus(RmxMessage rmxMessage) {
        setPowerFromBit(rmxMessage.getArg(0));
    }

    /**
     * Reads a vehicle from a vehicle database message. A loc is created for a
     * vehicle that is not known yet.
     * @param rmxMessage a database message
     * @return the vehicle, or {@code null} if the message holds no vehicle
     */
    protected final RouteView readVehicleFromDatabase(RmxMessage rmxMessage) {
        boolean created = false;
        int address = rmxMessage.getInt(0);
        int dualAddress = rmxMessage.getArg(2);
        int mode = rmxMessage.getArg(3);
        int len = rmxMessage.getArgCount()-4;
        // Dual address 0 with mode 0x0F marks a deleted entry. Without name bytes after argument 3
        // nothing is returned, and mode 0x1F is logged as a removal.
        if (dualAddress==0 && mode==0x0F) {
            // Entry is deleted in the database
            if (logger8.isLoggable(Level.FINE)) {
                logger8.fine("Vehicle with address " + address + " deleted in database.");
            }
            return null;
        }
        else if (len==0) {
            if (mode==0x1F) {
                if (logger8.isLoggable(Level.CONFIG)) {
                    logger8.config("Vehicle with address " + address + " removed");
                }
            }
            else if (logger8.isLoggable(Level.FINE)) {
                logger8.fine("Vehicle with address=" + address + ", " +
                        "number=" + dualAddress + ", mode=" + mode + ", but no name.");
            }
            return null;
        }
        String name = rmxMessage.getString(4,len);
        Address feature = RmxUtils.featureFor(mode);
        // An unknown mode gives a null protocol for the lookups below.
        ProtocolType proto = feature==null ? null : feature.protocol();
        // Lookup order: a loc by name, address and protocol, then a wagon, and only then a new loc
        // with a unique code.
        Train loco = findOrCreateLoc(name, address, proto);
        if (loco==null) {
            // No such loc yet, look for a known wagon
            RouteLink link = findWagonByNameOrAddress(name, address, proto);
            if (link!=null) {
                return link;
            }
            String code = makeUniqueLocName(name);
            loco = getLocStore().create(code, name, LocomotiveType.MISC,true,Direction.FORWARD);
            loco.setAddress(AddressChain.ofCached(address));
            initializeWith(loco);
            created = true;
        }
        if (feature!=null) {
            loco.setDisplay(feature);
        }
        if (logger8.isLoggable(Level.FINE)) {
            logger8.fine("Vehicle read with name'" + name + "', address=" + address + ", number=" + dualAddress + ", mode=" + mode);
        }
        if (created) {
            // Listeners are notified only after the address chain and display are set.
            getLocStore().notifyAdded(loco);
        }
        return loco;
    }

    /**
     * Event handler for loc function messages.
     * @param rmxMessage a message
     */
    protected final void handleLocFunctions(RmxMessage rmxMessage) {
        int idx;
        int address;
        // In long-address mode the address is in arguments 0-1 and the data starts at 2. Otherwise
        // argument 0 is a channel index and the data starts at 1.
        if (useLongAddress) {
            address = rmxMessage.getInt(0);
            idx = 2;
        }
        else {
            int index = rmxMessage.getArg(0);
            MultiplexChannel channel = channels.getByIndex(index);
            if (channel==null) {
                logger8.warning("Unknown loc functions update for " + index);
                return;
            }
            address = channel.getAddress();
            idx = 1;
        }
        int game = rmxMessage.getArg(idx++);
        int second = rmxMessage.getArg(idx++);
        int third = rmxMessage.getArg(idx++);
        // The three bytes form the mask with the first byte lowest, e.g. 0x01, 0x02, 0x04 gives
        // 0x040201.
        int mask = game|(second<<8)|(third<<16);
        ImmutableSet<? extends RouteView> presentation = getAllEntitiesAt(address);
        applyFunctionStates(presentation, address, mask);
    }

    /**
     * Event handler for speed messages.
     * @param rmxMessage a message
     */
    protected final void handleLocSpeed(RmxMessage rmxMessage) {
        int address;
        int idx;
        if (useLongAddress) {
            address = rmxMessage.getInt(0);
            idx = 2;
        }
        else {
            int index = rmxMessage.getArg(0);
            MultiplexChannel channel = channels.getByIndex(index);
            if (channel==null) {
                logger8.warning("Unknown loc speed update");
                return;
            }
            address = channel.getAddress();
            idx = 1;
        }
        int speed = rmxMessage.getArg(idx++);
        int direction = rmxMessage.getArg(idx++);
        // Bit 0 set means backward.
        Direction drive = (direction&1)!=0 ? Direction.BACKWARD : Direction.FORWARD;
        ImmutableSet<? extends RouteView> presentation = getAllEntitiesAt(address);
        for (RouteView vehicle : presentation) {
            // The entities at an address may include others, so only exact address matches are
            // updated.
            if (vehicle.getAddress()==address) {
                setVehicleAttribute(vehicle, speed, drive);
            }
        }
    }

    /**
     * Requests the multiplex channel of an address from the RMX.
     * @param address an address of a vehicle
     * @return a multiplex channel, or {@code null}
     * @throws IOException if an I/O error occurs
     */
    protected final MultiplexChannel requestChannel(int address) throws IOException {
        RmxMessage request = requestMessage(RmxOpcode.MULTIPLEX_CHANNEL,(address>>>8)&0xFF,address&0xFF);
        MultiplexChannel channel = null;
        // The reply counts only with the right opcode, more than four arguments and the same
        // address. Otherwise null is returned and the registry is unchanged.
        if (request!=null && request.getOpcode()==RmxOpcode.MULTIPLEX_CHANNEL &&
                request.getArgCount()>4 && request.getInt(0)==address) {
            int index = request.getArg(2);
            int mode = request.getArg(3);
            int stepCount = request.getArg(4);
            // Mode and step count both zero drop any cached mapping, and null is returned.
            if (mode==0 && stepCount==0) {
                // No channel in use for this address
                channels.removeAt(index, address);
            }
            else {
                channel = new MultiplexChannel(index, address, mode, stepCount);
                channels.register(channel);
            }
        }
        return channel;
    }

    @Override
    public final void onCommand(RouteView vehicle16, Address3 address, Register register,
                                CvValue cv) throws IOException {
        AddressInfo addressInfo = vehicle16.getAddressInfo();
        ProtocolType protocol = addressInfo.protocol();
        // Register index zero sets the service state without a message. Protocols other than DCC
        // and Brarevan send nothing.
        if (register.isIndexZero()) {
            setServiceState(register.getKind(),cv.getValue());
        }
        else if (protocol.isDcc() || protocol.isBrarevan()) {
            AddressChain address3 = vehicle16.getChain();
            int dec = address3!=null ? address3.getAddress() : 0;
            int register_idx = 0;
            boolean main = register.isMain();
            // On the main track, a positive address and a channel are required, and the channel
            // number goes out as the first argument. Otherwise it is 0, and an invalid value sends
            // nothing.
            if (main) {
                if (dec<=0) {
                    // No vehicle on the layout, so do not program it
                    return;
                }
                AddressableItem item = findOrRequestChannel(dec);
                if (item==null) {
                    // No channel for this address
                    return;
                }
                register_idx = item.getNumber();
            }
            else if (!cv.isValid()) {
                return;
            }
            int index = register.getIndex();
            // The CV index is split into bytes, e.g. 300 gives hi 1, lo 44.
            int hi = index>>>8;
            int lo = index&0xFF;
            // Read-only protocols (Brarevan, the other protocol of this branch being DCC) always
            // send 0 as data.
            int data = protocol.isBrarevan() ? 0 : cv.getValue();
            int flags = RmxUtils.flagsFor(protocol,main,cv.isWrite());
            if (!sendMessage(RmxOpcode.PROGRAM, register_idx,hi,lo, flags,data)) {
                // Without an ACK the failure is reported as value -1. The address is 0 when the
                // vehicle has no chain.
                sendCommandToAll(dec,index,-1);
            }
        }
    }

    /**
     * Finds the channel corresponding to an address, or requests it from the
     * command station when it is not known yet.
     * @param address an address whose channel to find
     * @return a channel
     * @throws IOException if an I/O error occurs
     */
    protected final MultiplexChannel findOrRequestChannel(int address) throws IOException {
        // The cache is tried first. Asking the station also registers the channel it returns.
        MultiplexChannel channel = findChannel(address);
        if (channel==null) {
            channel = requestChannel(address);
        }
        return channel;
    }

    /**
     * Sends a message over the connection
     * @param opcode a message for the RMX
     * @param params byte arguments
     * @throws IOException if an I/O error occurs
     */
    public final boolean sendMessage(RmxOpcode opcode, int... params)
            throws IOException {
        RmxMessage message = RmxMessage.ofOpcode(opcode, params);
        // True only when the station acknowledges the message.
        return connection.sendExpectAck(message);
    }

    public final RmxMessage requestMessage(RmxOpcode opcode, int... params)
            throws IOException {
        RmxMessage message = RmxMessage.ofOpcode(opcode, params);
        return connection.sendAndWaitReply(message, 0);
    }

    /**
     * Sends a message and passes the replies to the given filter until the
     * time-out.
     * @param rmxMessage a message
     * @throws IOException if an I/O error occurs
     */
    protected final boolean sendWithListener(RmxMessage rmxMessage,
                                             ChannelFilter filter, int timeOut)
            throws IOException {
        return connection.sendWithListener(rmxMessage, filter, timeOut);
    }

    /**
     * Sends an event message and waits an amount of time for a reply.
     * @param rmxMessage a message
     * @param timeOut    the time-out period
     * @return reply, possibly {@code null}
     */
    public final RmxMessage readResponse(RmxMessage rmxMessage, int timeOut)
            throws IOException {
        return connection.sendAndWait(rmxMessage, timeOut);
    }

    /**
     * Sends an event message and waits an amount of time for a reply.
     * @param opcode a message for the RMX
     * @param data   the data
     * @return reply, possibly {@code null}
     * @throws IOException if an I/O error occurs
     */
    public final RmxMessage requestAndRead(RmxOpcode opcode, int... data)
            throws IOException {
        return readResponse(RmxMessage.ofOpcode(opcode, data), 0);
    }
}
