package app.io2;

import app.cache.ImageCodec;
import app.collect.immutable.ResponseStatus;
import app.collect.immutable.ImmutableList;
import app.io.BinaryReader;
import app.io.ByteSliceInputStream;
import app.io.FileEntry;
import app.io.FilePath;
import app.layout.model.ChannelValue;
import app.layout.model.DeviceState;
import app.layout.model2.Address3;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.BlockPosition;
import app.layout.model2.BlockReservation;
import app.layout.model2.BoosterState;
import app.layout.model2.CenterFeedback;
import app.layout.model2.CurrentValue;
import app.layout.model2.DeviceInfo2;
import app.layout.model2.DeviceType;
import app.layout.model2.Direction;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.EnumType;
import app.layout.model2.EventListener;
import app.layout.model2.FeedbackDuo;
import app.layout.model2.FeedbackMode;
import app.layout.model2.FunctionSet;
import app.layout.model2.LaneReservation;
import app.layout.model2.LocationChain;
import app.layout.model2.Locomotive4;
import app.layout.model2.LockState;
import app.layout.model2.Measurable;
import app.layout.model2.MeasurementType;
import app.layout.model2.ObjectType;
import app.layout.model2.Odometer;
import app.layout.model2.Polarity;
import app.layout.model2.PowerReading;
import app.layout.model2.RailDevice;
import app.layout.model2.RollingStock;
import app.layout.model2.ScheduledEntry;
import app.layout.model2.Signal3;
import app.layout.model2.SignalLookup;
import app.layout.model2.SignalStandard;
import app.layout.model2.TimeConfig;
import app.layout.model2.TimeWindow;
import app.layout.model2.TimedValue;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackSignalSet;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import app.layout.model2.VehicleControl;
import app.layout.model2.VehicleSource;
import app.layout.model2.VehicleState;
import app.layout.model2.WaitPosition;
import app.net.BuildInfo;
import app.net.InterfaceDescriptor;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.signal.BaseController;
import app.signal.CarList;
import app.signal.CarPosition;
import app.station.Accessory;
import app.sound.SoundDevice;
import app.speedbox.FloatValue;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reads the packets a {@link ProtocolWriter} builds, field by field in the order it writes them:
 * the category and event type bytes, then the fields of the event. One packet is read at a time,
 * from {@link #open(Packet)} on.
 */
public final class ItemReader {
    private static final Logger LOG = Logger.getLogger(ItemReader.class.getName());

    private final BaseController controller;
    private final ImageCodec<?> images;

    private ByteSliceInputStream input = ByteSliceInputStream.EMPTY;
    private BinaryReader reader = new BinaryReader(input);

    public ItemReader(BaseController controller, ImageCodec<?> images) {
        this.controller = controller;
        this.images = images;
    }

    /**
     * Starts reading the packet from its first byte.
     */
    public void open(Packet packet) {
        input = packet.toByteString();
        reader = new BinaryReader(input);
    }

    /**
     * Drops the packet being read.
     */
    public void release() {
        input = ByteSliceInputStream.EMPTY;
        reader = new BinaryReader(input);
    }

    public Category readCategory() {
        return Category.fromCode(readByte());
    }

    public EventType readEventType() {
        return EventType.fromCode(readByte());
    }

    public int readByte() {
        return reader.readSignedByte() & 0xFF;
    }

    public boolean readBoolean() {
        return reader.readBoolean();
    }

    public String readString() {
        return reader.readString();
    }

    /**
     * A count written with {@link ProtocolWriter#writeCount(int)}.
     */
    public int readCount() {
        return reader.readVarInt();
    }

    /**
     * The id of an item in a SET list; the item's length (written by markLength) follows, so that
     * {@link #finish()} can skip what was not read of it.
     */
    public String readItemId() {
        String id = reader.readString();
        reader.mark();
        return id;
    }

    /**
     * Skips the rest of the item opened by {@link #readItemId()}.
     */
    public void finish() throws IOException {
        reader.skipToMarker();
    }

    /**
     * A function or decoder index (writeIndexValue, writeIdValue).
     */
    public int readIndex() {
        return reader.readVarInt();
    }

    /**
     * A decoder step or step count (writeIdValue, writeSpeedStep).
     */
    public int readStep() {
        return reader.readVarInt();
    }

    public int readIntValue() {
        return reader.readInt();
    }

    /**
     * A speed written with writeFloatValue.
     */
    public float readSpeed() {
        return reader.readFloat();
    }

    public Direction readDirection() {
        return Direction.fromSign(reader.readSignedByte());
    }

    /**
     * The functions that are on (writeBitSet): the count of 64-bit words, then the words.
     */
    public FunctionSet readFunctions() {
        long[] words = new long[reader.readVarInt()];
        for (int i = 0; i < words.length; i++) {
            words[i] = reader.readLong();
        }
        return FunctionSet.ofWords(words);
    }

    /**
     * The state of an accessory (writeAccessoryState): the device type's value, then by its
     * position a signal standard and the aspect's name, an int state, or the state's name.
     */
    public ObjectType readAccessoryState() {
        DeviceType type = reader.readTypeOf(DeviceType.UNKNOWN);
        switch (type.ordinal()) {
        case 3:
            return readStateName(reader.readEnumOf(SignalStandard.GENERAL).getAllClass());
        case 6:
        case 7:
        case 9:
        case 10:
        case 11: {
            int value = reader.readInt();
            for (ObjectType state : statesOf(type.getBehaviourClass())) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            LOG.warning("Unknown state " + value + " of " + type.name());
            return null;
        }
        default:
            return readStateName(type.getBehaviourClass());
        }
    }

    /**
     * A state's name after a 0 byte (writeStateName), looked up in the state class.
     */
    private ObjectType readStateName(Class<? extends ObjectType> type) {
        reader.readSignedByte();
        String name = reader.readString();
        for (ObjectType state : statesOf(type)) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        LOG.warning("Unknown state " + name + " of " + type.getName());
        return null;
    }

    private static ObjectType[] statesOf(Class<? extends ObjectType> type) {
        ObjectType[] states = type.getEnumConstants();
        return states != null ? states : new ObjectType[0];
    }

    /**
     * The control of a vehicle (writeVehicleControl): one value byte.
     */
    public VehicleControl readControlType() {
        return reader.readTypeOf(VehicleControl.MANUAL);
    }

    /**
     * The side of a block or lane: one value byte.
     */
    public TrackSide readSide() {
        return reader.readTypeOf(TrackSide.NONE);
    }

    public RouteState readRouteState() {
        return reader.readTypeOf(RouteState.NONE);
    }

    /**
     * The level byte and the message (writeRouteInfo).
     */
    public RouteInfo readRouteInfo() {
        RouteInfo.Level level = reader.readTypeOf(RouteInfo.Level.INFO);
        return RouteInfo.create(level, reader.readString());
    }

    /**
     * The odometer of a vehicle (writeOdometer): distance, total distance and time.
     */
    public Odometer readLocationData() {
        return Odometer.of(reader.readDouble(), reader.readDouble(), reader.readLong());
    }

    /**
     * A progress (writeResponseStatus): the code byte and the message.
     */
    public ResponseStatus readProgress() {
        return ResponseStatus.of(reader.readSignedByte(), reader.readString());
    }

    /**
     * A feedback value (writeTimedValue): the value as a compact int, then its timestamp.
     */
    public TimedValue readFeedbackValue() {
        int value = reader.readVarInt();
        return TimedValue.of(value, reader.readLong());
    }

    /**
     * A measured current (writeCurrentValue): the current, then the short-circuit flag.
     */
    public CurrentValue readCurrent() {
        float current = reader.readFloat();
        return CurrentValue.of(current, reader.readBoolean());
    }

    /**
     * The state of a booster (writeBoosterState): one value byte.
     */
    public BoosterState readBoosterStatus() {
        return reader.readTypeOf(BoosterState.UNKNOWN);
    }

    /**
     * The readings of a booster (writeTimeValue): a count, 0 for none, then kind and value pairs
     * of voltage, current and temperature in that order.
     */
    public PowerReading readDiagnostics() {
        int count = reader.readVarInt();
        if (count == 0) {
            return PowerReading.EMPTY;
        }
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            reader.readSignedByte();
            values[i] = reader.readFloat();
        }
        return PowerReading.ofAll(values[0], values[1], values[2]);
    }

    /**
     * The reservation settings of an accessory (writeFlags): the mode, the flags byte (1 occupies,
     * 2 controls, 4 shunting), then the state it is reserved in after a presence flag.
     */
    public AddressOptions readReservation() {
        int mode = reader.readVarInt();
        int flags = reader.readSignedByte();
        ObjectType state = reader.readBoolean() ? readAccessoryState() : null;
        return AddressOptions.of(mode, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, state);
    }

    /**
     * The serial ports of the server (writePortInfo each, after their count).
     */
    public ImmutableList<PortInfo> readPorts() {
        return ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            PortType type = reader.readTypeOf(PortType.UNKNOWN);
            String name = reader.readString();
            String description = reader.readString();
            String displayName = reader.readString();
            String chipInfo = reader.readString();
            return new PortInfo(type, name, displayName, description, chipInfo, reader.readBoolean());
        });
    }

    /**
     * The network interfaces of the server (writeSessionInfo each, after their count): owner,
     * name, then the addresses after their count.
     */
    public ImmutableList<InterfaceDescriptor> readSignals() {
        return ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            String owner = reader.readString();
            String name = reader.readString();
            ImmutableList<String> addresses = ImmutableList.generateNonNull(reader.readVarInt(),
                    j -> reader.readString());
            return InterfaceDescriptor.of(owner, name, addresses);
        });
    }

    /**
     * The sound devices of the server (writeSoundDevice each, after their count): name, vendor.
     */
    public ImmutableList<SoundDevice> readRoutes() {
        return ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            String name = reader.readString();
            return SoundDevice.of(name, reader.readString());
        });
    }

    /**
     * A path (writePath): the names from the leaf to the root, ending with an empty name.
     */
    public FilePath readFile() {
        List<String> names = new ArrayList<>();
        for (String name = reader.readString(); name != null && !name.isEmpty(); name = reader.readString()) {
            names.add(0, name);
        }
        return FilePath.resolveAll(FilePath.ROOT, names.toArray(new String[0]));
    }

    /**
     * The entries of a directory (writeRecord each, after their count).
     */
    public ImmutableList<FileEntry> readFileList() {
        return ImmutableList.generateNonNull(reader.readVarInt(), i -> reader.readFileEntry());
    }

    /**
     * The time settings (writeTimeConfig): the factor, then the range start and end.
     */
    public TimeConfig readTimeConfig() {
        int factor = reader.readVarInt();
        int start = reader.readInt();
        return TimeConfig.create(factor, start, reader.readInt());
    }

    /**
     * The lanes a car holds (writeLaneReservation): the controlled lane, then the reserved one,
     * each by name, looked up in the lanes of the layout.
     */
    public LaneReservation readCarLanes() {
        RailDevice control = findItem(controller.getTracker(), reader.readString());
        return LaneReservation.ofPair(control, findItem(controller.getTracker(), reader.readString()));
    }

    /**
     * The blocks a train holds (writeBlockReservation): the head block, then the reserved and the
     * released blocks, each list after its count, all by name.
     */
    public BlockReservation readBlocks() {
        Locomotive4 head = findItem(controller.getFilterSet(), reader.readString());
        ImmutableList<Locomotive4> reserved = readBlockList();
        ImmutableList<Locomotive4> release = readBlockList();
        return BlockReservation.of(head, release, reserved);
    }

    private ImmutableList<Locomotive4> readBlockList() {
        return ImmutableList.generateNonNull(reader.readVarInt(),
                i -> findItem(controller.getFilterSet(), reader.readString()));
    }

    /**
     * What a feedback detects (writeVehicleState): the kind byte, then for a vehicle its addresses
     * up to a 0, for a car its name and feedback mode.
     */
    public VehicleState readFeedbackInfo() {
        switch (VehicleState.Kind.fromValue(reader.readSignedByte())) {
        case VEHICLE: {
            List<Integer> addresses = new ArrayList<>();
            for (int address = reader.readInt(); address != 0; address = reader.readInt()) {
                addresses.add(address);
            }
            LocationChain chain = null;
            for (int i = addresses.size() - 1; i >= 0; i--) {
                chain = LocationChain.createChained(addresses.get(i), Polarity.UNKNOWN, chain);
            }
            return chain != null ? chain : VehicleState.getInstance();
        }
        case CAR: {
            String name = reader.readString();
            FeedbackMode mode = reader.readTypeOf(FeedbackMode.DEFAULT);
            return VehicleSource.of(name != null ? controller.getStatus().findByName(name) : null, mode);
        }
        default:
            return VehicleState.getInstance();
        }
    }

    /**
     * An interface by its name (writeItem), looked up in the interfaces of the layout.
     */
    public Accessory readDeviceInterface() {
        return findItem(controller.getQueue(), reader.readString());
    }

    /**
     * The train a vehicle belongs to, by name (writeItem), looked up in the given trains.
     */
    public RollingStock readTrainReference(EventListener<RollingStock, ?, ?> trains) {
        return findItem(trains, reader.readString());
    }

    /**
     * An interface by name (writeItem), looked up in the given interfaces.
     */
    public Accessory readInterfaceReference(EventListener<Accessory, ?, ?> interfaces) {
        return findItem(interfaces, reader.readString());
    }

    /**
     * The result of a measurement (writeMeasurable): its value.
     */
    public Measurable readFinishResult() {
        return new FloatValue(reader.readFloat());
    }

    /**
     * How a speed is measured (writeDeviceItem): the type, then an interface device and its
     * address, two feedbacks and their weights, or three feedbacks and two offsets.
     */
    public SignalLookup readMeasurementValue() {
        switch (reader.readTypeOf(MeasurementType.DEVICE)) {
        case DUO: {
            Signal3 first = readFeedbackItem();
            Signal3 second = readFeedbackItem();
            float firstWeight = reader.readFloat();
            return FeedbackDuo.create(first, second, firstWeight, reader.readFloat());
        }
        case CENTER: {
            Signal3 start = readFeedbackItem();
            Signal3 middle = readFeedbackItem();
            Signal3 end = readFeedbackItem();
            float offsetX = reader.readFloat();
            return CenterFeedback.of(start, middle, end, offsetX, reader.readFloat());
        }
        default: {
            Accessory device = readDeviceInterface();
            return new DeviceInfo2(reader.readInt(), device);
        }
        }
    }

    private Signal3 readFeedbackItem() {
        return findItem(controller.getResources(), reader.readString());
    }

    /**
     * The measurements of an interface's devices (writeMeterGroups): per device its address, then
     * its channel values after their count.
     */
    public ImmutableList<DeviceState> readMeasurements() {
        return ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            Address3 device = readIdentity();
            return DeviceState.create(device, ImmutableList.generateNonNull(reader.readVarInt(),
                    j -> {
                        int channel = reader.readVarInt();
                        return new ChannelValue(channel, reader.readFloat());
                    }));
        });
    }

    /**
     * An address (writeAddress3): a 0 byte for none, else the byte count with 0x80 for the long
     * form, the bytes, and in the long form the parameter.
     */
    public Address3 readIdentity() {
        int head = reader.readSignedByte() & 0xFF;
        if (head == 0) {
            return Address3.EMPTY;
        }
        long number = reader.readVarLong(head & 0x7F);
        return (head & 0x80) != 0 ? Address3.ofWithParam(number, reader.readVarInt()) : Address3.of(number);
    }

    /**
     * The cars on a lane (writeCarList): the direction, the count, then per car its name, the
     * name of its feedback and its position.
     */
    public CarList readLaneOccupancy() {
        TrackSide direction = reader.readTypeOf(TrackSide.NONE);
        return CarList.withCars(direction, ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            TrackPiece2 car = findItem(controller.getStatus(), reader.readString());
            Signal3 feedback = readFeedbackItem();
            return CarPosition.of(car, feedback, reader.readDouble());
        }));
    }

    /**
     * The cars waiting on a lane (writeTrackSignals): the count, then per car (writeScheduledItem)
     * the start and end time, its name and its wait position.
     */
    public TrackSignalSet readWaits() {
        return TrackSignalSet.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            long start = reader.readLong();
            long end = reader.readLong();
            TrackPiece2 car = findItem(controller.getStatus(), reader.readString());
            reader.readSignedByte();
            return TimeWindow.create(start, car, end);
        }));
    }

    /**
     * The trains waiting in a block (writeEmptyAware): the count, then per train
     * (writeScheduledItem) the start and end time, its name and its wait position.
     */
    public EmptyAwareSet readBlockWaits() {
        return EmptyAwareSet.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            long start = reader.readLong();
            long end = reader.readLong();
            RollingStock train = findItem(controller.getLayout(), reader.readString());
            return ScheduledEntry.of(start, train, end, reader.readTypeOf(WaitPosition.DEFAULT));
        }));
    }

    /**
     * The trains in a block (writeTrainSequence): the count, the index of the active train, then
     * per train (writeTrainAssignment) its name, direction, reservation state, speed, feedback and
     * route steps.
     */
    public TrainSequence readTrains() {
        int count = reader.readVarInt();
        int activeIndex = reader.readVarInt();
        return TrainSequence.ofList(activeIndex, ImmutableList.generateNonNull(count, i -> {
            RollingStock train = findItem(controller.getLayout(), reader.readString());
            TrackSide direction = reader.readTypeOf(TrackSide.NONE);
            LockState state = reader.readTypeOf(LockState.UNKNOWN);
            float speed = (float) reader.readDouble();
            Signal3 feedback = readFeedbackItem();
            TrackRoute steps = readRouteSteps();
            return train != null
                    ? TrainAssignment.of(train, state, direction, TrainAssignment.toDistance(train, speed), feedback, steps)
                    : null;
        }));
    }

    /**
     * The steps of a route (writeRouteSteps): the count, then per step the accessory's name, its
     * state and the step's index.
     */
    private TrackRoute readRouteSteps() {
        return TrackRoute.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            Block block = findItem(controller.getBuffer(), reader.readString());
            ObjectType state = readAccessoryState();
            int index = reader.readInt();
            return block != null ? new BlockPosition(block, state, index) : null;
        }));
    }

    /**
     * The item of the given name (written by writeItem), or <code>null</code> for no name or an
     * unknown one.
     */
    private static <T> T findItem(EventListener<T, ?, ?> items, String name) {
        if (name == null) {
            return null;
        }
        T item = items.findByName(name);
        if (item == null) {
            LOG.warning("Unknown item " + name);
        }
        return item;
    }

    public byte[] readByteArray() {
        return reader.readBytes();
    }

    /**
     * The build info of the other side (writeHeader).
     */
    public BuildInfo readBuildInfo() {
        return reader.readRecord();
    }

    /**
     * The data of a stream opened with openLengthStream: its length as a 4-byte compact int, then
     * the bytes.
     */
    public ByteSliceInputStream readCompressedData() {
        int length = reader.readVarInt();
        return input.slice(length);
    }

    /**
     * A status message (writeStatus): its label; the timeout that follows is read and dropped.
     */
    public String readMessage() {
        String label = reader.readString();
        reader.readVarInt();
        return label;
    }

    /**
     * An enum constant written with writeEnum; an unknown or empty one gives the default.
     */
    public <T extends Enum<T>> T readEnum(T defaultValue) {
        return reader.readEnumOf(defaultValue);
    }

    /**
     * The property key of a PROPERTY_CHANGED event, or <code>null</code> when unknown.
     */
    public <T extends Enum<T>> T readPropertyKey(Class<T> type) {
        return reader.readEnum(type);
    }

    /**
     * The value of a PROPERTY_CHANGED event, written by the value class of its key (writeByClass).
     * Items come as their id and are returned as that id.
     */
    public Object readChangeValue(EnumType key) {
        Class<?> type = key.getValueClass();
        if (Enum.class.isAssignableFrom(type)) {
            return readEnumOfClass(type);
        } else if (type == Integer.class) {
            return reader.readInt();
        } else if (type == Float.class) {
            return reader.readFloat();
        } else if (type == Double.class) {
            return reader.readDouble();
        } else if (type == Boolean.class) {
            return reader.readBoolean();
        } else if (type == String.class || app.layout.model2.SortableObject.class.isAssignableFrom(type)) {
            return reader.readString();
        }
        LOG.warning("Cannot read value of " + type.getName() + " for " + key.name());
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object readEnumOfClass(Class<?> type) {
        return reader.readEnum((Class) type);
    }

    /**
     * An image pushed by the server (storeValue): a presence flag, then the encoded image, which
     * is decoded and cached under its path.
     */
    public void loadImage(String path) throws IOException {
        if (reader.readBoolean()) {
            images.decodeBufferAndCache(path, reader);
        }
    }
}
