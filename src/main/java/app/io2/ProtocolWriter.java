/*
 * Turns layout, vehicle, accessory and device objects into a binary packet, building on the
 * primitives inherited from BinaryWriter and emitting every record as a fixed sequence of fields
 * that the reader must take in the same order. Whole items go through writeItemOfKind, which picks
 * a record writer by category; nested values are built from small helpers, and references to other
 * items are written as their names through writeItem. Loosely typed change values go through
 * writeByClass, which tries enums, then named items, then a class-keyed table that the constructor
 * fills. Image payloads pass through storeValue to the ImageCodec sink and are remembered by name,
 * so shouldWrite can skip an image equal to the last one stored under that name; clear and
 * snapshotValues reset and export that memory. A packet starts with setCategory and then
 * setEventType, and build wraps the accumulated bytes.
 */
package app.io2;

import app.cache.ImageCodec;
import app.net.DatagramTarget;
import app.net.FileTarget;
import app.net.InterfaceDescriptor;
import app.net.Target;
import app.draw.Color2;
import app.io.BinaryWriter;
import app.io.PathName;
import app.io.TypedPath;
import app.collect.immutable.ValueLookup;
import app.layout.model2.Address2;
import app.layout.model2.ControlAction;
import app.station.ConnectionType;
import app.layout.model.Channel;
import app.layout.model.ChannelValue;
import app.model.Scale;
import app.model.SpeedControl;
import app.layout.model2.AccessRules;
import app.layout.model2.ChangeType;
import app.layout.model2.ConnectionSet;
import app.layout.model2.DeviceInfo2;
import app.layout.model2.PermissionGroup;
import app.layout.model2.StateLength;
import app.layout.model2.StateSpeed;
import app.layout.model2.StopAssignment;
import app.pathing.BlockSet;
import app.pathing.PathSet;
import app.pathing.SingleBlockSet;
import app.pathing.StationPath;
import app.layout.model2.FeedbackSet;
import app.layout.model2.BlockPosition;
import app.layout.model2.CarRoute2;
import app.layout.model2.CarRoute3;
import app.layout.model2.ConfigBinding;
import app.layout.model2.TrackRoute;
import app.layout.model.DeviceState;
import app.layout.model.NodeList;
import app.layout.model.Zone;
import app.layout.model2.AccessoryState5;
import app.layout.model2.ActionItemList;
import app.layout.model2.ActionSet;
import app.layout.model2.ActionSource;
import app.layout.model2.BoosterElement;
import app.layout.model2.BoosterLimits;
import app.layout.model2.CarFuelTracker;
import app.layout.model2.CarLaneState;
import app.layout.model2.CellRing;
import app.layout.model2.ComponentType;
import app.layout.model2.CompositeCondition;
import app.layout.model2.Configuration2;
import app.layout.model2.Connection;
import app.layout.model2.ConnectionSet2;
import app.layout.model2.ContentState;
import app.layout.model2.DisplayMode;
import app.layout.model2.ElementSet;
import app.layout.model2.FeedbackAction;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.InterlockingState;
import app.layout.model2.ItemMappings;
import app.layout.model2.ItemSelection;
import app.layout.model2.LaneSpeeds;
import app.layout.model2.LengthModel;
import app.layout.model2.LockState;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Platform2;
import app.layout.model2.RouteItem;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.SideConnection;
import app.layout.model2.SpeedLimits;
import app.layout.model2.StateMapping;
import app.layout.model2.StationTrainTypes;
import app.layout.model2.StopSelection;
import app.layout.model2.TrainBlockController;
import app.layout.model2.TrainDescriptor;
import app.layout.model2.TrainRoute2;
import app.layout.model2.TurnoutSet;
import app.station.Specifics;
import c.a.n.e.table.HashNode;
import c.a.n.e.table.Route;
import c.a.n.e.table.SignalGroup;
import c.a.n.e.table.TrackNode;
import app.layout.model2.RouteSegment;
import app.layout.model2.ObjectType;
import app.layout.model2.Accessory;
import app.layout.model2.AccessoryChangeEvent;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.CarRoute;
import app.layout.model2.CommandLineItem;
import app.layout.model2.Controllable;
import app.layout.model2.Decoder;
import app.layout.model2.DeviceType;
import app.layout.model2.ElementBase;
import app.layout.model2.IdentifiedElement;
import app.layout.model2.IntersectionEvent;
import app.layout.model2.ItemMarker;
import app.layout.model2.Junction;
import app.layout.model2.LaneSpeedState;
import app.layout.model2.LightItem;
import app.layout.model2.RouteDistance;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive2;
import app.layout.model2.Locomotive4;
import app.layout.model2.Placed;
import app.layout.model2.RailDevice;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteLink;
import app.layout.model2.SettingsItem;
import app.layout.model2.Signal;
import app.layout.model2.Signal3;
import app.layout.model2.SignalSource;
import app.layout.model2.SignalSource2;
import app.layout.model2.StationStateKey;
import app.layout.model2.TimeEvent;
import app.layout.model2.TrackElement;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackPosition;
import app.layout.model2.TrackRouteState2;
import app.layout.model2.Train;
import app.layout.model2.Train2;
import app.layout.model2.TrainController;
import app.layout.model2.TrainRoute;
import app.layout.model2.TrainSection;
import app.layout.model2.Turnout;
import app.layout.model2.TypedConnection;
import app.layout.model2.TypedElement;
import app.signal.Wagon;
import app.layout.model2.AccessoryState;
import app.layout.model2.ActionType;
import app.layout.model2.AddressChain;
import app.layout.model2.LocationChain;
import app.layout.model2.AddressOptions;
import app.layout.model2.Address3;
import app.layout.model2.AddressedValue;
import app.layout.model2.BlockReservation;
import app.layout.model2.BlockSideInfo;
import app.layout.model2.BlockSpeeds;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.CenterFeedback;
import app.layout.model2.ChangeDirection;
import c.a.n.e.table.Crossing;
import app.layout.model2.CrossingLocation;
import app.layout.model2.CurrentValue;
import app.layout.model2.CvValue;
import app.layout.model2.Delay;
import app.layout.model2.Direction;
import app.layout.model2.EnumType;
import app.layout.model2.FeedbackDuo;
import app.layout.model2.FeedbackOffset;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.Fuel;
import app.layout.model2.TrackStep;
import app.layout.model2.ImageFile;
import app.layout.model2.IntersectionEntry;
import app.layout.model2.IntersectionLanes;
import app.layout.model2.LaneReservation;
import app.layout.model2.LaneSideInfo;
import app.layout.model2.LightState;
import app.layout.model2.LimitSet;
import app.layout.model2.TrackSignalSet;
import app.layout.model2.MaintenanceTime;
import app.layout.model2.MassSimulation;
import app.layout.model2.Measurable;
import app.layout.model2.MeasurementType2;
import app.layout.model2.MeasurementType;
import app.layout.model2.Odometer;
import app.layout.model2.DeviceAddress;
import app.layout.model2.DeviceList;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.Platform;
import app.layout.model2.PowerReading;
import app.layout.model2.QualityLimit;
import app.layout.model2.Register;
import app.layout.model2.RouteEntry;
import app.layout.model2.ScheduledStop;
import c.a.n.e.table.ShiftTable;
import app.layout.model2.SideState;
import app.layout.model2.SignalLookup;
import app.layout.model2.SortableObject;
import app.layout.model2.SpeedLimit;
import app.layout.model2.SpeedLimit2;
import app.layout.model2.SpeedPosition;
import app.layout.model2.SpeedProfile;
import app.layout.model2.StationBlock;
import app.layout.model2.BlockList;
import app.layout.model2.SystemAction;
import app.layout.model2.TimeCondition;
import app.layout.model2.TimeConfig;
import app.layout.model2.TimeRange;
import app.layout.model2.TimedValue;
import app.layout.model2.Timestamp;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackLocation;
import app.layout.model2.Schedule;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.Layout;
import app.layout.model2.RouteElement;
import app.layout.model2.Junction2;
import app.layout.model2.Delay2;
import app.layout.model2.ElementId;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import app.layout.model2.TrainTimes;
import app.layout.model2.TrainType;
import c.a.n.e.table.TransferTable;
import c.a.n.e.table.Turntable;
import app.layout.model2.VehicleControl;
import app.layout.model2.VehicleSource;
import app.layout.model2.VehicleState;
import app.layout.model2.WaitingChance;
import app.pathing.RouteInfo;
import loco.protocol.Address;
import loco.protocol.MotorolaAddress;
import loco.protocol.ProtocolType;
import loco.protocol.BrarevanAddress;
import app.signal.CarList;
import app.signal.CarPosition;
import app.signal.FunctionSet;
import app.signal.LocomotiveRef;
import app.signal.TimedFunctionAction;
import app.signal.TrainItemValue;
import app.signal.Vehicle;
import app.signal.VehicleType;
import app.sound.AudioInfo;
import app.sound.Envelope;
import app.sound.SoundDevice;
import app.sound.SoundSample;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.MapFactory;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.ResponseStatus;
import app.collect.immutable.Setting;
import app.collect.immutable.Status;
import app.collect.immutable.ValueType;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortSettings;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Holds no buffer of its own: every field reaches the output through methods inherited from
 * BinaryWriter, and build reads the result back with toByteArray.
 */
public final class ProtocolWriter extends BinaryWriter {
    /**
     * Receives reports for values that cannot be encoded; in writeByClass and writeItemOfKind the
     * logged case adds no bytes to the packet.
     */
    private static final Logger LOG = Logger.getLogger(ProtocolWriter.class.getName());

    /**
     * Encodes an image payload into this same writer when storeValue is called; getSink hands it
     * out to callers.
     */
    private final ImageCodec<?> sink;
    /**
     * Remembers, by image name, the last non-null payload passed to storeValue; shouldWrite
     * compares against it, clear empties it and snapshotValues copies it out.
     */
    private final Map<String, Object> values;

    /**
     * When false, shouldWrite returns false for every image, so writeImage sends the path and a
     * false presence flag but no payload.
     */
    private final boolean includeImages;
    /**
     * Keyed by exact class and filled once by registerWriters; writeByClass falls back to it after
     * the enum and named-item checks.
     */
    private final Map<Class<?>, ValueWriter> writersByType;

    /**
     * initialSize goes to BinaryWriter as its starting capacity. registerWriters runs last because
     * it fills writersByType, which must already exist; calling it before that assignment would
     * fail on a null map.
     */
    public ProtocolWriter(int initialSize, ImageCodec<?> sink, boolean includeImages) {
        super(initialSize);
        this.sink = sink;
        this.values = MapFactory.newHashMap();

        this.includeImages = includeImages;
        this.writersByType = MapFactory.newHashMap(64);
        registerWriters();
    }

    /**
     * The second byte of a packet, after {@link #setCategory(Category)}.
     */
    public void setEventType(EventType t) {
        writeByte(t.getCode());
    }

    /**
     * An item id, path or name; the reader takes it with readString.
     */
    public void writeName(String name) {
        writeString(name);
    }

    /**
     * A small int such as a decoder step or a function index; the reader takes it as a compact
     * int.
     */
    public void writeIdValue(int value) {
        writeCompactInt(value);
    }

    /**
     * writeIndexValue, writeSpeedStep, writeIntSmall, writeStepCount and writeCount all end in
     * writeCompactInt, so the name only marks what the field means and swapping one for another
     * changes nothing on the wire.
     */
    public void writeIndexValue(int value) {
        writeCompactInt(value);
    }

    public void writeSpeedStep(int steps) {
        writeCompactInt(steps);
    }

    /**
     * Fallback encoding for an accessory state: a 0 byte and then the enum constant's name as a
     * raw string, so the reader gets the state by name rather than by position.
     */
    private void writeStateName(ObjectType state) {
        writeByte(0);
        writeRawString(state.name());
    }

    /**
     * Layout: the source state, the positive flag, the output name, then a count followed by one
     * compact index per output. The count comes from size() while the loop walks getOutputs(), so
     * the two must agree for the reader to stay aligned.
     */
    private void writeStateOutput(RouteOutputSet output) {
        writeAccessoryState(output.getSource());
        writeBoolean(output.isPositive());
        writeString(output.getName());
        writeCompactInt(output.size());
        output.getOutputs().forEach(item -> writeCountedItem(item));
    }

    /**
     * One entry of a parameter list: its type value, its name, then the address as a full int
     * rather than a compact one.
     */
    private void writeParameterEntry(DeviceAddress entry) {
        writeValue(entry.getType());
        writeString(entry.getName());
        writeInt(entry.getAddress());
    }

    /**
     * A state followed by its length as a float; writeStateDurations writes a list of these after
     * a default length.
     */
    private void writeStateDuration(StateLength duration) {
        writeAccessoryState(duration.getState());
        writeFloat(duration.getLength());
    }

