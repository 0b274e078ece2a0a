package app.io2;

import app.cache.ImageCodec;
import app.collect.immutable.ResponseStatus;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Status;
import app.collect.immutable.ValueLookup;
import app.io.BinaryReader;
import app.io.ByteSliceInputStream;
import app.io.FileEntry;
import app.io.FilePath;
import app.layout.model.ChannelValue;
import app.layout.model.DeviceState;
import app.collect.immutable.BitEnumSet;
import app.io.FileType;
import app.io.PathName;
import app.io.PathSet;
import app.io.TypedPath;
import app.layout.model2.ActionSet;
import app.layout.model2.AddressChain;
import app.layout.model2.AddressedValue;
import app.layout.model2.Configuration2;
import app.layout.model2.Delay2;
import app.layout.model2.DetectionType2;
import app.layout.model2.DirectedPoint;
import app.layout.model2.ElementId;
import app.layout.model2.FeedbackOffset;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.FeedbackType;
import app.layout.model2.Fuel;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.ImageFile;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.LocomotiveType;
import app.layout.model2.MaintenanceTime;
import app.layout.model2.MassSimulation;
import app.layout.model2.NamedPinTable;
import app.layout.model2.ParameterType;
import app.layout.model2.Platform2;
import app.layout.model2.SpeedLimit;
import app.layout.model2.SpeedProfile;
import app.layout.model2.Train;
import app.layout.model2.VehicleSide;
import loco.protocol.Address;
import loco.protocol.BrarevanAddress;
import loco.protocol.DccAddress;
import loco.protocol.MotorolaAddress;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;
import app.layout.model2.Address3;
import app.layout.model2.BlockDirection;
import app.layout.model2.BlockFlag;
import app.layout.model2.BlockProperty;
import app.layout.model2.BlockSideInfo;
import app.layout.model2.BlockSpeeds;
import app.layout.model2.BlockState;
import app.layout.model2.Capability;
import app.layout.model2.CrossingLocation;
import app.layout.model2.Platform;
import app.layout.model2.Side;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.Junction;
import app.layout.model2.LaneDirection;
import app.layout.model2.LaneSideInfo;
import app.layout.model2.LaneSpeeds;
import app.layout.model2.LaneType;
import app.layout.model2.LaneType2;
import app.layout.model2.PropertyKey3;
import app.layout.model2.SharedRegistry;
import app.layout.model2.SpeedPosition;
import app.layout.model2.TrackPosition;
import app.layout.model2.AccessoryState;
import app.layout.model2.Controllable;
import app.layout.model2.CrossingState;
import app.layout.model2.Junction2;
import app.layout.model2.Layout;
import app.layout.model2.RouteChoice;
import app.layout.model2.RouteElement;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.SignalSource;
import app.layout.model2.TurnDirection;
import c.a.n.e.table.Route;
import c.a.n.e.table.SignalGroup;
import c.a.n.e.table.TrackNode;
import app.layout.model2.DetectionType;
import app.layout.model2.FunctionAction;
import app.layout.model2.Locomotive;
import app.layout.model2.PropertyKey4;
import app.layout.model2.Schedule;
import app.layout.model2.Train2;
import app.signal.LocomotiveRef;
import app.signal.TimedFunctionAction;
import app.signal.TrainItemValue;
import app.signal.Vehicle;
import app.signal.VehicleType;
import app.signal.Wagon;
import app.layout.model2.ActionProperty;
import app.layout.model2.CarRoute2;
import app.layout.model2.CarRoute3;
import app.layout.model2.LaneOption;
import app.layout.model2.RouteStatus;
import app.layout.model2.TrackLocation;
import app.pathing.RouteMarker;
import app.layout.model2.BlockList;
import app.layout.model2.ChangeDirection;
import app.layout.model2.DecoderProperty2;
import app.layout.model2.Station;
import app.layout.model2.StationBlock;
import app.layout.model2.StationTrainTypes;
import app.layout.model2.StationType;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrainDescriptor;
import app.layout.model2.WaitingChance;
import app.pathing.SelectionMode;
import app.layout.model2.CarOption;
import app.layout.model2.CarType;
import app.layout.model2.Locomotive2;
import app.layout.model2.PropertyKey5;
import app.layout.model2.ReferenceItem;
import app.layout.model2.StopSelection;
import app.layout.model2.TurnoutSet;
import app.layout.model2.ItemProperty;
import app.layout.model2.RouteLink;
import app.layout.model2.VehicleEvent;
import app.layout.model2.WagonType;
import app.layout.model2.OptionType;
import app.layout.model2.PropertyType;
import app.layout.model2.TrainController;
import app.layout.model2.IntersectionEntry;
import app.layout.model2.IntersectionLanes;
import app.layout.model2.IntersectionOption;
import app.layout.model2.ItemCategory;
import app.layout.model2.Turnout;
import app.layout.model2.VehicleProperty;
import app.layout.model2.AlertLevel;
import app.layout.model2.Booster;
import app.layout.model2.BoosterLimits;
import app.layout.model2.BoosterMode;
import app.layout.model2.BoosterProperty;
import app.layout.model2.BoosterType;
import app.layout.model2.LimitSet;
import app.layout.model2.MeasurementType2;
import app.layout.model2.QualityLimit;
import app.layout.model2.Priority;
import app.layout.model2.TrainOption;
import app.layout.model2.TrainProperty;
import app.layout.model2.TrainType;
import app.layout.model2.Delay;
import app.layout.model2.FeedbackInputType;
import app.layout.model2.FeedbackMode3;
import app.layout.model2.FeedbackProperty;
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
import app.layout.model2.AccessoryState2;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.Address4;
import app.layout.model2.CellRing;
import app.layout.model2.ConfigBinding;
import app.layout.model2.Connection;
import app.layout.model2.ConnectionSet;
import app.layout.model2.ConnectionSet2;
import app.layout.model2.ContentState;
import app.layout.model2.CrossingType;
import app.layout.model2.DecoderOptions;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DecoderType;
import app.layout.model2.DecoderType2;
import app.layout.model2.DecoderVendor;
import app.layout.model2.DisplayMode;
import app.layout.model2.ElementSet;
import app.layout.model2.EventBus;
import app.layout.model2.FeedbackSet;
import app.layout.model2.ImpulseType;
import app.layout.model2.InterlockingState;
import app.layout.model2.ItemMappings;
import app.layout.model2.ItemMarker;
import app.layout.model2.LengthModel;
import app.layout.model2.LightColor;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.RelayType;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.RouteSegment;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.ShiftTableState;
import app.layout.model2.SideConnection;
import app.layout.model2.SideState;
import app.layout.model2.SignalType;
import app.layout.model2.SoundType;
import app.layout.model2.SpeedLimits;
import app.layout.model2.SpeedRestriction;
import app.layout.model2.StateLength;
import app.layout.model2.StateMapping;
import app.layout.model2.StateSpeed;
import app.layout.model2.StopAssignment;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import app.layout.model2.TurntableDirection;
import app.sound.AudioInfo;
import app.sound.Envelope;
import app.sound.SoundSample;
import app.layout.model2.AccessoryCache;
import app.signal.RailEventListener;
import app.signal.AccessoryManager2;
import app.layout.model2.RouteList;
import app.layout.model.NodeList;
import app.layout.model.Zone;
import app.layout.model.Channel;
import app.layout.model2.RouteEntry;
import app.layout.model2.ObjectType2;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceList;
import app.layout.model2.DeviceAddress;
import app.layout.model2.SpeedSystem;
import app.station.AccessoryProperty;
import app.station.CommandStation;
import app.station.ConnectionType;
import app.station.Specifics;
import app.collect.immutable.Setting;
import app.collect.immutable.ValueType;
import app.draw.Color2;
import app.net.Target;
import app.net.DatagramTarget;
import app.net.FileTarget;
import nl.gallafen.communication.serial.PortSettings;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.FlowControl;
import app.layout.model2.RouteType;
import app.layout.model2.RouteDirectionChange;
import app.layout.model2.TrainRoute2;
import app.layout.model2.RouteItem;
import app.layout.model2.RouteLockType;
import app.layout.model2.TrainTimes;
import app.layout.model2.ActionItemList;
import app.layout.model2.ActionType;
import app.layout.model2.ActionType2;
import app.layout.model2.ActionSource;
import app.layout.model2.IdentifiedElement;
import app.layout.model2.AccessoryChangeEvent;
import app.layout.model2.TypedElement;
import app.layout.model2.LightItem;
import app.layout.model2.RouteDistance;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrackRouteState2;
import app.layout.model2.LocomotiveFunction;
import app.layout.model2.WagonFunctionState;
import app.layout.model2.CarFunction;
import app.layout.model2.TrainFunction;
import app.layout.model2.LocomotiveItem;
import app.layout.model2.ShuntRoute;
import app.layout.model2.CarShuntElement;
import app.layout.model2.TrainShunt;
import app.layout.model2.TrainRoute;
import app.layout.model2.CarRoute;
import app.layout.model2.Permission;
import app.layout.model2.TrainPermissionEvent;
import app.layout.model2.CarPermission;
import app.layout.model2.TrainBlockRoute;
import app.layout.model2.ShuntTrainRoute;
import app.layout.model2.LaneSpeedState;
import app.layout.model2.Speed;
import app.layout.model2.BlockActualElement;
import app.layout.model2.LaneActualElement;
import app.layout.model2.BlockActiveElement;
import app.layout.model2.LaneActiveElement;
import app.layout.model2.RelayState;
import app.layout.model2.StationState;
import app.layout.model2.StationStateKey;
import app.layout.model2.IntersectionState;
import app.layout.model2.IntersectionEvent;
import app.layout.model2.TimeEvent;
import app.layout.model2.Address2;
import app.layout.model2.ControlAction;
import app.layout.model2.SystemAction;
import app.layout.model2.CommandLineItem;
import app.layout.model2.TrackStep;
import app.layout.model2.FunctionState;
import app.layout.model2.SpeedLimit2;
import app.layout.model2.TrainCommand;
import app.layout.model2.ComponentType;
import app.layout.model2.LogicalOperator;
import app.layout.model2.CompositeCondition;
import app.layout.model2.Timestamp;
import app.layout.model2.TimeCondition;
import app.layout.model2.FeedbackMode2;
import app.layout.model2.FeedbackAction;
import app.layout.model2.ChangeType;
import app.layout.model2.AccessoryState5;
import app.layout.model2.BoosterElement;
import app.layout.model2.GroupState;
import app.layout.model2.TrainBlockController;
import app.layout.model2.CarLaneState;
import app.layout.model2.CarFuelTracker;
import app.layout.model2.Percentage;
import app.layout.model2.TrainSection;
import app.layout.model2.TrainSectionProperty;
import app.layout.model2.PropertyKey2;
import app.layout.model2.RoutePhase;
import app.collect.immutable.DayMask;
import app.pathing.BlockSet;
import app.pathing.SingleBlockSet;
import app.pathing.StationPath;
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
        return readStateOf(reader.readTypeOf(DeviceType.UNKNOWN));
    }

    /**
     * The rest of an accessory state (writeAccessoryState) after its device type.
     */
    private ObjectType readStateOf(DeviceType type) {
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
     * The odometer a car writes inline (sendCarChanged): total distance, trip distance and time.
     */
    public Odometer readCarOdometer() {
        double total = reader.readDouble();
        double trip = reader.readDouble();
        return Odometer.of(trip, total, reader.readLong());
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
    public ImmutableList<InterfaceDescriptor> readNetworkInterfaces() {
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
    public ImmutableList<SoundDevice> readSoundDevices() {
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
     * The folders of a configuration (writeLabeledPositions): count, then file type and path of each.
     */
    public PathSet readPathSet() {
        return PathSet.of(ImmutableList.generateNonNull(reader.readVarInt(),
                i -> TypedPath.of(reader.readTypeOf(FileType.UNKNOWN), readFile())));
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
     * A status message (writeStatus): its label and timeout.
     */
    public Status readMessage() {
        String label = reader.readString();
        return Status.of(label, reader.readVarInt());
    }

    /**
     * An enum constant as the server writes it: a ValueLookup enum as its value byte (sendValue,
     * writeValue), any other by name (writeEnum); an unknown or empty one gives the default.
     */
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T readEnum(T defaultValue) {
        if (defaultValue instanceof ValueLookup) {
            return (T) ((ValueLookup<?>) defaultValue).fromValue(reader.readSignedByte());
        }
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
        } else if (type == BitEnumSet.class) {
            return readOptionSet(key.getOptionClass());
        }
        LOG.warning("Cannot read value of " + type.getName() + " for " + key.name());
        return null;
    }

    /**
     * A set of options (writeRefId): the 32-bit mask over the key's option class.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object readOptionSet(Class<?> type) {
        return BitEnumSet.create(reader.readInt(), (Class) type);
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
    /**
     * A locomotive (writeLocomotive), field by field in the writer's order. The fields are set on
     * the given locomotive, or on a new one from the locomotive registry when it is
     * <code>null</code>; the locomotive is returned.
     */
    public Train readLocomotive(Train locomotive, String name) throws IOException {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<DetectionType2> options = BitEnumSet.create(reader.readInt(), DetectionType2.class);
        Accessory device = readDeviceInterface();
        AddressChain chain = readAddressChain();
        Address decoder = readDecoderAddress();
        Configuration2 configuration = readAddressedValues();
        Polarity polarity = reader.readEnum(Polarity.class);
        boolean active = reader.readBoolean();
        LocomotiveType type = reader.readEnum(LocomotiveType.class);
        float length = reader.readFloat();
        app.model.Category gauge = reader.readEnum(app.model.Category.class);
        VehicleSide cabin = reader.readEnum(VehicleSide.class);
        Delay2 delay = Delay2.of(reader.readFloat(), reader.readFloat());
        FeedbackOffsets offsets = readFeedbackOffsets();
        // The step count and the top speed follow from the decoder and the profile.
        reader.readVarInt();
        NamedPinTable functions = readFunctionTable();
        reader.readVarInt();
        Direction direction = readDirection();
        int kickstart = reader.readVarInt();
        MassSimulation acceleration = readMassSimulation();
        MassSimulation deceleration = readMassSimulation();
        SpeedProfile forward = readSpeedProfile();
        SpeedProfile backward = readSpeedProfile();
        SpeedLimit speedLimit = SpeedLimit.of(reader.readFloat(), reader.readFloat());
        ActionSet permissions = readAccessRules();
        reader.readInt();
        MaintenanceTime maintenance = MaintenanceTime.of(reader.readInt());
        Fuel fuel = readFuel();
        ImageFile image = readImage();
        RollingStock train = findItem(controller.getLayout(), reader.readString());
        ElementId decoderId = readElementId();

        Train result = locomotive != null ? locomotive
                : controller.getRegistry().create(name, description, type, active, direction);
        result.setProperty(LocomotiveProperty.DESCRIPTION, description);
        result.setProperty(LocomotiveProperty.ID, id);
        result.setProperty(LocomotiveProperty.OPTIONS, options);
        result.setProperty(LocomotiveProperty.INTERFACE, device);
        result.setProperty(LocomotiveProperty.ADDRESS, chain);
        result.setProperty(LocomotiveProperty.DECODER, decoder);
        result.setProperty(LocomotiveProperty.CONFIGURATION, configuration);
        result.setProperty(LocomotiveProperty.POLARITY, polarity);
        result.setProperty(LocomotiveProperty.ACTIVE, active);
        result.setProperty(LocomotiveProperty.TYPE, type);
        result.setProperty(LocomotiveProperty.LENGTH, length);
        result.setProperty(LocomotiveProperty.GAUGE, gauge);
        result.setProperty(LocomotiveProperty.CABIN, cabin);
        result.setProperty(LocomotiveProperty.DELAY, delay);
        result.setProperty(LocomotiveProperty.FEEDBACK_OFFSETS, offsets);
        result.setProperty(LocomotiveProperty.FUNCTIONS_INFO, functions);
        result.setProperty(LocomotiveProperty.INITIAL_DIRECTION, direction);
        result.setProperty(LocomotiveProperty.KICKSTART, kickstart);
        result.setProperty(LocomotiveProperty.ACCELERATION, acceleration);
        result.setProperty(LocomotiveProperty.DECELERATION, deceleration);
        result.setProperty(LocomotiveProperty.SPEED_INFO, forward);
        result.setProperty(LocomotiveProperty.SPEED_INFO_BACKWARDS, backward);
        result.setProperty(LocomotiveProperty.SPEED_LIMIT, speedLimit);
        result.setProperty(LocomotiveProperty.PERMISSIONS, permissions);
        result.setProperty(LocomotiveProperty.MAINTENANCE, maintenance);
        result.setProperty(LocomotiveProperty.FUEL, fuel);
        result.setProperty(LocomotiveProperty.IMAGE, image);
        result.setProperty(LocomotiveProperty.TRAIN, train);
        result.setProperty(LocomotiveProperty.DECODER_ID, decoderId);
        return result;
    }

    /**
     * An id (writeAddress3): 0 for none, else the byte count (0x80 set for the long form, which
     * adds the max number) and the number in that many bytes.
     */
    public Address3 readAddress3() {
        int head = readByte();
        if (head == 0) {
            return Address3.EMPTY;
        }
        int bytes = head & 0x7f;
        long number = reader.readVarLong(bytes);
        if ((head & 0x80) != 0) {
            return Address3.ofWithParam(number, reader.readVarInt());
        }
        switch (bytes) {
        case Integer.BYTES:
            return Address3.ofUid((int) number);
        case Long.BYTES:
            return Address3.fromLong(number);
        default:
            return Address3.of(number);
        }
    }

    /**
     * The addresses of a chain (writeAddressChain), ending with 0.
     */
    public AddressChain readAddressChain() {
        List<Integer> addresses = new ArrayList<>();
        for (int address = reader.readVarInt(); address != 0; address = reader.readVarInt()) {
            addresses.add(address);
        }
        AddressChain chain = AddressChain.EMPTY;
        for (int i = addresses.size() - 1; i >= 0; i--) {
            chain = AddressChain.prepend(addresses.get(i), chain);
        }
        return chain;
    }

    /**
     * The decoder format (writeAddress): protocol, number, speed steps, long form, then the
     * protocol's flags (DCC: bit 0 alternate; Motorola: the variant code).
     */
    public Address readDecoderAddress() {
        ProtocolType protocol = reader.readEnum(ProtocolType.class);
        int number = reader.readVarInt();
        reader.readVarInt();
        reader.readBoolean();
        int flags = readByte();
        if (protocol == ProtocolType.DCC) {
            return DccAddress.of(number, (flags & 1) != 0);
        }
        if (protocol == ProtocolType.MOTOROLA) {
            return MotorolaAddress.of(MotorolaAddress.MotorolaVariant.fromCode(flags));
        }
        if (protocol == ProtocolType.BRAREVAN) {
            return BrarevanAddress.of((flags & 1) != 0, (flags & 2) != 0);
        }
        return DccAddress.DEFAULT_ADDRESS;
    }

    /**
     * The configuration values (writeAddressedValues): count, then rank, channel, type and label.
     */
    public Configuration2 readAddressedValues() {
        return Configuration2.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            int rank = reader.readVarInt();
            int channel = reader.readShort();
            ParameterType type = reader.readEnum(ParameterType.class);
            return new AddressedValue(rank, type, reader.readString(), channel);
        }));
    }

    /**
     * The feedback offsets (writeFeedbackOffsets): count, then type, front and rear.
     */
    public FeedbackOffsets readFeedbackOffsets() {
        return FeedbackOffsets.ofList(ImmutableList.generateNonNull(reader.readVarInt(),
                i -> FeedbackOffset.of(reader.readTypeOf(FeedbackType.OTHER), reader.readFloat(), reader.readFloat())));
    }

    /**
     * The functions of a vehicle (writeFunctionTable): one entry per index up to the highest,
     * each name, description, flags (momentary 1, inverted 2) and duration; an entry with no name
     * is an empty slot.
     */
    public NamedPinTable readFunctionTable() {
        FunctionCatalog catalog = FunctionCatalog.getLocomotiveCatalog();
        Platform2[] pins = new Platform2[reader.readVarInt()];
        for (int i = 0; i < pins.length; i++) {
            String name = reader.readString();
            String description = reader.readString();
            int flags = readByte();
            int duration = reader.readVarInt();
            if (name != null) {
                pins[i] = catalog.findOrNone(name).withDetails(description, (flags & 1) != 0, (flags & 2) != 0, duration);
            }
        }
        return NamedPinTable.ofPrefix(pins, pins.length);
    }

    /**
     * A mass simulation (writeSwitchState): 0 for none, or 1, the mass and the step.
     */
    public MassSimulation readMassSimulation() {
        if (readByte() == 0) {
            return MassSimulation.NO_SIMULATION;
        }
        int mass = reader.readInt();
        return MassSimulation.of(mass, reader.readVarInt());
    }

    /**
     * A speed profile (writeSpeedProfile): length, then the speeds; length 0 is no profile.
     */
    public SpeedProfile readSpeedProfile() {
        float[] speeds = new float[reader.readVarInt()];
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = reader.readFloat();
        }
        return speeds.length == 0 ? null : SpeedProfile.fromArray(speeds);
    }

    /**
     * The blocks a vehicle may use (writeAccessRules): the inverted flag, count, then each block
     * and side.
     */
    public ActionSet readAccessRules() {
        boolean inverted = reader.readBoolean();
        return ActionSet.create(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            Locomotive4 block = findItem(controller.getFilterSet(), reader.readString());
            return DirectedPoint.create(block, reader.readTypeOf(TrackSide.NONE));
        }), inverted);
    }

    /**
     * The fuel (writeFuel): remaining, period, start and the auto-fill flag.
     */
    public Fuel readFuel() {
        int remaining = reader.readInt();
        int period = reader.readInt();
        int start = readByte();
        return Fuel.of(start, period, remaining, reader.readBoolean());
    }

    /**
     * An image (writeImage): its path and name, then the image when it is sent.
     */
    public ImageFile readImage() throws IOException {
        PathName path = PathName.ofFolderAndName(readFile(), reader.readString());
        if (reader.readBoolean()) {
            return ImageFile.ofImage(path, images.decodeBufferAndCache(path.getName(), reader));
        }
        return ImageFile.of(path);
    }

    /**
     * A decoder id (writeOptionalColor): tag 4 and the id in 4 bytes, or tag 0 for none.
     */
    public ElementId readElementId() {
        if (readByte() == 0) {
            return ElementId.ZERO;
        }
        return ElementId.of((int) reader.readVarLong(4));
    }
    /**
     * A feedback (writeFeedback), in the writer's order. The fields are set on the given
     * feedback, or on a new one from the feedback registry when it is <code>null</code>.
     */
    public Signal3 readFeedback(Signal3 feedback, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<FeedbackMode3> options = BitEnumSet.create(reader.readInt(), FeedbackMode3.class);
        Accessory device = readDeviceInterface();
        FeedbackType type = reader.readTypeOf(FeedbackType.OTHER);
        AddressChain chain = readAddressChain();
        FeedbackInputType input = reader.readTypeOf(FeedbackInputType.DEFAULT);
        float length = reader.readFloat();
        int on = reader.readInt();
        Delay delay = Delay.of(on, reader.readInt());

        Signal3 result = feedback != null ? feedback
                : controller.getResources().createFeedback(name, description, type);
        result.setProperty(FeedbackProperty.DESCRIPTION, description);
        result.setProperty(FeedbackProperty.ID, id);
        result.setProperty(FeedbackProperty.OPTIONS, options);
        result.setProperty(FeedbackProperty.INTERFACE, device);
        result.setProperty(FeedbackProperty.TYPE, type);
        result.setProperty(FeedbackProperty.ADDRESS, chain);
        result.setProperty(FeedbackProperty.INPUT_DEVICE, input);
        result.setProperty(FeedbackProperty.LENGTH, length);
        result.setProperty(FeedbackProperty.DELAY, delay);
        return result;
    }
    /**
     * A train type (writeTrainType), in the writer's order. The fields are set on the given
     * train type, or on a new one from the train-type registry when it is <code>null</code>.
     */
    public TrainType readTrainType(TrainType trainType, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<TrainOption> options = BitEnumSet.create(reader.readInt(), TrainOption.class);
        boolean active = reader.readBoolean();
        SpeedLimit speedLimit = SpeedLimit.of(reader.readFloat(), reader.readFloat());
        int reservationCount = reader.readVarInt();
        int reservedStartCount = reader.readVarInt();
        Priority priority = reader.readTypeOf(Priority.DEFAULT);
        ActionSet permissions = readAccessRules();

        TrainType result = trainType != null ? trainType
                : controller.getHistory().createDriver(name, description, active);
        result.setProperty(TrainProperty.DESCRIPTION, description);
        result.setProperty(TrainProperty.ID, id);
        result.setProperty(TrainProperty.OPTIONS, options);
        result.setProperty(TrainProperty.ACTIVE, active);
        result.setProperty(TrainProperty.SPEED_LIMIT, speedLimit);
        result.setProperty(TrainProperty.RESERVATION_COUNT, reservationCount);
        result.setProperty(TrainProperty.RESERVED_START_COUNT, reservedStartCount);
        result.setProperty(TrainProperty.PRIORITY, priority);
        result.setProperty(TrainProperty.PERMISSIONS, permissions);
        return result;
    }
    /**
     * A booster (writeBooster), in the writer's order. The fields are set on the given booster,
     * or on a new one from the booster registry when it is <code>null</code>.
     */
    public Booster readBooster(Booster booster, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<BoosterMode> options = BitEnumSet.create(reader.readInt(), BoosterMode.class);
        Accessory device = readDeviceInterface();
        AddressChain chain = readAddressChain();
        BoosterType type = reader.readEnum(BoosterType.class);
        Block relay = findItem(controller.getBuffer(), reader.readString());
        Signal3 feedback = findItem(controller.getResources(), reader.readString());
        BoosterLimits limits = readLimitSets();

        Booster result = booster != null ? booster : controller.getMonitor().createItem(name, description);
        result.setProperty(BoosterProperty.DESCRIPTION, description);
        result.setProperty(BoosterProperty.ID, id);
        result.setProperty(BoosterProperty.OPTIONS, options);
        result.setProperty(BoosterProperty.INTERFACE, device);
        result.setProperty(BoosterProperty.ADDRESS, chain);
        result.setProperty(BoosterProperty.TYPE, type);
        result.setProperty(BoosterProperty.RELAY, relay instanceof SignalSource ? relay : null);
        result.setProperty(BoosterProperty.FEEDBACK, feedback);
        result.setProperty(BoosterProperty.LIMITS, limits);
        return result;
    }

    /**
     * The limits of a booster (writeLimitSets): count, then each set's measurement type, minimum
     * and its levels (quality and value).
     */
    public BoosterLimits readLimitSets() {
        return BoosterLimits.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            MeasurementType2 type = reader.readTypeOf(MeasurementType2.NONE);
            float minimum = reader.readFloat();
            return LimitSet.create(type, minimum, ImmutableList.generateNonNull(reader.readVarInt(),
                    j -> QualityLimit.of(reader.readTypeOf(AlertLevel.NONE), reader.readFloat())));
        }));
    }
    /**
     * An intersection (writeIntersection), in the writer's order. The fields are set on the given
     * intersection, or on a new one from the intersection registry when it is <code>null</code>.
     */
    public Turnout readIntersection(Turnout intersection, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<IntersectionOption> options = BitEnumSet.create(reader.readInt(), IntersectionOption.class);
        ItemCategory type = reader.readEnum(ItemCategory.class);
        IntersectionLanes lanes = IntersectionLanes.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            RailDevice lane = findItem(controller.getTracker(), reader.readString());
            TrackSide side = reader.readTypeOf(TrackSide.NONE);
            int group = reader.readVarInt();
            float duration = reader.readFloat();
            return lane != null ? IntersectionEntry.of(lane, side, group, duration) : null;
        }));
        float transitionTime = reader.readFloat();

        Turnout result = intersection != null ? intersection
                : controller.getModel().createSwitch(name, description, type);
        result.setProperty(VehicleProperty.DESCRIPTION, description);
        result.setProperty(VehicleProperty.ID, id);
        result.setProperty(VehicleProperty.OPTIONS, options);
        result.setProperty(VehicleProperty.TYPE, type);
        result.setProperty(VehicleProperty.LANES, lanes);
        result.setProperty(VehicleProperty.TRANSITION_TIME, transitionTime);
        return result;
    }
    /**
     * A track route (writeTrackRoute), in the writer's order. The fields are set on the given
     * route, or on a new one from the track-route registry when it is <code>null</code>.
     */
    public TrainController readTrackRoute(TrainController route, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<OptionType> options = BitEnumSet.create(reader.readInt(), OptionType.class);
        int rhythm = reader.readInt();
        Signal3 activate = findItem(controller.getResources(), reader.readString());
        Signal3 release = findItem(controller.getResources(), reader.readString());
        TrackRoute steps = readRouteSteps();

        TrainController result = route != null ? route : controller.getIndex().createItem(name, description);
        result.setProperty(PropertyType.DESCRIPTION, description);
        result.setProperty(PropertyType.ID, id);
        result.setProperty(PropertyType.OPTIONS, options);
        result.setProperty(PropertyType.RHYTHM, rhythm);
        result.setProperty(PropertyType.ACTIVATE_FEEDBACK, activate);
        result.setProperty(PropertyType.RELEASE_FEEDBACK, release);
        result.setProperty(PropertyType.ITEMS, steps);
        return result;
    }
    /**
     * A wagon (writeWagon), in the writer's order. The fields are set on the given wagon, or on a
     * new one from the wagon registry when it is <code>null</code>.
     */
    public RouteLink readWagon(RouteLink wagon, String name) throws IOException {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<VehicleEvent> options = BitEnumSet.create(reader.readInt(), VehicleEvent.class);
        Accessory device = readDeviceInterface();
        AddressChain chain = readAddressChain();
        loco.protocol.DecoderType decoder = reader.readEnum(loco.protocol.DecoderType.class);
        Configuration2 configuration = readAddressedValues();
        boolean active = reader.readBoolean();
        WagonType type = reader.readEnum(WagonType.class);
        float length = reader.readFloat();
        app.model.Category gauge = reader.readEnum(app.model.Category.class);
        VehicleSide cabin = reader.readEnum(VehicleSide.class);
        SpeedLimit speedLimit = SpeedLimit.of(reader.readFloat(), reader.readFloat());
        FeedbackOffsets offsets = readFeedbackOffsets();
        ActionSet permissions = readAccessRules();
        NamedPinTable functions = readFunctionTable();
        ImageFile image = readImage();
        RollingStock train = findItem(controller.getLayout(), reader.readString());
        ElementId decoderId = readElementId();

        RouteLink result = wagon != null ? wagon : controller.getSettings().createRoute(name, description, active);
        result.setProperty(ItemProperty.DESCRIPTION, description);
        result.setProperty(ItemProperty.ID, id);
        result.setProperty(ItemProperty.OPTIONS, options);
        result.setProperty(ItemProperty.INTERFACE, device);
        result.setProperty(ItemProperty.ADDRESS, chain);
        result.setProperty(ItemProperty.DECODER, decoder);
        result.setProperty(ItemProperty.CONFIGURATION, configuration);
        result.setProperty(ItemProperty.ACTIVE, active);
        result.setProperty(ItemProperty.TYPE, type);
        result.setProperty(ItemProperty.LENGTH, length);
        result.setProperty(ItemProperty.GAUGE, gauge);
        result.setProperty(ItemProperty.CABIN, cabin);
        result.setProperty(ItemProperty.SPEED_LIMIT, speedLimit);
        result.setProperty(ItemProperty.FEEDBACK_OFFSETS, offsets);
        result.setProperty(ItemProperty.PERMISSIONS, permissions);
        result.setProperty(ItemProperty.FUNCTIONS_INFO, functions);
        result.setProperty(ItemProperty.IMAGE, image);
        result.setProperty(ItemProperty.TRAIN, train);
        result.setProperty(ItemProperty.DECODER_ID, decoderId);
        return result;
    }
    /**
     * A car (writeCar), in the writer's order. The fields are set on the given car, or on a new
     * one from the car registry when it is <code>null</code>.
     */
    public TrackPiece2 readCar(TrackPiece2 car, String name) throws IOException {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<CarOption> options = BitEnumSet.create(reader.readInt(), CarOption.class);
        Accessory device = readDeviceInterface();
        AddressChain chain = readAddressChain();
        Address decoder = readDecoderAddress();
        Configuration2 configuration = readAddressedValues();
        boolean active = reader.readBoolean();
        CarType type = reader.readEnum(CarType.class);
        float length = reader.readFloat();
        int profile = reader.readVarInt();
        Delay2 delay = Delay2.of(reader.readFloat(), reader.readFloat());
        FeedbackOffsets offsets = readFeedbackOffsets();
        NamedPinTable functions = readFunctionTable();
        MassSimulation acceleration = readMassSimulation();
        MassSimulation deceleration = readMassSimulation();
        SpeedProfile speeds = readSpeedProfile();
        SpeedLimit speedLimit = SpeedLimit.of(reader.readFloat(), reader.readFloat());
        boolean inverted = reader.readBoolean();
        TurnoutSet permissions = TurnoutSet.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            RailDevice lane = findItem(controller.getTracker(), reader.readString());
            TrackSide side = reader.readTypeOf(TrackSide.NONE);
            return lane != null ? ReferenceItem.create(lane, side) : null;
        }), inverted);
        reader.readInt();
        MaintenanceTime maintenance = MaintenanceTime.of(reader.readInt());
        Fuel fuel = readFuel();
        ImageFile image = readImage();
        StopSelection routes = readCarRouteSelection();
        ElementId decoderId = readElementId();

        TrackPiece2 result = car != null ? car : controller.getStatus().createTrack(name, description, type, active);
        result.setProperty(PropertyKey5.DESCRIPTION, description);
        result.setProperty(PropertyKey5.ID, id);
        result.setProperty(PropertyKey5.OPTIONS, options);
        result.setProperty(PropertyKey5.INTERFACE, device);
        result.setProperty(PropertyKey5.ADDRESS, chain);
        result.setProperty(PropertyKey5.DECODER, decoder);
        result.setProperty(PropertyKey5.CONFIGURATION, configuration);
        result.setProperty(PropertyKey5.ACTIVE, active);
        result.setProperty(PropertyKey5.TYPE, type);
        result.setProperty(PropertyKey5.LENGTH, length);
        result.setProperty(PropertyKey5.PROFILE, profile);
        result.setProperty(PropertyKey5.DELAY, delay);
        result.setProperty(PropertyKey5.FEEDBACK_OFFSETS, offsets);
        result.setProperty(PropertyKey5.FUNCTIONS_INFO, functions);
        result.setProperty(PropertyKey5.ACCELERATION, acceleration);
        result.setProperty(PropertyKey5.DECELERATION, deceleration);
        result.setProperty(PropertyKey5.SPEED_INFO, speeds);
        result.setProperty(PropertyKey5.SPEED_LIMIT, speedLimit);
        result.setProperty(PropertyKey5.PERMISSIONS, permissions);
        result.setProperty(PropertyKey5.MAINTENANCE, maintenance);
        result.setProperty(PropertyKey5.FUEL, fuel);
        result.setProperty(PropertyKey5.IMAGE, image);
        result.setProperty(PropertyKey5.ROUTES, routes);
        result.setProperty(PropertyKey5.DECODER_ID, decoderId);
        return result;
    }

    /**
     * The car routes of a car (writeCarRouteSelection): count, then the routes and the selected
     * index, or with no routes the selected route alone.
     */
    public StopSelection readCarRouteSelection() {
        int count = reader.readVarInt();
        if (count == 0) {
            reader.readString();
            return StopSelection.EMPTY;
        }
        ImmutableList<Locomotive2> routes = ImmutableList.generateNonNull(count,
                i -> findItem(controller.getCache(), reader.readString()));
        return StopSelection.of(reader.readVarInt(), routes);
    }
    /**
     * A station (writeStation), in the writer's order. The fields are set on the given station,
     * or on a new one from the station registry when it is <code>null</code>.
     */
    public app.layout.model2.Accessory readStation(app.layout.model2.Accessory station, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<Station> options = BitEnumSet.create(reader.readInt(), Station.class);
        StationType type = reader.readEnum(StationType.class);
        SelectionMode selection = reader.readEnum(SelectionMode.class);
        int threshold = reader.readInt();
        BlockList blocks = BlockList.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            Locomotive4 block = findItem(controller.getFilterSet(), reader.readString());
            TrackSide side = reader.readTypeOf(TrackSide.NONE);
            int track = readByte();
            int pass = readByte();
            int shuttle = readByte();
            int flags = readByte();
            return block != null ? StationBlock.create(TrackConnection.of(block, side), track, shuttle, pass,
                    (flags & 1) != 0, (flags & 2) != 0) : null;
        }));
        StationTrainTypes trainTypes = StationTrainTypes.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            TrainType trainType = findItem(controller.getHistory(), reader.readString());
            WaitingChance chance = readWaitingChance();
            int change = readByte();
            ChangeDirection direction = ChangeDirection.of(change, reader.readBoolean());
            return trainType != null ? TrainDescriptor.of(trainType, chance, direction) : null;
        }));

        app.layout.model2.Accessory result = station != null ? station
                : controller.getRoster().createStation(name, description, type);
        result.setProperty(DecoderProperty2.DESCRIPTION, description);
        result.setProperty(DecoderProperty2.ID, id);
        result.setProperty(DecoderProperty2.OPTIONS, options);
        result.setProperty(DecoderProperty2.TYPE, type);
        result.setProperty(DecoderProperty2.SELECTION, selection);
        result.setProperty(DecoderProperty2.THRESHOLD, threshold);
        result.setProperty(DecoderProperty2.BLOCKS, blocks);
        result.setProperty(DecoderProperty2.TRAIN_TYPES, trainTypes);
        return result;
    }

    /**
     * A waiting chance (writeWaitingChance): 0 for none, else the chance, the minimum and maximum
     * wait and the position.
     */
    public WaitingChance readWaitingChance() {
        int chance = readByte();
        if (chance == 0) {
            return WaitingChance.NONE;
        }
        float minWait = reader.readFloat();
        float maxWait = reader.readFloat();
        return WaitingChance.of(chance, minWait, maxWait, reader.readTypeOf(WaitPosition.DEFAULT));
    }
    /**
     * A car route (writeCarRoute), in the writer's order. The fields are set on the given route,
     * or on a new one from the car-route registry when it is <code>null</code>.
     */
    public Locomotive2 readCarRoute(Locomotive2 route, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<RouteStatus> options = BitEnumSet.create(reader.readInt(), RouteStatus.class);
        boolean active = reader.readBoolean();
        int repeatCount = reader.readInt();
        CarRoute3 stops = CarRoute3.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            ImmutableList<TrackLocation> lanes = ImmutableList.generateNonNull(reader.readVarInt(), j -> {
                RailDevice lane = findItem(controller.getTracker(), reader.readString());
                TrackSide side = reader.readTypeOf(TrackSide.NONE);
                return lane != null ? TrackLocation.of(lane, side) : null;
            });
            RouteMarker signals = reader.readEnum(RouteMarker.class);
            SelectionMode switches = reader.readEnum(SelectionMode.class);
            BitEnumSet<LaneOption> adapter = BitEnumSet.create(reader.readInt(), LaneOption.class);
            return CarRoute2.of(lanes, signals, switches, adapter, readWaitingChance());
        }));

        Locomotive2 result = route != null ? route : controller.getCache().createRoute(name, description, active);
        result.setProperty(ActionProperty.DESCRIPTION, description);
        result.setProperty(ActionProperty.ID, id);
        result.setProperty(ActionProperty.OPTIONS, options);
        result.setProperty(ActionProperty.ACTIVE, active);
        result.setProperty(ActionProperty.REPEAT_COUNT, repeatCount);
        result.setProperty(ActionProperty.ITEMS, stops);
        return result;
    }
    /**
     * A train (writeTrain), in the writer's order. The fields are set on the given train, or on a
     * new one from the train registry when it is <code>null</code>.
     */
    public RollingStock readTrain(RollingStock train, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<DetectionType> options = BitEnumSet.create(reader.readInt(), DetectionType.class);
        boolean active = reader.readBoolean();
        TrainType type = findItem(controller.getHistory(), reader.readString());
        float length = reader.readFloat();
        app.model.Category gauge = reader.readEnum(app.model.Category.class);
        VehicleSide cabin = reader.readEnum(VehicleSide.class);
        SpeedLimit speedLimit = SpeedLimit.of(reader.readFloat(), reader.readFloat());
        FeedbackOffsets offsets = readFeedbackOffsets();
        ActionSet permissions = readAccessRules();
        app.signal.FunctionSet functions = readTimedFunctions();
        Train2 composition = readVehicleList();
        Schedule routes = readTrainRouteSelection();
        ActionSet combinedPermissions = readAccessRules();

        RollingStock result = train != null ? train : controller.getLayout().createSignal(name, description, active);
        result.setProperty(PropertyKey4.DESCRIPTION, description);
        result.setProperty(PropertyKey4.ID, id);
        result.setProperty(PropertyKey4.OPTIONS, options);
        result.setProperty(PropertyKey4.ACTIVE, active);
        result.setProperty(PropertyKey4.TYPE, type);
        result.setProperty(PropertyKey4.LENGTH, length);
        result.setProperty(PropertyKey4.GAUGE, gauge);
        result.setProperty(PropertyKey4.CABIN, cabin);
        result.setProperty(PropertyKey4.SPEED_LIMIT, speedLimit);
        result.setProperty(PropertyKey4.FEEDBACK_OFFSETS, offsets);
        result.setProperty(PropertyKey4.PERMISSIONS, permissions);
        result.setProperty(PropertyKey4.FUNCTIONS, functions);
        result.setProperty(PropertyKey4.COMPOSITION, composition);
        result.setProperty(PropertyKey4.ROUTES, routes);
        result.setProperty(PropertyKey4.COMBINED_PERMISSIONS, combinedPermissions);
        return result;
    }

    /**
     * The timed functions of a train (writeFunctionSet): count, then each function's name, action
     * and duration.
     */
    public app.signal.FunctionSet readTimedFunctions() {
        FunctionCatalog catalog = FunctionCatalog.getLocomotiveCatalog();
        return app.signal.FunctionSet.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            Platform2 function = catalog.findOrNone(reader.readString());
            FunctionAction action = reader.readEnum(FunctionAction.class);
            return TimedFunctionAction.create(function, action, reader.readInt());
        }));
    }

    /**
     * The vehicles of a train (writeVehicleList): count, then each vehicle's type and direction
     * and, by type, the locomotive and lead flag, the wagon, or length, detected and control flags.
     */
    public Train2 readVehicleList() {
        LocomotiveRef[] lead = new LocomotiveRef[1];
        ImmutableList<Vehicle> vehicles = ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            VehicleType type = VehicleType.fromValue(readByte());
            Direction direction = readDirection();
            switch (type) {
            case LOCOMOTIVE: {
                Train locomotive = findItem(controller.getRegistry(), reader.readString());
                boolean isLead = reader.readBoolean();
                if (locomotive == null) {
                    return null;
                }
                LocomotiveRef ref = LocomotiveRef.of(locomotive, direction);
                if (isLead) {
                    lead[0] = ref;
                }
                return ref;
            }
            case WAGON: {
                RouteLink wagon = findItem(controller.getSettings(), reader.readString());
                return wagon != null ? Wagon.withDirection(wagon, direction) : null;
            }
            default: {
                float length = reader.readFloat();
                boolean detected = reader.readBoolean();
                return TrainItemValue.create(length, detected, reader.readBoolean());
            }
            }
        });
        return Train2.of(vehicles, lead[0]);
    }

    /**
     * The train routes of a train (writeTrainRouteSelection): count, then the routes and the
     * selected index, or with no routes the selected route alone.
     */
    public Schedule readTrainRouteSelection() {
        int count = reader.readVarInt();
        if (count == 0) {
            return Schedule.of(findItem(controller.getTimetable(), reader.readString()));
        }
        ImmutableList<Locomotive> routes = ImmutableList.generateNonNull(count,
                i -> findItem(controller.getTimetable(), reader.readString()));
        return Schedule.of(reader.readVarInt(), routes);
    }
    /**
     * The link tree of a block or lane side (writeItemLink): CLEAR_ALL for none; a block or lane
     * choice with its element, choice and side (and turn for a lane); or an accessory node: a
     * turnout or table with its element, position and offset and its sub links, else an accessory
     * state, its element and the next link. Lanes are taken from the given batch registry when
     * there is one (a lane named before its own item arrives is created there).
     */
    private TrackNode readItemLink(SharedRegistry<Locomotive4> blocks, SharedRegistry<RailDevice> lanes) {
        Category kind = readCategory();
        switch (kind) {
        case CLEAR_ALL:
            return null;
        case BLOCK: {
            String blockName = reader.readString();
            Locomotive4 block = blocks != null && blockName != null ? blocks.getOrCreate(blockName)
                    : findItem(controller.getFilterSet(), blockName);
            RouteChoice choice = reader.readTypeOf(RouteChoice.PREFERRED);
            return SignalGroup.create(block, reader.readTypeOf(TrackSide.NONE), choice);
        }
        case LANE: {
            String laneName = reader.readString();
            RailDevice lane = lanes != null && laneName != null ? lanes.getOrCreate(laneName)
                    : findItem(controller.getTracker(), laneName);
            RouteChoice choice = reader.readTypeOf(RouteChoice.PREFERRED);
            TrackSide side = reader.readTypeOf(TrackSide.NONE);
            return Route.create(lane, side, choice, reader.readTypeOf(TurnDirection.NONE));
        }
        case ACCESSORY: {
            DeviceType type = reader.readTypeOf(DeviceType.UNKNOWN);
            switch (type) {
            case TURNOUT: {
                Block turnout = findItem(controller.getBuffer(), reader.readString());
                int offset = reader.readVarInt();
                return new c.a.n.e.table.Turnout((Controllable) turnout, offset, readLinks(blocks, lanes));
            }
            case TURNTABLE: {
                Block table = findItem(controller.getBuffer(), reader.readString());
                TrackSide key = reader.readTypeOf(TrackSide.NONE);
                int offset = reader.readVarInt();
                return new c.a.n.e.table.Turntable((RouteElement) table, key, offset, readLinks(blocks, lanes));
            }
            case TRANSFER_TABLE: {
                Block table = findItem(controller.getBuffer(), reader.readString());
                TrackSide key = reader.readTypeOf(TrackSide.NONE);
                int offset = reader.readVarInt();
                return new c.a.n.e.table.TransferTable((Layout) table, key, offset, readLinks(blocks, lanes));
            }
            case SHIFT_TABLE: {
                Block table = findItem(controller.getBuffer(), reader.readString());
                int offset = reader.readVarInt();
                return new c.a.n.e.table.ShiftTable((ShiftTableControl) table, offset, readLinks(blocks, lanes));
            }
            default: {
                ObjectType state = readStateOf(type);
                Block accessory = findItem(controller.getBuffer(), reader.readString());
                TrackNode next = readItemLink(blocks, lanes);
                if (accessory instanceof Junction2) {
                    return new c.a.n.e.table.Crossing((Junction2) accessory, (CrossingState) state, next);
                }
                return new c.a.n.e.table.HashNode((SignalSource) accessory, (AccessoryState) state, next);
            }
            }
        }
        default:
            LOG.warning("Unknown link " + kind);
            return null;
        }
    }

    /**
     * The sub links of a node (writeLinks): count, then each link.
     */
    private ImmutableList<TrackNode> readLinks(SharedRegistry<Locomotive4> blocks, SharedRegistry<RailDevice> lanes) {
        return ImmutableList.generateNonNull(reader.readVarInt(), i -> readItemLink(blocks, lanes));
    }
    /**
     * A lane (writeLane), in the writer's order. The fields are set on the given lane, or on a
     * new one (from the batch registry when there is one, else from the lane registry).
     */
    public RailDevice readLane(RailDevice lane, String name, SharedRegistry<RailDevice> lanes) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<LaneType2> options = BitEnumSet.create(reader.readInt(), LaneType2.class);
        Accessory device = readDeviceInterface();
        boolean active = reader.readBoolean();
        LaneType type = reader.readEnum(LaneType.class);
        float length = reader.readFloat();
        LaneDirection direction = reader.readEnum(LaneDirection.class);
        int maxCount = reader.readVarInt();
        int weight = reader.readVarInt();
        WaitingChance wait = readWaitingChance();
        FeedbackSet2 feedbacks = readFeedbackPositions();
        LaneSideInfo next = readLaneSide(lanes);
        LaneSideInfo previous = readLaneSide(lanes);
        float dynamicSpeed = reader.readFloat();

        RailDevice result = lane != null ? lane
                : lanes != null ? lanes.getOrCreate(name) : controller.getTracker().createPoint(name, description);
        result.setProperty(PropertyKey3.DESCRIPTION, description);
        result.setProperty(PropertyKey3.ID, id);
        result.setProperty(PropertyKey3.OPTIONS, options);
        result.setProperty(PropertyKey3.INTERFACE, device);
        result.setProperty(PropertyKey3.ACTIVE, active);
        result.setProperty(PropertyKey3.TYPE, type);
        result.setProperty(PropertyKey3.LENGTH, length);
        result.setProperty(PropertyKey3.DIRECTION, direction);
        result.setProperty(PropertyKey3.MAX_COUNT, maxCount);
        result.setProperty(PropertyKey3.WEIGHT, weight);
        result.setProperty(PropertyKey3.WAIT, wait);
        result.setProperty(PropertyKey3.FEEDBACKS, feedbacks);
        result.setProperty(PropertyKey3.NEXT_SIDE_INFO, next);
        result.setProperty(PropertyKey3.PREV_SIDE_INFO, previous);
        result.setProperty(PropertyKey3.DYNAMIC_SPEED, dynamicSpeed);
        return result;
    }

    /**
     * A lane side (writeLaneSide): three distances, the active flag, the signal, the speeds
     * (count, then position and speed) and the link tree.
     */
    private LaneSideInfo readLaneSide(SharedRegistry<RailDevice> lanes) {
        float offsetA = reader.readFloat();
        float offsetB = reader.readFloat();
        float offsetC = reader.readFloat();
        boolean active = reader.readBoolean();
        Block signal = findItem(controller.getBuffer(), reader.readString());
        LaneSpeeds speeds = LaneSpeeds.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            float position = reader.readFloat();
            return SpeedPosition.of(position, reader.readFloat());
        }));
        TrackNode link = readItemLink(null, lanes);
        return new LaneSideInfo(offsetA, offsetB, offsetC, signal instanceof Junction ? (Junction) signal : null,
                active, speeds, link);
    }

    /**
     * The feedbacks along a lane or block (writeFeedbackPositions): count, then each feedback and
     * its position.
     */
    public FeedbackSet2 readFeedbackPositions() {
        return FeedbackSet2.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            Signal3 feedback = findItem(controller.getResources(), reader.readString());
            float position = reader.readFloat();
            return feedback != null ? TrackPosition.at(feedback, position) : null;
        }));
    }
    /**
     * A block (writeBlock), in the writer's order. The fields are set on the given block, or on a
     * new one (from the batch registry when there is one, else from the block registry).
     */
    public Locomotive4 readBlock(Locomotive4 block, String name, SharedRegistry<Locomotive4> blocks) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<BlockFlag> options = BitEnumSet.create(reader.readInt(), BlockFlag.class);
        Accessory device = readDeviceInterface();
        AddressChain chain = readAddressChain();
        Polarity polarity = reader.readEnum(Polarity.class);
        boolean active = reader.readBoolean();
        Capability type = reader.readEnum(Capability.class);
        BlockDirection direction = reader.readEnum(BlockDirection.class);
        app.model.Category gauge = reader.readEnum(app.model.Category.class);
        float length = reader.readFloat();
        float margin = reader.readFloat();
        float slope = reader.readFloat();
        Block relay = findItem(controller.getBuffer(), reader.readString());
        Booster booster = findItem(controller.getMonitor(), reader.readString());
        app.layout.model2.Accessory station = findItem(controller.getRoster(), reader.readString());
        Block crossing = findItem(controller.getBuffer(), reader.readString());
        float crossingPosition = reader.readFloat();
        FeedbackSet2 feedbacks = readFeedbackPositions();
        BlockSideInfo next = readBlockSideInfo(blocks);
        BlockSideInfo previous = readBlockSideInfo(blocks);
        float shuntDistance = reader.readFloat();

        Locomotive4 result = block != null ? block
                : blocks != null ? blocks.getOrCreate(name) : controller.getFilterSet().getTrainBlock(name, null);
        result.setProperty(BlockProperty.DESCRIPTION, description);
        result.setProperty(BlockProperty.ID, id);
        result.setProperty(BlockProperty.OPTIONS, options);
        result.setProperty(BlockProperty.INTERFACE, device);
        result.setProperty(BlockProperty.ADDRESS, chain);
        result.setProperty(BlockProperty.POLARITY, polarity);
        result.setProperty(BlockProperty.ACTIVE, active);
        result.setProperty(BlockProperty.TYPE, type);
        result.setProperty(BlockProperty.DIRECTION, direction);
        result.setProperty(BlockProperty.GAUGE, gauge);
        result.setProperty(BlockProperty.LENGTH, length);
        result.setProperty(BlockProperty.MARGIN, margin);
        result.setProperty(BlockProperty.SLOPE, slope);
        result.setProperty(BlockProperty.RELAY, relay instanceof SignalSource ? relay : null);
        result.setProperty(BlockProperty.BOOSTER, booster);
        result.setProperty(BlockProperty.STATION, station);
        result.setProperty(BlockProperty.CROSSING,
                crossing instanceof Junction2 ? CrossingLocation.of((Junction2) crossing, crossingPosition) : null);
        result.setProperty(BlockProperty.FEEDBACKS, feedbacks);
        result.setProperty(BlockProperty.NEXT_SIDE_INFO, next);
        result.setProperty(BlockProperty.PREV_SIDE_INFO, previous);
        result.setProperty(BlockProperty.SHUNT_DISTANCE, shuntDistance);
        return result;
    }

    /**
     * A block side (writeBlockSideInfo): its first signal, flag, first feedback and offset, stop
     * feedback and length, second feedback, the other three signals, allowed states, weight,
     * angle, platform, speeds and link tree.
     */
    private BlockSideInfo readBlockSideInfo(SharedRegistry<Locomotive4> blocks) {
        Junction upper = readSignal();
        boolean locked = reader.readBoolean();
        Signal3 first = findItem(controller.getResources(), reader.readString());
        float offset = reader.readFloat();
        Signal3 third = findItem(controller.getResources(), reader.readString());
        float length = reader.readFloat();
        Signal3 second = findItem(controller.getResources(), reader.readString());
        Junction lower = readSignal();
        Junction left = readSignal();
        Junction right = readSignal();
        BitEnumSet<BlockState> states = BitEnumSet.create(reader.readInt(), BlockState.class);
        float weight = reader.readFloat();
        float angle = reader.readFloat();
        Platform platform = readPlatform();
        BlockSpeeds speeds = readBlockSpeeds();
        TrackNode link = readItemLink(blocks, null);
        return new BlockSideInfo(first, second, third, locked, offset, length, upper, lower, left, right, weight,
                angle, platform, speeds, states, link);
    }

    /**
     * A signal by name (writeItem), or <code>null</code> when the accessory is none or no signal.
     */
    private Junction readSignal() {
        Block signal = findItem(controller.getBuffer(), reader.readString());
        return signal instanceof Junction ? (Junction) signal : null;
    }

    /**
     * A platform (writePlatform): tag 4, start, center, length and side; tag 0 for none.
     */
    private Platform readPlatform() {
        if (readByte() == 0) {
            return Platform.EMPTY;
        }
        float start = reader.readFloat();
        float center = reader.readFloat();
        float length = reader.readFloat();
        return Platform.of(start, length, center, reader.readTypeOf(Side.NONE));
    }

    /**
     * The speeds of a block side (writeBlockSpeeds): maximum, shunt, brake, restricted, expected stop.
     */
    private BlockSpeeds readBlockSpeeds() {
        float maximum = reader.readFloat();
        float shunt = reader.readFloat();
        float brake = reader.readFloat();
        float restricted = reader.readFloat();
        return BlockSpeeds.of(maximum, reader.readFloat(), restricted, brake, shunt);
    }
    /**
     * An accessory (writeAccessory), in the writer's order: the common fields, the type byte and
     * the tail of that type. The fields are set on the given accessory, or on a new one of that
     * type from the accessory registry when it is <code>null</code>. Accessories named in the
     * fields are looked up in the batch's cache when one is given, else in the registry.
     */
    public Block readAccessory(Block accessory, String name, AccessoryCache cache) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<DecoderOptions> options = BitEnumSet.create(reader.readInt(), DecoderOptions.class);
        Accessory device = readDeviceInterface();
        app.layout.model2.Address addresses = readAccessoryAddresses();
        SelectableProtocol protocol = reader.readTypeOf(SelectableProtocol.DEFAULT);
        AccessoryOutputType output = reader.readTypeOf(AccessoryOutputType.DEFAULT);
        Configuration2 configuration = readAddressedValues();
        int switchTime = reader.readInt();
        int stateDelay = reader.readInt();
        DeviceType type = reader.readTypeOf(DeviceType.UNKNOWN);

        RailEventListener accessories = controller.getBuffer();
        java.util.Map<DecoderProperty, Object> values = new java.util.EnumMap<>(DecoderProperty.class);
        ObjectType state = null;
        Block result = accessory;
        switch (type) {
        case ASPECT: {
            state = readAccessoryState();
            values.put(DecoderProperty.STATE_MAPPING, readStateOutputs());
            if (result == null) {
                result = accessories.addCrossing(name, description, stateAs(AccessoryState2.class, state));
            }
            break;
        }
        case TURNOUT: {
            SectionOptions turnoutType = reader.readEnum(SectionOptions.class);
            values.put(DecoderProperty.TURNOUT_TYPE, turnoutType);
            values.put(DecoderProperty.LENGTHS, readStateDurations());
            values.put(DecoderProperty.SPEEDS, readStateValues());
            state = readAccessoryState();
            values.put(DecoderProperty.STATE_MAPPING, readStateOutputs());
            values.put(DecoderProperty.STATE_FEEDBACKS, readSideStates());
            values.put(DecoderProperty.OCCUPANCY_FEEDBACKS, FeedbackSet.of(ImmutableList.generateNonNull(
                    reader.readVarInt(), i -> findItem(controller.getResources(), reader.readString()))));
            values.put(DecoderProperty.RELAY_MAPPINGS, readStateDependencies(cache));
            if (result == null) {
                result = accessories.addSection(name, description, stateAs(SectionSpec.class, state), turnoutType);
            }
            break;
        }
        case SIGNAL: {
            SignalType signalType = reader.readEnum(SignalType.class);
            values.put(DecoderProperty.SIGNAL_TYPE, signalType);
            state = readAccessoryState();
            values.put(DecoderProperty.STATE_MAPPING, readStateOutputs());
            values.put(DecoderProperty.END_STATE_FEEDBACK, findItem(controller.getResources(), reader.readString()));
            ContentState content = readAspectMapping();
            values.put(DecoderProperty.SIGNAL_DISPLAY_CONFIG, DisplayMode.of(content,
                    accessoryAs(ItemMarker.class, cache), accessoryAs(ItemMarker.class, cache)));
            values.put(DecoderProperty.SIGNAL_DISPLAY, readAspectMapping());
            values.put(DecoderProperty.RELAY_MAPPINGS, readStateDependencies(cache));
            if (result == null) {
                result = accessories.addSwitch(name, description, stateAs(RouteSegment.class, state), signalType);
            }
            break;
        }
        case DECOUPLER: {
            ImpulseType decouplerType = reader.readEnum(ImpulseType.class);
            values.put(DecoderProperty.DECOUPLER_TYPE, decouplerType);
            values.put(DecoderProperty.STATE_MAPPING, readStateOutputs());
            if (result == null) {
                result = accessories.addPoint(name, description, decouplerType);
            }
            break;
        }
        case RELAY: {
            RelayType relayType = reader.readEnum(RelayType.class);
            values.put(DecoderProperty.RELAY_TYPE, relayType);
            state = readAccessoryState();
            values.put(DecoderProperty.STATE_MAPPING, readStateOutputs());
            if (result == null) {
                result = accessories.addRelay(name, description, stateAs(AccessoryState.class, state), relayType);
            }
            break;
        }
        case LIGHT: {
            LightType lightType = reader.readEnum(LightType.class);
            values.put(DecoderProperty.LIGHT_TYPE, lightType);
            values.put(DecoderProperty.LIGHT_COLOR, reader.readEnum(LightColor.class));
            state = readAccessoryState();
            values.put(DecoderProperty.CONNECTED_STATE, reader.readTypeOf(AccessoryState3.NONE));
            if (result == null) {
                result = accessories.addSignal(name, description, stateAs(LightState.class, state), lightType);
            }
            break;
        }
        case SOUND: {
            SoundType soundType = reader.readEnum(SoundType.class);
            values.put(DecoderProperty.SOUND_TYPE, soundType);
            values.put(DecoderProperty.STATE_MAPPING, readStateOutputs());
            values.put(DecoderProperty.VOLUME, reader.readFloat());
            values.put(DecoderProperty.BALANCE, reader.readFloat());
            values.put(DecoderProperty.DURATION, reader.readFloat());
            values.put(DecoderProperty.PATH, readPathName());
            values.put(DecoderProperty.SOUND_LEVELS, readSoundSample());
            values.put(DecoderProperty.SOUND_DEVICE, reader.readString());
            if (result == null) {
                result = accessories.addTrack(name, description, soundType);
            }
            break;
        }
        case CROSSING: {
            CrossingType crossingType = reader.readEnum(CrossingType.class);
            values.put(DecoderProperty.CROSSING_TYPE, crossingType);
            values.put(DecoderProperty.LENGTHS, readStateDurations());
            state = readAccessoryState();
            values.put(DecoderProperty.STATE_MAPPING, readStateOutputs());
            values.put(DecoderProperty.STATE_FEEDBACKS, readSideStates());
            values.put(DecoderProperty.RESERVATION_LIMIT, reader.readVarInt());
            if (result == null) {
                result = accessories.addBlock(name, description, stateAs(CrossingState.class, state), crossingType);
            }
            break;
        }
        case TURNTABLE: {
            DecoderType2 decoder = reader.readEnum(DecoderType2.class);
            values.put(DecoderProperty.TURNTABLE_DECODER, decoder);
            state = readAccessoryState();
            int capacity = reader.readVarInt();
            values.put(DecoderProperty.TURNTABLE_CONNECTIONS, CellRing.create(capacity, ImmutableList.generateNonNull(
                    reader.readVarInt(), i -> {
                        int step = reader.readVarInt();
                        TurntableDirection direction = reader.readTypeOf(TurntableDirection.NONE);
                        return Connection.of(step, direction, findItem(controller.getResources(), reader.readString()));
                    })));
            values.put(DecoderProperty.STEP_DELAY, reader.readInt());
            values.put(DecoderProperty.END_STATE_FEEDBACK, findItem(controller.getResources(), reader.readString()));
            if (result == null) {
                result = accessories.addRoute(name, description, stateAs(TurntablePosition.class, state), decoder);
            }
            break;
        }
        case TRANSFER_TABLE: {
            DecoderVendor decoder = reader.readEnum(DecoderVendor.class);
            values.put(DecoderProperty.TRANSFER_TABLE_DECODER, decoder);
            state = readAccessoryState();
            values.put(DecoderProperty.CONNECTED_STATE, reader.readTypeOf(AccessoryState3.NONE));
            int capacity = reader.readVarInt();
            values.put(DecoderProperty.TRANSFER_TABLE_CONNECTIONS, ConnectionSet2.of(capacity,
                    ImmutableList.generateNonNull(reader.readVarInt(), i -> {
                        int step = reader.readVarInt();
                        TrackSide side = reader.readTypeOf(TrackSide.NONE);
                        return SideConnection.create(step, side, findItem(controller.getResources(), reader.readString()));
                    })));
            values.put(DecoderProperty.STEP_DELAY, reader.readInt());
            values.put(DecoderProperty.END_STATE_FEEDBACK, findItem(controller.getResources(), reader.readString()));
            if (result == null) {
                result = accessories.addCoupling(name, description, stateAs(TransferTable.class, state), decoder);
            }
            break;
        }
        case SHIFT_TABLE: {
            DecoderType decoder = reader.readEnum(DecoderType.class);
            values.put(DecoderProperty.SHIFT_TABLE_DECODER, decoder);
            state = readAccessoryState();
            int capacity = reader.readVarInt();
            values.put(DecoderProperty.SHIFT_TABLE_CONNECTIONS, ConnectionSet.of(capacity,
                    ImmutableList.generateNonNull(reader.readVarInt(), i -> {
                        int step = reader.readVarInt();
                        return StopAssignment.of(step, findItem(controller.getResources(), reader.readString()));
                    })));
            values.put(DecoderProperty.STEP_DELAY, reader.readInt());
            values.put(DecoderProperty.END_STATE_FEEDBACK, findItem(controller.getResources(), reader.readString()));
            if (result == null) {
                result = accessories.addButton(name, description, stateAs(ShiftTableState.class, state), decoder);
            }
            break;
        }
        default:
            // The writer sends only the common fields for an unknown type.
            LOG.warning("Unknown accessory type " + type + " of " + name);
            break;
        }
        if (result == null) {
            return null;
        }
        result.setProperty(DecoderProperty.DESCRIPTION, description);
        result.setProperty(DecoderProperty.ID, id);
        result.setProperty(DecoderProperty.OPTIONS, options);
        result.setProperty(DecoderProperty.INTERFACE, device);
        result.setProperty(DecoderProperty.ADDRESS, addresses);
        result.setProperty(DecoderProperty.PROTOCOL, protocol);
        result.setProperty(DecoderProperty.OUTPUT_DEVICE, output);
        result.setProperty(DecoderProperty.CONFIGURATION, configuration);
        result.setProperty(DecoderProperty.SWITCH_TIME, switchTime);
        result.setProperty(DecoderProperty.STATE_DELAY, stateDelay);
        for (java.util.Map.Entry<DecoderProperty, Object> value : values.entrySet()) {
            result.setProperty(value.getKey(), value.getValue());
        }
        if (state != null) {
            // The writer sends the current state of the accessory.
            result.changeCurrentState(state);
        }
        return result;
    }

    /**
     * An accessory without a name (writeBlockRef): its first address and side, its output type and
     * its interface. The accessory at that address of the interface is taken, else a new one is
     * created for it.
     */
    public Block readUnnamedAccessory(RailEventListener accessories) {
        int number = reader.readVarInt();
        AccessoryState3 side = reader.readTypeOf(AccessoryState3.NONE);
        AccessoryOutputType output = reader.readTypeOf(AccessoryOutputType.DEFAULT);
        Accessory device = readDeviceInterface();
        AccessoryManager2 group = accessories.getLink(device);
        if (group != null) {
            for (RouteList node = group.getElement(number, side); node != null; node = node.getNext()) {
                Block item = node.getItem();
                if (item != null && item.getStateObject() == output) {
                    return item;
                }
            }
        }
        return accessories.createElement(Address4.of(number, side), output, device);
    }

    /**
     * The addresses of an accessory (writeAccessoryAddresses): number and side of each, up to a
     * (0, NONE) pair.
     */
    private app.layout.model2.Address readAccessoryAddresses() {
        List<Address4> addresses = new ArrayList<>();
        for (;;) {
            int number = reader.readVarInt();
            AccessoryState3 side = reader.readTypeOf(AccessoryState3.NONE);
            if (number == 0 && side == AccessoryState3.NONE) {
                return addresses.isEmpty() ? null : app.layout.model2.Address.fromList(addresses);
            }
            addresses.add(Address4.of(number, side));
        }
    }

    /**
     * The outputs of the states (writeStateOutputs): the device type, count, then each state's
     * source, sign, name and its count of output numbers.
     */
    private StateMapping readStateOutputs() {
        DeviceType type = reader.readTypeOf(DeviceType.UNKNOWN);
        return StateMapping.of(type, ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            ObjectType source = readAccessoryState();
            boolean positive = reader.readBoolean();
            String name = reader.readString();
            ImmutableList<RouteOutput> outputs = ImmutableList.generateNonNull(reader.readVarInt(),
                    j -> RouteOutput.of(reader.readVarInt()));
            return new RouteOutputSet(source, positive, name != null ? name : "", outputs);
        }));
    }

    /**
     * The switching lengths (writeStateDurations): the default, then state and length of each.
     */
    private LengthModel readStateDurations() {
        float defaultLength = reader.readFloat();
        return LengthModel.of(defaultLength, ImmutableList.generateNonNull(reader.readVarInt(),
                i -> new StateLength(readAccessoryState(), reader.readFloat())));
    }

    /**
     * The speeds by state (writeStateValues): state and speed restriction of each.
     */
    private SpeedLimits readStateValues() {
        return SpeedLimits.of(ImmutableList.generateNonNull(reader.readVarInt(),
                i -> new StateSpeed(readAccessoryState(), reader.readTypeOf(SpeedRestriction.S1))));
    }

    /**
     * The state feedbacks (writeSideStates): feedback name and enabled flag of each.
     */
    private ElementSet readSideStates() {
        return ElementSet.of(ImmutableList.generateNonNull(reader.readVarInt(),
                i -> SideState.of(findItem(controller.getResources(), reader.readString()), reader.readBoolean())));
    }

    /**
     * The relay mappings (writeStateDependencies): per state, the relays and their states.
     */
    private ItemMappings readStateDependencies(AccessoryCache cache) {
        return ItemMappings.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            ObjectType state = readAccessoryState();
            return InterlockingState.of(state, ImmutableList.generateNonNull(reader.readVarInt(), j -> {
                SignalSource relay = accessoryAs(SignalSource.class, cache);
                ObjectType relayState = readStateName(AccessoryState.class);
                return relay != null ? new ConfigBinding(relay, (AccessoryState) relayState) : null;
            }));
        }));
    }

    /**
     * A signal display (writeAspectMapping): the current and the expected display.
     */
    private ContentState readAspectMapping() {
        EventBus current = reader.readEnum(EventBus.class);
        return ContentState.of(current, reader.readEnum(EventBus.class));
    }

    /**
     * A path and file name (writePathName): the folder, then the name.
     */
    private PathName readPathName() {
        FilePath folder = readFile();
        return PathName.ofFolderAndName(folder, reader.readString());
    }

    /**
     * The levels of a sound (writeSoundSample): a presence flag, the audio info and the envelopes.
     */
    private SoundSample readSoundSample() {
        if (!reader.readBoolean()) {
            return null;
        }
        int channels = reader.readVarInt();
        int bitDepth = reader.readVarInt();
        float duration = reader.readFloat();
        AudioInfo info = new AudioInfo(channels, bitDepth, reader.readFloat(), duration);
        return new SoundSample(info, ImmutableList.generateNonNull(reader.readVarInt(),
                i -> Envelope.create(reader.readVarInt(), reader.readBytes())));
    }

    /**
     * An accessory by name (writeItem), from the batch's cache when given, else from the
     * registry; <code>null</code> when none or not of the given type.
     */
    private <T> T accessoryAs(Class<T> type, AccessoryCache cache) {
        String name = reader.readString();
        Block item = cache != null && name != null ? cache.find(name) : findItem(controller.getBuffer(), name);
        return type.isInstance(item) ? type.cast(item) : null;
    }

    /**
     * The state as the given state class, or that class's first state when it is another.
     */
    private static <S extends ObjectType> S stateAs(Class<S> type, ObjectType state) {
        if (type.isInstance(state)) {
            return type.cast(state);
        }
        S[] states = type.getEnumConstants();
        return states != null && states.length > 0 ? states[0] : null;
    }
    /**
     * An interface (writeInterfaceItem), in the writer's order. The fields are set on the given
     * interface, or on a new one from the interface registry when it is <code>null</code>.
     */
    public Accessory readInterface(Accessory device, String name) throws IOException {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<InterfaceFlags> options = BitEnumSet.create(reader.readInt(), InterfaceFlags.class);
        boolean active = reader.readBoolean();
        CommandStation type = reader.readEnum(CommandStation.class);
        BitEnumSet<ControlType> controlTypes = BitEnumSet.create(reader.readInt(), ControlType.class);
        SelectableProtocol protocol = reader.readTypeOf(SelectableProtocol.DEFAULT);
        int switchTime = reader.readVarInt();
        int on = reader.readInt();
        Delay feedbackDelay = Delay.of(on, reader.readInt());
        NodeList nodes = NodeList.create(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            ObjectType2 status = reader.readTypeOf(ObjectType2.UNKNOWN);
            Address3 key = readAddress3();
            int rank = reader.readVarInt();
            String nodeName = reader.readString();
            return new RouteEntry(status, key, rank, nodeName, reader.readString());
        }));
        Zone deviceData = readMeterConfiguration();
        ImageFile image = readImage();
        int timeout = reader.readInt();
        Target connection = readDescriptor();
        Specifics specifics = Specifics.fromList(ImmutableList.generateNonNull(reader.readVarInt(),
                i -> readSetting()));
        DeviceList devices = DeviceList.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            SpeedSystem deviceType = reader.readTypeOf(SpeedSystem.NONE);
            String deviceName = reader.readString();
            return new DeviceAddress(deviceType, reader.readInt(), deviceName);
        }));

        Accessory result = device != null ? device
                : controller.getQueue().createAccessory(name, description, type, active);
        result.setProperty(AccessoryProperty.DESCRIPTION, description);
        result.setProperty(AccessoryProperty.ID, id);
        result.setProperty(AccessoryProperty.OPTIONS, options);
        result.setProperty(AccessoryProperty.ACTIVE, active);
        result.setProperty(AccessoryProperty.TYPE, type);
        result.setProperty(AccessoryProperty.CONTROL_TYPES, controlTypes);
        result.setProperty(AccessoryProperty.ACCESSORY_PROTOCOL, protocol);
        result.setProperty(AccessoryProperty.SWITCH_TIME, switchTime);
        result.setProperty(AccessoryProperty.FEEDBACK_DELAY, feedbackDelay);
        result.setProperty(AccessoryProperty.NODES, nodes);
        result.setProperty(AccessoryProperty.DEVICE_DATA, deviceData);
        result.setProperty(AccessoryProperty.IMAGE, image);
        result.setProperty(AccessoryProperty.TIMEOUT, timeout);
        result.setProperty(AccessoryProperty.CONNECTION, connection);
        result.setProperty(AccessoryProperty.SPECIFICS, specifics);
        result.setProperty(AccessoryProperty.MEASUREMENT_DEVICES, devices);
        return result;
    }

    /**
     * The meters of an interface (writeMeterConfiguration): the name, then each meter's device,
     * its attributes (name and tagged value) and its channels.
     */
    private Zone readMeterConfiguration() {
        String name = reader.readString();
        return Zone.createWithAccessories(name, ImmutableList.generateNonNull(reader.readVarInt(), i -> {
            Address3 meter = readAddress3();
            java.util.Map<String, Object> attributes = new java.util.LinkedHashMap<>();
            for (int j = reader.readVarInt(); j > 0; j--) {
                String attribute = reader.readString();
                attributes.put(attribute, readAttributeValue());
            }
            return app.layout.model.Accessory.createWithChannels(meter, attributes,
                    ImmutableList.generateNonNull(reader.readVarInt(), j -> readChannel()));
        }));
    }

    /**
     * A tagged attribute value (writeAttributeValue): 10 a string, 20 a byte array, 1 to 6 a
     * Byte, Short, Integer, Long, Float or Double, 0 none.
     */
    private Object readAttributeValue() {
        switch (readByte()) {
        case 1:
            return reader.readSignedByte();
        case 2:
            return reader.readShort();
        case 3:
            return reader.readInt();
        case 4:
            return reader.readLong();
        case 5:
            return reader.readFloat();
        case 6:
            return reader.readDouble();
        case 10:
            return reader.readString();
        case 20:
            return reader.readBytes();
        default:
            return null;
        }
    }

    /**
     * A channel of a meter (writeChannel).
     */
    private Channel readChannel() {
        int address = reader.readVarInt();
        MeasurementType2 type = reader.readTypeOf(MeasurementType2.NONE);
        String name = reader.readString();
        String unit = reader.readString();
        int exponent = reader.readVarInt();
        float minimum = reader.readFloat();
        float maximum = reader.readFloat();
        float reference = reader.readFloat();
        float[] values = new float[reader.readVarInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = reader.readFloat();
        }
        Color2[] colors = new Color2[reader.readVarInt()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color2.fromRaw(reader.readInt());
        }
        return new Channel(address, type, name, unit, exponent, minimum, maximum, reference, values, colors);
    }

    /**
     * The connection of an interface (writeDescriptor): the connection type, then the serial
     * port settings, the network host and ports, or the file name; <code>null</code> for none.
     */
    private Target readDescriptor() {
        ConnectionType type = reader.readTypeOf(ConnectionType.NONE);
        if (type.isSerial()) {
            String port = reader.readString();
            BaudRate baudRate = reader.readTypeOf(BaudRate.values()[0]);
            DataBits dataBits = DataBits.values()[0].fromValue(reader.readInt());
            Parity parity = reader.readTypeOf(Parity.values()[0]);
            StopBits stopBits = reader.readTypeOf(StopBits.values()[0]);
            FlowControl flowControl = reader.readTypeOf(FlowControl.values()[0]);
            PortType portType = reader.readTypeOf(PortType.values()[0]);
            return PortSettings.of(port, portType, baudRate, dataBits, stopBits, parity, flowControl);
        }
        if (type.isNetwork()) {
            String host = reader.readString();
            int port = reader.readShort() & 0xFFFF;
            int flags = reader.readShort() & 0xFFFF;
            return DatagramTarget.of(host, port, flags, reader.readString());
        }
        if (type.isFile()) {
            return FileTarget.of(reader.readString());
        }
        return null;
    }

    /**
     * A setting (writeTypedValue): name and value type, then the value for the four types that
     * carry one.
     */
    private Setting readSetting() {
        String name = reader.readString();
        ValueType type = reader.readTypeOf(ValueType.VOID);
        switch (type) {
        case BOOL:
            return Setting.ofBoolean(name, reader.readBoolean());
        case INTEGER:
            return Setting.ofInt(name, reader.readInt());
        case FLOAT:
            return Setting.ofFloat(name, reader.readFloat());
        case STRING:
            return Setting.ofString(name, reader.readString());
        default:
            LOG.warning("Setting " + name + " of type " + type + " carries no value");
            return null;
        }
    }
    /**
     * A train route (writeTrainRoute), in the writer's order. The fields are set on the given
     * route, or on a new one from the train-route registry when it is <code>null</code>.
     */
    public Locomotive readTrainRoute(Locomotive route, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<OptionType> options = BitEnumSet.create(reader.readInt(), OptionType.class);
        boolean active = reader.readBoolean();
        RouteType type = reader.readEnum(RouteType.class);
        int repeatCount = reader.readVarInt();
        int reservationCount = reader.readVarInt();
        int reservedStartCount = reader.readVarInt();
        RouteDirectionChange directionChange = reader.readEnum(RouteDirectionChange.class);
        TrainRoute2 stops = TrainRoute2.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> readRouteStop()));

        Locomotive result = route != null ? route : controller.getTimetable().create(name, description, active);
        result.setProperty(PropertyKey2.DESCRIPTION, description);
        result.setProperty(PropertyKey2.ID, id);
        result.setProperty(PropertyKey2.OPTIONS, options);
        result.setProperty(PropertyKey2.ACTIVE, active);
        result.setProperty(PropertyKey2.TYPE, type);
        result.setProperty(PropertyKey2.REPEAT_COUNT, repeatCount);
        result.setProperty(PropertyKey2.RESERVATION_COUNT, reservationCount);
        result.setProperty(PropertyKey2.RESERVED_START_COUNT, reservedStartCount);
        result.setProperty(PropertyKey2.DIRECTION_CHANGE, directionChange);
        result.setProperty(PropertyKey2.ITEMS, stops);
        return result;
    }

    /**
     * A stop of a train route (writeRouteStop): the target (tag 0 a block side, 1 block sides,
     * 2 a station), then marker, order, lock types, waiting chance and the entry, departure and
     * waiting actions.
     */
    private RouteItem readRouteStop() {
        app.pathing.PathSet target;
        switch (readByte()) {
        case 0:
            target = new SingleBlockSet(readBlockSide());
            break;
        case 1:
            target = BlockSet.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> readBlockSide()));
            break;
        case 2: {
            app.layout.model2.Accessory station = findItem(controller.getRoster(), reader.readString());
            target = station != null ? new StationPath(station) : BlockSet.EMPTY;
            break;
        }
        default:
            target = BlockSet.EMPTY;
            break;
        }
        RouteMarker marker = reader.readEnum(RouteMarker.class);
        SelectionMode order = reader.readEnum(SelectionMode.class);
        BitEnumSet<RouteLockType> lockTypes = BitEnumSet.create(reader.readInt(), RouteLockType.class);
        WaitingChance chance = readWaitingChance();
        ActionItemList entry = readActions();
        ActionItemList departure = readActions();
        ActionItemList waiting = readActions();
        return RouteItem.createChecked(target, marker, order, lockTypes, chance,
                TrainTimes.of(entry, waiting, departure));
    }

    /**
     * A block side (writeBlockSide): the block by name and the side; <code>null</code> without
     * the block.
     */
    private TrackConnection readBlockSide() {
        Locomotive4 block = findItem(controller.getFilterSet(), reader.readString());
        TrackSide side = reader.readTypeOf(TrackSide.NONE);
        return block != null ? TrackConnection.of(block, side) : null;
    }

    /**
     * An event action (writeActionItem), in the writer's order. The fields are set on the given
     * action, or on a new one from the action registry when it is <code>null</code>.
     */
    public TrainSection readAction(TrainSection action, String name) {
        // The item's name comes first; it is the id the caller has read already.
        reader.readString();
        String description = reader.readString();
        Address3 id = readAddress3();
        BitEnumSet<ActionType2> options = BitEnumSet.create(reader.readInt(), ActionType2.class);
        boolean active = reader.readBoolean();
        ActionSource condition = readCondition();
        ActionItemList items = readActions();

        TrainSection result = action != null ? action : controller.getRecorder().createItem(name, description, active);
        result.setProperty(TrainSectionProperty.DESCRIPTION, description);
        result.setProperty(TrainSectionProperty.ID, id);
        result.setProperty(TrainSectionProperty.OPTIONS, options);
        result.setProperty(TrainSectionProperty.ACTIVE, active);
        result.setProperty(TrainSectionProperty.CONDITION, condition);
        result.setProperty(TrainSectionProperty.ITEMS, items);
        return result;
    }

    /**
     * A list of actions (writeActions): count, then each action.
     */
    public ActionItemList readActions() {
        return ActionItemList.of(ImmutableList.generateNonNull(reader.readVarInt(), i -> readActionStep()));
    }

    /**
     * One action (writeAction): its delay and type, then the fields of that type. Returns
     * <code>null</code> for a type that carries no fields, or when its item is not known here.
     */
    private IdentifiedElement readActionStep() {
        int delay = reader.readInt();
        ActionType type = reader.readTypeOf(ActionType.values()[0]);
        switch (type) {
        case ACCESSORY_CHANGE: {
            Block accessory = findItem(controller.getBuffer(), reader.readString());
            return accessory != null ? new AccessoryChangeEvent(accessory, delay) : null;
        }
        case ASPECT_STATE:
        case TURNOUT_STATE:
        case SIGNAL_STATE:
        case DECOUPLER_STATE:
        case RELAY_STATE:
        case SOUND_STATE:
        case CROSSING_STATE: {
            Block accessory = findItem(controller.getBuffer(), reader.readString());
            ObjectType state = readAccessoryState();
            return accessory != null ? new TypedElement(accessory, state, delay) : null;
        }
        case LIGHT_STATE: {
            Block accessory = findItem(controller.getBuffer(), reader.readString());
            ObjectType state = readAccessoryState();
            // A plain state action carries 0.0, a light action with a duration its seconds.
            float seconds = reader.readFloat();
            if (accessory == null) {
                return null;
            }
            return seconds != 0.0F && accessory instanceof app.layout.model2.Signal && state instanceof LightState
                    ? new LightItem((app.layout.model2.Signal) accessory, new RouteDistance((LightState) state, seconds), delay)
                    : new TypedElement(accessory, state, delay);
        }
        case TRACK_ROUTE_STATE: {
            TrainController route = findItem(controller.getIndex(), reader.readString());
            TrackRouteState state = reader.readTypeOf(TrackRouteState.values()[0]);
            return route != null ? new TrackRouteState2(route, state, delay) : null;
        }
        case LOCOMOTIVE_FUNCTION: {
            Train locomotive = findItem(controller.getRegistry(), reader.readString());
            return new LocomotiveFunction(locomotive, readFunctionCommand(), delay);
        }
        case WAGON_FUNCTION: {
            RouteLink wagon = findItem(controller.getSettings(), reader.readString());
            return new WagonFunctionState(wagon, readFunctionCommand(), delay);
        }
        case CAR_FUNCTION: {
            TrackPiece2 car = findItem(controller.getStatus(), reader.readString());
            return new CarFunction(car, readFunctionCommand(), delay);
        }
        case TRAIN_FUNCTION: {
            RollingStock train = findItem(controller.getLayout(), reader.readString());
            return new TrainFunction(train, readFunctionCommand(), delay);
        }
        case LOCOMOTIVE_SHUNT: {
            Train locomotive = findItem(controller.getRegistry(), reader.readString());
            return new LocomotiveItem(locomotive, readShuntSpeed(), delay);
        }
        case WAGON_SHUNT: {
            RouteLink wagon = findItem(controller.getSettings(), reader.readString());
            return new ShuntRoute(wagon, readShuntSpeed(), delay);
        }
        case CAR_SHUNT: {
            TrackPiece2 car = findItem(controller.getStatus(), reader.readString());
            return new CarShuntElement(car, readShuntSpeed(), delay);
        }
        case TRAIN_SHUNT: {
            RollingStock train = findItem(controller.getLayout(), reader.readString());
            return new TrainShunt(train, readShuntSpeed(), delay);
        }
        case TRAIN_ROUTE: {
            RollingStock train = findItem(controller.getLayout(), reader.readString());
            Locomotive route = findItem(controller.getTimetable(), reader.readString());
            TrainType trainType = findItem(controller.getHistory(), reader.readString());
            RoutePhase phase = reader.readTypeOf(RoutePhase.values()[0]);
            return new TrainRoute(train, trainType, route, phase, delay);
        }
        case CAR_ROUTE: {
            TrackPiece2 car = findItem(controller.getStatus(), reader.readString());
            Locomotive2 route = findItem(controller.getCache(), reader.readString());
            RoutePhase phase = reader.readTypeOf(RoutePhase.values()[0]);
            return new CarRoute(car, route, phase, delay);
        }
        case TRAIN_PERMISSION: {
            RollingStock train = findItem(controller.getLayout(), reader.readString());
            Locomotive4 block = findItem(controller.getFilterSet(), reader.readString());
            Permission permission = reader.readTypeOf(Permission.values()[0]);
            return new TrainPermissionEvent(train, block, permission, delay);
        }
        case CAR_PERMISSION: {
            TrackPiece2 car = findItem(controller.getStatus(), reader.readString());
            RailDevice lane = findItem(controller.getTracker(), reader.readString());
            Permission permission = reader.readTypeOf(Permission.values()[0]);
            return new CarPermission(car, lane, permission, delay);
        }
        case BLOCK_ROUTE_TRAIN:
        case BLOCK_SHUNT_TRAIN: {
            RollingStock train = findItem(controller.getLayout(), reader.readString());
            Locomotive4 block = findItem(controller.getFilterSet(), reader.readString());
            TrackSide side = reader.readTypeOf(TrackSide.NONE);
            VehicleControl control = readControlType();
            return type == ActionType.BLOCK_ROUTE_TRAIN ? new TrainBlockRoute(train, block, side, control, delay)
                    : new ShuntTrainRoute(train, block, side, control, delay);
        }
        case LANE_SPEED: {
            RailDevice lane = findItem(controller.getTracker(), reader.readString());
            return new LaneSpeedState(lane, Speed.of(reader.readFloat()), delay);
        }
        case BLOCK_ACTUAL_TRAIN:
            return new BlockActualElement(findItem(controller.getFilterSet(), reader.readString()), delay);
        case LANE_ACTUAL_CAR:
            return new LaneActualElement(findItem(controller.getTracker(), reader.readString()), delay);
        case BLOCK_ACTIVE: {
            Locomotive4 block = findItem(controller.getFilterSet(), reader.readString());
            return new BlockActiveElement(block, RelayState.fromBoolean(reader.readBoolean()), delay);
        }
        case LANE_ACTIVE: {
            RailDevice lane = findItem(controller.getTracker(), reader.readString());
            return new LaneActiveElement(lane, RelayState.fromBoolean(reader.readBoolean()), delay);
        }
        case STATION_STATE: {
            app.layout.model2.Accessory station = findItem(controller.getRoster(), reader.readString());
            StationState state = reader.readTypeOf(StationState.UNKNOWN);
            return station != null ? new StationStateKey(station, state, delay) : null;
        }
        case INTERSECTION_STATE: {
            Turnout intersection = findItem(controller.getModel(), reader.readString());
            IntersectionState state = reader.readTypeOf(IntersectionState.values()[0]);
            return intersection != null ? new IntersectionEvent(intersection, state, delay) : null;
        }
        case TIME:
            return new TimeEvent(controller.getSchedule().getClock(), Address2.of(reader.readInt()), delay);
        case SYSTEM: {
            ControlAction command = reader.readTypeOf(ControlAction.values()[0]);
            return new SystemAction(controller, command, delay);
        }
        case COMMAND_LINE:
            return new CommandLineItem(reader.readString(), delay);
        default:
            LOG.warning("Action of type " + type + " carries no fields");
            return null;
        }
    }

    /**
     * The function step of a function action (writeFunctionCommand): function name, state and
     * index.
     */
    private TrackStep readFunctionCommand() {
        Platform2 function = FunctionCatalog.getLocomotiveCatalog().findOrNone(reader.readString());
        FunctionState state = reader.readTypeOf(FunctionState.values()[0]);
        return TrackStep.ofIndexed(function, state, reader.readInt());
    }

    /**
     * The speed of a shunt action (writeSpeed): its kind and speed.
     */
    private SpeedLimit2 readShuntSpeed() {
        TrainCommand kind = reader.readTypeOf(TrainCommand.NONE);
        return SpeedLimit2.of(kind, reader.readFloat());
    }

    /**
     * A condition (writeCondition): its type, then the fields of that type; operators hold their
     * operands. Returns <code>null</code> for none.
     */
    public ActionSource readCondition() {
        ComponentType type = reader.readTypeOf(ComponentType.NONE);
        switch (type) {
        case OPERATOR: {
            LogicalOperator operator = reader.readTypeOf(LogicalOperator.OR);
            return CompositeCondition.of(operator,
                    ImmutableList.generateNonNull(reader.readVarInt(), i -> readCondition()));
        }
        case TIME: {
            DayMask days = DayMask.ofBits(reader.readVarInt());
            int hour = reader.readVarInt();
            int minute = reader.readVarInt();
            return new TimeCondition(controller.getSchedule().getClock(), Timestamp.of(days, hour, minute));
        }
        case FEEDBACK: {
            Signal3 feedback = findItem(controller.getResources(), reader.readString());
            FeedbackMode2 mode = reader.readTypeOf(FeedbackMode2.OFF);
            return new FeedbackAction(feedback, ChangeType.of(mode, readByte()));
        }
        case ASPECT:
        case TURNOUT:
        case SIGNAL:
        case DECOUPLER:
        case RELAY:
        case LIGHT:
        case SOUND:
        case CROSSING: {
            Block accessory = findItem(controller.getBuffer(), reader.readString());
            return new AccessoryState5(accessory, readAccessoryState());
        }
        case BOOSTER: {
            Booster booster = findItem(controller.getMonitor(), reader.readString());
            return new BoosterElement(booster, reader.readTypeOf(BoosterState.UNKNOWN));
        }
        case BLOCK: {
            Locomotive4 block = findItem(controller.getFilterSet(), reader.readString());
            TrainType trainType = findItem(controller.getHistory(), reader.readString());
            RollingStock train = findItem(controller.getLayout(), reader.readString());
            GroupState state = reader.readTypeOf(GroupState.values()[0]);
            TrackSide side = reader.readTypeOf(TrackSide.NONE);
            return new TrainBlockController(train, trainType, block, side, state);
        }
        case LANE: {
            RailDevice lane = findItem(controller.getTracker(), reader.readString());
            CarType carType = reader.readEnum(CarType.class);
            TrackPiece2 car = findItem(controller.getStatus(), reader.readString());
            GroupState state = reader.readTypeOf(GroupState.values()[0]);
            TrackSide side = reader.readTypeOf(TrackSide.NONE);
            return new CarLaneState(car, carType, lane, side, state);
        }
        case CAR_FUEL: {
            TrackPiece2 car = findItem(controller.getStatus(), reader.readString());
            CarType carType = reader.readEnum(CarType.class);
            return new CarFuelTracker(controller.getStatus(), car, carType, new Percentage(readByte()));
        }
        default:
            return null;
        }
    }
}
