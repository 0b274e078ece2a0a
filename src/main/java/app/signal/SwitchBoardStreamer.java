/*
 * Turns layout, vehicle, file, clock and port events into binary packets and hands each finished
 * packet to a ResponseHandler. Every packet goes through one shared ProtocolWriter. A method takes
 * the writer's monitor, resets it, sets a category and event type, writes its fields in a fixed
 * order, then builds and sends the packet before releasing the lock, so the sink's handle runs
 * while that monitor is held. Composite senders such as sendSettings, sendConfig, sendProjectAll
 * and onSessionReady call the single-packet methods in sequence and lock once per packet, not for
 * the whole sequence. onSessionReady streams a full snapshot for a new session and sets the flag
 * that isReady reports.
 */
package app.signal;

import app.cache.ImageCodec;
import app.net.BuildInfo;
import app.net.InterfaceDescriptor;
import app.io.FileEntry;
import app.io.FilePath;
import app.io.PathName;
import app.io.PathSet;
import app.board.item.Board;
import app.board.item.Model;
import app.layout.model2.TrainSequence;
import app.layout.model2.CurrentValue;
import app.layout.model2.Address3;
import app.layout.model2.Block;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteLink;
import app.layout.model2.Train;
import app.layout.model2.AddressOptions;
import app.layout.model2.BlockReservation;
import app.layout.model2.Booster;
import app.layout.model2.CvValue;
import app.layout.model2.DeviceAddress;
import app.layout.model2.Direction;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.EnumType;
import app.layout.model2.FunctionSet;
import app.layout.model2.ImageFile;
import app.layout.model2.LaneReservation;
import app.layout.model2.Measurable;
import app.layout.model2.ObjectType;
import app.layout.model2.Odometer;
import app.layout.model2.PowerReading;
import app.layout.model2.ProjectStore;
import app.layout.model2.RailDevice;
import app.layout.model2.Register;
import app.layout.model2.RollingStockType;
import app.layout.model2.RouteSettings;
import app.layout.model2.PropertyStore;
import app.layout.model2.RouteSlot;
import app.layout.model2.RouteView;
import app.layout.model2.Defaults;
import app.layout.model2.Signal3;
import app.layout.model2.SignalAspect;
import app.layout.model2.SignalLookup;
import app.layout.model2.SortableObject;
import app.layout.model2.TimeConfig;
import app.layout.model2.TimedValue;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackSignalSet;
import app.layout.model2.TrainBlockContext;
import app.layout.model2.TrainController;
import app.layout.model2.TrainSection;
import app.layout.model2.Turnout;
import app.layout.model2.Vehicle;
import app.layout.model2.VehicleKind;
import app.layout.model2.VehicleState;
import app.io2.Category;
import app.io2.EventType;
import app.io2.Packet;
import app.io2.ProtocolWriter;
import app.io2.TextEncodings;
import app.pathing.RouteInfo;
import app.station.Accessory;
import app.station.SettingType;
import app.layout.model.DeviceState;
import app.layout.xml.ControlXmlWriter;
import app.sound.SoundDevice;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.PlatformInfo;
import app.collect.immutable.ResponseStatus;
import app.collect.immutable.Status;
import app.collect.immutable.ValueLookup;
import app.xml.PrettyXmlWriter;
import nl.gallafen.communication.serial.PortInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

/**
 * Final, and it takes no lock of its own: every synchronized block in this class is on the
 * builder, so that monitor alone orders all outgoing packets.
 */
public final class SwitchBoardStreamer {
	/**
	 * Used for a failed board write in sendBoardsCompressed and for the skipped board stream in
	 * onSessionReady.
	 */
	private static final Logger LOG = Logger.getLogger(SwitchBoardStreamer.class.getName());

	/**
	 * Assigned at the start of onSessionReady; volatile, so the write is visible to threads other
	 * than the one that ran the snapshot.
	 */
	private volatile BuildInfo session;
	/**
	 * Starts false. Only onSessionReady writes it, and only to true, after every SET list has gone
	 * out and before sendProjectAll runs.
	 */
	private volatile boolean ready;

	/**
	 * Source of the collections, store, schedule, display settings and iterator that the snapshot
	 * methods read.
	 */
	private final BaseController model;

	/**
	 * One mutable writer reused for every packet. Each sequence from reset to build must run under
	 * this object's monitor, or two threads would mix fields into one packet.
	 */
	private final ProtocolWriter builder;

	/**
	 * Receives every built packet; send is its only caller in this class.
	 */
	private final ResponseHandler sink;

	/**
	 * Stores the three references without checking them, so a null shows up only when the first
	 * packet is sent or the model is first read.
	 */
	public SwitchBoardStreamer(BaseController model, ProtocolWriter builder, ResponseHandler sink) {
		super();
		this.model = model;
		this.builder = builder;
		this.sink = sink;
	}

	/**
	 * This method does not lock the builder itself. Callers must already hold the builder's
	 * monitor, as sendImageByName and sendCurrentItems do; otherwise another thread could reset the
	 * builder half-way through this packet.
	 */
	private final void sendImage(EventType eventType, String path, Object image) {
		// Reset comes first so nothing from the previous packet leaks into this one.
		builder.reset();
		builder.setCategory(Category.IMAGE);
		builder.setEventType(eventType);
		builder.writeName(path);
		// The image goes to storeValue together with its path after the name is written;
		// shouldWrite, consulted in sendImageByName before this runs, is asked about the same path
		// and image.
		builder.storeValue(path, image);
		send(builder.build());
	}

	/**
	 * Writes the boards as XML into out but neither flushes nor closes it; sendBoardsCompressed
	 * does both after this returns.
	 */
	private void writeBoards(ImmutableList<Board> boards, Writer out) {
		PrettyXmlWriter writer = new PrettyXmlWriter(out, null);
		new ControlXmlWriter(writer).writeSwitchboards(boards);
	}

	/**
	 * Picks the packet category from the vehicle's kind; for example, a vehicle whose getKind() is
	 * WAGON yields Category.WAGON. Used by every vehicle-level sender that takes a RouteView or
	 * Vehicle.
	 */
	private Category mapEquipmentKind(final Vehicle vehicle) {
		Category type;
		switch (vehicle.getKind()) {
		case LOCOMOTIVE:
			type = Category.LOCOMOTIVE;
			break;
		case CAR:
			type = Category.CAR;
			break;
		case WAGON:
			type = Category.WAGON;
			break;
		// Any other kind maps to Category.UNKNOWN instead of failing, so a new kind still produces
		// a packet, just under that category.
		default:
			type = Category.UNKNOWN;
		}
		return type;
	}