    /**
     * A state followed by its speed value; writeStateValues writes a counted list of these.
     */
    private void writeStateValue(StateSpeed value) {
        writeAccessoryState(value.getState());
        writeValue(value.getSpeed());
    }

    /**
     * The offset type, then front and rear distances as floats.
     */
    private void writeFeedbackOffset(FeedbackOffset item) {
        writeValue(item.getType());
        writeDistance(item.getFront());
        writeDistance(item.getRear());
    }

    /**
     * Writes the name, then the type tag, then a payload chosen by the type. For example a FLOAT
     * setting named gain with value 1.5 gives the string gain, the FLOAT tag and the float 1.5. A
     * type outside the four handled cases carries the tag with no payload.
     */
    private void writeTypedValue(Setting setting) {
        ValueType type = setting.getType();
        writeString(setting.getName());
        writeValue(type);

        switch (type) {
        case BOOL:
            writeBoolean(setting.getBooleanValue());
            break;
        case INTEGER:
            writeInt(setting.getIntValue());
            break;
        case FLOAT:
            writeFloat(setting.getFloatValue());
            break;
        case STRING:
            writeString(setting.getStringValue());
            break;
        default:
            break;
        }
    }

    /**
     * The feedback element's name, then its position along the element as a distance.
     */
    private void writeFeedbackPosition(TrackPosition position) {
        writeItem(position.getElement());
        writeDistance(position.getPosition());
    }

    /**
     * A count followed by each setting in iteration order; writeDeviceSettings uses this for a
     * device's specifics.
     */
    private void writeTypedValues(Collection<Setting> settings) {
        writeCompactInt(settings.size());
        settings.forEach(setting -> writeTypedValue(setting));
    }

    /**
     * The side's name, then whether it is enabled.
     */
    private void writeSideState(SideState value) {
        writeItem(value.getSide());
        writeBoolean(value.isEnabled());
    }

    /**
     * Each entry lets writeByClass encode a value whose static type is only known as a Class
     * object. The lookup is by exact class, so a subclass of a registered type finds no writer
     * here.
     */
    private void registerWriters() {
        // The three number types go through ParseUtil with a zero fallback instead of a direct
        // cast.
        writersByType.put(Integer.class, value -> writeInt(ParseUtil.toInt(value, 0)));
        writersByType.put(Float.class, value -> writeFloat(ParseUtil.toFloat(value, 0.0F)));
        writersByType.put(Double.class, value -> writeDouble(ParseUtil.toDouble(value, 0.0)));
        writersByType.put(Boolean.class, value -> writeBoolean((Boolean) value));
        writersByType.put(String.class, value -> writeString((String) value));
        // A BitEnumSet is written as a reference id through writeRefId.
        writersByType.put(BitEnumSet.class, value -> writeRefId((BitEnumSet<?>) value));
        writersByType.put(Address3.class, value -> writeAddress3((Address3) value));
        writersByType.put(ElementId.class, value -> writeOptionalColor((ElementId) value));
        writersByType.put(ResponseStatus.class, value -> writeResponseStatus((ResponseStatus) value));
        writersByType.put(PathName.class, value -> writePathName((PathName) value));
        writersByType.put(NodeList.class, value -> writeRoutes((NodeList) value));
        writersByType.put(Zone.class, value -> writeMeterConfiguration((Zone) value));
        writersByType.put(Specifics.class, value -> writeDeviceSettings((Specifics) value));
        writersByType.put(DeviceList.class, value -> writeParameterList((DeviceList) value));
        // This key is the protocol Address type; the layout model Address chain is registered
        // separately under its qualified name below.
        writersByType.put(Address.class, value -> writeAddress((Address) value));
        writersByType.put(Configuration2.class, value -> writeAddressedValues((Configuration2) value));
        writersByType.put(ImageFile.class, value -> writeImage((ImageFile) value));
        writersByType.put(BoosterLimits.class, value -> writeLimitSets((BoosterLimits) value));
        writersByType.put(SpeedLimit.class, value -> writeSpeedLimit((SpeedLimit) value));
        writersByType.put(FeedbackOffsets.class, value -> writeFeedbackOffsets((FeedbackOffsets) value));
        writersByType.put(Delay2.class, value -> writeSpeedRange((Delay2) value));
        writersByType.put(Fuel.class, value -> writeFuel((Fuel) value));
        writersByType.put(MaintenanceTime.class, value -> writeMaintenanceTime((MaintenanceTime) value));
        writersByType.put(MassSimulation.class, value -> writeSwitchState((MassSimulation) value));
        writersByType.put(SpeedProfile.class, value -> writeSpeedProfile((SpeedProfile) value));
        writersByType.put(NamedPinTable.class, value -> writeFunctionTable((NamedPinTable) value));
        // Qualified because FunctionSet already refers to the signal package class registered
        // further down; the two keys are different classes with different writers.
        writersByType.put(app.layout.model2.FunctionSet.class, value -> writeBitSet((app.layout.model2.FunctionSet) value));
        writersByType.put(AddressChain.class, value -> writeAddressChain((AddressChain) value));
        writersByType.put(LengthModel.class, value -> writeStateDurations((LengthModel) value));
        writersByType.put(SpeedLimits.class, value -> writeStateValues((SpeedLimits) value));
        writersByType.put(Address4.class, value -> writeAccessoryAddress((Address4) value));
        // The layout model Address is a linked chain of accessory addresses and is written as a
        // terminated list.
        writersByType.put(app.layout.model2.Address.class, value -> writeAccessoryAddresses((app.layout.model2.Address) value));
        writersByType.put(AccessoryState.class, value -> writeAccessoryState((AccessoryState) value));
        writersByType.put(StateMapping.class, value -> writeStateOutputs((StateMapping) value));
        writersByType.put(ItemMappings.class, value -> writeStateDependencies((ItemMappings) value));
        writersByType.put(ContentState.class, value -> writeAspectMapping((ContentState) value));
        writersByType.put(DisplayMode.class, value -> writeSignalDependency((DisplayMode) value));
        writersByType.put(CellRing.class, value -> writeTurntableTracks((CellRing) value));
        writersByType.put(ConnectionSet2.class, value -> writeTransferTableTracks((ConnectionSet2) value));
        writersByType.put(ConnectionSet.class, value -> writeShiftTableTracks((ConnectionSet) value));
        writersByType.put(Delay.class, value -> writeDelay((Delay) value));
        writersByType.put(ElementSet.class, value -> writeSideStates((ElementSet) value));
        // A FeedbackSet has no dedicated method: its items go out as a count followed by their
        // names through writeItems.
        writersByType.put(FeedbackSet.class, value -> writeItems(((FeedbackSet) value).getItems()));
        writersByType.put(BlockSpeeds.class, value -> writeBlockSpeeds((BlockSpeeds) value));
        writersByType.put(TrackRoute.class, value -> writeRouteSteps((TrackRoute) value));
        writersByType.put(TrainRoute2.class, value -> writeRouteStops((TrainRoute2) value));
        writersByType.put(CarRoute3.class, value -> writeCarRouteStops((CarRoute3) value));
        writersByType.put(FeedbackSet2.class, value -> writeFeedbackPositions((FeedbackSet2) value));
        writersByType.put(LaneSideInfo.class, value -> writeLaneSide((LaneSideInfo) value));
        writersByType.put(BlockSideInfo.class, value -> writeBlockSideInfo((BlockSideInfo) value));
        // TurnoutSet and ActionSet map to the same writeAccessRules encoding.
        writersByType.put(TurnoutSet.class, value -> writeAccessRules((TurnoutSet) value));
        writersByType.put(ActionSet.class, value -> writeAccessRules((ActionSet) value));
        writersByType.put(CrossingLocation.class, value -> writeCrossingLocation((CrossingLocation) value));
        writersByType.put(Train2.class, value -> writeVehicleList((Train2) value));
        writersByType.put(FunctionSet.class, value -> writeFunctionSet((FunctionSet) value));
        writersByType.put(Schedule.class, value -> writeTrainRouteSelection((Schedule) value));
        writersByType.put(StopSelection.class, value -> writeCarRouteSelection((StopSelection) value));
        writersByType.put(WaitingChance.class, value -> writeWaitingChance((WaitingChance) value));
        writersByType.put(StationTrainTypes.class, value -> writePlatformRules((StationTrainTypes) value));
        writersByType.put(BlockList.class, value -> writeStationBlocks((BlockList) value));
        writersByType.put(IntersectionLanes.class, value -> writeIntersectionLanes((IntersectionLanes) value));
        writersByType.put(Scale.class, value -> writeScale((Scale) value));
        writersByType.put(SpeedControl.class, value -> writeSpeedControl((SpeedControl) value));
        writersByType.put(ActionSource.class, value -> writeCondition((ActionSource) value));
        writersByType.put(ActionItemList.class, value -> writeActions((ActionItemList) value));
        writersByType.put(Target.class, value -> writeDescriptor((Target) value));
        writersByType.put(SoundSample.class, value -> writeSoundSample((SoundSample) value));
    }

    /**
     * The path's type value, then the path itself.
     */
    private void writeLabeledPosition(TypedPath value) {
        writeValue(value.getType());
        writePath(value.getPath());
    }

    /**
     * Emits the attribute name followed by a type tag and payload, so a reader can decode an
     * attribute without knowing its type in advance.
     */
    private void writeAttributeValue(String name, Object value) {
        writeString(name);
        // type starts at 0. Null, and any value that is not a String, byte array or one of the six
        // boxed number types, ends as a single 0 tag with no payload.
        byte type = 0;
        if (value != null) {
            if (value instanceof String) {
                // Tags are 10 for String, 20 for a byte array, and 1 to 6 for Byte, Short, Integer,
                // Long, Float and Double. String and byte arrays are tested before Number.
                writeByte(10);
                writeString((String) value);
                return;
            }
            if (value instanceof byte[]) {
                writeByte(20);
                writeByteArray((byte[]) value);
                return;
            }
            // A Number that is none of the six boxed types checked below falls through to the
            // trailing 0 tag with no payload.
            if (value instanceof Number) {
                Number number = (Number) value;
                if (value instanceof Integer) {
                    writeByte(3);
                    writeInt(number.intValue());
                    return;
                }
                if (value instanceof Long) {
                    writeByte(4);
                    writeLong(number.longValue());
                    return;
                }
                if (value instanceof Float) {
                    writeByte(5);
                    writeFloat(number.floatValue());
                    return;
                }
                if (value instanceof Double) {
                    writeByte(6);
                    writeDouble(number.doubleValue());
                    return;
                }
                if (value instanceof Byte) {
                    writeByte(1);
                    // The byte value itself is written below
                    type = number.byteValue();
                } else if (value instanceof Short) {
                    writeByte(2);
                    writeShort(number.shortValue());
                    return;
                }
            }
        }
        // One writeByte serves both exits: the 0 tag for null or unsupported values, and the
        // payload after tag 1 for a Byte. For example Byte 7 gives bytes 1 then 7, while a Boolean
        // gives the single byte 0.
        writeByte(type);
    }

    /**
     * The bound configuration's name followed by the state name in the raw form of writeStateName,
     * without the accessory type prefix that writeAccessoryState adds.
     */
    private void writeDependentState(ConfigBinding value) {
        writeItem(value.getConfig());
        writeStateName(value.getState());
    }

    /**
     * The element name, the direction value, then the index as a full int.
     */
    private void writeFunctionCommand(TrackStep command) {
        writeString(command.getElementName());
        writeValue(command.getDirection());
        writeIntValue(command.getIndex());
    }

    /**
     * A count followed by each child link, each passed the same kind so nested links keep the
     * caller's category.
     */
    private void writeLinks(Category kind, Collection<TrackNode> links) {
        writeCompactInt(links.size());
        links.forEach(link -> writeLink(kind, link));
    }

    /**
     * The speed kind followed by the speed as a float.
     */
    private void writeSpeed(SpeedLimit2 value) {
        writeValue(value.getKind());
        writeFloat(value.getSpeed());
    }

    /**
     * Status, Address3 key, compact rank, then name and description strings.
     */
    private void writeLayoutRecord(RouteEntry value) {
        writeValue(value.getStatus());
        writeAddress3(value.getKey());
        writeCompactInt(value.getRank());
        writeString(value.getName());
        writeString(value.getDescription());
    }

