package app.io2;

import app.cache.ImageCodec;
import app.collect.immutable.ResponseStatus;
import app.io.BinaryReader;
import app.io.ByteSliceInputStream;
import app.layout.model2.DeviceType;
import app.layout.model2.Direction;
import app.layout.model2.EnumType;
import app.layout.model2.FunctionSet;
import app.layout.model2.ObjectType;
import app.layout.model2.Odometer;
import app.layout.model2.SignalStandard;
import app.layout.model2.TrackSide;
import app.layout.model2.VehicleControl;
import app.net.BuildInfo;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.signal.BaseController;

import java.io.IOException;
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
