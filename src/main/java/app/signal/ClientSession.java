/*
 * Mirrors server-side model collections on the client over one socket. A worker thread reads
 * framed packets, and handleMessage opens each one in the shared ItemReader, reads a category and
 * an event type, and hands off to a per-category handler. That handler reads the remaining fields
 * in sent order and applies them to a collection taken from the controller. Outgoing traffic goes
 * through SwitchBoardStreamer into the PacketWriter queue. The constructor sends the local
 * BuildInfo, awaitConnection starts the reader and waits for the server's BuildInfo, requestAdd
 * parks an object for resolveEntity, and disconnect tears the session down.
 */
package app.signal;

import app.cache.ImageCodec;
import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Status;
import app.collect.immutable.ResponseStatus;
import app.io.ByteSliceInputStream;
import app.io2.Category;
import app.io2.EventType;
import app.io2.ItemReader;
import app.io2.Packet;
import app.io2.PacketReader;
import app.io2.ProtocolWriter;
import app.io2.TextEncodings;
import app.layout.model2.AccessoryCache;
import app.station.AccessoryProperty;
import app.layout.model2.AddressOptions;
import app.layout.model2.AccessoryState;
import app.layout.model2.Address3;
import app.layout.model2.DriverFactory;
import app.layout.model2.TrainSectionProperty;
import app.layout.model2.ObjectType;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.ActionProperty;
import app.layout.model2.BoosterProperty;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DecoderProperty2;
import app.layout.model2.ItemProperty;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive2;
import app.layout.model2.PropertyKey;
import app.layout.model2.PropertyKey2;
import app.layout.model2.PropertyKey3;
import app.layout.model2.PropertyKey4;
import app.layout.model2.PropertyKey5;
import app.layout.model2.PropertyType;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteSettings;
import app.layout.model2.Signal3;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrainController;
import app.layout.model2.TrainProperty;
import app.layout.model2.VehicleProperty;
import app.layout.model2.Block;
import app.layout.model2.Locomotive4;
import app.layout.model2.BlockProperty;
import app.layout.model2.BlockReservation;
import app.layout.model2.Workspace;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.ControlRole;
import app.layout.model2.CurrentValue;
import app.layout.model2.Direction;
import app.layout.model2.FeedbackProperty;
import app.layout.model2.FunctionSet;
import app.layout.model2.InterfaceService;
import app.layout.model2.IntersectionState;
import app.layout.model2.LaneReservation;
import app.layout.model2.RollingStock;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.DeviceAddress;
import app.layout.model2.RollingStockType;
import app.layout.model2.MessageSink;
import app.layout.model2.Odometer;
import app.layout.model2.PowerReading;
import app.layout.model2.ProjectStore;
import app.layout.model2.SharedRegistry;
import app.layout.model2.SignalAspect;
import app.layout.model2.SortableObject;
import app.layout.model2.StationState;
import app.layout.model2.TimedValue;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackSignalSet;
import app.layout.model2.Train;
import app.layout.model2.TrainSection;
import app.layout.model2.TrainSequence;
import app.layout.model2.TrainType;
import app.layout.model2.Turnout;
import app.layout.model2.VehicleControl;
import app.layout.model2.VehicleState;
import app.layout.xml.TopLevelContext;
import app.net.BuildInfo;
import app.packet.PacketWriter;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.queue.LoopTask;
import app.queue.WorkerThread;
import app.station.Accessory;
import app.station.SettingType;
import app.station.TrackState;
import app.layout.model.DeviceState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every handle* method runs on the inputWorker thread, reached through readNextMessage and
 * handleMessage. The public methods, such as awaitConnection, requestAdd and disconnect, are entry
 * points for other code.
 */
public final class ClientSession {
	private static final Logger logger = Logger.getLogger(ClientSession.class.getName());
	
	/**
	 * Source of every model collection the handlers update; each handler asks it for its own
	 * collection on every message instead of caching one.
	 */
	private final BaseController controller;
	private final Socket socket;
	private final ControlRole role;
	private final BuildInfo localIdentity;
	/**
	 * Encoder for outgoing messages, built with a 1024 argument and the shared image codec and
	 * handed to the dispatcher; this class never writes through it directly.
	 */
	private final ProtocolWriter packetWriter;
	/**
	 * Single decoding cursor shared by all handlers. handleMessage opens it on the current packet,
	 * and each read* call consumes the next field. That is why handlers read every field of a
	 * message before checking whether the target object exists: skipping a read would shift all
	 * later fields of the same message.
	 */
	private final ItemReader packetReader;
	/**
	 * Frames whole packets out of the buffered socket input stream; readNextMessage pulls one
	 * packet per call.
	 */
	private final PacketReader messageReader;
	/**
	 * Writes to the buffered socket output; its enqueue method is the ResponseHandler the
	 * dispatcher sends through, so outgoing messages are queued rather than written by the caller.
	 */
	private final PacketWriter messageSender;
	private final SwitchBoardStreamer dispatcher;
	/**
	 * Holds at most one object passed to requestAdd until resolveEntity takes it with
	 * getAndSet(null). A second requestAdd before that replaces the first object.
	 */
	private final AtomicReference<SortableObject> pendingRequest;
	/**
	 * Starts at one and is counted down by handleNetworkCommand when the server's BuildInfo
	 * arrives; awaitConnection waits on it with a timeout.
	 */
	private final CountDownLatch readyLatch;
	private final WorkerThread inputWorker;
	/**
	 * Null until a NETWORK message with event NONE has been read. It is volatile because the input
	 * thread writes it while getHost and getServerInfo may read it from other threads.
	 */
	private volatile BuildInfo serverInfo;

	/**
	 * Only wires objects together and sends the local identity; no input is read until
	 * awaitConnection starts inputWorker. Failures from getInputStream or getOutputStream surface
	 * as the declared IOException.
	 */
	public ClientSession(BaseController aController, Socket aSocket, ControlRole aRole) throws IOException {
		controller = aController;
		socket = aSocket;
		role = aRole;
		localIdentity = BuildInfo.current();

		ImageCodec iconCache = ImageCodec.getInstance();
		packetWriter = new ProtocolWriter(1024, iconCache, false);
		packetReader = new ItemReader(aController, iconCache);
		InputStream inputStream = socket.getInputStream();
		BufferedInputStream is = new BufferedInputStream(inputStream);
		messageReader = new PacketReader(is);
		OutputStream outputStream = socket.getOutputStream();
		BufferedOutputStream os = new BufferedOutputStream(outputStream);
		messageSender = new PacketWriter(os);
		// Adapts messageSender.enqueue to the ResponseHandler interface, so everything the
		// dispatcher produces lands in the socket writer's queue.
		ResponseHandler aClient = messageSender::enqueue;
		dispatcher = new SwitchBoardStreamer(aController, packetWriter, aClient);

		pendingRequest = new AtomicReference<>();
		readyLatch = new CountDownLatch(1);

		// Loop body for the input thread. step returns readNextMessage's result, which is false
		// once a read fails.
		LoopTask task = new LoopTask() {
			@Override
			public void onFinished(boolean wasInterrupted) {
				// When the loop ends without interruption, for example after a failed read, the
				// session closes itself. disconnect itself calls interrupt2 on this worker, and
				// this check keeps an interrupted finish from calling it again.
				if (!wasInterrupted) {
					disconnect();
				}
			}

			@Override
			public boolean step() {
				return readNextMessage();
			}
		};
		// Created here but started only in awaitConnection, so no handler runs until then.
		inputWorker = new WorkerThread("Client Input", task);
		
		// Sent before the reader thread runs; any response stays in the socket input buffer until
		// awaitConnection starts inputWorker.
		dispatcher.sendNetwork(localIdentity);
	} 