    /**
     * A channel record: compact address, device value, name and unit, compact exponent, then three
     * floats for minimum, maximum and reference, followed by two counted arrays.
     */
    private void writeChannel(Channel value) {
        writeCompactInt(value.getAddress());
        writeValue(value.getDevice());
        writeString(value.getName());
        writeString(value.getUnit());
        writeCompactInt(value.getExponent());
        writeFloat(value.getMinimum());
        writeFloat(value.getMaximum());
        writeFloat(value.getReference());
        final int valueCount = value.getValueCount();
        final int colorCount = value.getSubChannelCount();
        // The value count and the sub-channel count each come before their own loop, so the reader
        // can size both arrays; with zero values the count alone is written.
        writeCompactInt(valueCount);
        for (int i = 0; i < valueCount; ++i) {
            writeFloat(value.getValue(i));
        }
        writeCompactInt(colorCount);
        for (int i = 0; i < colorCount; ++i) {
            writeColor(value.getSubChannel(i));
        }
    }

    /**
     * The interval in milliseconds as a compact int, then the level bytes as a byte array.
     */
    private void writeEnvelope(Envelope value) {
        writeCompactInt(value.getIntervalMs());
        writeByteArray(value.getLevels());
    }

    /**
     * The quality value followed by its float limit.
     */
    private void writeQualityLimit(QualityLimit value) {
        writeValue(value.getQuality());
        writeFloat(value.getValue());
    }

    /**
     * The channel number as a compact int, then the measured float.
     */
    private void writeChannelValue(ChannelValue object) {
        writeCompactInt(object.getChannel());
        writeFloat(object.getValue());
    }

    /**
     * Channel count and bit depth as compact ints, then duration and sample rate as floats.
     */
    private void writeAudioInfo(AudioInfo object) {
        writeCompactInt(object.getChannels());
        writeCompactInt(object.getBitDepth());
        writeFloat(object.getDuration());
        writeFloat(object.getSampleRate());
    }

    /**
     * The RGB value as a full int.
     */
    private void writeColor(Color2 value) {
        writeInt(value.getRgb());
    }

    /**
     * Looks up the attribute by name on the meter and writes it with its type tag.
     */
    private void writeAttribute(app.layout.model.Accessory meter, String attribute) {
        writeAttributeValue(attribute, meter.getAttribute(attribute));
    }

    /**
     * Forwards to writeItemLink, which does the recursive work for child nodes.
     */
    private void writeLink(Category kind, TrackNode link) {
        writeItemLink(kind, link);
    }

    /**
     * Writes the vehicle type byte and the direction, then a payload chosen by the type. When the
     * object does not have the class its type expects, only those two header fields go out.
     */
    private void writeTrainItem(LocomotiveRef lead, Vehicle vehicle) {
        final VehicleType type = vehicle.getStatus();
        writeByte(type.getX());
        writeDirection(vehicle.getLocation());

        switch (type) {
        case LOCOMOTIVE: {
            if (vehicle instanceof LocomotiveRef) {
                final LocomotiveRef locomotive = (LocomotiveRef) vehicle;
                writeItem(locomotive.getLocomotive());
                // Compared by identity with the lead reference taken once in writeVehicleList, so
                // only that exact object is flagged as lead.
                writeBoolean(locomotive == lead);
            }
            break;
        }
        case WAGON: {
            if (vehicle instanceof Wagon) {
                writeItem(((Wagon) vehicle).getTarget());
            }
            break;
        }
        // Any type other than locomotive and wagon writes a speed distance and two flags, but only
        // for a TrainItemValue.
        default: {
            if (vehicle instanceof TrainItemValue) {
                final TrainItemValue item = (TrainItemValue) vehicle;
                writeDistance(item.getSpeed());
                writeBoolean(item.isDetected());
                writeBoolean(item.isControl());
            }
            break;
        }
        }
    }

    /**
     * Reads the name straight from the block instead of going through writeItem, so a step is
     * expected to carry a block; then the state and the index as a full int.
     */
    private void writeRouteStep(BlockPosition step) {
        writeString(step.getBlock().getName());
        writeAccessoryState(step.getObject());
        writeIntValue(step.getIndex());
    }

    /**
     * Compact rank, channel as a short, type as an enum, then the label string.
     */
    private void writeAddressedValue(AddressedValue value) {
        writeCompactInt(value.getRank());
        writeShort(value.getChannel());
        writeEnum(value.getType());
        writeString(value.getLabel());
    }

    /**
     * Position as a distance, then the maximum speed as a float.
     */
    private void writeSpeedPoint(SpeedPosition value) {
        writeDistance(value.getPosition());
        writeFloatValue(value.getMaxSpeed());
    }

    /**
     * Only the output's index is written, as a compact int.
     */
    private void writeCountedItem(RouteOutput value) {
        writeCompactInt(value.getIndex());
    }

    /**
     * Function name, action as an enum, then the duration as a full int.
     */
    private void writeTimedFunction(TimedFunctionAction object) {
        writeString(object.getFunctionName());
        writeEnum(object.getAction());
        writeIntValue(object.getDuration());
    }

    /**
     * A count of state speeds followed by each entry.
     */
    public void writeStateValues(SpeedLimits value) {
        final ImmutableList<StateSpeed> entries = value.getSpeeds();
        writeCompactInt(entries.size());
        entries.forEach(item -> writeStateValue(item));
    }

    /**
     * The change value as a byte, then whether it is forced.
     */
    public void writeChangeDirection(ChangeDirection value) {
        writeByte(value.getChange());
        writeBoolean(value.isForced());
    }

    /**
     * A tag byte selects the shape: 0 alone when nothing is set, or 1 followed by the mass as a
     * full int and the step as a compact int.
     */
    public void writeSwitchState(MassSimulation object) {
        if (object.isNone()) {
            writeByte(0);
        }
        else {
            writeByte(1);
            writeIntValue(object.getMass());
            writeCount(object.getStep());
        }
    }

    /**
     * A count followed by each timed function action.
     */
    public void writeFunctionSet(FunctionSet object) {
        writeCompactInt(object.size());
        object.forEach(item -> writeTimedFunction(item));
    }

    /**
     * Writes the device type, then a body chosen by the type's ordinal, so reordering the
     * constants of DeviceType changes this encoding.
     */
    public void writeAccessoryState(ObjectType state) {
        final DeviceType type = state.getCategory();
        writeValue(type);
        // The encoding depends on the position of the accessory type
        final int ordinal = type.ordinal();
        switch (ordinal) {
        case 3:
            // Ordinal 3 is cast to RouteSegment without a check, so every state whose type sits
            // at that position must be one, or this throws ClassCastException. Its variant comes
            // before the name.
            writeEnum(((RouteSegment) state).getTrack());
            writeStateName(state);
            return;
        // These five type positions carry a full int value and no name.
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
            writeInt(state.getValue());
            return;
        // Every other type falls back to the 0 byte and raw name of writeStateName.
        default:
            writeStateName(state);
            return;
        }
    }

    /**
     * Only the numeric value goes out, as a float.
     */
    public void writeMeasurable(Measurable t) {
        writeFloat(t.getValue());
    }

    /**
     * Train route record: the shared header of name, description, Address3 id and item references,
     * then locked flag, status, three compact speeds, route enum and the list of stops.
     */
    public void writeTrainRoute(Locomotive t) {
        writeString(t.getName());
        writeString(t.getDescription());

        writeAddress3(t.getId());

        writeRefId(t.getItems());
        writeBoolean(t.isLocked());
        writeEnum(t.getStatus());

        writeCompactInt(t.getSpeed());
        writeCompactInt(t.getMinSpeed());
        writeCompactInt(t.getMaxSpeed());

        writeEnum(t.getRoute());
        writeRouteStops(t.getTiming());
    }

    /**
     * Action item record: the shared header, the enabled flag, then the triggering condition tree
     * and the list of actions it runs.
     */
    public void writeActionItem(TrainSection t) {
        writeString(t.getName());
        writeString(t.getDescription());

        writeAddress3(t.getId());

        writeRefId(t.getItems());
        writeBoolean(t.isEnabled());
        writeCondition(t.getFirstElement());
        writeActions(t.getState());
    }

    /**
     * A tag byte selects the target shape: 0 with a single block side, 1 with a counted list of
     * block sides, 2 with the station name. The settings, order, item filter, waiting chance and
     * train times then follow for all three shapes.
     */
    public void writeRouteStop(RouteItem stop) {
        final PathSet target = stop.getElements();
        if (target instanceof SingleBlockSet) {
            final TrackConnection side = ((SingleBlockSet) target).getBlock();
            writeByte(0);
            writeBlockSide(side);
        }
        else if (target instanceof BlockSet) {
            final ImmutableList<TrackConnection> sides = ((BlockSet) target).getBlocks();
            writeByte(1);
            writeBlockSides(sides);
        }
        else if (target instanceof StationPath) {
            final Accessory station = ((StationPath) target).getStation();
            writeByte(2);
            writeItem(station);
        }
        writeEnum(stop.getSettings());
        writeEnum(stop.getOrder());
        writeRefId(stop.getItemFilter());
        writeWaitingChance(stop.getOptions());
        writeTrainTimes(stop.getFlags());
    }

    /**
     * Feedback record: the shared header, the interface name, status, terminated address chain,
     * lamp value, speed distance and on/off delay.
     */
    public void writeFeedback(Signal3 t) {
        writeString(t.getName());
        writeString(t.getDescription());

        writeAddress3(t.getId());

        writeRefId(t.getItems());
        writeItem(t.getInterface());
        writeValue(t.getStatus());
        writeAddressChain(t.getAddressChain());
        writeValue(t.getLamp());
        writeDistance(t.getSpeed());
        writeDelay(t.getPrimary());
    }

    /**
     * A count followed by each device parameter entry.
     */
    public void writeParameterList(DeviceList t) {
        writeCompactInt(t.size());
        t.forEach(item -> writeParameterEntry(item));
    }

    /**
     * A count followed by each stop as laid out by writeRouteStop.
     */
    public void writeRouteStops(TrainRoute2 t) {
        writeCompactInt(t.size());
        t.forEach(this::writeRouteStop);
    }

    /**
     * The mapping type comes before the count and the outputs, so the reader knows the type before
     * reading entries.
     */
    public void writeStateOutputs(StateMapping t) {
        writeValue(t.getType());

        writeCompactInt(t.size());
        t.forEach(item -> writeStateOutput(item));
    }

    /**
     * Current as a float, then the short-circuit flag.
     */
    public void writeCurrentValue(CurrentValue t) {
        writeFloat(t.getCurrent());
        writeBoolean(t.isShortCircuit());
    }

    /**
     * Writes the measurement kind, then casts to the class that kind implies; an object whose
     * class does not match its kind throws ClassCastException. Kinds other than the three handled
     * write the kind alone.
     */
    public void writeDeviceItem(SignalLookup t) {
        final MeasurementType k = t.createSource();
        writeValue(k);

        switch (k) {
        case DEVICE: {
            final DeviceInfo2 p = (DeviceInfo2) t;
            writeItem(p.getDevice());
            writeInt(p.getAddress());
            break;
        }
        case DUO: {
            final FeedbackDuo p = (FeedbackDuo) t;
            writeItem(p.getFirst());
            writeItem(p.getSecond());
            writeFloat(p.getFirstWeight());
            writeFloat(p.getSecondWeight());
            break;
        }
        case CENTER: {
            final CenterFeedback p = (CenterFeedback) t;
            writeItem(p.getStart());
            writeItem(p.getMiddle());
            writeItem(p.getEnd());
            writeFloat(p.getOffsetX());
            writeFloat(p.getOffsetY());
            break;
        }
        default:
            break;
        }
    }

    /**
     * With no routes the selected route's name alone follows the zero count. Otherwise each route
     * name is written, then the position of the selected one by identity, or -1 if it is not in
     * the list. For example routes A, B, C with B selected give 3, A, B, C, 1.
     */
    public void writeTrainRouteSelection(Schedule t) {
        final Locomotive selected = t.getLocomotive();

        final Collection<Locomotive> items = t.getRoutes();
        final int size = items.size();
        writeCompactInt(size);

        if (size == 0) {
            writeItem(selected);
        }
        else {
            int i = 0;
            int index = -1;

            for (final Locomotive item : items) {
                writeItem(item);
                if (item == selected) {
                    index = i;
                }
                ++i;
            }
            writeCompactInt(index);
        }
    }

    /**
     * On and off times, each as a full int.
     */
    public void writeDelay(Delay t) {
        writeIntValue(t.getOn());
        writeIntValue(t.getOff());
    }

    /**
     * A full fixed-width int, unlike the compact wrappers such as writeIntSmall.
     */
    public void writeIntValue(int selected) {
        writeInt(selected);
    }

    /**
     * Train type record: the shared header, locked flag, forward and backward speed limit, two
     * compact reservation counts, style value and access rules.
     */
    public void writeTrainType(TrainType t) {
        writeString(t.getName());
        writeString(t.getDescription());

        writeAddress3(t.getId());

        writeRefId(t.getItems());
        writeBoolean(t.isLocked());

        writeSpeedLimit(t.getSpeedLimit());
        writeCompactInt(t.getReservationCount());
        writeCompactInt(t.getReservedStartCount());
        writeValue(t.getStyle());
        writeAccessRules(t.getPermissions());
    }