	/**
	 * Runs on the caller's thread, and every caller here is inside the builder's monitor, so a
	 * slow or blocking handler delays every other sender.
	 */
	private void send(Packet response) {
		sink.handle(response);
	}

	/**
	 * Layout: name, an optional block reference, state, then value. For example, an accessory
	 * named "" gets writeName("") followed by writeBlockRef, while a named one skips the
	 * reference.
	 */
	public final void sendAccessoryState(Block accessory, final ObjectType state, int value) {
		// getName() must not return null, because length() is called on it below.
		final String path = accessory.getName();

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.ACCESSORY);
			pr.setEventType(EventType.SET_STATE);

			pr.writeName(path);
			// Accessories without an id are identified by their reference instead
			if (path.length() == 0) {
				pr.writeBlockRef(accessory);
			}
			// State and value come after the optional reference in every case, so a reader must
			// check the name length before it knows where the state starts.
			pr.writeAccessoryState(state);
			pr.writeInt(value);

			send(pr.build());

		}
	}

	/**
	 * Sends one SET packet listing every item in tmp. For each item a flag says whether its data
	 * follows. An item whose name model.hasName already knows gets flag false and no data; an
	 * unknown name gets flag true and the full item.
	 */
	public <T extends SortableObject> void sendSetCollection(final Category category, final app.layout.model2.EventListener<T, ?, ?> model,
			final Collection<T> tmp) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.SET);

			pr.writeName(null);

			// The count is written before iterating, so tmp must not change while this runs, or
			// the count and the entries sent would disagree.
			pr.writeCount(tmp.size());

			for (final T t : tmp) {

				final String path = t.getName();
				// Item data only follows when the flag is set
				final boolean include = model.hasName(path) == false;

				pr.writeName(path);
				// The flag and optional item data for each entry sit between markLength and
				// patchLength, so the bracketed length covers both or just the flag.
				pr.markLength();
				pr.writeBoolean(include);
				// include is autoboxed here, so this test is equivalent to checking include
				// directly.
				if (Boolean.TRUE.equals(include)) {
					pr.writeItemOfKind(category, t);
				}
				pr.patchLength();

			}

			send(pr.build());

		}
	}

	/**
	 * Loads the image before taking the lock, so slow decoding does not hold up other senders.
	 * Nothing is sent when load returns null or when shouldWrite declines the path and image.
	 */
	public final void sendImageByName(final EventType type, final PathName pathName) {
		final String path = pathName.getName();
		final Object image = ImageCodec.load(path);
		if (image != null) {
			synchronized (this.builder) {
				if (this.builder.shouldWrite(path, image)) {
					sendImage(type, path, image);
				}
			}
		}
	}

	/**
	 * Layout: name then flags. Unlike sendAccessoryState there is no block-reference fallback, so
	 * an empty name goes out with nothing else to identify the accessory.
	 */
	public final void sendAccessoryReservation(Block accessory, AddressOptions options) {
		final String path = accessory.getName();

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.ACCESSORY);
			pr.setEventType(EventType.SET_RESERVATION);
			pr.writeName(path);
			pr.writeFlags(options);

			send(pr.build());

		}
	}

	/**
	 * General form: category, caller-chosen event type, name, then whatever writeItem emits for t.
	 */
	public final void sendItem(final Category category, String path, final EventType type, SortableObject t) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(path);
			pr.writeItem(t);

			send(pr.build());

		}
	}

	/**
	 * Layout: name, index via writeIdValue, then direction; the category follows the vehicle's
	 * kind through mapEquipmentKind.
	 */
	public final void sendVehicleSetting(RouteView vehicle, int index, Direction direction) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(mapEquipmentKind(vehicle));
			pr.setEventType(EventType.SET_VEHICLE);

			pr.writeName(vehicle.getName());
			pr.writeIdValue(index);
			pr.writeDirection(direction);

			send(pr.build());

		}
	}

	/**
	 * Layout: name then writeEnumValue, which receives both the enum type and the value.
	 * sendPropertySet uses the same layout under SET_PROPERTY.
	 */
	public final void sendPropertyChanged(final Category category, String path, final EnumType type, Object value) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.PROPERTY_CHANGED);

			pr.writeName(path);
			pr.writeEnumValue(type, value);

			send(pr.build());

		}
	}

	/**
	 * Sends seven SETTINGS packets with a null path, one per setting type. Each call locks on its
	 * own, so packets from other threads may fall between them.
	 */
	public final void sendSettings() {
		final Defaults settings = model.getDisplay();
		final Category category = Category.SETTINGS;
		sendPropertyChanged(category, null, SettingType.SCALE, settings.getColor());
		sendPropertyChanged(category, null, SettingType.GAUGE, settings.getRoute());
		sendPropertyChanged(category, null, SettingType.TRAIN_SPEEDS, settings.getDetail());
		sendPropertyChanged(category, null, SettingType.OPTIONS, settings.getStates());
		sendPropertyChanged(category, null, SettingType.TRAIN_OPTIONS, settings.getSignals());
		sendPropertyChanged(category, null, SettingType.CAR_OPTIONS, settings.getDirections());
		sendPropertyChanged(category, null, SettingType.COMMENT, settings.getName());
	}

	/**
	 * Block name, then the first and second rolling stock names; a null argument is written as a
	 * null name, so the packet always has three name fields.
	 */
	public final void sendJoinTrain(Locomotive4 block, RollingStock first, RollingStock second) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.BLOCK);
			pr.setEventType(EventType.JOIN_TRAIN);

			pr.writeName(block.getName());
			pr.writeName(first != null ? first.getName() : null);
			pr.writeName(second != null ? second.getName() : null);

			send(pr.build());

		}
	}

	/**
	 * Layout: block name, the aspect's bit value as an int, then the track side.
	 * sendLaneSignalChanged uses the same layout under LANE.
	 */
	public final void sendBlockSignalChanged(Locomotive4 block, SignalAspect aspect, TrackSide side) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.BLOCK);
			pr.setEventType(EventType.BLOCK_SIGNAL_CHANGED);

			pr.writeName(block.getName());
			pr.writeInt(aspect.getBits());
			pr.writeValue(side);

			send(pr.build());

		}
	}

	/**
	 * Writes the accessory item and the address as an int, then each value according to its
	 * runtime type.
	 */
	public final void sendMeasurements(Accessory accessory, DeviceAddress address, final EventType type,
			Object... values) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.MEASUREMENTS);
			pr.setEventType(type);

			pr.writeItem(accessory);
			pr.writeInt(address.getAddress());
			// Number is tested first, so a value that is both Number and Measurable goes out as a
			// float. For example, Integer 12 becomes 12.0f. A Double is narrowed to float. A null
			// or any other type is skipped silently, and no count is written, so the reader must
			// know how many values to expect.
			for (Object v : values) {
				if (v instanceof Number) {
					pr.writeFloat(((Number) v).floatValue());
				} else if (v instanceof String) {
					pr.writeName(((String) v));
				} else if (v instanceof Measurable) {
					pr.writeMeasurable((Measurable) v);
				}
			}

			send(pr.build());

		}
	}

	/**
	 * Same layout as sendBlockSignalChanged, with the lane's name under Category.LANE.
	 */
	public final void sendLaneSignalChanged(RailDevice lane, SignalAspect aspect, TrackSide side) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.LANE);
			pr.setEventType(EventType.LANE_SIGNAL_CHANGED);

			pr.writeName(lane.getName());
			pr.writeInt(aspect.getBits());
			pr.writeValue(side);

			send(pr.build());

		}
	}

	/**
	 * Writes the rolling stock type and then the device item from the lookup;
	 * sendEquipmentCapability is the caller shown here.
	 */
	public final void sendPropertyWithMeasurements(EventType type, RollingStockType stat, SignalLookup mes) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.MEASUREMENTS);
			pr.setEventType(type);

			pr.writeValue(stat);
			pr.writeDeviceItem(mes);

			send(pr.build());

		}
	}

	/**
	 * Name and current state of a station; called for each station by sendProjectAll.
	 */
	public final void sendStationState(app.layout.model2.Accessory station) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.STATION);
			pr.setEventType(EventType.STATE_CHANGED);

			pr.writeName(station.getName());
			pr.writeValue(station.getState());

			send(pr.build());

		}
	}

	/**
	 * Layout: the full flag, then a count and one record per interface. sendSerialPorts and
	 * sendSoundPorts follow the same pattern with their own record writers.
	 */
	public final void sendNetworkInterfaces(boolean full, Collection<InterfaceDescriptor> ids) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.PORTS);
			pr.setEventType(EventType.NETWORK_INTF);

			pr.writeBoolean(full);
			// With null ids the count is left out entirely, so the packet carries only the flag;
			// an empty collection instead writes a count of zero.
			if (ids != null) {
				pr.writeCount(ids.size());
				for (InterfaceDescriptor id : ids) {
					pr.writeSessionInfo(id);
				}
			}

			send(pr.build());

		}
	}

	/**
	 * Each path name becomes its own image packet, and a path can send nothing per the rules of
	 * sendImageByName. The boards follow as one compressed packet after all images.
	 */
	public final void sendImagesAndBoards(Model boardModel) {
		for (PathName name : boardModel.getPathNames()) {
			sendImageByName(EventType.ADD, name);
		}
		sendBoardsCompressed(boardModel.getBoards());
	}

	/**
	 * Name plus the response status as written by writeResponseStatus.
	 */
	public final void sendProgress(final Category category, String path, final ResponseStatus progress) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.PROGRESS_CHANGED);

			pr.writeName(path);
			pr.writeResponseStatus(progress);

			send(pr.build());

		}
	}

	/**
	 * Sends three TIME packets: the clock configuration, the clock time as TIME_CHANGED, then
	 * the isPaused flag under EventType.PAUSED.
	 */
	public final void sendConfig() {
		// The schedule is read once, so all three packets come from the same RouteSettings object.
		// Each packet still locks separately, so other packets may interleave.
		final RouteSettings se = this.model.getSchedule();

		sendClock(EventType.CONFIG_CHANGED, se.getTimeConfig());
		sendTimeValue(EventType.TIME_CHANGED, se.getTime());
		sendTimeFlag(EventType.PAUSED, se.isPaused());
	}

	/**
	 * Same layout as sendAccessoryReservation, but the event type comes from the caller.
	 */
	public final void sendAccessoryReservationState(Block accessory, final EventType type,
			AddressOptions options) {
		final String path = accessory.getName();

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.ACCESSORY);
			pr.setEventType(type);
			pr.writeName(path);
			pr.writeFlags(options);

			send(pr.build());

		}
	}

	/**
	 * Delegates to sendValue with the controller's name and status under TRACK_ROUTE_CHANGED;
	 * sendProjectAll calls it once per controller in the index.
	 */
	public final void sendTrackRoute(TrainController controller) {
		sendValue(Category.TRACK_ROUTE, controller.getName(), EventType.TRACK_ROUTE_CHANGED, controller.getStatus());
	}

	/**
	 * Name followed by the route info as writeRouteInfo encodes it.
	 */
	public final void sendRouteInfo(final Category category, String path, final RouteInfo ri) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.ROUTE_INFO_CHANGED);

			pr.writeName(path);
			pr.writeRouteInfo(ri);

			send(pr.build());

		}
	}

	/**
	 * Fields are written in a fixed order that readers of TRAIN_CHANGED depend on; adding or
	 * moving a field changes the wire layout.
	 */
	public final void sendTrain(RollingStock train) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.TRAIN);
			pr.setEventType(EventType.TRAIN_CHANGED);

			pr.writeName(train.getName());
			// The desired speed (getWeight) comes before the actual speed, as ClientSession reads them.
			pr.writeFloatValue(train.getWeight());
			pr.writeFloatValue(train.getSpeed());
			pr.writeDirection(train.getDirection());
			pr.writeValue(train.getControlType());
			// The consist is encoded with the block-reservation writer, the same one sendTrainItem
			// uses for its reservation.
			pr.writeBlockReservation(train.getConsist());
			pr.writeValue(train.getRouteState());
			pr.writeRouteInfo(train.getRouteInfo());

			send(pr.build());

		}
	}

	/**
	 * Same shape as sendNetworkInterfaces: a null collection drops the count, and an empty one
	 * writes zero.
	 */
	public final void sendSerialPorts(boolean full, Collection<PortInfo> ids) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.PORTS);
			pr.setEventType(EventType.SERIAL);

			pr.writeBoolean(full);
			if (ids != null) {
				pr.writeCount(ids.size());
				for (PortInfo id : ids) {
					pr.writePortInfo(id);
				}
			}

			send(pr.build());

		}
	}

	/**
	 * Sends nothing. onSessionReady calls it last, once the snapshot is out.
	 */
	public final void shrinkBuffer() {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {
			// No packet is sent here; the builder is only reset and its buffer shrunk.
			pr.reset();
			pr.shrink();
		}
	}

	/**
	 * Same shape as the other port lists, one writeSoundDevice record per device.
	 */
	public final void sendSoundPorts(boolean full, Collection<SoundDevice> ids) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.PORTS);
			pr.setEventType(EventType.SOUND);

			pr.writeBoolean(full);
			if (ids != null) {
				pr.writeCount(ids.size());
				for (SoundDevice id : ids) {
					pr.writeSoundDevice(id);
				}
			}

			send(pr.build());

		}
	}

	/**
	 * Layout: name, decoder step, direction, function bits, then the wagon's train item.
	 */
	public final void sendWagon(RouteLink wagon) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.WAGON);
			pr.setEventType(EventType.WAGON_CHANGED);

			pr.writeName(wagon.getName());
			pr.writeIdValue(wagon.getDecoderStep());
			pr.writeDirection(wagon.getDirection());
			pr.writeBitSet(wagon.getFunctions());
			pr.writeItem(wagon.getTrain());

			send(pr.build());

		}
	}

	/**
	 * Name and one float written via writeFloatValue.
	 */
	public final void sendFloatProperty(final Category category, String path, final EventType type, float value) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(path);
			pr.writeFloatValue(value);

			send(pr.build());

		}
	}

	/**
	 * The path alone forms the body; sendProjectAll uses this with SET for the store key.
	 */
	public final void sendFileAction(final FilePath path, final EventType type) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.FILES);
			pr.setEventType(type);

			pr.writePath(path);

			send(pr.build());

		}
	}

	/**
	 * Block name, train name (null when train is null), then the count via writeCount.
	 */
	public final void sendSplitTrain(Locomotive4 block, RollingStock train, int count) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.BLOCK);
			pr.setEventType(EventType.SPLIT_TRAIN);

			pr.writeName(block.getName());
			pr.writeName(train != null ? train.getName() : null);
			pr.writeCount(count);

			send(pr.build());

		}
	}

	/**
	 * Path followed by the raw bytes through writeByteArray.
	 */
	public final void sendFileData(FilePath path, final EventType type, byte[] data) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.FILES);
			pr.setEventType(type);

			pr.writePath(path);
			pr.writeByteArray(data);

			send(pr.build());

		}
	}

	/**
	 * The only body is the status written by writeStatus.
	 */
	public final void sendControlMessage(Status status) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.CONTROL);
			pr.setEventType(EventType.MESSAGE);

			pr.writeStatus(status);

			send(pr.build());

		}
	}

	/**
	 * Carries just a category and EventType.NONE with no body; onSessionReady uses it for the
	 * INITIALIZE, CLEAR_ALL and FINALIZED markers, and sendProjectAll uses it for PROJECT.
	 */
	public final void sendEmpty(final Category category) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.NONE);

			send(pr.build());

		}
	}

	/**
	 * Both strings go out through writeName: the target first, then the value.
	 */
	public final void sendStringProperty(final Category category, String target, final EventType type, String o) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(target);
			pr.writeName(o);

			send(pr.build());

		}
	}

	/**
	 * Smallest named packet: category, type and name only.
	 */
	public final void sendNameOnly(final Category category, final String name, final EventType type) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);
			pr.writeName(name);
			send(pr.build());
		}
	}

	/**
	 * One boolean under Category.TIME; sendConfig uses it for the paused state.
	 */
	public final void sendTimeFlag(final EventType type, boolean flag) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.TIME);
			pr.setEventType(type);

			pr.writeBoolean(flag);

			send(pr.build());

		}
	}

	/**
	 * Same name and block-reference fallback as sendAccessoryState, but no int value follows the
	 * state.
	 */
	public final void sendAccessoryAction(Block accessory, final EventType type, final ObjectType state) {
		final String path = accessory.getName();

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.ACCESSORY);
			pr.setEventType(type);

			pr.writeName(path);
			if (path.length() == 0) {
				pr.writeBlockRef(accessory);
			}
			pr.writeAccessoryState(state);

			send(pr.build());

		}
	}

	/**
	 * Time configuration under Category.TIME, with the caller's event type.
	 */
	public final void sendClock(final EventType type, final TimeConfig config) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.TIME);
			pr.setEventType(type);

			pr.writeTimeConfig(config);

			send(pr.build());

		}
	}

	/**
	 * Block name then train name; a null train writes a null name instead of omitting the field.
	 */
	public final void sendSetTrain(Locomotive4 block, RollingStock train) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.BLOCK);
			pr.setEventType(EventType.SET_TRAIN);

			pr.writeName(block.getName());
			pr.writeName(train != null ? train.getName() : null);

			send(pr.build());

		}
	}

	/**
	 * One int under Category.TIME, written via writeInt.
	 */
	public final void sendTimeValue(final EventType type, int value) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.TIME);
			pr.setEventType(type);

			pr.writeInt(value);

			send(pr.build());

		}
	}

	/**
	 * The int is encoded with writeIndexValue. sendIntValue uses writeCount, sendIntAction
	 * writeIdValue and sendIntBool writeSpeedStep, so pick the variant whose encoding the reader
	 * expects for that event.
	 */
	public final void sendIntProperty(final Category category, String target, final EventType type, int o) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(target);
			pr.writeIndexValue(o);

			send(pr.build());

		}
	}

	/**
	 * Total as a double, then duration as a long; the category comes from mapEquipmentKind.
	 */
	public final void sendTotal(Vehicle vehicle, double total, long duration) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(mapEquipmentKind(vehicle));
			pr.setEventType(EventType.SET_TOTAL);

			pr.writeName(vehicle.getName());
			pr.writeDouble(total);
			pr.writeLong(duration);

			send(pr.build());

		}
	}

	/**
	 * Always tagged SET_TRAIN, whatever the category, with only the context's name as body.
	 */
	public final void sendNamedItem(final Category category, final TrainBlockContext context) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.SET_TRAIN);

			pr.writeName(context.getName());

			send(pr.build());

		}
	}

	/**
	 * Block name then the set through writeEmptyAware.
	 */
	public final void sendBlockItem(Locomotive4 block, final EventType type, EmptyAwareSet set) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.BLOCK);
			pr.setEventType(type);

			pr.writeName(block.getName());
			pr.writeEmptyAware(set);

			send(pr.build());

		}
	}

	/**
	 * Two counts under Category.PORTS with IDENTIFIED.
	 */
	public final void sendIdentified(int first, int second) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.PORTS);
			pr.setEventType(EventType.IDENTIFIED);

			pr.writeCount(first);
			pr.writeCount(second);

			send(pr.build());

		}
	}

	/**
	 * Block name then the train sequence; sendBlockChanged writes the same sequence among its
	 * other fields.
	 */
	public final void sendBlockValue(Locomotive4 block, final EventType type, TrainSequence piece) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.BLOCK);
			pr.setEventType(type);

			pr.writeName(block.getName());
			pr.writeTrainSequence(piece);

			send(pr.build());

		}
	}

	/**
	 * Train name followed by a block reservation.
	 */
	public final void sendTrainItem(RollingStock train, final EventType type, BlockReservation reservation) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.TRAIN);
			pr.setEventType(type);

			pr.writeName(train.getName());
			pr.writeBlockReservation(reservation);

			send(pr.build());

		}
	}

	/**
	 * A null store still yields a packet: the kind is written as VehicleKind.UNKNOWN and no item
	 * follows, so readers must branch on the kind.
	 */
	public final void sendWithMode(final Category category, String path, final EventType type, PropertyStore<?, ?, ?> t) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(path);
			if (t != null) {
				pr.writeValue(t.getKind());
				pr.writeItem(t);
			} else {
				pr.writeValue(VehicleKind.UNKNOWN);
			}

			send(pr.build());

		}
	}

	/**
	 * The index follows the block only when number is non-null, so a packet may end right after
	 * the block item.
	 */
	public final void sendTrainBlock(RollingStock train, final EventType type, Locomotive4 block, Integer number) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.TRAIN);
			pr.setEventType(type);

			pr.writeName(train.getName());
			pr.writeItem(block);
			if (number != null) {
				pr.writeIndexValue(number);
			}

			send(pr.build());

		}
	}

	/**
	 * Like sendIntProperty, but the int is written with writeCount.
	 */
	public final void sendIntValue(final Category category, String target, final EventType type, int o) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(target);
			pr.writeCount(o);

			send(pr.build());

		}
	}

	/**
	 * The boards travel as XML compressed with Deflater inside a length stream opened on the
	 * packet body.
	 */
	public final void sendBoardsCompressed(ImmutableList<Board> boards) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.SWITCHBOARDS);
			pr.setEventType(EventType.COMPRESSED);

			// The boards are written as deflated XML into the packet body
			final OutputStream str = pr.openLengthStream();
			// Wrapping order matters: text goes through the writer into the deflater and then into
			// the packet's length stream.
			final DeflaterOutputStream out = new DeflaterOutputStream(str);
			final Writer w = new OutputStreamWriter(out, TextEncodings.CHARSET);

			writeBoards(boards, w);

			try {

				// Flush first so characters still buffered in the writer reach the deflater before
				// it is finished.
				w.flush();

				// Closing the deflater writes its remaining compressed data and trailer, and also
				// closes the underlying length stream it wraps.
				out.close();

			} catch (IOException e) {

				LOG.warning("Could not write boards");

			}

			// The packet is built and sent on the IOException path too, with whatever the body
			// held by then.
			send(pr.build());

		}
	}

	/**
	 * Name, head state through writeAccessoryState, then the direction through writeFlags;
	 * sendProjectAll sends one per accessory in the buffer.
	 */
	public final void sendAccessoryChanged(Block accessory) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.ACCESSORY);
			pr.setEventType(EventType.ACCESSORY_CHANGED);

			pr.writeName(accessory.getName());
			pr.writeAccessoryState(accessory.getHead());
			pr.writeFlags(accessory.getDirection());

			send(pr.build());

		}
	}

	/**
	 * Name and the section's size as a count; no section contents are written.
	 */
	public final void sendActionChanged(TrainSection section) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.ACTION);
			pr.setEventType(EventType.ACTION_CHANGED);

			pr.writeName(section.getName());
			pr.writeCount(section.size());

			send(pr.build());

		}
	}

	/**
	 * Name followed by one boolean.
	 */
	public final void sendBoolProperty(final Category category, String path, final EventType type, boolean ask) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(path);
			pr.writeBoolean(ask);

			send(pr.build());

		}
	}

	/**
	 * Fields go out in a fixed order ending with the previous then the next signal bits. Both
	 * getPrevSignal and getNextSignal must be non-null, since getBits is called on each.
	 */
	public final void sendBlockChanged(Locomotive4 block) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.BLOCK);
			pr.setEventType(EventType.BLOCK_CHANGED);

			pr.writeName(block.getName());
			pr.writeTrainSequence(block.getSequence());
			pr.writeEmptyAware(block.getConnection());
			pr.writeBoosterState(block.getStatus());
			pr.writeBoolean(block.isElectrified());
			pr.writeInt(block.getPrevSignal().getBits());
			pr.writeInt(block.getNextSignal().getBits());

			send(pr.build());

		}
	}

	/**
	 * Holds the builder's monitor across the whole loop, so the image packets go out back to back
	 * with nothing between them. Each item is sent under its file name with EventType.ADD.
	 */
	public final void sendCurrentItems() {
		synchronized (this.builder) {
			final Collection<ImageFile> tmp = builder.snapshotValues();
			for (ImageFile item : tmp) {
				sendImage(EventType.ADD, item.getFile().getName(), item.getImage());
			}
		}
	}

	/**
	 * Name, booster state, then the power reading through writeTimeValue, the same writer
	 * sendBoosterValue uses.
	 */
	public final void sendBoosterChanged(Booster booster) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.BOOSTER);
			pr.setEventType(EventType.BOOSTER_CHANGED);

			pr.writeName(booster.getName());
			pr.writeBoosterState(booster.getState());
			pr.writeTimeValue(booster.getPowerReading());

			send(pr.build());

		}
	}

	/**
	 * Car name followed by a lane reservation.
	 */
	public final void sendCarItem(TrackPiece2 car, final EventType type, LaneReservation reservation) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.CAR);
			pr.setEventType(type);

			pr.writeName(car.getName());
			pr.writeLaneReservation(reservation);

			send(pr.build());

		}
	}

	/**
	 * The odometer is spread into three separate fields here, while sendLocomotiveChanged and
	 * sendLocationData use writeOdometer, so the two packet types do not share an odometer layout.
	 */
	public final void sendCarChanged(TrackPiece2 car) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.CAR);
			pr.setEventType(EventType.CAR_CHANGED);

			pr.writeName(car.getName());
			pr.writeFloatValue(car.getSpeed());
			pr.writeIdValue(car.getDecoderStep());
			pr.writeDirection(car.getDirection());

			// getPosition must not return null, since three getters are called on the result.
			final Odometer odometer = car.getPosition();

			pr.writeDouble(odometer.getTotalDistance());
			pr.writeDouble(odometer.getPosition());
			pr.writeLong(odometer.getTime());

			pr.writeBitSet(car.getFunctions());
			pr.writeValue(car.getControlType());
			pr.writeLaneReservation(car.getReservation());
			pr.writeValue(car.getRouteState());
			pr.writeRouteInfo(car.getRouteInfo());

			send(pr.build());

		}
	}

	/**
	 * Lane name and the car list; sendLaneChanged writes a car list the same way after the state
	 * bits.
	 */
	public final void sendLaneItem(RailDevice lane, final EventType type, CarList cars) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.LANE);
			pr.setEventType(type);

			pr.writeName(lane.getName());
			pr.writeCarList(cars);

			send(pr.build());

		}
	}

	/**
	 * Resets so no partial packet remains, then clears the builder; nothing is sent.
	 */
	public final void clearImageCache() {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {
			pr.reset();
			pr.clear();
		}
	}

	/**
	 * Lane name and the track signal set.
	 */
	public final void sendLaneValue(RailDevice lane, final EventType type, TrackSignalSet signals) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.LANE);
			pr.setEventType(type);

			pr.writeName(lane.getName());
			pr.writeTrackSignals(signals);

			send(pr.build());

		}
	}

	/**
	 * Same layout as sendVehicleSetting, under DECODER_DATA_CHANGED instead.
	 */
	public final void sendDecoderData(RouteView vehicle, int index, Direction direction) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(mapEquipmentKind(vehicle));
			pr.setEventType(EventType.DECODER_DATA_CHANGED);

			pr.writeName(vehicle.getName());
			pr.writeIdValue(index);
			pr.writeDirection(direction);

			send(pr.build());

		}
	}

	/**
	 * Same layout as sendPropertyChanged, tagged SET_PROPERTY.
	 */
	public final void sendPropertySet(final Category category, String path, final EnumType type, Object value) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.SET_PROPERTY);

			pr.writeName(path);
			pr.writeEnumValue(type, value);

			send(pr.build());

		}
	}

	/**
	 * Index first, then speed steps through writeSpeedStep.
	 */
	public final void sendDecoderInterface(RouteView vehicle, int index, int speedSteps) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(mapEquipmentKind(vehicle));
			pr.setEventType(EventType.DECODER_INTERFACE_CHANGED);

			pr.writeName(vehicle.getName());
			pr.writeIdValue(index);
			pr.writeSpeedStep(speedSteps);

			send(pr.build());

		}
	}

	/**
	 * Name with block-reference fallback, then accessory, register, CV value and finally the
	 * address, an order that differs from the parameter list.
	 */
	public final void sendConfiguration(Block item, Accessory accessory, Address3 address, Register register,
			CvValue cv) {
		final String path = item.getName();

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.ACCESSORY);
			pr.setEventType(EventType.CONFIGURATION);

			pr.writeName(path);
			if (path.length() == 0) {
				pr.writeBlockRef(item);
			}
			pr.writeItem(accessory);
			pr.writeRegister(register);
			pr.writeCvValue(cv);
			pr.writeAddress3(address);

			send(pr.build());

		}
	}

	/**
	 * Six fields in fixed order: name, blocked flag, current aspect, requested aspect, detector
	 * state, then output.
	 */
	public final void sendFeedbackChanged(Signal3 feedback) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.FEEDBACK);
			pr.setEventType(EventType.FEEDBACK_CHANGED);

			pr.writeName(feedback.getName());
			pr.writeBoolean(feedback.isBlocked());
			pr.writeTimedValue(feedback.getAspect());
			pr.writeTimedValue(feedback.getRequestedAspect());
			pr.writeVehicleState(feedback.getDetector());
			pr.writeCurrentValue(feedback.getOutput());

			send(pr.build());

		}
	}

	/**
	 * Same body as sendConfiguration after the name, but with a caller-chosen category and no
	 * block-reference fallback.
	 */
	public final void sendConfigItem(final Category category, String path, Accessory accessory, Address3 address,
			Register register, CvValue cv) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.CONFIGURATION);

			pr.writeName(path);
			pr.writeItem(accessory);
			pr.writeRegister(register);
			pr.writeCvValue(cv);
			pr.writeAddress3(address);

			send(pr.build());

		}
	}

	/**
	 * Sends the store file's path and path set as one FILES packet via sendConfigFiles.
	 */
	public final void sendMainConfig() {
		final ProjectStore store = model.getStore();
		sendConfigFiles(store.getFile().getPath(), store.getPathSet());
	}

	/**
	 * Name is always null, followed by the accessory and three counts.
	 */
	public final void sendConfigured(final Category category, Accessory accessory, int first, int second,
			int third) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.CONFIGURED);

			pr.writeName(null);
			pr.writeItem(accessory);
			pr.writeCount(first);
			pr.writeCount(second);
			pr.writeCount(third);
			send(pr.build());
		}
	}

	/**
	 * One boolean under Category.CONTROL.
	 */
	public final void sendControlFlag(final EventType type, boolean flag) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.CONTROL);
			pr.setEventType(type);

			pr.writeBoolean(flag);

			send(pr.build());

		}
	}

	/**
	 * Streams the complete project state for a newly attached session.
	 */
	public final void onSessionReady(BuildInfo info) {
		final BaseController controller = this.model;

		// The OS type is read before anything is sent; it decides further down whether boards are
		// streamed.
		final PlatformInfo.OsType os = info.getOs().getOsType();

		session = info;

		// The order here matters. INITIALIZE and CLEAR_ALL open the stream, then configuration,
		// files and settings follow. Every collection is announced with a SET list before
		// sendProjectAll sends state packets that name those items by id. FINALIZED closes the
		// stream, and shrinkBuffer then gives back the builder memory.
		this.sendEmpty(Category.INITIALIZE);
		// Sent right after INITIALIZE, before any configuration packet.
		this.sendEmpty(Category.CLEAR_ALL);

		this.sendConfig();
		sendMainConfig();

		this.sendSettings();

		// Images the builder already holds go out before the SET lists.
		sendCurrentItems();

		// Each SET list carries full item data, because sendSetAll always sets the include flag.
		sendSetAll(Category.INTERFACE, controller.getQueue());
		sendSetAll(Category.FEEDBACK, controller.getResources());
		sendSetAll(Category.ACCESSORY, controller.getBuffer());
		sendSetAll(Category.TRACK_ROUTE, controller.getIndex());
		sendSetAll(Category.BOOSTER, controller.getMonitor());
		sendSetAll(Category.BLOCK, controller.getFilterSet());
		sendSetAll(Category.TRAIN_TYPE, controller.getHistory());
		sendSetAll(Category.STATION, controller.getRoster());
		sendSetAll(Category.TRAIN_ROUTE, controller.getTimetable());
		sendSetAll(Category.LOCOMOTIVE, controller.getRegistry());
		sendSetAll(Category.WAGON, controller.getSettings());
		sendSetAll(Category.TRAIN, controller.getLayout());
		sendSetAll(Category.LANE, controller.getTracker());
		sendSetAll(Category.CAR_ROUTE, controller.getCache());
		sendSetAll(Category.CAR, controller.getStatus());
		sendSetAll(Category.INTERSECTION, controller.getModel());
		sendSetAll(Category.ACTION, controller.getRecorder());

		// One capability packet each for locomotives and cars.
		sendEquipmentCapability(RollingStockType.LOCOMOTIVE);
		sendEquipmentCapability(RollingStockType.CAR);

		// Set before sendProjectAll, so isReady reports true while the state packets are still
		// being streamed.
		this.ready = true;

		sendProjectAll();

		// On iOS, when the float ABI is not known, images and boards are skipped and only a
		// config-level log line is written; every other platform gets them.
		if (os == PlatformInfo.OsType.IOS && !info.getOs().getFloatAbi().isKnown()) {
			LOG.config("SwitchBoard not streamed for " + os);
		} else {
			sendImagesAndBoards(controller.getConfig().getModel());
		}

		// FINALIZED goes out after images and boards, so it closes the whole stream.
		this.sendEmpty(Category.FINALIZED);

		// Releases builder memory only after the last packet of the snapshot.
		this.shrinkBuffer();
	}

	/**
	 * Name and the int written via writeIdValue.
	 */
	public final void sendIntAction(final Category category, String path, final EventType type, int o) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(path);
			pr.writeIdValue(o);

			send(pr.build());

		}
	}

	/**
	 * Writes the name, options, location as response status, title, then the connection meter
	 * groups.
	 */
	public final void sendInterfaceChanged(Accessory accessory) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.INTERFACE);
			pr.setEventType(EventType.INTERFACE_CHANGED);

			pr.writeName(accessory.getName());
			pr.writeValue(accessory.getOptions());
			pr.writeResponseStatus(accessory.getLocation());
			pr.writeName(accessory.getTitle());
			pr.writeMeterGroups(accessory.getConnections());

			send(pr.build());

		}
	}

	/**
	 * Name followed by the device states written as meter groups, the same writer
	 * sendInterfaceChanged uses for connections.
	 */
	public final void sendInterfaceMeasurements(Accessory accessory, ImmutableList<DeviceState> devs) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.INTERFACE);
			pr.setEventType(EventType.INTERFACE_MEASUREMENTS_CHANGED);

			pr.writeName(accessory.getName());
			pr.writeMeterGroups(devs);

			send(pr.build());

		}
	}

	/**
	 * Turnout name and position under Category.INTERSECTION with STATE_CHANGED.
	 */
	public final void sendIntersectionChanged(Turnout turnout) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.INTERSECTION);
			pr.setEventType(EventType.STATE_CHANGED);

			pr.writeName(turnout.getName());
			pr.writeValue(turnout.getPosition());

			send(pr.build());

		}
	}

	/**
	 * Name and a power reading, with the caller's event type.
	 */
	public final void sendBoosterValue(Booster booster, final EventType type, PowerReading reading) {
		final String path = booster.getName();

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.BOOSTER);
			pr.setEventType(type);

			pr.writeName(path);
			pr.writeTimeValue(reading);

			send(pr.build());

		}
	}

	/**
	 * Volatile read of the flag that onSessionReady sets.
	 */
	public final boolean isReady() {
		return this.ready;
	}

	/**
	 * entries must be non-null, since its size is read; the count is written before the records,
	 * so it must stay unchanged while this runs.
	 */
	public final void sendDirectory(final FilePath path, final Collection<FileEntry> entries) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.FILES);
			pr.setEventType(EventType.DIR);

			pr.writePath(path);
			pr.writeCount(entries.size());
			for (final FileEntry entry : entries) {
				pr.writeRecord(entry);
			}

			this.send(pr.build());

		}
	}

	/**
	 * Name followed by the category-specific item data, the same encoding sendSetAll uses for each
	 * entry.
	 */
	void sendAdd(final Category category, SortableObject t) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.ADD);

			pr.writeName(t.getName());
			pr.writeItemOfKind(category, t);

			send(pr.build());
		}
	}

	/**
	 * Name followed by the lookup through writeValue; sendTrackRoute routes through here.
	 */
	public final void sendValue(final Category category, String target, final EventType type, ValueLookup<?> o) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(target);
			pr.writeValue(o);

			send(pr.build());

		}
	}

	/**
	 * Only the name is sent; readers must find the item by name alone.
	 */
	void sendRemove(final Category category, SortableObject t) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.REMOVE);

			pr.writeName(t.getName());

			send(pr.build());

		}
	}

	/**
	 * Accessory name, then the exception message via writeName; a message may be null.
	 */
	public final void sendError(Accessory accessory, IOException error) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.INTERFACE);
			pr.setEventType(EventType.ERROR);

			pr.writeName(accessory.getName());
			pr.writeName(error.getMessage());

			send(pr.build());

		}
	}

	/**
	 * Works like sendSetCollection, but the flag is always true, so the data of every item is
	 * included. slot.getSnapshot() is read before the lock is taken.
	 */
	public <T extends SortableObject> void sendSetAll(final Category category, final RouteSlot<T, ?> slot) {
		final Collection<T> tmp = slot.getSnapshot();
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(EventType.SET);

			pr.writeName(null);

			// Count and entries both come from the same tmp collection, so they agree as long as
			// that snapshot is not changed meanwhile.
			pr.writeCount(tmp.size());

			for (final T t : tmp) {

				pr.writeName(t.getName());
				pr.markLength();
				pr.writeBoolean(true);
				pr.writeItemOfKind(category, t);
				pr.patchLength();

			}

			send(pr.build());

		}
	}

	/**
	 * Feedback name and one current value.
	 */
	public final void sendFeedbackItem(Signal3 feedback, final EventType type, CurrentValue data) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.FEEDBACK);
			pr.setEventType(type);

			pr.writeName(feedback.getName());
			pr.writeCurrentValue(data);

			send(pr.build());

		}
	}

	/**
	 * Front state bits before rear state bits, then cars and track signals; both states must be
	 * non-null.
	 */
	public final void sendLaneChanged(RailDevice lane) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.LANE);
			pr.setEventType(EventType.LANE_CHANGED);

			pr.writeName(lane.getName());
			pr.writeInt(lane.getFrontState().getBits());
			pr.writeInt(lane.getRearState().getBits());
			pr.writeCarList(lane.getPosition2());
			pr.writeTrackSignals(lane.getTrackRef());

			send(pr.build());

		}
	}

	/**
	 * Feedback name and one vehicle state.
	 */
	public final void sendFeedbackData(Signal3 feedback, final EventType type, VehicleState state) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.FEEDBACK);
			pr.setEventType(type);

			pr.writeName(feedback.getName());
			pr.writeVehicleState(state);

			send(pr.build());

		}
	}

	/**
	 * Name then the odometer in writeOdometer form; the category follows the vehicle's kind.
	 */
	public final void sendLocationData(RouteView vehicle, Odometer odometer) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(mapEquipmentKind(vehicle));
			pr.setEventType(EventType.LOCATION_DATA_CHANGED);

			pr.writeName(vehicle.getName());
			pr.writeOdometer(odometer);

			send(pr.build());

		}
	}

	/**
	 * The boolean is appended only when flag is non-null, so the packet may end after the timed
	 * value.
	 */
	public final void sendFeedbackBool(Signal3 feedback, final EventType type, TimedValue value, Boolean flag) {
		final String path = feedback.getName();

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.FEEDBACK);
			pr.setEventType(type);

			pr.writeName(path);
			pr.writeTimedValue(value);
			if (flag != null) {
				pr.writeBoolean(flag);
			}

			send(pr.build());

		}
	}

	/**
	 * Odometer via writeOdometer, unlike the inline fields in sendCarChanged; the train item comes
	 * last.
	 */
	public final void sendLocomotiveChanged(Train locomotive) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.LOCOMOTIVE);
			pr.setEventType(EventType.LOCOMOTIVE_CHANGED);

			pr.writeName(locomotive.getName());
			pr.writeFloatValue(locomotive.getSpeed());
			pr.writeIdValue(locomotive.getDecoderStep());
			pr.writeDirection(locomotive.getDirection());
			pr.writeOdometer(locomotive.getPosition());
			pr.writeBitSet(locomotive.getFunctions());
			pr.writeItem(locomotive.getTrain());

			send(pr.build());

		}
	}

	/**
	 * Locks this.builder directly instead of through a local, with the same reset, write, build
	 * and send sequence.
	 */
	public final void sendConfigFiles(String config, PathSet path) {
		synchronized (this.builder) {
			this.builder.reset();
			this.builder.setCategory(Category.FILES);
			this.builder.setEventType(EventType.CONFIG_CHANGED);

			this.builder.writeName(config);
			this.builder.writeLabeledPositions(path);

			final Packet packet = this.builder.build();
			this.send(packet);
		}
	}

	/**
	 * Looks up the state for the kind from the model's iterator and sends it as PROPERTY_CHANGED.
	 */
	public final void sendEquipmentCapability(RollingStockType kind) {
		final SignalLookup mes = model.getIterator().findState(kind);
		sendPropertyWithMeasurements(EventType.PROPERTY_CHANGED, kind, mes);
	}

	/**
	 * Target name, the int via writeSpeedStep, then the boolean.
	 */
	public final void sendIntBool(final Category category, String target, final EventType type, int o, boolean b) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(target);
			pr.writeSpeedStep(o);
			pr.writeBoolean(b);

			send(pr.build());

		}
	}

	/**
	 * Name is always null, followed by the accessory, an index and two ints.
	 */
	public final void sendFeedbacks(Accessory accessory, int index, int first, int second) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.FEEDBACK);
			pr.setEventType(EventType.FEEDBACKS_CHANGED);

			pr.writeName(null);
			pr.writeItem(accessory);
			pr.writeIndexValue(index);
			pr.writeInt(first);
			pr.writeInt(second);

			send(pr.build());

		}
	}

	/**
	 * Target name followed by the function bits.
	 */
	public final void sendValueItem(final Category category, String target, final EventType type, FunctionSet o) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(category);
			pr.setEventType(type);

			pr.writeName(target);
			pr.writeBitSet(o);

			send(pr.build());

		}
	}

	/**
	 * Header of the build info under Category.NETWORK with EventType.NONE.
	 */
	public final void sendNetwork(BuildInfo info) {
		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.NETWORK);
			pr.setEventType(EventType.NONE);

			pr.writeHeader(info);

			send(pr.build());

		}
	}

	/**
	 * Sends the store key as a SET file action, then one changed packet per item across fourteen
	 * collections, then a PROJECT marker. Each packet locks on its own.
	 */
	public final void sendProjectAll() {
		final BaseController model = this.model;
		sendFileAction(model.getStore().getKey(), EventType.SET);
		model.getQueue().forEach(this::sendInterfaceChanged);
		model.getResources().forEach(this::sendFeedbackChanged);
		model.getBuffer().forEach(this::sendAccessoryChanged);
		model.getIndex().forEach(this::sendTrackRoute);
		model.getMonitor().forEach(this::sendBoosterChanged);
		model.getFilterSet().forEach(this::sendBlockChanged);
		model.getRoster().forEach(this::sendStationState);
		model.getTracker().forEach(this::sendLaneChanged);
		model.getModel().forEach(this::sendIntersectionChanged);
		model.getRegistry().forEach(this::sendLocomotiveChanged);
		model.getSettings().forEach(this::sendWagon);
		model.getLayout().forEach(this::sendTrain);
		model.getStatus().forEach(this::sendCarChanged);
		model.getRecorder().forEach(this::sendActionChanged);
		// The empty PROJECT packet marks the end of the project state.
		sendEmpty(Category.PROJECT);
	}

	/**
	 * Same layout as sendIdentifyInterface, tagged IDENTIFIED instead of IDENTIFY.
	 */
	public final void sendIdentifiedInterface(Accessory accessory, Address3 address, boolean active) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.INTERFACE);
			pr.setEventType(EventType.IDENTIFIED);

			pr.writeName(accessory.getName());
			pr.writeAddress3(address);
			pr.writeBoolean(active);

			send(pr.build());

		}
	}

	/**
	 * Same name and block-reference rule as sendAccessoryAction, fixed to RESET_STATE.
	 */
	public final void sendResetState(Block accessory, final ObjectType state) {
		final String path = accessory.getName();

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.ACCESSORY);
			pr.setEventType(EventType.RESET_STATE);

			pr.writeName(path);
			if (path.length() == 0) {
				pr.writeBlockRef(accessory);
			}
			pr.writeAccessoryState(state);

			send(pr.build());

		}
	}

	/**
	 * Address then active flag after the name, under IDENTIFY.
	 */
	public final void sendIdentifyInterface(Accessory accessory, Address3 address, boolean active) {

		final ProtocolWriter pr = this.builder;
		synchronized (pr) {

			pr.reset();
			pr.setCategory(Category.INTERFACE);
			pr.setEventType(EventType.IDENTIFY);

			pr.writeName(accessory.getName());
			pr.writeAddress3(address);
			pr.writeBoolean(active);

			send(pr.build());

		}
	}

}