	/**
	 * Every item handler begins the same way: the first field after category and event type is the
	 * item id, and a null id gives a null target without a lookup. The switch works on ordinals,
	 * so reordering the EventType constants changes which branch runs.
	 */
	private void handleInterfaceCommand(EventType aCommand) throws IOException {
		String InterfaceId = packetReader.readString();
		InterfaceListener interfaceSet = getController().getQueue();
		Accessory accessory = InterfaceId != null ? interfaceSet.findByName(InterfaceId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				// resolveEntity picks the existing entity, or else a matching object from
				// requestAdd, or null. The read fills or builds the result, and add is called only
				// when that result is not the instance already in the set. Example: if "A" is
				// known, readInterface returns that same instance and no duplicate is added; if
				// only a pending "A" exists, accessory is null, so the pending object is added.
				Accessory pending = resolveEntity(Accessory.class, accessory, InterfaceId);
				Accessory added = packetReader.readInterface(pending, InterfaceId);
				if (accessory != added) {
					interfaceSet.add(added);
				}
			}
			break;
			case 3: {
				if (accessory != null) {
					interfaceSet.remove(accessory);
				} else {
					logger.warning("Could not remove interface: " + InterfaceId);
				}
			}
			break;
			case 4: {
				// Unlike the other categories, a count of 0 here does not call clear. It passes an
				// empty list to addAll instead.
				int itemCount = packetReader.readCount();
				// Each entry carries an id, a changed flag and, only when the flag is set, a full
				// item body.
				List<Accessory> updates = Builders.createBuilderWithCapacity(itemCount);
				for (int i = 0; i < itemCount; i++) {
					String updateId = packetReader.readItemId();
					Accessory updateItem = interfaceSet.findByName(updateId);
					boolean isChanged = packetReader.readBoolean();
					if (isChanged) {
						Accessory changed = packetReader.readInterface(updateItem, updateId);
						updates.add(changed);
					} else if (updateItem != null) {
						updates.add(updateItem);
					} else {
						logger.warning("Interface '" + updateId + "' not available on client");
					}
					// finish is called after every entry, whether it was read, reused or dropped,
					// so each entry is closed off the same way before the next id is read.
					packetReader.finish();
				}
				// addAll replaces the whole set, so interfaces left out of the message disappear
				// from the client.
				interfaceSet.addAll(updates);
			}
			break;
			case 6: {
				// When the key cannot be read as an AccessoryProperty, the value is not read and
				// nothing changes. Otherwise the value is read before the null check so the stream
				// stays consistent.
				AccessoryProperty accessoryProperty = packetReader.readPropertyKey(AccessoryProperty.class);

				if (accessoryProperty != null) {
					Object accessoryValue = packetReader.readChangeValue(accessoryProperty);
					if (accessory == null) {
						logger.warning(
								"Could not change '" + accessoryProperty + "' of interface: " + InterfaceId);
					} else {
						interfaceSet.setValue(accessory, accessoryProperty, accessoryValue);
					}
				}
			}
			break;
			case 56: {
				// Combined update: four fields are read in this order and applied through the same
				// four callbacks that the single-field branches 57, 67, 59 and 58 use one at a
				// time. readEnum receives TrackState.UNKNOWN as its fallback constant.
				TrackState state = packetReader.readEnum(TrackState.UNKNOWN);
				ResponseStatus progress = packetReader.readProgress();
				String errorText = packetReader.readString();
				ImmutableList<DeviceState> events = packetReader.readMeasurements();
				if (accessory != null) {
					interfaceSet.onDecoderChanged(accessory, state);
					interfaceSet.onStatusChanged(accessory, progress);
					interfaceSet.onNameChanged(accessory, errorText);
					interfaceSet.onEventsChanged(accessory, events);
				} else {
					logger.warning("Could not change interface: " + InterfaceId);
				}
			}
			break;
			case 9: {
				String errorText = packetReader.readString();
				if (accessory != null) {
					// The received text is wrapped in a new IOException so onError gets an
					// exception object rather than a string.
					interfaceSet.onError(accessory, new IOException(errorText));
				} else {
					logger.warning("Could not error '" + errorText + "' of interface: " + InterfaceId);
				}
			}
			break;
			case 58: {
				ImmutableList<DeviceState> events = packetReader.readMeasurements();
				if (accessory != null) {
					interfaceSet.onEventsChanged(accessory, events);
				} else {
					logger.warning("Could not change measurements '" + events + "' of interface: " + InterfaceId);
				}
			}
			break;
			case 57: {
				TrackState curr = packetReader.readEnum(TrackState.UNKNOWN);
				if (accessory != null) {
					interfaceSet.onDecoderChanged(accessory, curr);
				} else {
					logger.warning("Could not change status '" + curr + "' of interface: " + InterfaceId);
				}
			}
			break;
			case 59: {
				String message = packetReader.readString();
				if (accessory != null) {
					interfaceSet.onNameChanged(accessory, message);
				} else {
					logger.warning("Could not change details '" + message + "' of interface: " + InterfaceId);
				}
			}
			break;
			case 67: {
				ResponseStatus progress = packetReader.readProgress();
				if (accessory != null) {
					interfaceSet.onStatusChanged(accessory, progress);
				} else {
					logger.warning("Could not change pogress '" + progress + "' of interface: " + InterfaceId);
				}
			}
			break;
			case 5: {
				Address3 address = packetReader.readIdentity();
				boolean identify = packetReader.readBoolean();
				if (accessory != null) {
					interfaceSet.onIdentityUpdated(accessory, address, identify);
				} else {
					logger.warning("Could not identify '" + address + "' of interface: " + InterfaceId);
				}
			}
			break;
			case 11: {
				// The value arrives as a single byte field and is passed on as an int.
				int decoderAddress = packetReader.readByte();
				if (accessory != null) {
					interfaceSet.onIndexChanged(accessory, decoderAddress);
				} else {
					logger.warning("No unknown vehicle address " + decoderAddress + " for interface: " + InterfaceId);
				}
			}
			break;
			// Unhandled events are ignored. Any fields left unread do no harm, because the next
			// message reopens the reader on a new packet.
			default:
				break;
		}
	}

	/**
	 * Applies item messages to the collection from getModel, following the same id-lookup and
	 * ordinal-switch pattern as handleInterfaceCommand.
	 */
	private void handleIntersectionCommand(EventType aCommand) throws IOException {
		String turnoutId = packetReader.readString();
		SignalListener2 manager = getController().getModel();
		Turnout turnout = turnoutId != null ? manager.findByName(turnoutId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				Turnout pending = resolveEntity(Turnout.class, turnout, turnoutId);
				Turnout added = packetReader.readIntersection(pending, turnoutId);
				if (turnout != added) {
					manager.add(added);
				}
			}
			break;
			case 3: {
				if (turnout != null) {
					manager.remove(turnout);
				} else {
					logger.warning("Could not remove intersection: " + turnoutId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				// Unlike the interface handler, a count that is not positive calls clear and reads
				// no entries.
				if (itemCount > 0) {
					List<Turnout> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						Turnout updateItem = manager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							Turnout changed = packetReader.readIntersection(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Intersection '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					manager.addAll(updates);
				} else {
					manager.clear();
				}
			}
			break;
			case 6: {
				VehicleProperty prop = packetReader.readPropertyKey(VehicleProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (turnout == null) {
						logger.warning(
								"Could not change '" + prop + "' of intersection: " + turnoutId);
					} else {
						manager.setValue(turnout, prop, value);
					}
				}
			}
			break;
			case 31: {
				// IntersectionState.UNKNOWN is passed as readEnum's fallback constant, and the
				// state is read even when the item is missing.
				IntersectionState state = packetReader.readEnum(IntersectionState.UNKNOWN);
				if (turnout != null) {
					manager.updateStatus(turnout, state);
				} else {
					logger.warning(
							"Could not change to state '" + state + "' of intersection: " + turnoutId);
				}
			}
			break;
			default:
				break;
		}
	}
		
	/**
	 * Lane messages go to the tracker collection. Single adds pass null as readLane's third
	 * argument, while bulk updates pass a shared registry.
	 */
	private void handleLaneCommand(EventType aCommand) throws IOException {
		String segmentId = packetReader.readString();
		TrainListener2 manager = getController().getTracker();
		RailDevice seg = segmentId != null ? manager.findByName(segmentId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				RailDevice pending = resolveEntity(RailDevice.class, seg, segmentId);
				RailDevice added = packetReader.readLane(pending, segmentId, null);
				if (seg != added) {
					manager.add(added);
				}
			}
			break;
			case 3: {
				if (seg != null) {
					manager.remove(seg);
				} else {
					logger.warning("Could not remove lane: " + segmentId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					// One registry serves the whole batch. Lookups use cache.get instead of
					// manager.findByName, and the same cache is passed to every readLane call in
					// the loop, which the single-item branch above does not do.
					SharedRegistry cache = SharedRegistry.of(manager);
					List<RailDevice> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						RailDevice updateItem = (RailDevice) cache.get(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							RailDevice changed = packetReader.readLane(updateItem, updateId, cache);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Lane '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					manager.addAll(updates);
				} else {
					manager.clear();
				}
			}
			break;
			case 6: {
				PropertyKey3 prop = packetReader.readPropertyKey(PropertyKey3.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (seg != null) {
						manager.setValue(seg, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of lane: " + segmentId);
					}
				}
			}
			break;
			case 49: {
				// Two aspect codes are read as ints and converted by SignalAspect.fromCode, then
				// occupancy and waits follow. The first aspect is applied to TrackSide.PREV and
				// the second to TrackSide.NEXT.
				SignalAspect aspectStart = SignalAspect.fromCode(packetReader.readIntValue());
				SignalAspect aspectEnd = SignalAspect.fromCode(packetReader.readIntValue());
				CarList entry = packetReader.readLaneOccupancy();
				TrackSignalSet route = packetReader.readWaits();
				if (seg != null) {
					manager.notifyEvent(seg, aspectStart, TrackSide.PREV);
					manager.notifyEvent(seg, aspectEnd, TrackSide.NEXT);
					manager.applyRouteInfo(seg, entry);
					manager.setState(seg, route);
				} else {
					logger.warning("Could not change lane: " + segmentId);
				}
			}
			break;
			case 50: {
				CarList route = packetReader.readLaneOccupancy();
				if (seg != null) {
					manager.applyRouteInfo(seg, route);
				} else {
					logger.warning("Could not change cars for lane: " + segmentId);
				}
			}
			break;
			case 52: {
				TrackSignalSet route = packetReader.readWaits();
				if (seg != null) {
					manager.setState(seg, route);
				} else {
					logger.warning("Could not change waits for lane: " + segmentId);
				}
			}
			break;
			case 51: {
				SignalAspect aspect = SignalAspect.fromCode(packetReader.readIntValue());
				TrackSide side = packetReader.readSide();
				// The side is read even when the lane is missing. The change applies only when
				// both the lane exists and the side reports isSet.
				if (seg == null || side.isSet() == false) {
					logger.warning(
							"Could not change lane '" + segmentId + "' for signal state '" + aspect + "' for side " + side);
				} else {
					manager.notifyEvent(seg, aspect, side);
				}
			}
			break;
			default:
				break;
		}
	}
	
	/**
	 * Unlike most handlers, this one switches on enum constants rather than ordinals, so it does
	 * not depend on constant order.
	 */
	private void handleLocomotiveCommand(EventType aCommand) throws IOException {
		String locName = packetReader.readString();
		TrackRouteListener aManager = getController().getRegistry();
		Train locomotive = locName != null ? aManager.findByName(locName) : null;
		switch (aCommand) {
			case ADD: {
				Train pending = resolveEntity(Train.class, locomotive, locName);
				Train merged = packetReader.readLocomotive(pending, locName);
				if (locomotive != merged) {
					aManager.add(merged);
				}
			}
			break;
			case REMOVE: {
				if (locomotive != null) {
					aManager.remove(locomotive);
				} else {
					logger.warning("Could not remove locomotive: " + locName);
				}
			}
			break;
			case SET: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<Train> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						Train updateItem = aManager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							Train changed = packetReader.readLocomotive(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Loc '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					aManager.addAll(updates);
				} else {
					aManager.clear();
				}
			}
			break;
			case PROPERTY_CHANGED: {
				LocomotiveProperty prop = packetReader.readPropertyKey(LocomotiveProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (locomotive != null) {
						aManager.setValue(locomotive, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of loc: " + locName);
					}
				}
			}
			break;
			case LOCOMOTIVE_CHANGED: {
				float desiredSpeed = packetReader.readSpeed();
				int decoderStep = packetReader.readStep();
				Direction direction = packetReader.readDirection();
				Odometer odometer = packetReader.readLocationData();
				FunctionSet funcs = packetReader.readFunctions();
				// The train reference is resolved against controller.getLayout(), the same
				// collection handleTrainCommand maintains, so it can only match trains the client
				// already holds.
				RollingStock train = packetReader.readTrainReference(controller.getLayout());
				if (locomotive != null) {
					aManager.setDesiredSpeed(locomotive, desiredSpeed);
					aManager.applyDecoderStep(locomotive, decoderStep);
					aManager.applyDirection(locomotive, direction);
					aManager.updateOdometer(locomotive, odometer);
					aManager.applyFunctions(locomotive, funcs);
					// The train goes through the generic property path with
					// LocomotiveProperty.TRAIN rather than through a dedicated setter.
					aManager.setValue(locomotive, LocomotiveProperty.TRAIN, train);
				} else {
					logger.warning("Could not change locomotive: " + locName);
				}
			}
			break;
			case DESIRED_SPEED_CHANGED: {
				float desiredSpeed = packetReader.readSpeed();
				if (locomotive != null) {
					aManager.setDesiredSpeed(locomotive, desiredSpeed);
				} else {
					logger.warning("Could not change desired speed of locomotive: " + locName);
				}
			}
			break;
			case STEP_CHANGED: {
				int decoderStep = packetReader.readStep();
				if (locomotive != null) {
					aManager.applyDecoderStep(locomotive, decoderStep);
				} else {
					logger.warning("Could not change desired speed of locomotive: " + locName);
				}
			}
			break;
			case DIRECTION_CHANGED: {
				Direction direction = packetReader.readDirection();
				if (locomotive != null) {
					aManager.applyDirection(locomotive, direction);
				} else {
					logger.warning("Could not change direction of locomotive: " + locName);
				}
			}
			break;
			case FUNCTION_CHANGED: {
				int func = packetReader.readIndex();
				boolean on = packetReader.readBoolean();
				if (locomotive != null) {
					aManager.applyFunction(locomotive, func, on);
				} else {
					logger.warning("Could not change function: " + locName);
				}
			}
			break;
			case DECODER_INTERFACE_CHANGED: {
				// The first field is read with readStep and the second with readIndex, in that
				// order, and both are passed together to updateLimits.
				int numSteps = packetReader.readStep();
				int currentStep = packetReader.readIndex();
				if (locomotive != null) {
					aManager.updateLimits(locomotive, numSteps, currentStep);
				} else {
					logger.warning("Could not change decoder interface of locomotive: " + locName);
				}
			}
			break;
			case LOCATION_DATA_CHANGED: {
				Odometer odometer = packetReader.readLocationData();
				if (locomotive != null) {
					aManager.updateOdometer(locomotive, odometer);
				} else {
					logger.warning("Could not change location data of locomotive: " + locName);
				}
			}
			break;
			case FUNCTIONS_CHANGED: {
				FunctionSet funcs = packetReader.readFunctions();
				if (locomotive != null) {
					aManager.applyFunctions(locomotive, funcs);
				} else {
					logger.warning("Could not change functions: " + locName);
				}
			}
			break;
			case CONFIGURED: {
				// Needs no locomotive: Java evaluates the arguments left to right, so the device
				// interface is read first, then three counts. The id read at the top is consumed
				// but not used here.
				aManager.updateRange(packetReader.readDeviceInterface(), packetReader.readCount(), packetReader.readCount(),
						packetReader.readCount());
			}
			break;
			case DECODER_DATA_CHANGED: {
				int frequencyStep = packetReader.readStep();
				Direction direction = packetReader.readDirection();
				if (locomotive != null) {
					aManager.applyStepDirection(locomotive, frequencyStep, direction);
				} else {
					logger.warning("Could not change decoder step of locomotive: " + locName);
				}
			}
			break;
			default:
				break;
		}
	}
	
	/**
	 * Reads no id string first; the START and FINISH branches locate their target through
	 * findDevice, which reads its own two fields.
	 */
	private void handleMeasurementsCommand(EventType aCommand) {
		app.layout.model2.LayoutListener aManager = getController().getIterator();
		switch (aCommand) {
			case START: {
				DeviceAddress aDevice = findDevice();
				if (aDevice != null) {
					aManager.onCleared(aDevice);
				} else {
					logger.warning("Could not notify started for device");
				}
			}
			break;
			case FINISH: {
				DeviceAddress aDevice = findDevice();
				if (aDevice != null) {
					aManager.applyEffect(aDevice, packetReader.readFinishResult());
				} else {
					logger.warning("Could not notify finished for device");
				}
			}
			break;
			case PROPERTY_CHANGED: {
				// Arguments are read left to right: the RollingStockType enum, with UNKNOWN as
				// fallback, comes before the measurement value.
				aManager.applyCalibration(packetReader.readEnum(RollingStockType.UNKNOWN), packetReader.readMeasurementValue());
			}
			break;
			default:
				break;
		}
	}

	private void handleNetworkCommand(EventType aCommand) {
		switch (aCommand) {
			case NONE: {
				// A later NONE message overwrites serverInfo. The second countDown on a latch
				// already at zero does nothing.
				serverInfo = packetReader.readBuildInfo();
				readyLatch.countDown();
			}
			break;
			default:
				break;
		}
	}
		
	/**
	 * Branches 69, 70 and 68 each read and discard a leading boolean to reach the list that
	 * follows. Branch 5 reads two counts as beep's arguments, first count first.
	 */
	private void handlePortsCommand(EventType aCommand) {
		InterfaceService portModel = getController().getPolicy();
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 69: {
				packetReader.readBoolean();
				portModel.setPorts(packetReader.readPorts());
			}
			break;
			case 70: {
				packetReader.readBoolean();
				portModel.setNetworkInterfaces(packetReader.readNetworkInterfaces());
			}
			break;
			case 68: {
				packetReader.readBoolean();
				portModel.setSoundDevices(packetReader.readSoundDevices());
			}
			break;
			case 5: {
				portModel.beep(packetReader.readCount(), packetReader.readCount());
			}
			break;
			default:
				break;
		}
	}

	private void handleSettingsCommand(EventType aCommand) throws IOException {
		// The id string is consumed only to move the reader to the property key; settings apply to
		// the controller as a whole.
		packetReader.readString();
		BaseController aManager = getController();
		switch (aCommand) {
			case PROPERTY_CHANGED: {
				SettingType type = packetReader.readPropertyKey(SettingType.class);
				if (type != null) {
					// The value is read only after a non-null key, so an unreadable key leaves its
					// value unread.
					aManager.applyOption(type, packetReader.readChangeValue(type));
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Station messages go to the roster collection, using the same add, remove, bulk and property
	 * branches as the other item handlers.
	 */
	private void handleStationCommand(EventType aCommand) throws IOException {
		String sectionId = packetReader.readString();
		TrackRouteFeedbackListener aManager = getController().getRoster();
		app.layout.model2.Accessory section = sectionId != null ? aManager.findByName(sectionId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				app.layout.model2.Accessory pending = resolveEntity(app.layout.model2.Accessory.class, section, sectionId);
				app.layout.model2.Accessory added = packetReader.readStation(pending, sectionId);
				if (section != added) {
					aManager.add(added);
				}
			}
			break;
			case 3: {
				if (section != null) {
					aManager.remove(section);
				} else {
					logger.warning("Could not remove station: " + sectionId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<app.layout.model2.Accessory> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						app.layout.model2.Accessory updateItem = aManager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							app.layout.model2.Accessory changed = packetReader.readStation(updateItem,
									updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Station '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					aManager.addAll(updates);
				} else {
					aManager.clear();
				}
			}
			break;
			case 6: {
				DecoderProperty2 prop = packetReader.readPropertyKey(DecoderProperty2.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (section == null) {
						logger.warning(
								"Could not change '" + prop + "' of station: " + sectionId);
					} else {
						aManager.setValue(section, prop, value);
					}
				}
			}
			break;
			case 31: {
				StationState state = packetReader.readEnum(StationState.UNKNOWN);
				if (section != null) {
					// Branch 31 reads a StationState, with UNKNOWN as fallback, and passes it to
					// onFeedback.
					aManager.onFeedback(section, state);
				} else {
					logger.warning("Could not change to state '" + state + "' of station: " + sectionId);
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Time messages carry no id string; each branch reads one field and applies it directly to the
	 * schedule model.
	 */
	private void handleTimeCommand(EventType aCommand) {
		RouteSettings timeCheckModel = getController().getSchedule();
		switch (aCommand) {
			case TIME_CHANGED: {
				timeCheckModel.updateTime(packetReader.readIntValue());
			}
			break;
			case CONFIG_CHANGED: {
				timeCheckModel.applyTimeConfig(packetReader.readTimeConfig());
			}
			break;
			case PAUSED: {
				timeCheckModel.applyPaused(packetReader.readBoolean());
			}
			break;
			default:
				break;
		}
	}

	private void handleTrackRouteCommand(EventType aCommand) throws IOException {
		String commandRouteId = packetReader.readString();
		// Track route messages go to the index collection. Branch 53 reads a TrackRouteState with
		// INACTIVE as its fallback constant and stores it through putItem.
		TrainTracker manager = getController().getIndex();
		TrainController commandRoute = commandRouteId != null ? manager.findByName(commandRouteId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				TrainController pending = resolveEntity(TrainController.class, commandRoute, commandRouteId);
				TrainController added = packetReader.readTrackRoute(pending, commandRouteId);
				if (commandRoute != added) {
					manager.add(added);
				}
			}
			break;
			case 3: {
				if (commandRoute != null) {
					manager.remove(commandRoute);
				} else {
					logger.warning("Could not remove trackRoute: " + commandRouteId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<TrainController> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						TrainController updateItem = manager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							TrainController changed = packetReader.readTrackRoute(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Track route '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					manager.addAll(updates);
				} else {
					manager.clear();
				}
			}
			break;
			case 6: {
				PropertyType prop = packetReader.readPropertyKey(PropertyType.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (commandRoute != null) {
						manager.setValue(commandRoute, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of trackRoute: " + commandRouteId);
					}
				}
			}
			break;
			case 53: {
				TrackRouteState state = packetReader.readEnum(TrackRouteState.INACTIVE);
				if (commandRoute != null) {
					manager.putItem(commandRoute, state);
				} else {
					logger.warning("Could not change track route: " + commandRouteId);
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Train messages go to the layout collection, which is also what locomotive, wagon and car
	 * messages resolve train references against.
	 */
	private void handleTrainCommand(EventType aCommand) throws IOException {
		String trainId = packetReader.readString();
		Locomotive3 aManager = getController().getLayout();
		RollingStock train = trainId != null ? aManager.findByName(trainId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				RollingStock pending = resolveEntity(RollingStock.class, train, trainId);
				RollingStock merged = packetReader.readTrain(pending, trainId);
				if (train != merged) {
					aManager.add(merged);
				}
			}
			break;
			case 3: {
				if (train != null) {
					aManager.remove(train);
				} else {
					logger.warning("Could not remove train: " + trainId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<RollingStock> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						RollingStock updateItem = aManager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							RollingStock changed = packetReader.readTrain(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Train '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					aManager.addAll(updates);
				} else {
					aManager.clear();
				}
			}
			break;
			case 6: {
				PropertyKey4 prop = packetReader.readPropertyKey(PropertyKey4.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (train != null) {
						aManager.setValue(train, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of train: " + trainId);
					}
				}
			}
			break;
			case 15: {
				// Seven fields are read in fixed order, and each has a single-field branch below
				// (20, 19, 18, 24, 28, 25, 26). The first speed goes to setDelay and the second to
				// setSpeed; the single-speed branches keep that same mapping.
				float desiredSpeed = packetReader.readSpeed();
				float actualSpeed = packetReader.readSpeed();
				Direction direction = packetReader.readDirection();
				VehicleControl enabled = packetReader.readControlType();
				BlockReservation blockSet = packetReader.readBlocks();
				RouteState routeState = packetReader.readRouteState();
				RouteInfo routeInfo = packetReader.readRouteInfo();
				if (train != null) {
					aManager.setDelay(train, desiredSpeed);
					aManager.setSpeed(train, actualSpeed);
					aManager.setTarget(train, direction);
					aManager.setPosition(train, enabled);
					aManager.setAspect(train, blockSet);
					aManager.onDone(train, routeState);
					aManager.onInit(train, routeInfo);
				} else {
					logger.warning("Could not change train: " + trainId);
				}
			}
			break;
			case 28: {
				BlockReservation blockSet = packetReader.readBlocks();
				if (train != null) {
					aManager.setAspect(train, blockSet);
				} else {
					logger.warning("Could not change blocks of loc: " + trainId);
				}
			}
			break;
			case 20: {
				float desiredSpeed = packetReader.readSpeed();
				if (train != null) {
					aManager.setDelay(train, desiredSpeed);
				} else {
					logger.warning("Could not change desired speed of train: " + trainId);
				}
			}
			break;
			case 19: {
				float actualSpeed = packetReader.readSpeed();
				if (train != null) {
					aManager.setSpeed(train, actualSpeed);
				} else {
					logger.warning("Could not change actual speed of train: " + trainId);
				}
			}
			break;
			case 18: {
				Direction direction = packetReader.readDirection();
				if (train != null) {
					aManager.setTarget(train, direction);
				} else {
					logger.warning("Could not change direction of train: " + trainId);
				}
			}
			break;
			case 24: {
				VehicleControl enabled = packetReader.readControlType();
				if (train != null) {
					aManager.setPosition(train, enabled);
				} else {
					logger.warning("Could not change control type: " + trainId);
				}
			}
			break;
			case 25: {
				RouteState routeState = packetReader.readRouteState();
				if (train != null) {
					aManager.onDone(train, routeState);
				} else {
					logger.warning("Could not change route state: " + trainId);
				}
			}
			break;
			case 26: {
				RouteInfo routeInfo = packetReader.readRouteInfo();
				if (train != null) {
					aManager.onInit(train, routeInfo);
				} else {
					logger.warning("Could not change route info: " + trainId);
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Same add, remove, bulk and property pattern, applied to the timetable collection with
	 * PropertyKey2 keys.
	 */
	private void handleTrainRouteCommand(EventType aCommand) throws IOException {
		String routeId = packetReader.readString();
		ItemContract aManager = getController().getTimetable();
		Locomotive aRoute = routeId != null ? aManager.findByName(routeId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				Locomotive pending = resolveEntity(Locomotive.class, aRoute, routeId);
				Locomotive added = packetReader.readTrainRoute(pending, routeId);
				if (aRoute != added) {
					aManager.add(added);
				}
			}
			break;
			case 3: {
				if (aRoute != null) {
					aManager.remove(aRoute);
				} else {
					logger.warning("Could not remove trainRoute: " + routeId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<Locomotive> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						Locomotive updateItem = aManager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							Locomotive changed = packetReader.readTrainRoute(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Train route '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					aManager.addAll(updates);
				} else {
					aManager.clear();
				}
			}
			break;
			case 6: {
				PropertyKey2 prop = packetReader.readPropertyKey(PropertyKey2.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (aRoute != null) {
						aManager.setValue(aRoute, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of trainRoute: " + routeId);
					}
				}
			}
			break;
			default:
				break;
		}
	}
	
	/**
	 * Same pattern again for the history collection, keyed by TrainProperty.
	 */
	private void handleTrainTypeCommand(EventType aCommand) throws IOException {
		String routeId = packetReader.readString();
		DriverFactory aManager = getController().getHistory();
		TrainType aRoute = routeId != null ? aManager.findByName(routeId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				TrainType pending = resolveEntity(TrainType.class, aRoute, routeId);
				TrainType added = packetReader.readTrainType(pending, routeId);
				if (aRoute != added) {
					aManager.add(added);
				}
			}
			break;
			case 3: {
				if (aRoute != null) {
					aManager.remove(aRoute);
				} else {
					logger.warning("Could not remove trainType: " + routeId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<TrainType> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						TrainType updateItem = aManager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							TrainType changed = packetReader.readTrainType(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Train type '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					aManager.addAll(updates);
				} else {
					aManager.clear();
				}
			}
			break;
			case 6: {
				TrainProperty prop = packetReader.readPropertyKey(TrainProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (aRoute != null) {
						aManager.setValue(aRoute, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of trainType: " + routeId);
					}
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Switches on enum constants, like the locomotive and car handlers. It shares their
	 * decoder-related branches but has no speed, location or route branches.
	 */
	private void handleWagonCommand(EventType aCommand) throws IOException {
		String trackSegmentId = packetReader.readString();
		TrainRouteHandler aManager = getController().getSettings();
		RouteLink trackSegment = trackSegmentId != null ? aManager.findByName(trackSegmentId) : null;
		switch (aCommand) {
			case ADD: {
				RouteLink pending = resolveEntity(RouteLink.class, trackSegment, trackSegmentId);
				RouteLink added = packetReader.readWagon(pending, trackSegmentId);
				if (trackSegment != added) {
					aManager.add(added);
				}
			}
			break;
			case REMOVE: {
				if (trackSegment != null) {
					aManager.remove(trackSegment);
				} else {
					logger.warning("Could not remove wagon: " + trackSegmentId);
				}
			}
			break;
			case SET: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<RouteLink> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						RouteLink updateItem = aManager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							RouteLink changed = packetReader.readWagon(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Wagon '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					aManager.addAll(updates);
				} else {
					aManager.clear();
				}
			}
			break;
			case PROPERTY_CHANGED: {
				ItemProperty prop = packetReader.readPropertyKey(ItemProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (trackSegment != null) {
						aManager.setValue(trackSegment, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of wagon: " + trackSegmentId);
					}
				}
			}
			break;
			case CONFIGURED: {
				aManager.updateRange(packetReader.readDeviceInterface(), packetReader.readCount(), packetReader.readCount(),
						packetReader.readCount());
			}
			break;
			case STEP_CHANGED: {
				int decoderStep = packetReader.readStep();
				if (trackSegment != null) {
					aManager.applyDecoderStep(trackSegment, decoderStep);
				} else {
					logger.warning("Could not change desired speed of wagon: " + trackSegmentId);
				}
			}
			break;
			case DIRECTION_CHANGED: {
				Direction direction = packetReader.readDirection();
				if (trackSegment != null) {
					aManager.applyDirection(trackSegment, direction);
				} else {
					logger.warning("Could not change direction of wagon: " + trackSegmentId);
				}
			}
			break;
			case FUNCTION_CHANGED: {
				int func = packetReader.readIndex();
				boolean on = packetReader.readBoolean();
				if (trackSegment != null) {
					aManager.applyFunction(trackSegment, func, on);
				} else {
					logger.warning("Could not change function: " + trackSegmentId);
				}
			}
			break;
			case FUNCTIONS_CHANGED: {
				FunctionSet funcs = packetReader.readFunctions();
				if (trackSegment != null) {
					aManager.applyFunctions(trackSegment, funcs);
				} else {
					logger.warning("Could not change functions: " + trackSegmentId);
				}
			}
			break;
			case DECODER_INTERFACE_CHANGED: {
				int numSteps = packetReader.readStep();
				int currentStep = packetReader.readIndex();
				if (trackSegment != null) {
					aManager.updateLimits(trackSegment, numSteps, currentStep);
				} else {
					logger.warning("Could not change decoder interface of car: " + trackSegmentId);
				}
			}
			break;
			case DECODER_DATA_CHANGED: {
				int frequencyStep = packetReader.readStep();
				Direction direction = packetReader.readDirection();
				if (trackSegment != null) {
					aManager.applyStepDirection(trackSegment, frequencyStep, direction);
				} else {
					logger.warning("Could not change decoder step of wagon: " + trackSegmentId);
				}
			}
			break;
			case WAGON_CHANGED: {
				// The first field is read with readStep and applied through applyDecoderStep, even
				// though the local is named desiredSpeed. The train reference is resolved against
				// the layout collection and stored with ItemProperty.TRAIN.
				int desiredSpeed = packetReader.readStep();
				Direction direction = packetReader.readDirection();
				FunctionSet funcs = packetReader.readFunctions();
				RollingStock block = packetReader.readTrainReference(controller.getLayout());
				if (trackSegment != null) {
					aManager.applyDecoderStep(trackSegment, desiredSpeed);
					aManager.applyDirection(trackSegment, direction);
					aManager.applyFunctions(trackSegment, funcs);
					aManager.setValue(trackSegment, ItemProperty.TRAIN, block);
				} else {
					logger.warning("Could not change wagon: " + trackSegmentId);
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Applies the add, remove, bulk and property pattern to the cache collection, with
	 * ActionProperty keys.
	 */
	private void handleCarRouteCommand(EventType aCommand) throws IOException {
		String routeId = packetReader.readString();
		ShiftTableView aManager = getController().getCache();
		Locomotive2 aRoute = routeId != null ? aManager.findByName(routeId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				Locomotive2 pending = resolveEntity(Locomotive2.class, aRoute, routeId);
				Locomotive2 added = packetReader.readCarRoute(pending, routeId);
				if (aRoute != added) {
					aManager.add(added);
				}
			}
			break;
			case 3: {
				if (aRoute != null) {
					aManager.remove(aRoute);
				} else {
					logger.warning("Could not remove carRoute: " + routeId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<Locomotive2> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						Locomotive2 updateItem = aManager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							Locomotive2 changed = packetReader.readCarRoute(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Car route '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					aManager.addAll(updates);
				} else {
					aManager.clear();
				}
			}
			break;
			case 6: {
				ActionProperty prop = packetReader.readPropertyKey(ActionProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (aRoute != null) {
						aManager.setValue(aRoute, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of carRoute: " + routeId);
					}
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Control messages carry no id string. MESSAGE reads a Status and passes it to setGradient.
	 */
	private void handleControlCommand(EventType aCommand) {
		BaseController aManager = getController();
		switch (aCommand) {
			case PAUSED: {
				aManager.applyPaused(packetReader.readBoolean());
			}
			break;
			case MESSAGE: {
				Status message = packetReader.readMessage();
				aManager.setGradient(message);
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Both fields are read even when the interface is unknown, so the reader stays positioned for
	 * anything that follows. The result is null when the interface reference cannot be resolved.
	 */
	private DeviceAddress findDevice() {
		Accessory accessory = packetReader.readDeviceInterface();
		int deviceIndex = packetReader.readIntValue();
		DeviceAddress aDevice = accessory != null ? accessory.getMeasurementDevices()
				.findDevice(deviceIndex) : null;
		return aDevice;
	}
	
	/**
	 * Event NONE carries the XML as one string. COMPRESSED carries deflated bytes that are
	 * inflated and decoded with TextEncodings.CHARSET before the same parse. Other events are
	 * ignored.
	 */
	public void handleXmlPayload(EventType aCommand) throws IOException {
		Reader reader;
		switch (aCommand) {
			case NONE: {
				String xmlData = packetReader.readString();
				reader = new StringReader(xmlData);
				parseBoards(reader);
			}
			break;
			case COMPRESSED: {
				ByteSliceInputStream arrayStream = packetReader.readCompressedData();
				InflaterInputStream unzipStream = new InflaterInputStream(arrayStream);
				reader = new InputStreamReader(unzipStream, TextEncodings.CHARSET);
				parseBoards(reader);
				unzipStream.close();
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Action messages go to the recorder collection. Branch 42 reads a count and passes it to
	 * setState as the index.
	 */
	private void handleActionCommand(EventType aCommand) throws IOException {
		String actionId = packetReader.readString();
		SignalHandler manager = getController().getRecorder();
		TrainSection action = actionId != null ? manager.findByName(actionId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				TrainSection pending = resolveEntity(TrainSection.class, action, actionId);
				TrainSection added = packetReader.readAction(pending, actionId);
				if (action != added) {
					manager.add(added);
				}
			}
			break;
			case 3: {
				if (action != null) {
					manager.remove(action);
				} else {
					logger.warning("Could not remove action: " + actionId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<TrainSection> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						TrainSection updateItem = manager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							TrainSection changed = packetReader.readAction(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Event action '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					manager.addAll(updates);
				} else {
					manager.clear();
				}
			}
			break;
			case 6: {
				TrainSectionProperty prop = packetReader.readPropertyKey(TrainSectionProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (action != null) {
						manager.setValue(action, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of action: " + actionId);
					}
				}
			}
			break;
			case 42: {
				int currentIndex = packetReader.readCount();
				if (action != null) {
					manager.setState(action, currentIndex);
				} else {
					logger.warning("Could not change state of action: " + actionId);
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Branch 61 reads a booster status for attach, 62 reads diagnostics for detach, and 60 reads
	 * both in that order and applies them in the same order.
	 */
	private void handleBoosterCommand(EventType aCommand) throws IOException {
		String boosterId = packetReader.readString();
		LocomotiveHandler manager = getController().getMonitor();
		Booster booster = boosterId != null ? manager.findByName(boosterId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				Booster pending = resolveEntity(Booster.class, booster, boosterId);
				Booster added = packetReader.readBooster(pending, boosterId);
				if (booster != added) {
					manager.add(added);
				}
			}
			break;
			case 3: {
				if (booster != null) {
					manager.remove(booster);
				} else {
					logger.warning("Could not remove booster: " + boosterId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<Booster> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						Booster updateItem = manager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							Booster changed = packetReader.readBooster(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Booster '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					manager.addAll(updates);
				} else {
					manager.clear();
				}
			}
			break;
			case 6: {
				BoosterProperty prop = packetReader.readPropertyKey(BoosterProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (booster != null) {
						manager.setValue(booster, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of booster: " + boosterId);
					}
				}
			}
			break;
			case 61: {
				BoosterState state = packetReader.readBoosterStatus();
				if (booster != null) {
					manager.attach(booster, state);
				} else {
					logger.warning("Could not change status '" + state + "' of booster: " + boosterId);
				}
			}
			break;
			case 62: {
				PowerReading diag = packetReader.readDiagnostics();
				if (booster != null) {
					manager.detach(booster, diag);
				} else {
					logger.warning("Could not change diagnostics '" + diag + "' of booster: " + boosterId);
				}
			}
			break;
			case 60: {
				BoosterState state = packetReader.readBoosterStatus();
				PowerReading diag = packetReader.readDiagnostics();
				if (booster != null) {
					manager.attach(booster, state);
					manager.detach(booster, diag);
				} else {
					logger.warning("Could not change booster: " + boosterId);
				}
			}
			break;
			default:
				break;
		}
	}

	private void handleBlockCommand(EventType aCommand) throws IOException {
		String sectionId = packetReader.readString();
		LocomotiveListener manager = getController().getFilterSet();
		Locomotive4 section = sectionId != null ? manager.findByName(sectionId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				Locomotive4 pending = resolveEntity(Locomotive4.class, section, sectionId);
				Locomotive4 added = packetReader.readBlock(pending, sectionId, null);
				if (section != added) {
					manager.add(added);
				}
			}
			break;
			case 3: {
				if (section != null) {
					manager.remove(section);
				} else {
					logger.warning("Could not remove block: " + sectionId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<Locomotive4> updates = Builders.createBuilderWithCapacity(itemCount);
					// As in the lane handler, one registry is built per batch and serves both the
					// lookups and every readBlock call. The single add passes null instead.
					SharedRegistry cache = SharedRegistry.of(manager);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						Locomotive4 updateItem = (Locomotive4) cache.get(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							Locomotive4 changed = packetReader.readBlock(updateItem, updateId, cache);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Block" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					manager.addAll(updates);
				} else {
					manager.clear();
				}
			}
			break;
			case 6: {
				BlockProperty prop = packetReader.readPropertyKey(BlockProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (section == null) {
						logger.warning("Could not change '" + prop + "' of block: " + sectionId);
					} else {
						manager.setValue(section, prop, value);
					}
				}
			}
			break;
			case 43: {
				// Six fields are read in this order, and each has a single-field branch (44, 46,
				// 48, 47, 45). The two aspect codes become PREV and NEXT, while branch 45 takes
				// its side from the stream.
				TrainSequence workerGroup = packetReader.readTrains();
				EmptyAwareSet worker = packetReader.readBlockWaits();
				BoosterState aBoosterStatus = packetReader.readBoosterStatus();
				boolean isDcc = packetReader.readBoolean();
				SignalAspect aspectPrev = SignalAspect.fromCode(packetReader.readIntValue());
				SignalAspect aspectNext = SignalAspect.fromCode(packetReader.readIntValue());
				if (section != null) {
					manager.applyTrains(section, workerGroup);
					manager.applyWaits(section, worker);
					manager.applyBoosterState(section, aBoosterStatus);
					manager.applyWired(section, isDcc);
					manager.applySignalAspect(section, aspectPrev, TrackSide.PREV);
					manager.applySignalAspect(section, aspectNext, TrackSide.NEXT);
				} else {
					logger.warning("Could not change block: " + sectionId);
				}
			}
			break;
			case 44: {
				TrainSequence workerGroup = packetReader.readTrains();
				if (section != null) {
					manager.applyTrains(section, workerGroup);
				} else {
					logger.warning("Could not change block '" + sectionId
							+ "' with trains " + workerGroup);
				}
			}
			break;
			case 46: {
				EmptyAwareSet worker = packetReader.readBlockWaits();
				if (section != null) {
					manager.applyWaits(section, worker);
				} else {
					logger.warning("Could not change block '" + sectionId
							+ "' in waits " + worker);
				}
			}
			break;
			case 48: {
				BoosterState aBoosterStatus = packetReader.readBoosterStatus();
				if (section != null) {
					manager.applyBoosterState(section, aBoosterStatus);
				} else {
					logger.warning("Could not change block '" + sectionId
							+ "' in booster status " + aBoosterStatus);
				}
			}
			break;
			case 47: {
				boolean isDcc = packetReader.readBoolean();
				if (section != null) {
					manager.applyWired(section, isDcc);
				} else {
					logger.warning("Could not change block '" + sectionId
							+ "' in wired " + isDcc);
				}
			}
			break;
			case 45: {
				SignalAspect aspect = SignalAspect.fromCode(packetReader.readIntValue());
				TrackSide side = packetReader.readSide();
				if (section == null || side.isSet() == false) {
					logger.warning("Could not change block '" + sectionId
							+ "' for signal state '" + aspect + "' for side " + side);
				} else {
					manager.applySignalAspect(section, aspect, side);
				}
			}
			break;
			default:
				break;
		}
	}

	private void handleAccessoryCommand(EventType aCommand) throws IOException {
		String sectionId = packetReader.readString();
		RailEventListener manager = getController().getBuffer();
		// Three ways to find the target. A null id gives null; an empty id makes
		// readUnnamedAccessory consume extra fields from the stream to identify the item before
		// the switch runs; any other id is looked up by name.
		Block section = (sectionId == null) ? null
				: (sectionId.length() == 0) ? packetReader.readUnnamedAccessory(manager)
						: manager.findByName(sectionId);
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				Block pending = resolveEntity(Block.class, section, sectionId);
				Block added = packetReader.readAccessory(pending, sectionId, null);
				if (section != added) {
					manager.add(added);
				}
			}
			break;
			case 3: {
				if (section != null) {
					manager.remove(section);
				} else {
					logger.warning("Could not remove accessory: " + sectionId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<Block> updates = Builders.createBuilderWithCapacity(itemCount);
					// An AccessoryCache over the collection handles the lookups and is passed into
					// readAccessory for every entry of this batch.
					AccessoryCache cache = new AccessoryCache(manager);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						Block updateItem = cache.find(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							Block changed = packetReader.readAccessory(updateItem, updateId,
									cache);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Accessory '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					manager.addAll(updates);
				} else {
					manager.clear();
				}
			}
			break;
			case 6: {
				DecoderProperty prop = packetReader.readPropertyKey(DecoderProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (section == null) {
						logger.warning("Could not change '" + prop + "' of accessory: " + sectionId);
					} else {
						manager.setValue(section, prop, value);
					}
				}
			}
			break;
			case 31: {
				// Branches 31, 30 and 33 each read one ObjectType and route it to updateState,
				// setState or resetState.
				ObjectType buttonState = packetReader.readAccessoryState();
				if (section == null) {
					logger.warning("Could not change state of accessory: " + sectionId);
				} else {
					manager.updateState(section, buttonState);
				}
			}
			break;
			case 30: {
				ObjectType buttonState = packetReader.readAccessoryState();
				if (section == null) {
					logger.warning("Could not changing state of accessory: " + sectionId);
				} else {
					manager.setState(section, buttonState);
				}
			}
			break;
			case 33: {
				ObjectType buttonState = packetReader.readAccessoryState();
				if (section == null) {
					logger.warning("Could not change state of accessory: " + sectionId);
				} else {
					manager.resetState(section, buttonState);
				}
			}
			break;
			case 32: {
				AddressOptions aReservation = packetReader.readReservation();
				if (section == null) {
					logger.warning("Could not change reservation of accessory: " + sectionId);
				} else {
					// The reservation is applied through compareAndSetDirection with null as the
					// third argument. Branch 29 below uses the same call after updateState.
					manager.compareAndSetDirection(section, aReservation, null);
				}
			}
			break;
			case 8: {
				// Like CONFIGURED in the vehicle handlers, this reads a device interface and three
				// counts, left to right, without using the item looked up above.
				manager.updateRange(packetReader.readDeviceInterface(), packetReader.readCount(), packetReader.readCount(),
						packetReader.readCount());
			}
			break;
			case 29: {
				ObjectType aState = packetReader.readAccessoryState();
				AddressOptions aReservation = packetReader.readReservation();
				if (section == null) {
					logger.warning("Could not change accessory: " + sectionId);
				} else {
					manager.updateState(section, aState);
					manager.compareAndSetDirection(section, aReservation, null);
				}
			}
			break;
			default:
				break;
		}
	}

	private void handleFeedbackCommand(EventType aCommand) throws IOException {
		String sectionId = packetReader.readString();
		SignalListener manager = getController().getResources();
		Signal3 section = sectionId != null ? manager.findByName(sectionId) : null;
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 2: {
				Signal3 pending = resolveEntity(Signal3.class, section, sectionId);
				Signal3 added = packetReader.readFeedback(pending, sectionId);
				if (section != added) {
					manager.add(added);
				}
			}
			break;
			case 3: {
				if (section != null) {
					manager.remove(section);
				} else {
					logger.warning("Could not remove feedback: " + sectionId);
				}
			}
			break;
			case 4: {
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<Signal3> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						Signal3 updateItem = manager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							Signal3 changed = packetReader.readFeedback(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Feedback '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					manager.addAll(updates);
				} else {
					manager.clear();
				}
			}
			break;
			case 6: {
				FeedbackProperty prop = packetReader.readPropertyKey(FeedbackProperty.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (section == null) {
						logger.warning("Could not change '" + prop + "' of feedback: " + sectionId);
					} else {
						manager.setValue(section, prop, value);
					}
				}
			}
			break;
			case 38: {
				boolean isDcc = packetReader.readBoolean();
				if (section == null) {
					logger.warning("Could not change feedback wired: " + sectionId);
				} else {
					manager.applyFeedbackWired(section, isDcc);
				}
			}
			break;
			case 37: {
				VehicleState isActive = packetReader.readFeedbackInfo();
				if (section == null) {
					logger.warning("Could not change feedback info: " + sectionId);
				} else {
					manager.setFeedbackInfo(section, isActive);
				}
			}
			break;
			case 39: {
				TimedValue aPulse = packetReader.readFeedbackValue();
				if (section == null) {
					logger.warning("Could not change feedback selected: " + sectionId);
				} else {
					manager.setFeedbackSelected(section, aPulse);
				}
			}
			break;
			case 40: {
				TimedValue aPulse = packetReader.readFeedbackValue();
				if (section == null) {
					logger.warning("Could not change feedback on: " + sectionId);
				} else {
					manager.setFeedbackOwner(section, aPulse);
				}
			}
			break;
			case 36: {
				TimedValue aPulse = packetReader.readFeedbackValue();
				boolean state = packetReader.readBoolean();
				if (section == null) {
					logger.warning("Could not change feedback state: " + sectionId);
				} else {
					manager.setFeedbackState(section, aPulse, state);
				}
			}
			break;
			case 41: {
				CurrentValue aPulseSet = packetReader.readCurrent();
				if (section == null) {
					logger.warning("Could not change feedback current: " + sectionId);
				} else {
					manager.setFeedbackCurrent(section, aPulseSet);
				}
			}
			break;
			case 34: {
				boolean isDcc = packetReader.readBoolean();
				TimedValue selected = packetReader.readFeedbackValue();
				// Five fields are read in this order and applied in the same order, mirroring the
				// single-field branches 38, 39, 40, 37 and 41.
				TimedValue on = packetReader.readFeedbackValue();
				VehicleState aState = packetReader.readFeedbackInfo();
				CurrentValue aPulseSet = packetReader.readCurrent();
				if (section == null) {
					logger.warning("Could not change feedback info: " + sectionId);
				} else {
					manager.applyFeedbackWired(section, isDcc);
					manager.setFeedbackSelected(section, selected);
					manager.setFeedbackOwner(section, on);
					manager.setFeedbackInfo(section, aState);
					manager.setFeedbackCurrent(section, aPulseSet);
				}
			}
			break;
			case 35: {
				// The interface reference is resolved against controller.getQueue(), the
				// collection maintained by handleInterfaceCommand. All four fields are read before
				// the module lookup, and findUnitAt is called only when a module exists for that
				// interface.
				Accessory modules = packetReader.readInterfaceReference(controller.getQueue());
				int deviceIndex = packetReader.readByte();
				int portIndex = packetReader.readIntValue();
				int address = packetReader.readIntValue();
				FeedbackModuleManager m = manager.getFeedbackModule(modules);
				if (m != null) {
					m.findUnitAt(deviceIndex, portIndex, address);
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Car messages use enum constants. CAR_CHANGED reads its odometer with readCarOdometer, while
	 * LOCATION_DATA_CHANGED uses readLocationData.
	 */
	private void handleCarCommand(EventType aCommand) throws IOException {
		String trackSegmentId = packetReader.readString();
		RelayListener aManager = getController().getStatus();
		TrackPiece2 trackSegment = trackSegmentId != null ? aManager.findByName(trackSegmentId)
				: null;
		switch (aCommand) {
			case ADD: {
				TrackPiece2 pending = resolveEntity(TrackPiece2.class, trackSegment, trackSegmentId);
				TrackPiece2 added = packetReader.readCar(pending, trackSegmentId);
				if (trackSegment != added) {
					aManager.add(added);
				}
			}
			break;
			case REMOVE: {
				if (trackSegment != null) {
					aManager.remove(trackSegment);
				} else {
					logger.warning("Could not remove car: " + trackSegmentId);
				}
			}
			break;
			case PROPERTY_CHANGED: {
				PropertyKey5 prop = packetReader.readPropertyKey(PropertyKey5.class);
				if (prop != null) {
					Object value = packetReader.readChangeValue(prop);
					if (trackSegment != null) {
						aManager.setValue(trackSegment, prop, value);
					} else {
						logger.warning("Could not change '" + prop + "' of car: " + trackSegmentId);
					}
				}
			}
			break;
			case CONFIGURED: {
				aManager.updateRange(packetReader.readDeviceInterface(), packetReader.readCount(), packetReader.readCount(),
						packetReader.readCount());
			}
			break;
			case DESIRED_SPEED_CHANGED: {
				float desiredSpeed = packetReader.readSpeed();
				if (trackSegment != null) {
					aManager.setDesiredSpeed(trackSegment, desiredSpeed);
				} else {
					logger.warning("Could not change desired speed of car: " + trackSegmentId);
				}
			}
			break;
			case STEP_CHANGED: {
				int decoderStep = packetReader.readStep();
				if (trackSegment != null) {
					aManager.applyDecoderStep(trackSegment, decoderStep);
				} else {
					logger.warning("Could not change desired speed of car: " + trackSegmentId);
				}
			}
			break;
			case DIRECTION_CHANGED: {
				Direction direction = packetReader.readDirection();
				if (trackSegment != null) {
					aManager.applyDirection(trackSegment, direction);
				} else {
					logger.warning("Could not change direction of car: " + trackSegmentId);
				}
			}
			break;
			case FUNCTION_CHANGED: {
				int func = packetReader.readIndex();
				boolean on = packetReader.readBoolean();
				if (trackSegment != null) {
					aManager.applyFunction(trackSegment, func, on);
				} else {
					logger.warning("Could not change function: " + trackSegmentId);
				}
			}
			break;
			case FUNCTIONS_CHANGED: {
				FunctionSet funcs = packetReader.readFunctions();
				if (trackSegment != null) {
					aManager.applyFunctions(trackSegment, funcs);
				} else {
					logger.warning("Could not change functions: " + trackSegmentId);
				}
			}
			break;
			case DECODER_INTERFACE_CHANGED: {
				int numSteps = packetReader.readStep();
				int currentStep = packetReader.readIndex();
				if (trackSegment != null) {
					aManager.updateLimits(trackSegment, numSteps, currentStep);
				} else {
					logger.warning("Could not change decoder interface of car: " + trackSegmentId);
				}
			}
			break;
			case LOCATION_DATA_CHANGED: {
				Odometer odometer = packetReader.readLocationData();
				if (trackSegment != null) {
					aManager.updateOdometer(trackSegment, odometer);
				} else {
					logger.warning("Could not change decoder speed of car: " + trackSegmentId);
				}
			}
			break;
			case DECODER_DATA_CHANGED: {
				int frequencyStep = packetReader.readStep();
				Direction direction = packetReader.readDirection();
				if (trackSegment != null) {
					aManager.applyStepDirection(trackSegment, frequencyStep, direction);
				} else {
					logger.warning("Could not change decoder speed of car: " + trackSegmentId);
				}
			}
			break;
			case CAR_CHANGED: {
				// Nine fields are read before any is applied, each matching a single-field branch
				// of this handler, so a missing car still consumes the whole message.
				float desiredSpeed = packetReader.readSpeed();
				int decoderStep = packetReader.readStep();
				Direction direction = packetReader.readDirection();
				Odometer odometer = packetReader.readCarOdometer();
				FunctionSet funcs = packetReader.readFunctions();
				VehicleControl enabled = packetReader.readControlType();
				LaneReservation target = packetReader.readCarLanes();
				RouteState routeState = packetReader.readRouteState();
				RouteInfo routeInfo = packetReader.readRouteInfo();
				if (trackSegment != null) {
					aManager.setDesiredSpeed(trackSegment, desiredSpeed);
					aManager.applyDecoderStep(trackSegment, decoderStep);
					aManager.applyDirection(trackSegment, direction);
					aManager.updateOdometer(trackSegment, odometer);
					aManager.applyFunctions(trackSegment, funcs);
					aManager.onCommandReceived(trackSegment, enabled);
					aManager.onSettingUpdated(trackSegment, target);
					aManager.onStatusChanged(trackSegment, routeState);
					aManager.onBlockUpdated(trackSegment, routeInfo);
				} else {
					logger.warning("Could not change car: " + trackSegmentId);
				}
			}
			break;
			case CONTROL_CHANGED: {
				VehicleControl enabled = packetReader.readControlType();
				if (trackSegment != null) {
					aManager.onCommandReceived(trackSegment, enabled);
				} else {
					logger.warning("Could not change control type: " + trackSegmentId);
				}
			}
			break;
			case ROUTE_STATE_CHANGED: {
				RouteState routeState = packetReader.readRouteState();
				if (trackSegment != null) {
					aManager.onStatusChanged(trackSegment, routeState);
				} else {
					logger.warning("Could not change route state: " + trackSegmentId);
				}
			}
			break;
			case ROUTE_INFO_CHANGED: {
				RouteInfo routeInfo = packetReader.readRouteInfo();
				if (trackSegment != null) {
					aManager.onBlockUpdated(trackSegment, routeInfo);
				} else {
					logger.warning("Could not change route info: " + trackSegmentId);
				}
			}
			break;
			case CAR_LANES_CHANGED: {
				LaneReservation target = packetReader.readCarLanes();
				if (trackSegment != null) {
					aManager.onSettingUpdated(trackSegment, target);
				} else {
					logger.warning("Could not change lane of car: " + trackSegmentId);
				}
			}
			break;
			case SET: {
				// Same bulk rule as elsewhere: a positive count rebuilds the list from the
				// entries, and anything else calls clear.
				int itemCount = packetReader.readCount();
				if (itemCount > 0) {
					List<TrackPiece2> updates = Builders.createBuilderWithCapacity(itemCount);
					for (int i = 0; i < itemCount; i++) {
						String updateId = packetReader.readItemId();
						TrackPiece2 updateItem = aManager.findByName(updateId);
						boolean isChanged = packetReader.readBoolean();
						if (isChanged) {
							TrackPiece2 changed = packetReader.readCar(updateItem, updateId);
							updates.add(changed);
						} else if (updateItem != null) {
							updates.add(updateItem);
						} else {
							logger.warning("Car '" + updateId + "' not available on client");
						}
						packetReader.finish();
					}
					aManager.addAll(updates);
				} else {
					aManager.clear();
				}
			}
			break;
			default:
				break;
		}
	}

	private void handleImageCommand(EventType aCommand) throws IOException {
		// The uri is read for every event, but only ADD uses it.
		String uri = packetReader.readString();
		switch (aCommand) {
			case ADD: {
				packetReader.loadImage(uri);
			}
			break;
			default:
				break;
		}
	}

	private void handleFilesCommand(EventType aCommand) {
		// File messages carry no id string. Each branch reads its arguments left to right: a file
		// before its list or bytes in branches 138 and 135, and a file alone in branches 4 and
		// 134.
		ProjectStore aManager = getController().getStore();
		// commands are matched by their ordinal
		switch (aCommand.ordinal()) {
			case 66: {
				// The configuration name is read before its folders, following left-to-right
				// argument evaluation.
				aManager.setPathSet(packetReader.readString(), packetReader.readPathSet());
			}
			break;
			case 4: {
				aManager.setKey(packetReader.readFile());
			}
			break;
			case 138: {
				aManager.fireLoaded(packetReader.readFile(), packetReader.readFileList());
			}
			break;
			case 135: {
				aManager.writeData(packetReader.readFile(), packetReader.readByteArray());
			}
			break;
			case 134: {
				aManager.fireReset(packetReader.readFile());
			}
			break;
			default:
				break;
		}
	}

	/**
	 * The shown text is the local identity's name, not the server's, followed by the exception's
	 * localized message, for example "name: reason".
	 */
	private void reportError(Exception anError) {
		MessageSink aReporter = getReporter();
		aReporter.showError(localIdentity.getName() + ": " + anError.getLocalizedMessage());
	}


	/**
	 * Resolves the object an ADD message should be read into. An entity already known under this
	 * id wins. Otherwise the object stored by requestAdd is used, but only when both its id
	 * and its class match. In every other case the result is null and the reader builds a new
	 * object.
	 */
	private <T> T resolveEntity(Class<T> type, T currentValue, String anName) {
		if (currentValue != null) {
			return currentValue;
		} else {
			// getAndSet(null) empties the slot whenever no current entity exists, even if the
			// pending object then fails to match. Example: after requestAdd of "X", an add message
			// for "Y" returns null and "X" is discarded.
			SortableObject changed = pendingRequest.getAndSet(null);
			// isAssignableFrom also accepts subclasses of the requested type, and type.cast then
			// narrows the stored object safely.
			if (changed != null && changed.getName().equals(anName) && type.isAssignableFrom(changed.getClass())) {
				return type.cast(changed);
			} else {
				return null;
			}
		}
	}

	/**
	 * Runs on the input thread once per packet. IOExceptions from any handler are logged together
	 * with the packet and swallowed, so a single bad message does not end the session.
	 */
	private void handleMessage(Packet aMessage) {
		// Must come first: it positions the shared reader at the start of this packet, so every
		// read* call that follows, including those inside the handlers, consumes this packet's
		// fields.
		packetReader.open(aMessage);
		try {
			Category objectType = packetReader.readCategory();
			EventType aCommand = packetReader.readEventType();
			switch (objectType) {
				case NETWORK: {
					handleNetworkCommand(aCommand);
				} break;
				case IMAGE: {
					handleImageCommand(aCommand);
				} break;
				
				case SWITCHBOARDS: {
					handleXmlPayload(aCommand);
				} break;
				case FILES: {
					handleFilesCommand(aCommand);
				} break;
				case CONTROL: {
					handleControlCommand(aCommand);
				} break;
				case TIME: {
					handleTimeCommand(aCommand);
				} break;
				case SETTINGS: {
					handleSettingsCommand(aCommand);
				} break;
				case ACTION: {
					handleActionCommand(aCommand);
				} break;
				case LOCOMOTIVE: {
					handleLocomotiveCommand(aCommand);
				} break;
				case BOOSTER: {
					handleBoosterCommand(aCommand);
				} break;
				case CAR: {
					handleCarCommand(aCommand);
				} break;
				case TRAIN: {
					handleTrainCommand(aCommand);
				} break;
				case CAR_ROUTE: {
					handleCarRouteCommand(aCommand);
				} break;
				case TRAIN_ROUTE: {
					handleTrainRouteCommand(aCommand);
				} break;
				case TRAIN_TYPE: {
					handleTrainTypeCommand(aCommand);
				} break;
				case BLOCK: {
					handleBlockCommand(aCommand);
				} break;
				case STATION: {
					handleStationCommand(aCommand);
				} break;
				case TRACK_ROUTE: {
					handleTrackRouteCommand(aCommand);
				} break;
				case INTERFACE: {
					handleInterfaceCommand(aCommand);
				} break;
				case INTERSECTION: {
					handleIntersectionCommand(aCommand);
				} break;
				
				case ACCESSORY: {
					handleAccessoryCommand(aCommand);
				} break;
				case FEEDBACK: {
					handleFeedbackCommand(aCommand);
				} break;
				case PORTS: {
					handlePortsCommand(aCommand);
				} break;
				case MEASUREMENTS: {
					handleMeasurementsCommand(aCommand);
				} break;
				case WAGON: {
					handleWagonCommand(aCommand);
				} break;
				case CLEAR_ALL: {
					BaseController aManager = getController();
					aManager.refresh();
				} break;
				case SERVER_CLOSED: {
					logger.severe("Server closed");
					BaseController aManager = getController();
					// Only logs and refreshes the model; the socket stays open until a read fails
					// or disconnect is called.
					aManager.refreshAll();
				} break;
				case LANE: {
					handleLaneCommand(aCommand);
				} break;
				// Unhandled categories are skipped without reading further, which is harmless
				// because the next packet reopens the reader.
				default:
					break;
			}
		} catch (IOException anError) {
			logger.warning(anError + " : " + aMessage);
		}
	}

	/**
	 * Called from outside and from the worker's onFinished. The sender is closed first and the
	 * worker interrupted. Closing the socket then makes a blocked read on it fail with a
	 * SocketException, which readNextMessage logs as a disconnect.
	 */
	public void disconnect() {
		messageSender.close();
		inputWorker.interrupt2();
		try {
			socket.close();
			packetReader.release();
		} catch (IOException anError) {
			// A failed close or release is shown to the user through the reporter rather than
			// thrown.
			reportError(anError);
		}
	}

	public BaseController getController() {
		return controller;
	}

	public MessageSink getReporter() {
		return controller.getConfig();
	}

	public SwitchBoardStreamer getDispatcher() {
		return dispatcher;
	}

	public BuildInfo getServerInfo() {
		return serverInfo;
	}

	public String getHost() {
		return serverInfo != null ? serverInfo.getName() : socket.getInetAddress()
				.getHostAddress();
	}

	public int getPort() {
		return socket.getPort();
	}

	/**
	 * Returns after the server's BuildInfo arrives or after five seconds, whichever is first. A
	 * timeout is not reported, so serverInfo may still be null and getHost then falls back to the
	 * address.
	 */
	public void awaitConnection() {
		inputWorker.start();
		try {
			readyLatch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException aError) {
			// Restores the interrupt flag that await cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
		if (logger.isLoggable(Level.CONFIG)) {
			logger.config("Client connected to '" + getHost() + "' on port " + getPort());
		}
	}

	public void requestAdd(Category objectType, SortableObject changedItem) {
		// The slot is filled before the message is sent, so the server's reply cannot reach
		// resolveEntity before the object is in place.
		pendingRequest.set(changedItem);
		dispatcher.sendAdd(objectType, changedItem);
	}

	/**
	 * Parses board XML into the Workspace returned by controller.getConfig(), building a fresh
	 * non-validating, namespace-unaware parser on each call.
	 */
	public void parseBoards(Reader reader) throws IOException {
		Workspace target = controller.getConfig();
		SAXParserFactory spfactory = SAXParserFactory.newInstance();
		spfactory.setNamespaceAware(false);
		spfactory.setValidating(false);

		try {
			// the XML comes from the remote server, so external entities and DTDs are not loaded
			spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = spfactory.newSAXParser();
			XMLReader aReader = saxParser.getXMLReader();
			org.xml.sax.ContentHandler aHandler = new TopLevelContext(target);
			aReader.setContentHandler(aHandler);
			InputSource source = new InputSource(reader);

			aReader.parse(source);
			logger.fine("Boards parsed on client");
		} catch (SAXException e) {
			// SAX and configuration errors are printed and shown to the user, while IOExceptions
			// from parse propagate to the caller and, when called from a handler, are logged by
			// handleMessage.
			e.printStackTrace();
			reportError(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			reportError(e);
		}
	}

	/**
	 * Returns true once a packet has been handled, including when its handler failed with an
	 * IOException inside handleMessage. Returns false after a socket error or end of stream,
	 * logged as a disconnect, or after any other read error.
	 */
	boolean readNextMessage() {
		boolean result = false;
		try {
			Packet message = messageReader.readPacket();
			handleMessage(message);
			result = true;
		} catch (SocketException | EOFException anError) {
			logger.warning("Disconnected from '" + getHost() + "'.");
		} catch (IOException anError) {
			logger.severe("Error while reading input:" + anError);
		}
		return result;
	}

}