    /**
     * Writes the action id and type, then a payload chosen by the type. When the object lacks the
     * class that payload expects, only the id and type are written, so the reader must tolerate an
     * empty body.
     */
    public void writeAction(IdentifiedElement action) {
        final ActionType type = action.createState();
        writeIntValue(action.getId());
        writeValue(type);

        switch (type) {
        case ACCESSORY_CHANGE:
            if (action instanceof AccessoryChangeEvent) {
                writeItem(((AccessoryChangeEvent) action).getTarget());
            }
            return;
        case ASPECT_STATE:
        case TURNOUT_STATE:
        case SIGNAL_STATE:
        case DECOUPLER_STATE:
        case RELAY_STATE:
        case SOUND_STATE:
        case CROSSING_STATE:
            if (action instanceof TypedElement) {
                final TypedElement state = (TypedElement) action;
                writeItem(state.getTarget());
                writeAccessoryState(state.getType3());
            }
            return;
        case LIGHT_STATE:
            // The TypedElement form writes a 0.0 duration so both light action forms share one
            // layout of target, state and seconds.
            if (action instanceof TypedElement) {
                final TypedElement state = (TypedElement) action;
                writeItem(state.getTarget());
                writeAccessoryState(state.getType3());
                writeFloat(0.0F);
            }
            else if (action instanceof LightItem) {
                final LightItem light = (LightItem) action;
                final RouteDistance lightState = light.getConfig();
                writeItem(light.getTarget());
                writeAccessoryState(lightState.getKind());
                writeFloat(lightState.getSeconds());
            }
            return;
        case TRACK_ROUTE_STATE:
            if (action instanceof TrackRouteState2) {
                final TrackRouteState2 route = (TrackRouteState2) action;
                writeItem(route.getTarget());
                writeValue(route.getRouteNode());
            }
            return;
        case TRAIN_FUNCTION:
        case LOCOMOTIVE_FUNCTION:
        case WAGON_FUNCTION:
        case CAR_FUNCTION:
            if (action instanceof app.layout.model2.FunctionCommand) {
                final app.layout.model2.FunctionCommand function = (app.layout.model2.FunctionCommand) action;
                writeItem(function.getTarget());
                writeFunctionCommand(function.getStep());
            }
            return;
        case TRAIN_SHUNT:
        case LOCOMOTIVE_SHUNT:
        case WAGON_SHUNT:
        case CAR_SHUNT:
            if (action instanceof TypedConnection) {
                final TypedConnection shunt = (TypedConnection) action;
                final SpeedLimit2 speed = shunt.getConnector();
                writeItem(shunt.getTarget());
                writeSpeed(speed);
            }
            return;
        case TRAIN_ROUTE:
            if (action instanceof TrainRoute) {
                final TrainRoute route = (TrainRoute) action;
                writeItem(route.getTarget());
                writeItem(route.getSecondary());
                writeItem(route.getDetails());
                writeValue(route.getHolder());
            }
            return;
        case CAR_ROUTE:
            if (action instanceof CarRoute) {
                final CarRoute route = (CarRoute) action;
                writeItem(route.getTarget());
                writeItem(route.getSecondary());
                writeValue(route.getHolder());
            }
            return;
        case TRAIN_PERMISSION:
        case CAR_PERMISSION:
            if (action instanceof TrackElement) {
                final TrackElement permission = (TrackElement) action;
                writeItem(permission.getTarget());
                writeItem(permission.getSection());
                writeValue(permission.getAnchor());
            }
            return;
        case BLOCK_ROUTE_TRAIN:
        case BLOCK_SHUNT_TRAIN:
            if (action instanceof Placed) {
                final Placed route = (Placed) action;
                writeItem(route.getTarget());
                writeItem(route.getSection());
                writeValue(route.getSide());
                writeValue(route.getPlacement());
            }
            return;
        case LANE_SPEED:
            if (action instanceof LaneSpeedState) {
                final LaneSpeedState speed = (LaneSpeedState) action;
                writeItem(speed.getTarget());
                writeFloat(speed.getTracker().getKmh());
            }
            return;
        case BLOCK_ACTUAL_TRAIN:
        case LANE_ACTUAL_CAR:
            if (action instanceof ElementBase) {
                writeItem(((ElementBase) action).getTarget());
            }
            return;
        case BLOCK_ACTIVE:
        case LANE_ACTIVE:
            if (action instanceof SettingsItem) {
                final SettingsItem active = (SettingsItem) action;
                writeItem(active.getTarget());
                writeBoolean(active.getSettings().isActive());
            }
            return;
        case STATION_STATE:
            if (action instanceof StationStateKey) {
                final StationStateKey station = (StationStateKey) action;
                writeItem(station.getTarget());
                writeValue(station.getStation());
            }
            return;
        case INTERSECTION_STATE:
            if (action instanceof IntersectionEvent) {
                final IntersectionEvent intersection = (IntersectionEvent) action;
                writeItem(intersection.getTarget());
                writeValue(intersection.getState());
            }
            return;
        case TIME:
            if (action instanceof TimeEvent) {
                writeTime(((TimeEvent) action).getTime());
            }
            return;
        case SYSTEM:
            if (action instanceof SystemAction) {
                writeValue((ControlAction) ((SystemAction) action).getTarget());
            }
            return;
        case COMMAND_LINE:
            if (action instanceof CommandLineItem) {
                writeString(((CommandLineItem) action).getCommand());
            }
            return;
        default:
            return;
        }
    }

    /**
     * A null state is written as kind NONE, which adds nothing after the kind byte.
     */
    public void writeVehicleState(VehicleState value) {
        VehicleState.Kind k = VehicleState.Kind.NONE;
        if (value != null) {
            k = value.getKind();
        }
        writeByte(k.getValue());

        switch (k) {
        case VEHICLE: {
            if (value instanceof LocationChain) {
                // Walks the chain writing each non-zero address as a full int, then a 0
                // terminator; zeros are skipped so that the terminator cannot be mistaken for an
                // entry. For example addresses 5, 0, 9 give 5, 9, 0.
                for (LocationChain t = (LocationChain) value; t != null; t = t.getNext()) {
                    final int x = t.getAddress();
                    if (x != 0) {
                        writeInt(x);
                    }
                }
            }
            writeInt(0);
            break;
        }
        case CAR: {
            if (value instanceof VehicleSource) {
                final VehicleSource v = (VehicleSource) value;
                writeString(v.getName());
                writeValue(v.getMode());
            }
            else {
                // A CAR kind without VehicleSource data still writes placeholder fields so the car
                // layout is kept.
                writeString(null);
                writeBoolean(false);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Source bits, hour and minute, each as a compact int.
     */
    public void writeTimestamp(Timestamp value) {
        writeCompactInt(value.getSource().getBits());
        writeCompactInt(value.getHour());
        writeCompactInt(value.getMinute());
    }

    /**
     * A count followed by each scheduled item.
     */
    public void writeEmptyAware(EmptyAwareSet value) {
        writeCompactInt(value.size());
        value.forEach(this::writeScheduledItem);
    }

    /**
     * A count followed by each action as laid out by writeAction.
     */
    public void writeActions(ActionItemList value) {
        writeCompactInt(value.size());
        value.forEach(this::writeAction);
    }

    /**
     * Protocol enum, compact number, compact bit count and long-form flag, then a
     * protocol-specific flags byte.
     */
    public void writeAddress(Address value) {
        final ProtocolType protocol = value.protocol();
        writeEnum(protocol);
        writeCount(value.number());
        writeStepCount(value.bits());
        writeBoolean(value.isLongForm());

        int flags;
        switch (protocol) {
        case DCC:
            // DCC sets bit 0 for an alternate address.
            flags = value.isAlternate() ? 1 : 0;
            break;
        case MOTOROLA:
            // Uses the Motorola variant's code, with C90 standing in when the address is not a
            // MotorolaAddress.
            flags = (value instanceof MotorolaAddress ? ((MotorolaAddress) value).getVariant() : MotorolaAddress.MotorolaVariant.C90).getCode();
            break;
        case BRAREVAN:
            if (value instanceof BrarevanAddress) {
                final BrarevanAddress s = (BrarevanAddress) value;
                // Brarevan uses bit 0 for SUSI and bit 1 for dual, so a SUSI dual address gives 3.
                flags = s.isSusi() ? 1 : 0;
                if (s.isDual()) {
                    flags |= 2;
                }
                break;
            }
            // Falls through when the address carries no Brarevan details
        default:
            // Protocols with no flags, and Brarevan addresses without details, write 0.
            flags = 0;
            break;
        }
        writeByte(flags);
    }

    /**
     * Capacity and actual item count are written separately, so a table may list fewer tracks than
     * its capacity. Each track is its step, side and node name.
     */
    void writeTransferTableTracks(ConnectionSet2 t) {
        final Collection<SideConnection> items = t.getItems();
        writeCompactInt(t.capacity());
        writeCompactInt(items.size());

        for (final SideConnection item : items) {
            writeCompactInt(item.getStep());
            writeValue(item.getSide());
            writeItem(item.getNode());
        }
    }

    public void writeIntSmall(int t) {
        writeCompactInt(t);
    }

    /**
     * A count followed by each offset's type and front and rear distances.
     */
    public void writeFeedbackOffsets(FeedbackOffsets value) {
        writeCompactInt(value.size());
        value.forEach(item -> writeFeedbackOffset(item));
    }

    /**
     * Same layout as the transfer table, with a direction value in place of the side.
     */
    void writeTurntableTracks(CellRing t) {
        final List<Connection> items = t.getItems();
        writeCompactInt(t.capacity());
        writeCompactInt(items.size());

        for (final Connection item : items) {
            writeCompactInt(item.getStep());
            writeValue(item.getDirection());
            writeItem(item.getNode());
        }
    }

    /**
     * Writes each positive address as a compact int and ends with a 0 terminator; zero and
     * negative entries are skipped so the terminator stays unique. For example a chain 12, 0, 40
     * gives 12, 40, 0.
     */
    public void writeAddressChain(AddressChain chain) {
        for (AddressChain item = chain; item != null; item = item.getNext()) {
            final int address = item.getAddress();
            if (address > 0) {
                writeIntSmall(address);
            }
        }
        writeIntSmall(0);
    }

    /**
     * Without flags a single 0 byte stands for the whole address. Otherwise the header byte
     * carries bits, with 0x80 added for long form, and the same bits value is passed to
     * writeLongBytes for the number. This relies on bits staying below 0x80 so the long-form flag
     * stays distinct.
     */
    public void writeAddress3(Address3 address) {
        if (address.hasFlags()) {
            final int bits = address.getBits();

            if (address.isLongForm()) {
                // For example bits 2 in long form give a header byte of 0x82, followed by the
                // number and then the maximum number.
                writeByte(bits | 0x80);
                writeLongBytes(address.getNumber(), bits);
                writeCompactInt(address.getMaxNumber());
            }
            else {
                writeByte(bits);
                writeLongBytes(address.getNumber(), bits);
            }
        }
        else {
            writeByte(0);
        }
    }

    /**
     * Block record: the shared header, interface and address chain, five enums, length, speed and
     * slope, three linked item names, crossing location, feedback positions, two side records and
     * power.
     */
    public void writeBlock(Locomotive4 value) {
        writeString(value.getName());
        writeString(value.getDescription());

        writeAddress3(value.getId());

        writeRefId(value.getItems());
        writeItem(value.getInterface());
        writeAddressChain(value.getAddressChain());

        writeEnum(value.getPolarity());
        writeBoolean(value.isLocked());
        writeEnum(value.getCapability());
        writeEnum(value.getDirection());
        writeEnum(value.getGauge());

        writeDistance(value.getLength());
        writeDistance(value.getSpeed());
        writeFloat(value.getSlope());

        writeItem(value.getRelay());
        writeItem(value.getBooster());
        writeItem(value.getAccessory());

        writeCrossingLocation(value.getCrossing());
        writeFeedbackPositions(value.getFeedbacks());
        // The two BlockSideInfo records are written back to back with the same layout, one from
        // the signal state and one from the links.
        writeBlockSideInfo(value.getSignalState());
        writeBlockSideInfo(value.getLinks());
        writeDistance(value.getPower());
    }

    /**
     * The count comes from count() while the loop walks getFeedbacks(), so the two must agree.
     */
    public void writeFeedbackPositions(FeedbackSet2 value) {
        writeCompactInt(value.count());
        value.getFeedbacks().forEach(item -> writeFeedbackPosition(item));
    }

    /**
     * Owner and name, then a count followed by each string value.
     */
    public void writeSessionInfo(InterfaceDescriptor object) {
        writeString(object.getOwner());
        writeString(object.getName());
        final ImmutableList<String> addresses = object.getValues();
        writeCompactInt(addresses.size());
        addresses.forEach(this::writeString);
    }

    /**
     * Wagon record: the shared header, then interface, address chain, rule, control values, active
     * flag, target, length, graph and reservation enums, speed limit, offsets, access rules, pin
     * table, image, train name and optional decoder id.
     */
    public void writeWagon(RouteLink value) {
        writeString(value.getName());
        writeString(value.getDescription());

        writeAddress3(value.getId());

        writeRefId(value.getItems());
        writeItem(value.getInterface());
        writeAddressChain(value.getChain());
        writeEnum(value.getRule());
        writeAddressedValues(value.getControl());
        writeBoolean(value.isActive());
        writeEnum(value.getTarget());
        writeDistance(value.getLength());
        writeEnum(value.getGraph());
        writeEnum(value.getReservation());
        writeSpeedLimit(value.getSpeedLimit());
        writeFeedbackOffsets(value.getFeedbackOffsets());
        writeAccessRules(value.getLayout());
        writeFunctionTable(value.getPinTable());
        writeImage(value.getImage());
        writeItem(value.getTrain());
        writeOptionalColor(value.getElementId());
    }

    /**
     * The sensor state item's name, then the sensor value.
     */
    public void writeBlockSide(TrackConnection t) {
        writeItem(t.getSensorState());
        writeValue(t.getSensor());
    }

    /**
     * The value as a compact int, then the timestamp as a long.
     */
    public void writeTimedValue(TimedValue t) {
        writeCompactInt(t.getValue());
        writeLong(t.getTimestamp());
    }

    public void setCategory(Category t) {
        writeByte(t.getCode());
    }

    public void writeWaitingChance(WaitingChance t) {
        // With a chance, the chance byte comes first and three more fields follow; otherwise a
        // single 0 byte is written.
        if (t.hasChance()) {
            writeByte(t.getChance());
            writeFloatRaw(t.getMinWait());
            writeFloatRaw(t.getMaxWait());
            writeValue(t.getPosition());
        }
        else {
            writeByte(0);
        }
    }

    /**
     * A count followed by each block side.
     */
    public void writeBlockSides(ImmutableList<TrackConnection> t) {
        writeCompactInt(t.size());
        t.forEach(this::writeBlockSide);
    }

    /**
     * Same single byte as setCategory, used inside link trees to say what follows.
     */
    public void writeItemKind(Category t) {
        writeByte(t.getCode());
    }

    /**
     * With a length set, tag 4 precedes start, center, length and side; without one, the 0 byte
     * alone is written.
     */
    public void writePlatform(Platform t) {
        if (t.hasLength()) {
            writeByte(4);
            writeDistance(t.getStart());
            writeDistance(t.getCenter());
            writeDistance(t.getLength());
            writeValue(t.getSide());
        }
        else {
            writeByte(0);
        }
    }

    /**
     * A count followed by each side name and enabled flag.
     */
    public void writeSideStates(ElementSet t) {
        writeCompactInt(t.size());
        t.forEach(item -> writeSideState(item));
    }

    /**
     * The group's name, then the side value.
     */
    public void writeAccessRule(PermissionGroup<?, ?> value) {
        writeItem(value.getGroup());
        writeValue(value.getSide());
    }

    /**
     * Empties the image memory, so the next writeImage for any name sends its payload again when
     * includeImages is set.
     */
    public void clear() {
        values.clear();
    }

    public void writeBlockSideInfo(BlockSideInfo value) {
        // Every field of the side goes out once: its feedbacks (first, second, stop), its four
        // signals, the flag, the four distances, the platform, speeds, allowed states and link.
        writeItem(value.getUpper());
        writeBoolean(value.isLocked());
        writeItem(value.getFirstFeedback());
        writeDistance(value.getOffset());
        writeItem(value.getStopFeedback());
        writeDistance(value.getLength());

        writeItem(value.getSecondFeedback());
        writeItem(value.getLower());
        writeItem(value.getLeft());
        writeItem(value.getRight());

        writeRefId(value.getValueType());
        writeDistance(value.getWeight());
        writeDistance(value.getAngle());
        writePlatform(value.getMode());
        writeBlockSpeeds(value.getSpeeds());

        // Link nodes of SignalGroup or Route type are tagged with BLOCK here; writeLaneSide uses
        // LANE.
        writeItemLink(Category.BLOCK, value.getNode());
    }

    /**
     * The inverted flag, then a count followed by each rule's group name and side.
     */
    public void writeAccessRules(AccessRules<?, ?> value) {
        writeBoolean(value.isInverted());
        writeCompactInt(value.size());

        value.forEach(this::writeAccessRule);
    }

    /**
     * Turns each remembered name and payload into an ImageFile, so callers can collect every image
     * stored since the last clear.
     */
    public ImmutableList<ImageFile> snapshotValues() {
        return ImmutableList.copyOfMapEntries(values, (name, value) -> ImageFile.ofImage(PathName.fromName(name), value));
    }

    /**
     * Five speeds in fixed order: maximum, shunt, brake, restricted and expected stop.
     */
    public void writeBlockSpeeds(BlockSpeeds t) {
        writeFloatValue(t.getMaxSpeed());
        writeFloatValue(t.getShunt());
        writeFloatValue(t.getBrake());
        writeFloatValue(t.getRestricted());
        writeFloatValue(t.getExpectedStop());
    }

    /**
     * A count followed by each typed path.
     */
    public void writeLabeledPositions(app.io.PathSet t) {
        writeCompactInt(t.size());
        t.forEach(item -> writeLabeledPosition(item));
    }

    /**
     * Port type, four descriptive strings, then whether it is USB.
     */
    public void writePortInfo(PortInfo value) {
        writeValue(value.getType());
        writeString(value.getName());
        writeString(value.getDescription());
        writeString(value.getDisplayName());
        writeString(value.getChipInfo());
        writeBoolean(value.isUsb());
    }

    public ImageCodec<?> getSink() {
        return sink;
    }

    /**
     * Train name, direction, reservation state byte, speed as a double, feedback name, then the
     * route steps.
     */
    public void writeTrainAssignment(TrainAssignment t) {
        writeItem(t.getTrain());
        writeValue(t.getDirection());

        writeReservationState(t.getState());
        writeDouble(t.getSpeed());
        writeItem(t.getFeedback());
        writeRouteSteps(t.getItems());
    }

    /**
     * Remaining and period as full ints, start as a byte, then the auto-fill flag.
     */
    public void writeFuel(Fuel t) {
        writeInt(t.getRemaining());
        writeInt(t.getPeriod());
        writeByte(t.getStart());
        writeBoolean(t.isAutoFill());
    }

    /**
     * The status code byte followed by the message string.
     */
    public void writeResponseStatus(ResponseStatus t) {
        writeByte(t.getCode());
        writeString(t.getMessage());
    }

    /**
     * The active index comes between the count and the assignments, so the reader learns it before
     * the list.
     */
    public void writeTrainSequence(TrainSequence t) {
        writeCompactInt(t.size());
        writeCompactInt(t.getActiveIndex());

        t.forEach(this::writeTrainAssignment);
    }

    /**
     * Bit 0 marks primary and bit 1 secondary, so a pin that is both gives 3. A null pin still
     * writes two null strings, a 0 flag byte and a 0 number so every table entry keeps the same
     * layout.
     */
    public void writeFunctionInfo(Platform2 t) {
        int flags = 0;
        if (t != null) {
            if (t.isPrimary()) {
                flags = 1;
            }
            if (t.isSecondary()) {
                flags |= 2;
            }
            writeString(t.getName());
            writeString(t.getDescription());
            writeByte(flags);
            writeCompactInt(t.getNumber());
        }
        else {
            writeString(null);
            writeString(null);
            writeByte(0);
            writeCompactInt(0);
        }
    }

    /**
     * Booster record: the shared header, interface, address chain, type enum, relay and feedback
     * names, then its limit sets.
     */
    public void writeBooster(Booster value) {
        writeString(value.getName());
        writeString(value.getDescription());

        writeAddress3(value.getId());

        writeRefId(value.getItems());
        writeItem(value.getInterface());
        writeAddressChain(value.getAddress());
        writeEnum(value.getType());
        writeItem(value.getRelay());
        writeItem(value.getFeedback());
        writeLimitSets(value.getLimits());
    }

    public void writeStepCount(int t) {
        writeCompactInt(t);
    }

    /**
     * The EMPTY instance is checked by identity and written as a single 0 byte. Any other reading
     * writes a count of 3 and then voltage, current and temperature, each as a measurement type
     * followed by its float.
     */
    public void writeTimeValue(PowerReading t) {
        if (t == PowerReading.EMPTY) {
            writeByte(0);
            return;
        }
        writeCompactInt(3);
        writeValue(MeasurementType2.VOLTAGE);
        writeFloat(t.getVoltage());
        writeValue(MeasurementType2.CURRENT);
        writeFloat(t.getCurrent());
        writeValue(MeasurementType2.TEMPERATURE);
        writeFloat(t.getTemperature());
    }

    /**
     * The state, then a count followed by each configuration and state it depends on.
     */
    public void writeStateDependency(InterlockingState t) {
        writeAccessoryState(t.getState());
        writeCompactInt(t.size());
        t.forEach(item -> writeDependentState(item));
    }

    /**
     * A count followed by each limit set.
     */
    public void writeLimitSets(BoosterLimits t) {
        final ImmutableList<LimitSet> sets = t.getLimits();
        writeCompactInt(sets.size());
        sets.forEach(this::writeLimitSet);
    }

    /**
     * The count is lastIndex plus one and every index up to it is written, with gaps filled by
     * writeFunctionInfo's null placeholder. For example lastIndex 4 gives a count of 5 and five
     * entries.
     */
    public void writeFunctionTable(NamedPinTable t) {
        final int count = t.lastIndex() + 1;
        writeCompactInt(count);
        for (int i = 0; i < count; ++i) {
            writeFunctionInfo(t.getPin(i));
        }
    }

    /**
     * A count followed by each interlocking dependency.
     */
    public void writeStateDependencies(ItemMappings t) {
        writeCompactInt(t.size());
        t.forEach(this::writeStateDependency);
    }

    /**
     * Writes the enum value with no wrapper; writeVehicleControl does the same for its type.
     */
    public void writeBoosterState(BoosterState t) {
        writeValue(t);
    }

    /**
     * A null set is written as a zero word count; otherwise each word follows as a long.
     */
    public void writeBitSet(app.layout.model2.FunctionSet t) {
        final int count = t != null ? t.wordCount() : 0;

        writeCompactInt(count);

        for (int i = 0; i < count; ++i) {
            writeLong(t.wordAt(i));
        }
    }

    /**
     * Bit 0 means both, bit 1 second and bit 2 all flags, so both together with all flags gives 5.
     * The mode is written before the flags byte, and a boolean then says whether a reference state
     * follows.
     */
    public void writeFlags(AddressOptions t) {
        int flags = 0;

        if (t.isBoth()) {
            flags = 1;
        }
        if (t.isSecond()) {
            flags |= 2;
        }
        if (t.hasAllFlags()) {
            flags |= 4;
        }
        writeCompactInt(t.getMode());
        writeByte(flags);

        if (!t.hasValue()) {
            writeBoolean(false);
        }
        else {
            writeBoolean(true);
            writeAccessoryState(t.getRef());
        }
    }

    /**
     * Car record: the shared header, interface and address chain, decoder address, control values,
     * active flag, car type, length, profile, speed range and offsets, pin table, two switch
     * states, speed profile and limit, access rules, maintenance, fuel, image, car routes and
     * optional decoder id.
     */
    public void writeCar(TrackPiece2 value) {
        writeString(value.getName());
        writeString(value.getDescription());
        writeAddress3(value.getId());

        writeRefId(value.getItems());
        writeItem(value.getInterface());
        writeAddressChain(value.getChain());
        writeAddress(value.getDecoder());
        writeAddressedValues(value.getControl());
        writeBoolean(value.isActive());
        writeEnum(value.getCarType());
        writeDistance(value.getLength());
        writeCompactInt(value.getProfile());
        writeSpeedRange(value.getOwner4());
        writeFeedbackOffsets(value.getFeedbackOffsets());
        writeFunctionTable(value.getPinTable());
        writeSwitchState(value.getAspect());
        writeSwitchState(value.getSignal());
        writeSpeedProfile(value.getSpeedProfile());
        writeSpeedLimit(value.getSpeedLimit());
        writeAccessRules(value.getPermissions());
        writeMaintenanceTime(value.getMaintenance());
        writeFuel(value.getFuel());
        writeImage(value.getImage());
        writeCarRouteSelection(value.getRoutes());
        writeOptionalColor(value.getElementId());
    }

    /**
     * Writes one node of a link tree and recurses into its children, so a whole tree goes out
     * depth first. Null becomes the CLEAR_ALL kind. SignalGroup and Route nodes are tagged with
     * the caller's kind; every other handled node is tagged ACCESSORY and then names its device
     * type or accessory state. The instanceof checks run in this order, so the first matching
     * class decides the encoding.
     */
    public void writeItemLink(Category kind, TrackNode item) {
        if (item == null) {
            writeItemKind(Category.CLEAR_ALL);
        }
        else if (item instanceof SignalGroup) {
            final SignalGroup link = (SignalGroup) item;
            writeItemKind(kind);
            writeItem(link.getElement());
            writeValue(link.getChoice());
            writeValue(link.getSide());
        }
        else if (item instanceof Route) {
            final Route link = (Route) item;
            writeItemKind(kind);
            writeItem(link.getElement());
            writeValue(link.getChoice());
            writeValue(link.getSide());
            writeValue(link.getKind());
        }
        else if (item instanceof c.a.n.e.table.Turnout) {
            final c.a.n.e.table.Turnout link = (c.a.n.e.table.Turnout) item;
            writeItemKind(Category.ACCESSORY);
            writeValue(DeviceType.TURNOUT);
            writeItem(link.getTurnout());
            writeCompactInt(link.getOffset());
            // The children are written with the same kind, so nested signal or route nodes keep
            // the outer category.
            writeLinks(kind, link.getChildren());
        }
        else if (item instanceof HashNode) {
            final HashNode link = (HashNode) item;
            writeItemKind(Category.ACCESSORY);
            writeAccessoryState(link.getSpec());
            writeItem(link.getElement2());
            // A HashNode, like a Crossing below, continues into its single root node instead of a
            // counted child list.
            writeItemLink(kind, link.getRoot());
        }
        else if (item instanceof Crossing) {
            final Crossing link = (Crossing) item;
            writeItemKind(Category.ACCESSORY);
            writeAccessoryState(link.getCrossingState());
            writeItem(link.getElement2());
            writeItemLink(kind, link.getRoot());
        }
        else if (item instanceof Turntable) {
            final Turntable link = (Turntable) item;
            writeItemKind(Category.ACCESSORY);
            writeValue(DeviceType.TURNTABLE);
            writeItem(link.getElement2());
            writeValue(link.getKeyKind());
            writeCompactInt(link.getOffset());
            writeLinks(kind, link.getChildren());
        }
        else if (item instanceof TransferTable) {
            final TransferTable link = (TransferTable) item;
            writeItemKind(Category.ACCESSORY);
            writeValue(DeviceType.TRANSFER_TABLE);
            writeItem(link.getElement2());
            writeValue(link.getKeyKind());
            writeCompactInt(link.getOffset());
            writeLinks(kind, link.getChildren());
        }
        else if (item instanceof ShiftTable) {
            final ShiftTable link = (ShiftTable) item;
            writeItemKind(Category.ACCESSORY);
            writeValue(DeviceType.SHIFT_TABLE);
            writeItem(link.getElement2());
            writeCompactInt(link.getOffset());
            writeLinks(kind, link.getChildren());
        }
    }

    /**
     * Three action lists in fixed order: entry, departure and waiting.
     */
    public void writeTrainTimes(TrainTimes value) {
        writeActions(value.getEntry());
        writeActions(value.getDeparture());
        writeActions(value.getWaiting());
    }

    /**
     * Control name, then reserved item name.
     */
    public void writeLaneReservation(LaneReservation t) {
        writeItem(t.getControl());
        writeItem(t.getReserved());
    }

    /**
     * Level value, then the message string.
     */
    public void writeRouteInfo(RouteInfo t) {
        writeValue(t.getLevel());
        writeString(t.getMessage());
    }

    /**
     * Car route record: the shared header, locked flag, address as a full int, then the car route
     * stops.
     */
    public void writeCarRoute(Locomotive2 value) {
        writeString(value.getName());
        writeString(value.getDescription());
        writeAddress3(value.getId());
        writeRefId(value.getItems());
        writeBoolean(value.isLocked());
        writeInt(value.getAddress());
        writeCarRouteStops(value.getFunctions());
    }

    /**
     * A boolean marks whether a payload follows; the sink then encodes the value into this writer
     * and the value is remembered under the name for later comparison. A null value writes false
     * and leaves the memory unchanged.
     */
    public void storeValue(String name, Object value) {
        if (value != null) {
            writeBoolean(true);
            sink.write(this, value);
            values.put(name, value);
        }
        else {
            writeBoolean(false);
        }
    }

    /**
     * Capacity and item count as compact ints, then each step and node name; shift table tracks
     * carry no side or direction.
     */
    void writeShiftTableTracks(ConnectionSet t) {
        final Collection<StopAssignment> items = t.getItems();
        writeCompactInt(t.capacity());
        writeCompactInt(items.size());

        for (final StopAssignment item : items) {
            writeCompactInt(item.getStep());
            writeItem(item.getNode());
        }
    }

    /**
     * Track connections, settings and switches enums, car adapter reference, then the waiting
     * chance.
     */
    public void writeCarRouteStop(CarRoute2 t) {
        writeTrackConnections(t.getCars());
        writeEnum(t.getSettings());
        writeEnum(t.getSwitches());
        writeRefId(t.getCarAdapter());
        writeWaitingChance(t.getCarState());
    }

    /**
     * Interface record: the shared header, active flag, type, control types, accessory protocol,
     * switch time, feedback delay, routes, meter configuration, image, timeout as a full int,
     * connection descriptor, device settings and measurement devices.
     */
    public void writeInterfaceItem(app.station.Accessory value) {
        writeString(value.getName());
        writeString(value.getDescription());
        writeAddress3(value.getId());
        writeRefId(value.getItems());
        writeBoolean(value.isActive());
        writeEnum(value.getType());
        writeRefId(value.getControlTypes());
        writeValue(value.getAccessoryProtocol());

        writeCompactInt(value.getSwitchTime());
        writeDelay(value.getFeedbackDelay());
        writeRoutes(value.getNodes());
        writeMeterConfiguration(value.getDeviceData());
        writeImage(value.getImage());
        writeInt(value.getTimeout());
        writeDescriptor(value.getConnection());
        writeDeviceSettings(value.getSpecifics());
        writeParameterList(value.getMeasurementDevices());
    }

    /**
     * A count followed by each car route stop.
     */
    public void writeCarRouteStops(CarRoute3 value) {
        writeCompactInt(value.size());
        value.forEach(this::writeCarRouteStop);
    }

    /**
     * The zone name, then a count followed by each meter.
     */
    protected void writeMeterConfiguration(Zone value) {
        final ImmutableList<app.layout.model.Accessory> meters = value.getAccessories();
        writeString(value.getName());
        writeCompactInt(meters.size());
        meters.forEach(this::writeMeter);
    }

    /**
     * The state's value written as a single byte.
     */
    public void writeReservationState(ValueLookup<?> t) {
        writeByte(t.getValue());
    }

    /**
     * Same layout as writeTrainRouteSelection: with no routes the root's name follows the zero
     * count, otherwise the names and the identity position of the root, or -1.
     */
    public void writeCarRouteSelection(StopSelection t) {
        final Locomotive2 selected = t.getRoot();

        final Collection<Locomotive2> routes = t.getItems();
        final int count = routes.size();

        writeCompactInt(count);

        if (count == 0) {
            writeItem(selected);
        }
        else {
            int i = 0;
            int index = -1;

            for (final Locomotive2 route : routes) {
                writeItem(route);
                if (route == selected) {
                    index = i;
                }
                ++i;
            }
            writeCompactInt(index);
        }
    }

    /**
     * A count followed by each meter group.
     */
    public void writeMeterGroups(ImmutableList<DeviceState> t) {
        writeCompactInt(t.size());
        t.forEach(this::writeMeterGroup);
    }

    /**
     * Current and expected enums in that order.
     */
    void writeAspectMapping(ContentState t) {
        writeEnum(t.getCurrent());
        writeEnum(t.getExpected());
    }

    /**
     * A count followed by each signal as a scheduled item.
     */
    public void writeTrackSignals(TrackSignalSet t) {
        writeCompactInt(t.size());
        t.forEach(this::writeScheduledItem);
    }

    /**
     * The content mapping, then primary and secondary names.
     */
    void writeSignalDependency(DisplayMode t) {
        writeAspectMapping(t.getContent());
        writeItem(t.getPrimary());
        writeItem(t.getSecondary());
    }

    /**
     * Enums are written by writeEnum and any SortableObject by name, before the table is
     * consulted, so those types never need table entries. A type with no exact-class writer is
     * logged and adds no bytes, which leaves the reader misaligned for the rest of the packet.
     */
    public void writeByClass(Class<?> type, Object value) {
        if (Enum.class.isAssignableFrom(type)) {
            writeEnum((Enum) value);
        }
        else if (SortableObject.class.isAssignableFrom(type)) {
            writeItem((SortableObject) value);
        }
        else {
            final ValueWriter w = writersByType.get(type);
            if (w != null) {
                w.write(value);
            }
            else {
                LOG.severe("Cannot write change value");
            }
        }
    }

    /**
     * A count followed by each layout record.
     */
    protected void writeRoutes(NodeList t) {
        writeCompactInt(t.size());
        t.forEach(item -> writeLayoutRecord(item));
    }

    /**
     * A boolean marks presence; when present the audio info precedes a count and the envelopes.
     */
    public void writeSoundSample(SoundSample t) {
        if (t == null) {
            writeBoolean(false);
        }
        else {
            final ImmutableList<Envelope> envelopes = t.getEnvelopes();

            writeBoolean(true);
            writeAudioInfo(t.getInfo());
            writeCompactInt(envelopes.size());
            envelopes.forEach(item -> writeEnvelope(item));
        }
    }

    /**
     * The enum constant is written first, then the value encoded by the class the enum names, so
     * the reader can choose the decoder from the constant. The EnumType must be an enum constant
     * for the cast to succeed.
     */
    public void writeEnumValue(EnumType t, Object value) {
        final Class<?> cls = t.getValueClass();

        writeEnum((Enum) t);
        writeByClass(cls, value);
    }

    /**
     * Settings go out as a counted list of typed values.
     */
    public void writeDeviceSettings(Specifics t) {
        writeTypedValues(t.getItems());
    }

    /**
     * Name, then vendor.
     */
    public void writeSoundDevice(SoundDevice t) {
        writeString(t.getName());
        writeString(t.getVendor());
    }

    /**
     * Intersection record: the shared header, configuration enum, lane list and transition time.
     */
    public void writeIntersection(Turnout value) {
        writeString(value.getName());
        writeString(value.getDescription());
        writeAddress3(value.getId());

        writeRefId(value.getItems());
        writeEnum(value.getConfig());
        writeIntersectionLanes(value.getState());
        writeFloat(value.getTransitionTime());
    }

    public void writeFloatValue(float value) {
        writeFloat(value);
    }

    /**
     * Point name, side, compact group number, then the duration float.
     */
    public void writeIntersectionEntry(IntersectionEntry value) {
        writeItem(value.getPoint());
        writeValue(value.getSide());
        writeCompactInt(value.getGroupNr());
        writeFloat(value.getDuration());
    }

    /**
     * Seven speeds in fixed order, from maximum down to display.
     */
    public void writeSpeedControl(SpeedControl t) {
        writeFloatValue(t.getMaximum());
        writeFloatValue(t.getBrake());
        writeFloatValue(t.getShunt());
        writeFloatValue(t.getStation());
        writeFloatValue(t.getRestricted());
        writeFloatValue(t.getExpectedStop());
        writeFloatValue(t.getDisplay());
    }

    /**
     * A count followed by each intersection entry.
     */
    public void writeIntersectionLanes(IntersectionLanes value) {
        writeCompactInt(value.size());
        value.forEach(this::writeIntersectionEntry);
    }

    /**
     * A null profile is written as length 0; otherwise each speed step follows as a float.
     */
    public void writeSpeedProfile(SpeedProfile t) {
        final int length = t != null ? t.length() : 0;
        writeCompactInt(length);

        for (int i = 0; i < length; ++i) {
            writeFloatValue(t.speedAt(i));
        }
    }

    /**
     * Type, minimum float, then a count followed by each quality limit.
     */
    public void writeLimitSet(LimitSet t) {
        writeValue(t.getType());
        writeFloat(t.getMinimum());
        writeCompactInt(t.size());
        t.forEach(item -> writeQualityLimit(item));
    }

    /**
     * Items are referenced by name throughout the packet, so the reader resolves references by
     * looking names up.
     */
    public void writeItem(SortableObject value) {
        // Only the name is written for an item; null yields a null string.
        writeString(value != null ? value.getName() : null);
    }

    /**
     * Forward, then backward.
     */
    public void writeSpeedLimit(SpeedLimit t) {
        writeFloatValue(t.getForward());
        writeFloatValue(t.getBackward());
    }

    /**
     * Chooses a record writer by category after checking that the value has the matching class. A
     * mismatch is logged and writes nothing, as does any category not listed, so the caller's
     * category and the object's class must agree.
     */
    public void writeItemOfKind(Category type, SortableObject value) {
        switch (type) {
        case LOCOMOTIVE:
            if (value instanceof Train) {
                writeLocomotive((Train) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a loc.");
            return;
        case CAR:
            if (value instanceof TrackPiece2) {
                writeCar((TrackPiece2) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a car.");
            return;
        case ACCESSORY:
            if (value instanceof Block) {
                writeAccessory((Block) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as an accessory.");
            return;
        case FEEDBACK:
            if (value instanceof Signal3) {
                writeFeedback((Signal3) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a feedback.");
            return;
        case LANE:
            if (value instanceof RailDevice) {
                writeLane((RailDevice) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a lane.");
            return;
        case INTERSECTION:
            if (value instanceof Turnout) {
                writeIntersection((Turnout) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as an intersection.");
            return;
        case BLOCK:
            if (value instanceof Locomotive4) {
                writeBlock((Locomotive4) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a block.");
            return;
        case STATION:
            if (value instanceof Accessory) {
                writeStation((Accessory) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a station.");
            return;
        case TRACK_ROUTE:
            if (value instanceof TrainController) {
                writeTrackRoute((TrainController) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a track route.");
            return;
        case WAGON:
            if (value instanceof RouteLink) {
                writeWagon((RouteLink) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a wagon.");
            return;
        case TRAIN:
            if (value instanceof RollingStock) {
                writeTrain((RollingStock) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a train.");
            return;
        case TRAIN_TYPE:
            if (value instanceof TrainType) {
                writeTrainType((TrainType) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a train type.");
            return;
        case TRAIN_ROUTE:
            if (value instanceof Locomotive) {
                writeTrainRoute((Locomotive) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a train route.");
            return;
        case CAR_ROUTE:
            if (value instanceof Locomotive2) {
                writeCarRoute((Locomotive2) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a car route.");
            return;
        case BOOSTER:
            if (value instanceof Booster) {
                writeBooster((Booster) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as a booster.");
            return;
        case ACTION:
            if (value instanceof TrainSection) {
                writeActionItem((TrainSection) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as an action item.");
            return;
        case INTERFACE:
            if (value instanceof app.station.Accessory) {
                writeInterfaceItem((app.station.Accessory) value);
                return;
            }
            LOG.warning("Cannot write item '" + value.getName() + " as an interface item.");
            return;
        default:
            return;
        }
    }

    /**
     * Station record: the shared header, station type, decoder, size as a full int, station blocks
     * and platform rules.
     */
    public void writeStation(Accessory t) {
        writeString(t.getName());
        writeString(t.getDescription());

        writeAddress3(t.getId());

        writeRefId(t.getItems());
        writeEnum(t.getStationType());

        writeEnum(t.getDecoder());
        writeInt(t.getSize());

        writeStationBlocks(t.getGroup());
        writePlatformRules(t.getMode());
    }

    /**
     * The path name is written first, and its name becomes the key for the image memory. The
     * payload is passed on only when it is non-null and shouldWrite allows it; otherwise
     * storeValue writes a false presence flag.
     */
    public void writeImage(ImageFile value) {
        final PathName p = value.getFile();
        writePathName(p);

        final String key = p.getName();
        final Object v = value.getImage();

        // For example, with images enabled, writing the same image under the same name twice gives
        // the payload the first time and only false the second time, until clear is called.
        storeValue(key, v == null || !shouldWrite(key, v) ? null : v);
    }

    public void writeStationBlock(StationBlock value) {
        writeBlockSide(value.getStation());
        writeByte(value.getTrack());
        writeByte(value.getPass());
        writeByte(value.getShuttle());

        // Flags: bit 0 is extra and bit 1 is the shuttle flag.
        int flags = value.isExtra() ? 1 : 0;
        if (value.isFlagged()) {
            flags |= 2;
        }
        writeByte(flags);
    }

    /**
     * A null entry writes two zero longs, a null name and a 0 byte so the layout matches a real
     * entry.
     */
    public void writeScheduledItem(ScheduledStop<?> t) {
        if (t != null) {
            writeLong(t.getDuration());
            writeLong(t.getElapsed());
            writeItem(t.getItem());
            writeValue(t.getPeriod());
        }
        else {
            writeLong(0L);
            writeLong(0L);
            writeItem(null);
            writeByte(0);
        }
    }

    public void writeStationBlocks(BlockList t) {
        writeCompactInt(t.size());
        t.forEach(this::writeStationBlock);
    }

    /**
     * Writes the condition kind, then casts to the class that kind implies; a mismatched class
     * throws ClassCastException. Operator nodes recurse into their children, so a whole condition
     * tree goes out depth first.
     */
    public void writeCondition(ActionSource value) {
        final ComponentType type = value.getKind();
        writeValue(type);

        final int result;
        switch (type) {
        case OPERATOR: {
            final CompositeCondition c = (CompositeCondition) value;
            final ImmutableList<ActionSource> items = c.getItems();
            writeValue(c.getOperator());
            writeCompactInt(items.size());
            items.forEach(this::writeCondition);
            return;
        }
        case TIME:
            writeTimestamp(((TimeCondition) value).getTime());
            return;
        case FEEDBACK: {
            final FeedbackAction c = (FeedbackAction) value;
            final ChangeType trigger = c.getMode();
            writeItem(c.getTarget());
            writeValue(trigger.getType());
            // Feedback and car fuel conditions set result and leave the switch, so their last
            // field is the trailing byte; all other kinds return before it.
            result = trigger.getValue();
            break;
        }
        case ASPECT:
        case TURNOUT:
        case SIGNAL:
        case DECOUPLER:
        case RELAY:
        case LIGHT:
        case SOUND:
        case CROSSING: {
            final AccessoryState5 c = (AccessoryState5) value;
            writeItem(c.getTarget());
            writeAccessoryState(c.getState());
            return;
        }
        case BOOSTER: {
            final BoosterElement c = (BoosterElement) value;
            writeItem(c.getTarget());
            writeValue(c.getState());
            return;
        }
        case BLOCK: {
            final TrainBlockController c = (TrainBlockController) value;
            writeItem(c.getBinding());
            writeItem(c.getOwner());
            writeItem(c.getTarget());
            writeReservationState(c.getKind3());
            writeValue(c.getKind2());
            return;
        }
        case LANE: {
            final CarLaneState c = (CarLaneState) value;
            writeItem(c.getBinding());
            writeEnum(c.getRoute());
            writeItem(c.getTarget());
            writeReservationState(c.getKind3());
            writeValue(c.getKind2());
            return;
        }
        case CAR_FUEL: {
            final CarFuelTracker c = (CarFuelTracker) value;
            writeItem(c.getTarget());
            writeEnum(c.getOwnerId());
            result = c.getLimit().getValue();
            break;
        }
        default:
            return;
        }
        writeByte(result);
    }

    /**
     * A count followed by each item name.
     */
    public void writeItems(ImmutableList<? extends SortableObject> t) {
        writeCompactInt(t.size());
        t.forEach(this::writeItem);
    }

    /**
     * Type name, waiting chance, then change direction.
     */
    public void writePlatformRule(TrainDescriptor t) {
        writeItem(t.getType());
        writeWaitingChance(t.getTrack());
        writeChangeDirection(t.getExtra());
    }

    /**
     * Kind value, then index as a compact int.
     */
    public final void writeRegister(Register value) {
        writeValue(value.getKind());
        writeCompactInt(value.getIndex());
    }

    /**
     * With a chain only its head address is written, with no terminator; without one, number 0
     * with side BOTH stands in.
     */
    public void writeBlockRef(Block value) {
        final app.layout.model2.Address chain = value.getSwitchState();
        if (chain != null) {
            writeAccessoryAddress(chain.getHead());
        }
        else {
            writeAddressAndSide(0, AccessoryState3.BOTH);
        }
        writeValue(value.getStateObject());
        writeItem(value.getInterface());
    }

    public void writePlatformRules(StationTrainTypes t) {
        writeCompactInt(t.size());
        t.forEach(this::writePlatformRule);
    }

    /**
     * Kind value, then the value as a single byte.
     */
    public void writeCvValue(CvValue value) {
        writeValue(value.getKind());
        writeByte(value.getValue());
    }

    /**
     * Lane record: the shared header, interface, locked flag, state, length, position, compact
     * count and weight, waiting chance, feedback positions, two lane sides and speed.
     */
    public void writeLane(RailDevice value) {
        writeString(value.getName());
        writeString(value.getDescription());

        writeAddress3(value.getId());

        writeRefId(value.getItems());
        writeItem(value.getInterface());
        writeBoolean(value.isLocked());
        writeEnum(value.getState());
        writeDistance(value.getLength());
        writeEnum(value.getPosition());
        writeCompactInt(value.getCount());
        writeCompactInt(value.getWeight());
        writeWaitingChance(value.getLayout());
        writeFeedbackPositions(value.getOwner3());
        writeLaneSide(value.getSignalState());
        writeLaneSide(value.getLinks());
        writeFloat(value.getSpeed());
    }

    /**
     * Label, then timeout as a compact int.
     */
    public void writeStatus(Status t) {
        writeString(t.getLabel());
        writeCompactInt(t.getTimeout());
    }

    /**
     * A null target is written as kind NONE. The kind's serial, network and file tests pick the
     * body; a kind that passes none writes nothing after itself.
     */
    public void writeDescriptor(Target t) {
        ConnectionType k = ConnectionType.NONE;
        if (t != null) {
            k = t.getProtocol();
        }
        writeValue(k);

        if (k.isSerial()) {
            // The serial branch casts to PortSettings, so a target whose protocol reports serial
            // must be one.
            final PortSettings dc = (PortSettings) t;
            writeString(dc.getName());
            writeValue(dc.getBaudRate());
            writeInt(dc.getDataBits().getValue());
            writeValue(dc.getParity());
            writeValue(dc.getStopBits());
            writeValue(dc.getFlowControl());
            writeValue(dc.getType());
        }
        else {
            final String last;
            if (k.isNetwork()) {
                final DatagramTarget pd = (DatagramTarget) t;
                writeString(pd.getHost());
                writeShort(pd.getPort());
                writeShort(pd.getFlags());
                last = pd.getScope();
            }
            else {
                if (!k.isFile()) {
                    return;
                }
                last = ((FileTarget) t).getName();
            }
            // Shared last field: the scope for a network target, the name for a file target.
            writeString(last);
        }
    }

    /**
     * Car name, feedback name, then the position as a double.
     */
    public void writeCarPosition(CarPosition t) {
        writeItem(t.getCar());
        writeItem(t.getFeedback());
        writeDouble(t.getPosition());
    }

    public void writeVehicleControl(VehicleControl value) {
        writeValue(value);
    }

    /**
     * Direction, count, then each car position; the count comes from size() while the loop walks
     * getCars().
     */
    public void writeCarList(CarList value) {
        writeValue(value.getDirection());
        writeCompactInt(value.size());

        value.getCars().forEach(this::writeCarPosition);
    }

    /**
     * Compact factor, then range start and end as full ints.
     */
    public final void writeTimeConfig(TimeConfig t) {
        final TimeRange range = t.getRange();
        writeCompactInt(t.getFactor());
        writeInt(range.getStart());
        writeInt(range.getEnd());
    }

    public void writeFloatRaw(float t) {
        writeFloat(t);
    }

    /**
     * A null location writes a null name and a NaN position, so the layout stays the same.
     */
    public void writeCrossingLocation(CrossingLocation value) {
        final float position;
        if (value != null) {
            writeItem(value.getTrack());
            position = value.getPosition();
        }
        else {
            writeItem(null);
            position = Float.NaN;
        }
        writeDistance(position);
    }

    /**
     * Node name, then position value.
     */
    public void writeTrackConnection(TrackLocation t) {
        writeItem(t.getNode());
        writeValue(t.getPosition3());
    }

    /**
     * The index as a full int.
     */
    public void writeTime(Address2 t) {
        writeInt(t.getIndex());
    }

    /**
     * Returns false when images are excluded or when the value equals the last one stored under
     * the key, using equals. Callers pass a non-null value, as writeImage checks first.
     */
    public boolean shouldWrite(String key, Object value) {
        return includeImages && !value.equals(values.get(key));
    }

    /**
     * A count followed by each addressed value.
     */
    public void writeAddressedValues(Configuration2 value) {
        writeCompactInt(value.size());
        value.forEach(item -> writeAddressedValue(item));
    }

    public void writeTrackConnections(ImmutableList<TrackLocation> t) {
        writeCompactInt(t.size());
        t.forEach(this::writeTrackConnection);
    }

    /**
     * Track route record: the shared header, rhythm as a full int, activate and release feedback
     * names, then the route steps.
     */
    public void writeTrackRoute(TrainController value) {
        writeString(value.getName());
        writeString(value.getDescription());

        writeAddress3(value.getId());

        writeRefId(value.getItems());
        writeIntValue(value.getRhythm());
        writeItem(value.getActivateFeedback());
        writeItem(value.getReleaseFeedback());
        writeRouteSteps(value.getRoute());
    }

    /**
     * Copies out the bytes written so far; nothing here resets the buffer.
     */
    public Packet build() {
        return new Packet(toByteArray());
    }

    public void writeOptionalColor(ElementId t) {
        if (t.isSet()) {
            // Tag 4 is followed by the decoder id in 4 bytes; tag 0 means none.
            writeByte(4);
            writeIntBytes(t.getValue(), 4);
        }
        else {
            writeByte(0);
        }
    }

    /**
     * Three offsets, the active flag, block name, speed points, then the link tree tagged LANE.
     */
    public void writeLaneSide(LaneSideInfo value) {
        writeDistance(value.getOffsetA());
        writeDistance(value.getOffsetB());
        writeDistance(value.getOffsetC());

        writeBoolean(value.isActive());
        writeItem(value.getBlock());
        writeSpeedPoints(value.getSide());

        writeItemLink(Category.LANE, value.getNode());
    }

    /**
     * Accessory record: the shared header, interface, accessory address chain, listener and state
     * values, control values, length and index, then the type byte and a tail chosen by the type.
     * The cast in each case assumes the object's class matches its type; an unknown type is logged
     * after the common fields and type byte are already written.
     */
    public void writeAccessory(Block value) {
        final DeviceType type = value.getType();
        writeString(value.getName());
        writeString(value.getDescription());

        writeAddress3(value.getId());

        writeRefId(value.getItems());
        writeItem(value.getInterface());

        writeAccessoryAddresses(value.getSwitchState());
        writeValue(value.getListener());
        writeValue(value.getStateObject());
        writeAddressedValues(value.getControl());

        writeIntValue(value.getLength());
        writeIntValue(value.getIndex());
        writeByte(type.getValue());

        switch (type) {
        case ASPECT: {
            final ItemMarker aspect = (ItemMarker) value;
            writeAccessoryState(aspect.getHead());
            writeStateOutputs(aspect.getStateMapping());
            return;
        }
        case TURNOUT: {
            final Controllable t = (Controllable) value;
            writeEnum(t.getSignalAspect());
            writeStateDurations(t.getRoute());
            writeStateValues(t.getSwitchState2());
            writeAccessoryState(t.getHead());
            writeStateOutputs(t.getStateMapping());
            writeSideStates(t.getItemSet());
            writeItems(t.getOutput().getItems());
            writeStateDependencies(t.getRelayMappings());
            return;
        }
        case SIGNAL: {
            final Junction s = (Junction) value;
            writeEnum(s.getSignalType());
            writeAccessoryState(s.getHead());
            writeStateOutputs(s.getStateMapping());
            writeItem(s.getFeedback());
            writeSignalDependency(s.getMode());
            writeAspectMapping(s.getStyle());
            writeStateDependencies(s.getRelayMappings());
            return;
        }
        case DECOUPLER: {
            final SignalSource2 d = (SignalSource2) value;
            writeEnum(d.getSignal());
            writeStateOutputs(d.getStateMapping());
            return;
        }
        case RELAY: {
            final SignalSource r = (SignalSource) value;
            writeEnum(r.getAspect());
            writeAccessoryState(r.getHead());
            writeStateOutputs(r.getStateMapping());
            return;
        }
        case LIGHT: {
            final Signal l = (Signal) value;
            writeEnum(l.getStyle());
            writeEnum(l.getMode());
            writeAccessoryState(l.getHead());
            writeValue(l.getColor());
            return;
        }
        case SOUND: {
            final Decoder s = (Decoder) value;
            writeEnum(s.getSpeedLimit());
            writeStateOutputs(s.getStateMapping());
            writeFloat(s.getSpeed());
            writeFloat(s.getGauge());
            writeFloat(s.getLength3());
            writePathName(s.getAddress());
            writeSoundSample(s.getFunctions());
            writeString(s.getDeviceName());
            return;
        }
        case CROSSING: {
            final Junction2 c = (Junction2) value;
            writeEnum(c.getHandler());
            writeStateDurations(c.getEntry());
            writeAccessoryState(c.getHead());
            writeStateOutputs(c.getStateMapping());
            writeSideStates(c.getItemSet());
            writeCompactInt(c.getEntryCount());
            return;
        }
        case TURNTABLE: {
            final RouteElement t = (RouteElement) value;
            writeEnum(t.count());
            writeAccessoryState(t.getHead());
            writeTurntableTracks(t.getOptions());
            writeIntValue(t.getIndex3());
            writeItem(t.getLocation());
            return;
        }
        case TRANSFER_TABLE: {
            final Layout t = (Layout) value;
            writeEnum(t.count());
            writeAccessoryState(t.getHead());
            writeValue(t.getOwner2());
            writeTransferTableTracks(t.getOptions());
            writeIntValue(t.getIndex3());
            writeItem(t.getLocation());
            return;
        }
        case SHIFT_TABLE: {
            final ShiftTableControl t = (ShiftTableControl) value;
            writeEnum(t.getDecoderType());
            writeAccessoryState(t.getHead());
            writeShiftTableTracks(t.getConnections());
            writeIntValue(t.getIndex3());
            writeItem(t.getLocation());
            return;
        }
        default:
            LOG.severe("Unknown accessory type");
            return;
        }
    }

    /**
     * A count followed by each route step.
     */
    public void writeRouteSteps(TrackRoute t) {
        writeCompactInt(t.size());
        t.forEach(item -> writeRouteStep(item));
    }

    /**
     * Number as a compact int, then the side value.
     */
    public void writeAddressAndSide(int number, AccessoryState3 side) {
        writeIntSmall(number);
        writeValue(side);
    }

    public void writeCount(int count) {
        writeCompactInt(count);
    }

    public void writeSpeedPoints(LaneSpeeds t) {
        final ImmutableList<SpeedPosition> points = t.getSpeeds();
        writeCompactInt(points.size());
        points.forEach(item -> writeSpeedPoint(item));
    }

    public void writeScale(Scale t) {
        writeFloat(t.getRatio());
    }

    public void writeAccessoryAddress(Address4 t) {
        writeAddressAndSide(t.getNumber(), t.getDirection());
    }

    /**
     * Forward and backward as plain floats.
     */
    public void writeSpeedRange(Delay2 t) {
        writeFloatRaw(t.getForward());
        writeFloatRaw(t.getBackward());
    }

    /**
     * A distance is a plain float on the wire, like writeFloatValue and writeFloatRaw.
     */
    public void writeDistance(float value) {
        writeFloat(value);
    }

    /**
     * Train record: the shared header, locked flag, driver name, length, motion and limits enums,
     * couplers as speed limits, offsets, two access rule sets, timed functions, vehicle list and
     * route selection.
     */
    public void writeTrain(RollingStock v) {
        writeString(v.getName());
        writeString(v.getDescription());
        writeAddress3(v.getId());
        writeRefId(v.getItems());
        writeBoolean(v.isLocked());
        writeItem(v.getDriver());
        writeDistance(v.getLength());
        writeEnum(v.getMotion());
        writeEnum(v.getLimits());
        writeSpeedLimit(v.getCouplers());
        writeFeedbackOffsets(v.getBlock());
        writeAccessRules(v.getBrake());
        writeFunctionSet(v.getTimer());
        writeVehicleList(v.getRoute());
        writeTrainRouteSelection(v.getSchedule());
        writeAccessRules(v.getThrottle());
    }

    /**
     * Writes each head address down the chain, then number 0 with side NONE as the terminator.
     */
    public void writeAccessoryAddresses(app.layout.model2.Address chain) {
        for (app.layout.model2.Address address = chain; address != null; address = address.getNext()) {
            writeAccessoryAddress(address.getHead());
        }
        writeAddressAndSide(0, AccessoryState3.NONE);
    }

    /**
     * Device address, then the attribute names each with a tagged value, then the channels, both
     * lists counted.
     */
    protected void writeMeter(app.layout.model.Accessory meter) {
        final ImmutableSet<String> names = meter.getAttributeNames();
        final ImmutableList<Channel> channels = meter.getChannels();
        writeAddress3(meter.getDevice());
        writeCompactInt(names.size());
        names.forEach(name -> writeAttribute(meter, name));
        writeCompactInt(channels.size());
        channels.forEach(channel -> writeChannel(channel));
    }

    /**
     * Position and total distance as doubles, then time as a long.
     */
    public void writeOdometer(Odometer t) {
        writeDouble(t.getPosition());
        writeDouble(t.getTotalDistance());
        writeLong(t.getTime());
    }

    /**
     * Head name, then the reserved and released item lists.
     */
    public void writeBlockReservation(BlockReservation value) {
        writeItem(value.getHead());
        writeItems(value.getReserved());
        writeItems(value.getRelease());
    }

    /**
     * The default length comes before the count and the state lengths.
     */
    public void writeStateDurations(LengthModel t) {
        final ImmutableList<StateLength> durations = t.getStates();
        writeFloat(t.getDefaultLength());
        writeCompactInt(durations.size());
        durations.forEach(item -> writeStateDuration(item));
    }

    /**
     * Device address, then a count followed by each channel value.
     */
    protected void writeMeterGroup(DeviceState group) {
        final ImmutableList<ChannelValue> channelValues = group.getChannelValues();
        writeAddress3(group.getDevice());
        writeCompactInt(channelValues.size());
        channelValues.forEach(item -> writeChannelValue(item));
    }

    /**
     * Locomotive record: the shared header, interface, address chain, decoder address, control
     * values, timetable, active flag and body, length, graph, reservation, speed range, offsets,
     * speed steps, pin table, maximum speed, anchor direction, car count, two switch states,
     * forward and backward speed profiles, speed limit, access rules, maintenance, fuel, image,
     * train name and optional decoder id.
     */
    public void writeLocomotive(Train value) {
        writeString(value.getName());
        writeString(value.getDescription());

        writeAddress3(value.getId());

        writeRefId(value.getItems());
        final AddressChain chain = value.getAddressChain();
        writeItem(value.getInterface());
        writeAddressChain(chain);
        writeAddress(value.getDecoder());
        writeAddressedValues(value.getControl());
        writeEnum(value.getTimetable());
        writeBoolean(value.isActive());
        writeEnum(value.getBody());
        writeDistance(value.getLength());
        writeEnum(value.getGraph());
        writeEnum(value.getReservation());
        writeSpeedRange(value.getOwner4());
        writeFeedbackOffsets(value.getFeedbackOffsets());
        writeStepCount(value.getSpeedSteps());
        writeFunctionTable(value.getPinTable());
        // The cast drops any fraction, so a maximum speed of 79.9 goes out as 79.
        writeCount((int) value.getMaxSpeed());
        writeDirection(value.getAnchor());
        writeCompactInt(value.getCarCount());
        writeSwitchState(value.getAspect());
        writeSwitchState(value.getSignal());
        writeSpeedProfile(value.findLink(Direction.FORWARD));
        writeSpeedProfile(value.findLink(Direction.BACKWARD));
        writeSpeedLimit(value.getSpeedLimit());
        writeAccessRules(value.getLayout());
        writeMaintenanceTime(value.getMaintenance());
        writeFuel(value.getFuel());
        writeImage(value.getImage());
        writeItem(value.getTrain());
        writeOptionalColor(value.getElementId());
    }

    /**
     * The lead is read once so each vehicle is compared with the same reference.
     */
    public void writeVehicleList(Train2 value) {
        writeCompactInt(value.size());
        final LocomotiveRef lead = value.getLead();
        value.forEach(item -> writeTrainItem(lead, item));
    }

    /**
     * The direction's value as a single byte.
     */
    public void writeDirection(Direction value) {
        writeByte(value.getValue());
    }

    /**
     * A 0 int comes before the seconds, so the reader must take both fields.
     */
    public void writeMaintenanceTime(MaintenanceTime value) {
        writeInt(0);
        writeInt(value.getSeconds());
    }

    /**
     * Implemented by the lambdas in registerWriters; each casts the object to the class it was
     * registered under.
     */
    interface ValueWriter {
        void write(Object value);
    }
}
