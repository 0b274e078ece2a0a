/*
 * Bridges the layout model and a command station that speaks a text request/reply protocol through
 * a ReplyClient. Three DualKeyMap tables link station object ids to model names: vehicles
 * (locomotives, wagons and cars), accessories, and feedback module ranges. initializeStation
 * flushes input, reads the station's versions (which gate later features), builds the mappings
 * (importing or creating objects), attaches model listeners and then requests views. Model changes
 * reach the listeners, are moved onto the UI thread and are written to the station under temporary
 * control. Station events come back through onEventQueueItem, are routed by object id range and
 * are applied to the model.
 */
package app.decoder.convert;

import app.archive.Version;
import app.layout.model2.ObjectType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.TrackFactory;
import app.layout.model2.CarType;
import app.layout.model2.ChainNode;
import app.layout.model2.CvValue;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DecoderOptions;
import app.layout.model2.Direction;
import app.layout.model2.EntryFactory;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.FunctionSet;
import app.layout.model2.ItemProperty;
import app.layout.model2.ItemSource;
import app.layout.model2.Junction;
import app.layout.model2.LocationChain;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.LocomotiveType;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Viewable;
import app.layout.model2.Platform2;
import app.layout.model2.Polarity;
import app.layout.model2.PropertyKey5;
import app.layout.model2.NamedElement;
import app.layout.model2.Register;
import app.layout.model2.RelayType;
import app.layout.model2.AddressOptions;
import app.layout.model2.RollingStock;
import app.layout.model2.RollingStockType;
import app.layout.model2.RouteList;
import app.layout.model2.RouteStore;
import app.layout.model2.RouteView;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalSource;
import app.layout.model2.SignalType;
import app.layout.model2.SpeedProfile;
import app.layout.model2.TrackPiece2;
import app.layout.model2.VehicleState;
import app.layout.model2.Train;
import app.layout.model2.Controllable;
import app.layout.model2.SectionOptions;
import app.layout.model2.RouteLink;
import app.layout.model2.WagonType;
import loco.protocol.AddressInfo;
import loco.protocol.DecoderType;
import loco.protocol.SelectableProtocol;
import app.layout.model2.EventListener;
import app.signal.RelayListener;
import app.signal.TrainRouteHandler;
import app.event.listener.AccessoryListener;
import app.event.listener.AccessoryListenerAdapter;
import app.event.listener.CarListener;
import app.event.listener.CarListenerAdapter;
import app.event.listener.EmptyNotifyListener;
import app.event.listener.LocomotiveObserver;
import app.event.listener.TrainEventListener;
import app.event.listener.RouteEventListener;
import app.station.AbstractDccController;
import app.station.AccessoryBinding;
import app.station.CommandResult2;
import app.station.ControlRequest;
import app.station.ControlScope;
import app.station.ControlState;
import app.station.DualKeyMap;
import app.station.DuplexStream;
import app.station.SpeedSteps;
import app.station.LocoSpeedInfo;
import app.station.Accessory;
import app.station.TrackState;
import app.collect.immutable.Builders;
import app.collect.immutable.Comparisons;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.collect.immutable.ParseUtil;
import app.pairs.IndexedPairs;
import app.pairs.Pair;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller for an ECoS command station
 */
public final class EcosController extends AbstractDccController<AccessoryBinding> {

	private static final Logger log = Logger.getLogger(EcosController.class.getName());

	/**
	 * Holds vehicle mappings for locomotives, wagons and cars together. Each entry is looked up by
	 * station id when events arrive and by mapping name when the model changes, so a name must be
	 * unique across all three stores.
	 */
	private final DualKeyMap<String> locMappings = DualKeyMap.of(32);

	/**
	 * Holds accessory mappings keyed by station id (only 20000–29999 are read in) and by accessory
	 * name. It stays empty in legacy mode because the accessory mappings are then never read.
	 */
	private final DualKeyMap<String> accessoryMappings = DualKeyMap.of(64);

	/**
	 * Links each feedback object id to the ModuleRange it fills. The ranges are worked out in
	 * readFeedbackMappings, and events carry only the id, so this table is the only way to turn an
	 * event back into a module and bit offset.
	 */
	private final DualKeyMap<ModuleRange> feedbackMappings = DualKeyMap.of(8);

	/**
	 * When set, station vehicles that match nothing in the model are deleted on the station
	 * instead of being imported.
	 */
	private final boolean resetLocs;

	/**
	 * When set, station accessories that match nothing in the model are deleted on the station
	 * instead of being imported.
	 */
	private final boolean resetAccessories;

	/**
	 * Taken from isSwitchOnAddress. When true, accessories are switched by address through the
	 * superclass, per-accessory mappings and listeners are skipped, and the accessory view is
	 * requested with the extra "viewswitch" option.
	 */
	private final boolean legacyMode;

	/**
	 * Passed to TypeMappings.getVehicleKind, so it decides which station descriptions may be read
	 * in as cars.
	 */
	private final boolean readCars;

	/**
	 * First module number for packed feedback ranges. readFeedbackMappings raises anything below 1
	 * to 1.
	 */
	private final int baseModule;

	/**
	 * Written by readStationInfo and read by hasFeature on other threads, hence volatile. It stays
	 * null until one reply has held a name and all three versions, and every feature check reports
	 * false until then.
	 */
	private volatile ModelInfo info;

	private final ReplyClient client;

	/**
	 * The client is handed onEventQueueItem as its callback for messages that are not replies to a
	 * request. All settings are copied here, so later changes to the settings object do not reach
	 * this controller.
	 */
	public EcosController(DuplexStream stream, SettingsBase settings) {
		super(settings, 16384, 2048);
		resetLocs = settings.isResetLocs();
		resetAccessories = settings.isResetAccessories();
		legacyMode = settings.isSwitchOnAddress();
		readCars = settings.isReadCars();
		baseModule = settings.getBaseModule();
		client = new ReplyClient(stream, settings.getCallback(), this::onEventQueueItem);
	}

	/**
	 * Forwards locomotive store changes to the station. Every callback re-posts its work with
	 * runOnUiThread, so station traffic never runs on the notifying thread.
	 */
	private final LocomotiveObserver locListener = new TrainEventListener() {

		@Override
		public void onChanged(EntryFactory src) {
			// A list-wide change runs syncLocs, which only creates station objects for locomotives
			// that have no mapping yet.
			runOnUiThread(EcosController.this::syncLocsLater);
		}

		@Override
		public void onAdded(EntryFactory src, Train loc) {
			// A single add is handled as a full list change, but only when the added locomotive
			// belongs to the current player.
			if (isOwnedByPlayer(loc)) {
				onChanged(src);
			}
		}

		// For NAME the value is handed to syncLocListChanged as the old name to look up the
		// mapping, and the locomotive supplies the new one. Every other key goes to
		// applyLocChange.
		private void applyChange(LocomotiveProperty key, Object value, Train loc) {
			if (key == LocomotiveProperty.NAME) {
				final String name = (String)value;
				syncLocListChanged(name, loc);
			} else {
				applyLocChange(loc, key, value);
			}
		}

		@Override
		public void onDefinitionChanged(EntryFactory src, Train loc, LocomotiveProperty key, Object value) {
			if (isOwnedByPlayer(loc)) {
				// Key, value and locomotive are captured in the lambda because the change is
				// applied later on the UI thread.
				Runnable call = () -> applyChange(key, value, loc);
				runOnUiThread(call);
			}
		}

	};

	/**
	 * Does for wagons what locListener does for locomotives, through the RouteStore callbacks.
	 */
	private final RouteEventListener wagonListener = new EmptyNotifyListener() {

		@Override
		public void onClose(RouteStore src) {
			runOnUiThread(EcosController.this::syncWagonsLater);
		}

		@Override
		public void onStart(RouteStore src, RouteLink wagon) {
			if (isOwnedByPlayer(wagon)) {
				onClose(src);
			}
		}

		// A DECODER value that reports isNone first runs syncWagonIfNeeded, which creates a
		// station object only when the wagon's rule is not none and no mapping exists. The change
		// is then still sent through applyWagonChange.
		private void applyChange(ItemProperty key, Object value, RouteLink wagon) {
			if (key == ItemProperty.NAME) {
				final String name = (String)value;
				syncLocListChanged(name, wagon);
			} else {
				if (key == ItemProperty.DECODER) {
					final DecoderType type = (DecoderType)value;
					if (type.isNone()) {
						syncWagonIfNeeded(wagon);
					}
				}
				applyWagonChange(wagon, key, value);
			}
		}

		@Override
		public void onEvent(RouteStore src, RouteLink wagon, ItemProperty key, Object value) {
			if (isOwnedByPlayer(wagon)) {
				Runnable call = () -> applyChange(key, value, wagon);
				runOnUiThread(call);
			}
		}

	};

	/**
	 * Does for cars what locListener does for locomotives, through the TrackFactory callbacks.
	 */
	private final CarListener carListener = new CarListenerAdapter() {

		@Override
		public void carsChanged(TrackFactory src) {
			runOnUiThread(EcosController.this::syncCarsLater);
		}

		@Override
		public void carAdded(TrackFactory src, TrackPiece2 car) {
			if (isOwnedByPlayer(car)) {
				carsChanged(src);
			}
		}

		private void applyChange(PropertyKey5 key, Object value, TrackPiece2 car) {
			if (key == PropertyKey5.NAME) {
				final String name = (String)value;
				syncLocListChanged(name, car);
			} else {
				applyCarChange(car, key, value);
			}
		}

		@Override
		public void definitionChanged(TrackFactory src, TrackPiece2 car, PropertyKey5 key, Object value) {
			if (isOwnedByPlayer(car)) {
				Runnable call = () -> applyChange(key, value, car);
				runOnUiThread(call);
			}
		}

	};

	/**
	 * Forwards accessory store changes. Both a list change and an owned add run
	 * createMissingAccessories on the UI thread, which only creates station objects and never
	 * removes any.
	 */
	private final AccessoryListener attachmentListener = new AccessoryListenerAdapter() {

		@Override
		public void onAccessoriesChanged(SignalFactory src) {
			runOnUiThread(EcosController.this::syncAccessoriesAsync);
		}

		@Override
		public void onAccessoryAdded(SignalFactory src, Block attachment) {
			if (isOwnedByPlayer(attachment)) {
				runOnUiThread(EcosController.this::syncAccessoriesAsync);
			}
		}

		// A NAME change renames the mapping keyed by the old name. Other keys go to
		// applyAccessoryChange, which reads the new state from the block itself, so the value is
		// not passed on.
		private void applyChange(DecoderProperty key, Object value, Block attachment) {
			if (key == DecoderProperty.NAME) {
				final String name = (String)value;
				renameAccessory(name, attachment);
			} else {
				applyAccessoryChange(attachment, key);
			}
		}

		@Override
		public void onAccessoryDefinitionChanged(SignalFactory src, Block attachment, DecoderProperty key, Object value) {
			if (isOwnedByPlayer(attachment)) {
				Runnable call = () -> applyChange(key, value, attachment);
				runOnUiThread(call);
			}
		}

	};

	/**
	 * Gets the model info for the connected model railroad
	 * @return the model info or null
	 */
	public ModelInfo getStatus() {
		return info;
	}

	/**
	 * True from application version 3.2 on. In that case text descriptions ("locodesc",
	 * "funcdesc", "funcexists") are used instead of numeric "symbol"/"funcsymbol" values. It is
	 * false before readStationInfo succeeds.
	 */
	private boolean usesDescriptions() {
		return hasFeature(3, 2);
	}

	/**
	 * Compares the application version reported by the station with major.minor. A null info gives
	 * false, so every feature-gated path takes its older branch until the station info has been
	 * read.
	 */
	protected final boolean hasFeature(int major, int minor) {
		final ModelInfo status = getStatus();
		if (status != null) {
			return status.getApplication().isAtLeast(major, minor);
		}
		return false;
	}

	/**
	 * Same as hasFeature but also checks the patch revision, as in the 4.2.3 check in
	 * initVehicleViews.
	 */
	protected final boolean hasFeatureRange(int major, int minor, int revision) {
		final ModelInfo status = getStatus();
		if (status != null) {
			return status.getApplication().isAtLeastWithPatch(major, minor, revision);
		}
		return false;
	}

	/**
	 * Builds a set-style command with typed parameters for the given object id. The result is null
	 * when the client returned no reply, which isOk treats as a failure.
	 */
	protected Response sendSet(String command, int node, ImmutableList<Parameter> parameters) throws IOException {
		return send(Command.create(command, node, parameters));
	}

	/**
	 * Builds a command from bare option strings, e.g. ("get", 1, "info") or ("request", id,
	 * "control", "force"), and returns the reply, or null when none came back.
	 */
	protected Response sendQuery(String command, int node, String... list) throws IOException {
		return send(Command.createFromStrings(command, node, list));
	}

	/**
	 * Sends at most 9 parameters per message and stops at the first failed reply; chunks sent
	 * before it stay applied. Example: 20 parameters go out as 0–8, 9–17 and 18–19. An empty list
	 * sends nothing and returns true.
	 */
	protected boolean sendInChunks(String command, int node, ImmutableList<Parameter> chunks) throws IOException {
		for (int i = 0, s = chunks.size(); i < s; i += 9) {
			final ImmutableList<Parameter> sub = chunks.subList(i, Math.min(i + 9, s));
			Response response = sendSet(command, node, sub);
			if (!isOk(response)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onFinish() throws IOException {
		// Track power is marked off locally only after the station accepts "stop" on object 1, so
		// the local state never runs ahead of the station.
		Response response = sendQuery("set", 1, "stop");
		if (isOk(response)) {
			setTrackPowerOff();
		}
	}

	@Override
	public void onDisconnect() throws IOException {
		// Sends "go" on object 1 and marks track power on only when the station accepts it.
		Response response = sendQuery("set", 1, "go");
		if (isOk(response)) {
			setTrackPowerOn();
		}
	}

	/**
	 * Releases the object 1 view first, then the views of each enabled category. Each step only
	 * logs failures, so one refused release does not stop the rest.
	 */
	private synchronized void releaseAllViews() throws IOException {
		releaseBasicView();
		if (hasVehicles()) {
			releaseLocViews();
		}
		if (hasAccessories()) {
			releaseAccessoryViews();
		}
		if (hasFeedbacks()) {
			releaseFeedbackViews();
		}
	}

	private synchronized void releaseBasicView() throws IOException {
		log.fine("Release basic manager view");
		Response response = sendQuery("release", 1, "view");
		isOk(response);
	}

	/**
	 * Releases the object 10 view, every vehicle view still held, and object 5 from version 4.1
	 * on. Object 7, requested in initVehicleViews, is not released here.
	 */
	private synchronized void releaseLocViews() throws IOException {
		log.fine("Release loc manager view");
		Response response = sendQuery("release", 10, "view");
		isOk(response);
		releaseViews(locMappings.getAll());
		if (hasFeature(4, 1)) {
			response = sendQuery("release", 5, "view");
			isOk(response);
		}
	}

	private synchronized void releaseAccessoryViews() throws IOException {
		log.fine("Release accessory views");
		Response response = sendQuery("release", 11, "view");
		isOk(response);
		releaseViews(accessoryMappings.getAll());
	}

	private synchronized void releaseFeedbackViews() throws IOException {
		log.fine("Release feedback views");
		Response response = sendQuery("release", 26, "view");
		isOk(response);
		releaseViews(feedbackMappings.getAll());
	}

	/**
	 * Returns the "id" entry of the first reply block indexed by managerId, e.g. a block for 10
	 * with id=1005 gives 1005. Blocks for other indexes are logged, and 0 is returned when no
	 * block matches or the id does not parse. Callers treat 0 as failure.
	 */
	private int findManagerId(int managerId, Response response) {
		for (IndexedPairs map : response) {
			if (map.getIndex() == managerId) {
				return ParseUtil.parseInt(map.valueFor("id"), 0);
			} else if (log.isLoggable(Level.WARNING)) {
				log.warning("Unknown manager ID returned " + map.getIndex());
			}
		}
		return 0;
	}

	/**
	 * A mapping that holds control gives up control together with the view. The state drops to
	 * NONE only after a successful reply, so a refused release leaves it eligible the next time
	 * releaseViews runs.
	 */
	private synchronized <T> void releaseView(ControlRequest<T> mapping) throws IOException {
		final int id = mapping.getId();
		final Response response;
		if (mapping.getState().isInControl()) {
			response = sendQuery("release", id, "view", "control");
		} else {
			response = sendQuery("release", id, "view");
		}
		if (isOk(response)) {
			mapping.setState(ControlState.NONE);
		}
	}

	/**
	 * Skips mappings already in state NONE, so it can run again after a partial failure without
	 * sending duplicate releases.
	 */
	private <T> void releaseViews(ImmutableList<ControlRequest<T>> mappings) throws IOException {
		for (ControlRequest<T> mapping : mappings) {
			if (!mapping.getState().isNone()) {
				releaseView(mapping);
			}
		}
	}

	/**
	 * Requests a view only for mappings in state NONE, so running it again after new mappings were
	 * added touches only the new ones.
	 */
	private <T> void requestViews(ImmutableList<ControlRequest<T>> mappings) throws IOException {
		for (ControlRequest<T> mapping : mappings) {
			if (mapping.getState().isNone()) {
				requestView(mapping);
			}
		}
	}

	/**
	 * IN_VIEW is set only on success; a refused request leaves the mapping at NONE so a later
	 * requestViews retries it.
	 */
	private synchronized <T> void requestView(ControlRequest<T> mapping) throws IOException {
		Response response = sendQuery("request", mapping.getId(), "view");
		if (isOk(response)) {
			mapping.setState(ControlState.IN_VIEW);
		}
	}

	/**
	 * Looks for the name among the player's locomotives, then wagons, then cars, and returns the
	 * first match. Null means the name is unknown in all three stores.
	 */
	private RouteView findLoc(String name) {
		final Accessory player = getPlayer();
		RouteView loc = TypeMappings.findVehicle(getLocStore(), player, name);
		if (loc == null) {
			loc = TypeMappings.findVehicle(getWagonStore(), player, name);
			if (loc == null) {
				loc = TypeMappings.findVehicle(getVehicleStore(), player, name);
			}
		}
		return loc;
	}

	/**
	 * Undoes initAllMappings: removes the listeners and forgets the mappings, using the same
	 * conditions (including legacy mode for accessories), so nothing is removed that was never
	 * added.
	 */
	private void clearViews() {
		if (hasVehicles()) {
			getLocStore().removeListener(locListener);
			getWagonStore().removeListener(wagonListener);
			getVehicleStore().removeListener(carListener);
			locMappings.clear();
		}
		if (hasAccessories() && !legacyMode) {
			getAttachmentStore().removeListener(attachmentListener);
			accessoryMappings.clear();
		}
		if (hasFeedbacks()) {
			feedbackMappings.clear();
		}
	}

	/**
	 * Creates a vehicle in the model for a mapping read from the station
	 * @param mapping properties of mapped object
	 * @return the new vehicle or null
	 */
	private RouteView createVehicleFromMapping(ControlRequest<String> mapping) {
		// The vehicle kind is asked from the station with one extra query. New locomotives start
		// as ELECTRIC with Direction.NONE. A kind outside the three cases returns null and nothing
		// is added to any store.
		final RollingStockType kind = readVehicleType(mapping);
		final String name = mapping.getValue();
		final RouteView vehicle;
		switch (kind) {
		case LOCOMOTIVE:
			vehicle = getLocStore().create(name, "", LocomotiveType.ELECTRIC, true, Direction.NONE);
			break;
		case WAGON:
			vehicle = getWagonStore().createRoute(name, "", true);
			break;
		case CAR:
			vehicle = getVehicleStore().createTrack(name, "", CarType.DEFAULT, true);
			break;
		default:
			vehicle = null;
			break;
		}
		if (vehicle != null) {
			initializeWith(vehicle);
			notifyVehicleAdded(vehicle);
		}
		return vehicle;
	}

	/**
	 * Reads "locodesc" from version 3.2 on, otherwise "symbol", and maps the first entry with that
	 * key through getVehicleKind. No reply, an error reply, a missing key or an IOException
	 * (logged, not rethrown) all fall back to LOCOMOTIVE.
	 */
	private RollingStockType readVehicleType(ControlRequest<String> mapping) {
		final String command;
		final Integer id = mapping.getId();
		boolean hasVehicles = usesDescriptions();
		try {
			command = hasVehicles ? "locodesc" : "symbol";
			Response response = sendQuery("get", id, command);
			if (isOk(response)) {
				for (IndexedPairs map : response) {
					for (Pair method : map) {
						final String key = method.getKey();
						final String value = method.getValue();
						if (key.equals(command)) {
							return TypeMappings.getVehicleKind(value, readCars);
						}
					}
				}
			}
		} catch (IOException e) {
			log.warning(e.getMessage());
		}
		return RollingStockType.LOCOMOTIVE;
	}

	/**
	 * First reads address, protocol, type and speed indicator, then asks for each function's
	 * descriptor and applies every reply through applyVehicleReply, which fills the pin table.
	 */
	private void readLocFunctions(ControlRequest<String> mapping, RouteView vehicle) throws IOException {
		Response response;
		final int id = mapping.getId();
		boolean hasVehicles = usesDescriptions();
		if (hasVehicles) {
			response = sendQuery("get", id, "addr", "protocol", "locodesc", "speedindicator");
		} else {
			response = sendQuery("get", id, "addr", "protocol", "symbol", "speedindicator");
		}
		if (isOk(response)) {
			applyVehicleReply(mapping, vehicle, response);
		}
		// The function count comes from the vehicle's decoder. With a level of 20 the loop runs
		// (20-1)/9+1 = 3 rounds, asking for indices 0–8, 9–17 and 18–19. A level of 0 sends no
		// function queries.
		final int level = getEntityLevel(vehicle);
		if (level > 0) {
			// query the functions in groups of at most 9 options
			int length = (level - 1) / 9 + 1, start = 0;
			final ListDeque<Parameter> commands = Builders.createBuilderWithCapacity(9);
			for (int i = 0; i < length; i++) {
				commands.clear();
				for (int j = 0; j < 9 && start < level; ++j, ++start) {
					// Each parameter asks about one function index. From 3.2 on the "funcexists"
					// form is used, otherwise "funcsymbol"; the replies come back under the same
					// keys.
					Parameter param = Parameter.withInt(hasVehicles ? "funcexists" : "funcsymbol", start);
					commands.add(param);
				}
				response = sendSet("get", id, ImmutableList.copyOfIndexed(commands));
				if (isOk(response)) {
					applyVehicleReply(mapping, vehicle, response);
				}
			}
		}
	}

	/**
	 * Queries all accessories under object 11 with their three name parts and extended address.
	 * Only ids 20000–29999 are taken, and ids already mapped are skipped, so a re-read after
	 * LIST_CHANGED handles only new entries. Synchronized so a re-read from an event cannot
	 * interleave with the initial read.
	 */
	private synchronized void readAccessoryMappings(boolean update) throws IOException {
		log.fine("Read accessory mappings");
		Response response = sendQuery("queryObjects", 11, "name1", "name2", "name3", "addrext");
		if (isOk(response)) {
			for (IndexedPairs map : response) {
				final int id = map.getIndex();
				if (id < 20000 || id > 29999) {
					continue;
				}
				final Integer key = Integer.valueOf(id);
				String name = TypeMappings.getAccessoryName(map, 0);
				ControlRequest<String> mapping = accessoryMappings.getById(key);
				if (mapping != null) {
					continue;
				}
				// An accessory is matched by name first. Failing that, the addrext value is parsed
				// and looked up by number and color, and the model's own name replaces the station
				// name for the mapping.
				Block block = findAttachmentByName(name);
				if (block == null) {
					final String value = map.valueFor("addrext");
					if (value != null) {
						Address addr = TypeMappings.parseAddressExt(value);
						// An unparsable addrext gives a null address, and no lookup is made.
						RouteList node = addr != null ? findAttachment(addr.getNumber(), addr.getColor()) : null;
						if (node != null) {
							block = node.getItem();
							name = block.getName();
						}
					}
				}
				if (block == null) {
					if (!resetAccessories) {
						// The mapping is registered before the query. The null block handed to
						// queryAccessory makes applyAccessoryReply create the accessory from the
						// "symbol" entry, which is why queryAccessory asks for "symbol" first.
						mapping = ControlRequest.wrap(key, name, ControlState.NONE, ControlScope.ON_INTERFACE);
						accessoryMappings.register(mapping);
						block = queryAccessory(mapping, block);
						if (block == null) {
							log.warning("Could not create accessory: " + name);
						} else {
							if (log.isLoggable(Level.FINE)) {
								log.fine("Accessory added from ECoS : " + name);
							}
							// During the initial read (update false) views are requested later in
							// one pass by initAccessoryViews. After a list change that pass does
							// not run again, so the view and state are fetched here.
							if (update) {
								requestView(mapping);
								requestAccessoryState(block);
							}
						}
					} else {
						// Deleting needs control of the object first, see deleteObjectRequest.
						deleteObjectRequest(id);
					}
					continue;
				}
				// A matched accessory is registered as ON_BOTH, and its station state is left
				// alone here.
				mapping = ControlRequest.wrap(key, name, ControlState.NONE, ControlScope.ON_BOTH);
				accessoryMappings.register(mapping);
			}
			logMessage(response);
			logMappings(accessoryMappings);
		}
	}

	/**
	 * Reads every vehicle under object 10 with its name. Ids outside 1000–9999 and entries with no
	 * or an empty name are skipped, as are ids already mapped.
	 */
	private void readVehicleMappings(boolean update) throws IOException {
		log.fine("Read vehicle mappings");
		Response response = sendQuery("queryObjects", 10, "name");
		if (isOk(response)) {
			for (IndexedPairs map : response) {
				final int id = map.getIndex();
				final String name = map.valueFor("name");
				if (id < 1000 || id > 9999) {
					continue;
				}
				if (name == null || name.length() == 0) {
					continue;
				}
				final Integer key = Integer.valueOf(id);
				ControlRequest<String> mapping = locMappings.getById(key);
				if (mapping != null) {
					continue;
				}
				RouteView loc = findLoc(name);
				if (loc == null) {
					if (resetLocs) {
						deleteObjectRequest(id);
						continue;
					}
					// An unmatched vehicle is registered as ON_INTERFACE before creation, so an
					// event for it that arrives during creation still finds its mapping.
					mapping = ControlRequest.wrap(key, name, ControlState.NONE, ControlScope.ON_INTERFACE);
					locMappings.register(mapping);
					if (log.isLoggable(Level.FINE)) {
						log.fine("Vehicle added from ECoS : " + name);
					}
					// When the station's kind has no case, creation returns null and the loop
					// moves on. The mapping stays registered.
					loc = createVehicleFromMapping(mapping);
					if (loc == null) {
						continue;
					}
					readLocFunctions(mapping, loc);
					if (update) {
						requestView(mapping);
						requestVehicleState(loc);
					}
					continue;
				}
				// A matched vehicle keeps the model's settings unless the check below lets the
				// station fill in its details.
				mapping = ControlRequest.wrap(key, name, ControlState.NONE, ControlScope.ON_BOTH);
				locMappings.register(mapping);
				// A matched vehicle with no icon, attributes (named function pins) or functions
				// takes its details from the station; one that has any of these keeps its own.
				if (loc.getImage() == null && loc.getPinTable().isEmpty() && !loc.getFunctions().any()) {
					readLocFunctions(mapping, loc);
				}
			}
			logMessage(response);
			logMappings(locMappings);
		}
	}

	/**
	 * Reads object 1's info. The name comes from a "name" key or, failing that, from the first key
	 * with an empty value, while the three version keys are matched ignoring case. info is
	 * replaced only when all four were found, so a partial reply keeps the previous info.
	 */
	private void readStationInfo() throws IOException {
		Response response = sendQuery("get", 1, "info");
		if (isOk(response)) {
			String name = null;
			Version protocolVersion = null;
			Version applicationVersion = null;
			Version hardwareVersion = null;
			for (IndexedPairs map : response) {
				for (Pair method : map) {
					final String key = method.getKey();
					final String value = method.getValue();
					if ("name".equals(key)) {
						name = value;
					} else if ("protocolversion".equalsIgnoreCase(key)) {
						protocolVersion = Version.parse(value);
					} else if ("applicationversion".equalsIgnoreCase(key)) {
						applicationVersion = Version.parse(value);
					} else if ("hardwareversion".equalsIgnoreCase(key)) {
						hardwareVersion = Version.parse(value);
					} else if (value.length() == 0 && name == null) {
						// an option without value names the station
						name = key;
					}
				}
			}
			if (name != null && protocolVersion != null && applicationVersion != null && hardwareVersion != null) {
				info = new ModelInfo(name, protocolVersion, applicationVersion, hardwareVersion);
				updateStatusText();
			}
		}
	}

	/**
	 * Produces text of the form "Name (hardware), Software=application". An empty string is sent
	 * when no info has been read yet.
	 */
	void updateStatusText() {
		final ModelInfo current = info;
		StringBuilder builder = new StringBuilder(40);
		if (current != null) {
			builder.append(current.getName());
			builder.append(" (");
			current.getHardware().appendTo(builder, "");
			builder.append(")");
			builder.append(", Software=");
			current.getApplication().appendTo(builder, "");
		}
		sendDeviceData(builder.toString());
	}

	private void initBasicView() throws IOException {
		log.fine("Init basic views");
		Response response = sendQuery("request", 1, "view");
		isOk(response);
	}

	/**
	 * Object 10's view is always requested, object 5's only from 4.1 on, and object 7's only from
	 * 4.2.3 on, checked inside the 4.1 branch.
	 */
	private void initVehicleViews() throws IOException {
		log.fine("Init vehicle views");
		Response response = sendQuery("request", 10, "view");
		isOk(response);
		requestViews(locMappings.getAll());
		if (hasFeature(4, 1)) {
			response = sendQuery("request", 5, "view");
			isOk(response);
			if (hasFeatureRange(4, 2, 3)) {
				response = sendQuery("request", 7, "view");
				isOk(response);
			}
		}
	}

	/**
	 * In legacy mode the accessory mappings are empty, so only the object 11 view, with the
	 * "viewswitch" option, is requested.
	 */
	private void initAccessoryViews() throws IOException {
		log.fine("Init accessory views");
		Response response;
		if (legacyMode) {
			response = sendQuery("request", 11, "view", "viewswitch");
		} else {
			response = sendQuery("request", 11, "view");
		}
		isOk(response);
		requestViews(accessoryMappings.getAll());
	}

	/**
	 * "create 11 append" makes the station allocate an accessory, and the new id is read from the
	 * reply block for 11. A non-zero id then gets protocol, address, names, symbol and duration
	 * written under temporary control. 0 is returned on any failure.
	 */
	private int createAccessory(Block acc) throws IOException {
		int id = 0;
		Response response = sendQuery("create", 11, "append");
		if (isOk(response)) {
			id = findManagerId(11, response);
			if (id == 0) {
				if (log.isLoggable(Level.WARNING)) {
					log.warning("Wrong ID created for accessory " + acc.getName());
				}
			} else {
				releaseAccessoryControl(id, acc);
			}
		}
		return id;
	}

	/**
	 * Vehicles whose protocol is not known are never created. "create 10" opens a new object,
	 * writeVehicleState fills it, and "append" commits it. If no id came back or the append
	 * failed, "discard" drops the half-built object and 0 is returned.
	 */
	private int createVehicle(RouteView vehicle) throws IOException {
		int id = 0;
		if (!vehicle.getAddressInfo().protocol().isKnown()) {
			return id;
		}
		Response response = sendQuery("create", 10);
		if (isOk(response)) {
			id = findManagerId(10, response);
			if (id == 0) {
				if (log.isLoggable(Level.WARNING)) {
					log.warning("Wrong ID created for vehicle " + vehicle.getName());
				}
			} else {
				writeVehicleState(id, vehicle);
				response = sendQuery("create", 10, "append");
				if (!isOk(response)) {
					id = 0;
				}
			}
			if (id == 0) {
				isOk(sendQuery("create", 10, "discard"));
			}
		}
		return id;
	}

	/**
	 * The station needs control of an object before deleting it. If control is refused, the delete
	 * is not sent.
	 */
	private void deleteObjectRequest(int id) throws IOException {
		if (isOk(sendQuery("request", id, "control"))) {
			isOk(sendQuery("delete", id));
		}
	}

	/**
	 * Creates station objects only for non-internal accessories that have an extended address and
	 * no mapping by name. Each new mapping is ON_BOTH and gets a view at once, because the
	 * accessory already exists in the model.
	 */
	private void createMissingAccessories() throws IOException {
		for (Block acc : getAttachmentList()) {
			if (!acc.getType().isInternal()) {
				final String name = acc.getName();
				ControlRequest<String> mapping = accessoryMappings.get(name);
				if (acc.getExtendedAddress() != null && mapping == null) {
					final int id = createAccessory(acc);
					if (id > 0) {
						mapping = ControlRequest.create(id, name, ControlState.NONE, ControlScope.ON_BOTH);
						accessoryMappings.register(mapping);
						requestView(mapping);
					}
				}
			}
		}
	}

	/**
	 * Control is taken only for the write and then released. The release reply is checked only for
	 * logging.
	 */
	private void releaseAccessoryControl(int id, Block block) throws IOException {
		Response response = sendQuery("request", id, "control");
		if (isOk(response)) {
			writeAccessoryState(id, block);
			isOk(sendQuery("release", id, "control"));
		}
	}

	/**
	 * Applies the reply entries whose block index equals the mapping id; a null id accepts every
	 * block. While block is null only "symbol" is honoured and creates the accessory, other keys
	 * are logged. It returns the block, which may be the newly created one.
	 */
	private Block applyAccessoryReply(ControlRequest<String> mapping, Block block, Response response) {
		final Integer id = mapping.getId();
		final SignalFactory attachmentStore = getAttachmentStore();
		// stays true until the station reports a wrong position
		boolean state = true;
		for (IndexedPairs map : response) {
			if (id == null || map.getIndex() == id.intValue()) {
				for (Pair method : map) {
					final String key = method.getKey();
					String value = method.getValue();
					if (block == null) {
						if (key.equals("symbol")) {
							final int symbol = ParseUtil.parseInt(value, -1);
							if (symbol >= 0) {
								block = TypeMappings.createAccessory(symbol, mapping.getValue(), attachmentStore);
								if (block != null) {
									initializeWith(block);
								}
							}
						} else {
							log.severe("Unknown option '" + key + "' set for an empty accessory");
						}
					} else if (key.equals("state")) {
						// The numeric station state is turned into a model position for this
						// block's type. -1 marks an unparsable value, and a null position means
						// the type has no such state.
						int statValue = ParseUtil.parseInt(value, -1);
						if (statValue < 0) {
							log.warning("Could not parse state value of " + block.getName());
						} else {
							ObjectType lastPosition = TypeMappings.toAccessoryState(block, statValue);
							if (lastPosition == null) {
								if (log.isLoggable(Level.WARNING)) {
									log.warning("Could not find accessory type or stateValue " + statValue
											+ " not supported by type for " + block.getName());
								}
							} else if (block.getHead() != lastPosition) {
								// The reported position is applied only while no wrong position
								// has been reported, the block cannot enter the position, and the
								// software is older than 4.1. Otherwise removeAttachment is called
								// with it.
								if (state && !block.canEnter(lastPosition) && !hasFeature(4, 1)) {
									applyAttachment(block, lastPosition);
								} else {
									removeAttachment(block, lastPosition);
								}
							}
						}
						logMessage(response);
					} else if (key.equals("switching")) {
						// On a switch-off report (value 0) while no wrong position is pending, the
						// block's tail position is applied if it differs from the head and the
						// block cannot enter it.
						int statValue = ParseUtil.parseInt(value, -1);
						if (statValue >= 0) {
							final Object controlled = mapping.getValue();
							final boolean active = statValue != 0;
							if (log.isLoggable(Level.FINER)) {
								log.finer(controlled + (active ? "-> active" : "-> inactive"));
							}
							if (state && !active) {
								ObjectType lastPosition = block.getTail();
								if (block.getHead() != lastPosition) {
									if (!block.canEnter(lastPosition)) {
										applyAttachment(block, lastPosition);
									}
								}
							}
						}
					} else if (key.equals("position")) {
						// "wrong" clears the flag for the rest of this reply, and later "state"
						// and "switching" entries then take their alternative branch. "ok" applies
						// a pending tail position and sets the flag again.
						if ("wrong".equals(value)) {
							state = false;
						} else if ("ok".equals(value)) {
							final ObjectType lastPosition = block.getTail();
							if (block.getHead() != lastPosition) {
								applyAttachment(block, lastPosition);
							}
							state = true;
						}
					} else if (key.equals("addr")) {
						// A plain numeric address is stored with GREEN as its color. 0 or an
						// unparsable value only logs.
						final int address = ParseUtil.parseInt(value, 0);
						if (address > 0) {
							block.setSwitchState(Address.of(address, AccessoryState3.GREEN));
						} else if (log.isLoggable(Level.WARNING)) {
							log.warning("Unkown address " + value + " for accessory " + block.getName());
						}
					} else if (key.equals("addrext")) {
						final Address addr = TypeMappings.parseAddressExt(value);
						if (addr != null) {
							block.setSwitchState(addr);
						} else if (log.isLoggable(Level.WARNING)) {
							log.warning("Illegal value for addrext " + value);
						}
					} else if (key.equals("protocol")) {
						block.setListener(TypeMappings.parseAccessoryProtocol(value));
					} else if (key.equals("symbol")) {
						final int symbol = ParseUtil.parseInt(value, -1);
						if (symbol >= 0) {
							// The symbol updates the turnout, signal or relay subtype only when
							// TypeMappings knows it. Unknown symbols leave the subtype as it was.
							switch (block.getType()) {
							case TURNOUT:
								Controllable item = (Controllable)block;
								final SectionOptions accType = TypeMappings.getTurnoutType(symbol);
								if (accType.isKnown()) {
									item.setSignalAspect(accType);
								}
								break;
							case SIGNAL:
								Junction signal = (Junction)block;
								final SignalType signalType = TypeMappings.getSignalType(symbol);
								if (signalType.isDefined()) {
									signal.setOrientation(signalType);
								}
								break;
							case RELAY:
								SignalSource relay = (SignalSource)block;
								final RelayType relayType = TypeMappings.getRelayType(symbol);
								if (relayType.isConfigured()) {
									relay.setAspect(relayType);
								}
								break;
							default:
								break;
							}
						}
					} else if (attachmentStore instanceof EventListener) {
						final EventListener store = (EventListener)attachmentStore;
						if (key.equals("name")) {
							store.setValue(block, DecoderProperty.NAME, value);
						} else if (key.equals("duration")) {
							final int speedLimit = ParseUtil.parseInt(value, 0);
							if (speedLimit > 0) {
								store.setIntValue(block, DecoderProperty.SWITCH_TIME, speedLimit);
							} else if (log.isLoggable(Level.WARNING)) {
								log.warning("Unkown delay " + value + " for accessory " + block.getName());
							}
						} else {
							logMessage(response);
						}
					}
				}
			} else {
				log.severe("ID not correct in message:\n" + response.toString());
			}
		}
		// An imported accessory turns ON_BOTH once the store holds its block, after which it is
		// handled like one that was matched.
		if (mapping.getMode() == ControlScope.ON_INTERFACE && block != null) {
			if (attachmentStore.containsElement(block)) {
				mapping.setMode(ControlScope.ON_BOTH);
			}
		}
		return block;
	}

	/**
	 * Turns the "status" entry of object 1 into GO or STOP and passes it to registerListener.
	 * Other status values are skipped, and other keys are only logged.
	 */
	private void onStatusEvent(int id, Response response) {
		for (IndexedPairs map : response) {
			for (Pair method : map) {
				final String key = method.getKey();
				final String value = method.getValue();
				if (key.equals("status")) {
					final TrackState state;
					if ("go".equalsIgnoreCase(value)) {
						state = TrackState.GO;
					} else if ("stop".equalsIgnoreCase(value)) {
						state = TrackState.STOP;
					} else {
						continue;
					}
					registerListener(state);
				} else {
					logMessage(response);
				}
			}
		}
	}

	/**
	 * Handles object 7 replies, where "cv" holds "number,value[,status]". "29,6" or "29,6,ok"
	 * report CV 29 = 6 to both listener sets with address 0, while "29,6,error" is only logged at
	 * fine. A part that does not parse becomes -1 and skips the entry.
	 */
	private void onLocCvEvent(int id, Response response) {
		logMessage(response);
		for (IndexedPairs map : response) {
			if (map.getIndex() == id) {
				for (Pair method : map) {
					final String key = method.getKey();
					if ("cv".equals(key)) {
						final String value = method.getValue();
						final String[] parts = value.split(",");
						final String status;
						if (parts.length >= 2) {
							int cvNum = ParseUtil.parseInt(parts[0], -1);
							int cvValue = ParseUtil.parseInt(parts[1], -1);
							if (cvNum == -1 || cvValue == -1) {
								continue;
							}
							boolean ok;
							if (parts.length == 2) {
								ok = true;
							} else {
								status = parts[2];
								ok = "ok".equals(status);
							}
							if (ok) {
								sendCommandToAll(0, cvNum, cvValue);
								sendAccessoryCommand(0, cvNum, cvValue);
							}
							if (log.isLoggable(Level.FINE)) {
								log.fine("CV" + cvNum + "=" + cvValue);
							}
						}
					}
				}
			} else if (log.isLoggable(Level.WARNING)) {
				log.warning("Loc manager change without ID " + map.getIndex());
			}
		}
	}

	/**
	 * Writes the range's bits into module bit masks. With offset 12, count 8 and module 3, diff is
	 * 4: module 3 gets (state&0xF)<<12 under mask 0xF000, and module 4 gets (state>>>4)&0xF under
	 * mask 0xF. Offset 0 and count 16 give mask 0xFFFF. An offset of 16 or more, or a count above
	 * 16, is only logged.
	 */
	private void applyFeedbackChange(ModuleRange range, int state) {
		int size = range.getCount();
		int ofs = range.getOffset();
		if (ofs < 16 && size <= 16) {
			int module = range.getModule();
			int diff = (size + ofs) - 16;
			if (diff > 0) {
				// the range spans this module and the next one
				int modsize0 = 16 - ofs;
				int mask0 = (1 << modsize0) - 1;
				int mask1 = (1 << diff) - 1;
				setAddressRange(module, (state & mask0) << ofs, mask0 << ofs);
				setAddressRange(module + 1, (state >>> modsize0) & mask1, mask1);
			} else {
				setAddressRange(module, state << ofs, ((1 << size) - 1) << ofs);
			}
		} else if (log.isLoggable(Level.WARNING)) {
			log.warning("Cannot report feedback change for " + range);
		}
	}

	/**
	 * Turns a port within the range into an absolute address: module offset + range offset + port.
	 * For example module offset 32, range offset 4 and port 2 give 38. 0 means not reportable,
	 * either because the port is past the range or because the model has no such module.
	 */
	private int portToAddress(ModuleRange range, int port) {
		final int size = range.getCount();
		if (port >= size) {
			return 0;
		}
		final int module = range.getModule();
		final int ofs = range.getOffset();
		final ItemSource marker = getModuleAt(module);
		if (marker == null) {
			return 0;
		}
		return marker.getOffset() + ofs + port;
	}

	/**
	 * Sends two set messages. The first carries the protocol (if it formats to text) and addrext
	 * (only for non-plain addresses) and is skipped when neither applies. The second carries the
	 * name parts as name1, name2 and so on, plus symbol and duration. Replies are only checked for
	 * logging.
	 */
	private void writeAccessoryState(int id, Block acc) throws IOException {
		ListDeque<Parameter> parameters = Builders.createBuilderWithCapacity(5);
		String value;
		value = TypeMappings.formatAccessoryProtocol(getEffectiveTrack(acc));
		if (value.length() > 0) {
			Parameter param = Parameter.withString("protocol", value);
			parameters.add(param);
		}
		final Address addr = acc.getExtendedAddress();
		if (addr != null && !addr.isPlain()) {
			Parameter param = Parameter.withList("addrext", TypeMappings.formatAddressExt(addr));
			parameters.add(param);
		}
		if (!parameters.isEmpty()) {
			Response response = sendSet("set", id, ImmutableList.copyOfIndexed(parameters));
			isOk(response);
			parameters.clear();
		}
		String[] array = TypeMappings.splitName(acc.getName());
		for (int i = 0; i < array.length; ++i) {
			parameters.add(Parameter.withQuotedString("name" + (i + 1), array[i]));
		}
		final int symbol = TypeMappings.getAccessorySymbol(acc);
		parameters.add(Parameter.withInt("symbol", symbol));
		final int delay = TypeMappings.toDuration(getEffectiveMode(acc));
		parameters.add(Parameter.withInt("duration", delay));
		Response response = sendSet("set", id, ImmutableList.copyOfIndexed(parameters));
		isOk(response);
	}

	/**
	 * Finds the mapping by event id and the block by the mapping's name. If either is missing the
	 * event is only logged, so a renamed accessory whose mapping was not updated loses its events.
	 */
	private void applyAccessoryEvent(int id, Response response) {
		final Integer key = Integer.valueOf(id);
		ControlRequest<String> mapping = accessoryMappings.getById(key);
		if (mapping != null) {
			final String name = mapping.getValue();
			Block block = findAttachmentByName(name);
			if (block != null) {
				applyAccessoryReply(mapping, block, response);
			} else {
				if (log.isLoggable(Level.WARNING)) {
					log.warning("Cannot find accessory with name " + name);
				}
			}
		} else {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Cannot find mapping for accessory with ID " + id);
			}
		}
	}

	/**
	 * "switch" entries from object 11 are parsed into an address, color and protocol and passed to
	 * updateAccessories. Outside legacy mode a LIST_CHANGED message re-reads the mappings with
	 * update true. I/O errors there are reported and not rethrown, since this runs from the event
	 * callback.
	 */
	private void onAccessoryManagerEvent(int id, Response response) {
		logMessage(response);
		for (IndexedPairs map : response) {
			if (map.getIndex() == id) {
				for (Pair method : map) {
					final String key = method.getKey();
					if ("switch".equals(key)) {
						applyAccessoryProtocol(method.getValue());
					} else if (!legacyMode) {
						if ("msg".equals(key)) {
							final String value = method.getValue();
							if ("LIST_CHANGED".equals(value)) {
								try {
									readAccessoryMappings(true);
								} catch (IOException e) {
									log.severe("Could not synchronize accessory mappings after a list change");
									reportIoError(e);
								}
							}
						}
					}
				}
			} else if (log.isLoggable(Level.WARNING)) {
				log.warning("Accessory manager change with ID " + map.getIndex());
			}
		}
	}

	/**
	 * On LIST_CHANGED the feedback ranges are recomputed, and changed or new ones are registered
	 * and get a view. I/O errors are reported rather than thrown.
	 */
	private void onFeedbackManagerEvent(int id, Response response) {
		logMessage(response);
		for (IndexedPairs map : response) {
			if (map.getIndex() == id) {
				final String value = map.valueFor("msg");
				if ("LIST_CHANGED".equals(value)) {
					try {
						readFeedbackMappings(true);
					} catch (IOException e) {
						log.severe("Could not synchronize feedback mappings after a list change");
						reportIoError(e);
					}
				}
			} else if (log.isLoggable(Level.WARNING)) {
				log.warning("Feedback manager change with ID " + map.getIndex());
			}
		}
	}

	/**
	 * Asks each port of the range separately for its "railcom" value, one request per port, and
	 * feeds every successful reply through applyFeedbackReply.
	 */
	private void readFeedbackRailcom(ControlRequest<ModuleRange> mapping) throws IOException {
		final Integer id = mapping.getId();
		final int intId = id.intValue();
		// only these modules report railcom addresses
		if (intId < 200 || intId > 299) {
			return;
		}
		final int length = mapping.getValue().getCount();
		for (int i = 0; i < length; ++i) {
			Response response = sendSet("get", intId, ImmutableList.ofSingle(Parameter.withInt("railcom", i)));
			if (isOk(response)) {
				applyFeedbackReply(id, mapping.getValue(), response);
			}
		}
	}

	/**
	 * "state" may be hex with an "0x" prefix or decimal and holds the bits of the whole range.
	 * "railcom" holds "port,address,direction", where direction 0 means NORMAL, and is applied
	 * only when portToAddress gives a non-zero address.
	 */
	private void applyFeedbackReply(Integer key, ModuleRange range, Response response) {
		for (IndexedPairs map : response) {
			if (key == null || map.getIndex() == key.intValue()) {
				for (Pair method : map) {
					final String metName = method.getKey();
					final String value = method.getValue();
					if ("state".equals(metName)) {
						int intCode = -1;
						try {
							intCode = parseFeedbackValue(value);
						} catch (NumberFormatException e) {
							log.warning("Could not parse feedback value" + e);
						}
						if (intCode >= 0) {
							applyFeedbackChange(range, intCode);
						}
					} else if ("railcom".equals(metName)) {
						int[] values = TypeMappings.parseInts(value);
						if (values != null && values.length >= 3) {
							int port = values[0];
							int address = values[1];
							int dir = values[2];
							Polarity polarity = dir == 0 ? Polarity.NORMAL : Polarity.INVERTED;
							final VehicleState value2;
							int addr = portToAddress(range, port);
							if (addr > 0) {
								value2 = LocationChain.of(address, polarity);
								applyState(addr, value2);
							}
							if (log.isLoggable(Level.FINE)) {
								log.fine(
										"Loc address " + address + " found on port " + port + " of module " + range.getModule() + " with direction " + dir);
							}
						}
					} else {
						logMessage(response);
					}
				}
			} else {
				log.severe("ID not correct in message:\n" + response.toString());
			}
		}
	}

	/**
	 * "0x00FF" gives 255 and "12" gives 12. Anything else throws NumberFormatException, which
	 * applyFeedbackReply catches and logs.
	 */
	private int parseFeedbackValue(String value) {
		if (value.startsWith("0x")) {
			return Integer.parseInt(value.substring(2), 16);
		}
		return Integer.parseInt(value);
	}

	private void onFeedbackEvent(int id, Response response) {
		final Integer key = Integer.valueOf(id);
		ControlRequest<ModuleRange> mapping = feedbackMappings.getById(key);
		if (mapping != null) {
			applyFeedbackReply(key, mapping.getValue(), response);
		} else {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Cannot find mapping for feedback module with ID " + id);
			}
		}
	}

	private void onLocManagerEvent(int id, Response response) {
		logMessage(response);
		for (IndexedPairs map : response) {
			if (map.getIndex() == id) {
				final String value = map.valueFor("msg");
				if ("LIST_CHANGED".equals(value)) {
					try {
						readVehicleMappings(true);
					} catch (IOException e) {
						log.severe("Could not synchronize loc mappings after a list change");
						reportIoError(e);
					}
				}
			} else if (log.isLoggable(Level.WARNING)) {
				log.warning("Loc manager change without ID " + map.getIndex());
			}
		}
	}

	/**
	 * A mapping whose mode reports isOnProgram is resolved by name in the model. Otherwise a
	 * vehicle is created from the mapping on this event. If neither gives a vehicle, the event is
	 * logged as severe and dropped.
	 */
	private void onVehicleEvent(int id, Response response) {
		final Integer key = Integer.valueOf(id);
		ControlRequest<String> mapping = locMappings.getById(key);
		if (mapping != null) {
			final String name = mapping.getValue();
			RouteView loc = mapping.getMode().isOnProgram() ? findLoc(name) : createVehicleFromMapping(mapping);
			if (loc != null) {
				applyVehicleReply(mapping, loc, response);
			} else {
				log.severe("Vehicle '" + name + "' cannot be found or created");
			}
		} else {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Cannot find mapping for loc with ID " + id);
			}
		}
	}

	/**
	 * isOnProgram on the mapping mode selects the update path. When it is true, values go through
	 * controller or store setters; otherwise they are written with setProperty on the vehicle.
	 * Each value is compared with the current one first, so unchanged values are never written
	 * back. The kind taken from the vehicle decides every cast below.
	 */
	private void applyVehicleReply(ControlRequest<String> mapping, RouteView loc, Response response) {
		final Integer id = mapping.getId();
		final boolean hasControl = mapping.getMode().isOnProgram();
		RollingStockType kind = loc.getState();
		for (IndexedPairs map : response) {
			if (id == null || map.getIndex() == id.intValue()) {
				for (Pair method : map) {
					final String key = method.getKey(), value = method.getValue();
					// Matches any key starting with "speedstep". A value that does not parse (-1)
					// is ignored but still logged at fine.
					if (key.startsWith("speedstep")) {
						int speed = ParseUtil.parseInt(value, -1);
						if (speed >= 0 && speed != loc.getSpeedStep()) {
							if (hasControl) {
								setEntityAttribute(loc, speed);
							} else {
								loc.setSpeedStep(speed);
							}
						}
						if (log.isLoggable(Level.FINE)) {
							log.fine("Vehicle '" + loc.getName() + "' with decoder speed " + speed);
						}
					} else if (key.equals("speed")) {
						if (log.isLoggable(Level.FINE)) {
							log.fine("Vehicle '" + loc.getName() + "' with speed " + ParseUtil.parseInt(value, -1));
						}
					} else if (key.equals("dir")) {
						// 0 means FORWARD and any other non-negative value means BACKWARD. A
						// negative value, from a failed parse, is ignored.
						int direction = ParseUtil.parseInt(value, -1);
						if (direction >= 0) {
							Direction dir = direction == 0 ? Direction.FORWARD : Direction.BACKWARD;
							if (loc.getDirection() != dir) {
								if (hasControl) {
									setEntityStatus(loc, dir);
								} else {
									loc.setDirection(dir);
								}
							}
						}
					} else if (key.equals("func")) {
						// "func" is "number,state". A non-zero state means on, and the value is
						// applied only when it differs from the vehicle's current function bit.
						int[] t = TypeMappings.parseInts(value);
						if (t != null && t.length == 2) {
							int num = t[0];
							boolean state0 = false;
							if (t[1] != 0) {
								state0 = true;
							}
							final FunctionSet funcState = loc.getFunctions();
							if (funcState.get(num) != state0) {
								if (hasControl) {
									final Viewable set;
									switch (kind) {
									case LOCOMOTIVE:
										set = getLocStore();
										set.applyFunction((Train)loc, num, state0);
										break;
									case WAGON:
										set = getWagonStore();
										set.applyFunction((RouteLink)loc, num, state0);
										break;
									case CAR:
										set = getVehicleStore();
										set.applyFunction((TrackPiece2)loc, num, state0);
										break;
									default:
										break;
									}
								} else {
									loc.setFunction(num, state0);
								}
							}
						}
					} else if (key.equals("locodesc") || key.equals("symbol")) {
						// Only locomotives take a body type from the station. Wagons and cars
						// ignore "locodesc" and "symbol" here.
						switch (kind) {
						case LOCOMOTIVE:
							Train train = (Train)loc;
							final LocomotiveType value3 = TypeMappings.parseLocoType(value);
							if (value3 != null) {
								if (!value3.equals(train.getBody())) {
									if (hasControl) {
										train.setBody(value3);
									} else {
										train.setProperty(LocomotiveProperty.TYPE, value3);
									}
								}
							}
							break;
						default:
							break;
						}
					} else if (key.equals("addr")) {
						// Address 0 is ignored without a message, a negative (unparsable) value is
						// logged, and a positive value is applied only when it differs. Outside
						// control the setProperty key for the vehicle kind is used.
						int address = ParseUtil.parseInt(value, -1);
						if (address > 0) {
							if (address != loc.getAddress()) {
								AddressChain addr = AddressChain.ofCached(address);
								if (hasControl) {
									loc.setAddress(addr);
								} else {
									switch (kind) {
									case LOCOMOTIVE:
										Train train = (Train)loc;
										train.setProperty(LocomotiveProperty.ADDRESS, addr);
										break;
									case WAGON:
										RouteLink vehicle = (RouteLink)loc;
										vehicle.setProperty(ItemProperty.ADDRESS, addr);
										break;
									case CAR:
										TrackPiece2 car = (TrackPiece2)loc;
										car.setProperty(PropertyKey5.ADDRESS, addr);
										break;
									default:
										break;
									}
								}
							}
						} else if (address < 0) {
							if (log.isLoggable(Level.WARNING)) {
								log.warning("Unknown address " + value + " for vehicle " + loc.getName());
							}
						}
					} else if (key.equals("protocol")) {
						// The decoder is parsed per kind, with wagons using their own parser.
						// value2 stays null when parsing fails or the kind has no case, and that
						// null is what triggers the warning below.
						Object value2 = null;
						switch (kind) {
						case LOCOMOTIVE: {
							final AddressInfo decoder = TypeMappings.parseDecoder(value);
							value2 = decoder;
							if (decoder != null && !decoder.equals(loc.getAddressInfo())) {
								Train train = (Train)loc;
								if (hasControl) {
									train.setDisplay((loco.protocol.Address) decoder);
								} else {
									train.setProperty(LocomotiveProperty.DECODER, decoder);
								}
							}
							break;
						}
						case WAGON: {
							final DecoderType type = TypeMappings.parseWagonDecoder(value);
							value2 = type;
							if (type != null && !type.equals(loc.getAddressInfo())) {
								RouteLink vehicle = (RouteLink)loc;
								if (hasControl) {
									vehicle.applyRule(type);
								} else {
									vehicle.setProperty(ItemProperty.DECODER, type);
								}
							}
							break;
						}
						case CAR: {
							final AddressInfo decoder = TypeMappings.parseDecoder(value);
							value2 = decoder;
							if (decoder != null && !decoder.equals(loc.getAddressInfo())) {
								TrackPiece2 car = (TrackPiece2)loc;
								if (hasControl) {
									car.setDisplay((loco.protocol.Address) decoder);
								} else {
									car.setProperty(PropertyKey5.DECODER, decoder);
								}
							}
							break;
						}
						default:
							break;
						}
						if (value2 == null) {
							if (log.isLoggable(Level.WARNING)) {
								log.warning("Unknown decoder " + value + " for vehicle " + loc.getName());
							}
						}
					} else if (key.equals("speedindicator")) {
						// A linear speed profile is built from the station's speed value and the
						// vehicle's step count, and only when none exists yet: the forward link
						// for locomotives, the profile for cars. Wagons are skipped, and values of
						// 0 or less are ignored.
						int speed = ParseUtil.parseInt(value, 0);
						if (speed > 0) {
							switch (kind) {
							case LOCOMOTIVE:
								Train train = (Train)loc;
								if (train.findLink(Direction.FORWARD) == null) {
									final SpeedProfile speedProfile = SpeedProfile.ofLinear(speed, train.getSpeedSteps());
									if (hasControl) {
										train.attach(speedProfile, Direction.FORWARD);
									} else {
										train.setProperty(LocomotiveProperty.SPEED_INFO, speedProfile);
									}
								}
								break;
							case CAR:
								TrackPiece2 car = (TrackPiece2)loc;
								if (car.getSpeedProfile() == null) {
									final SpeedProfile speedProfile = SpeedProfile.ofLinear(speed, car.getSpeedSteps());
									if (hasControl) {
										car.setSpeedProfile(speedProfile);
									} else {
										car.setProperty(PropertyKey5.SPEED_INFO, speedProfile);
									}
								}
								break;
							default:
								break;
							}
							if (log.isLoggable(Level.FINE)) {
								log.fine("Speed value= " + speed);
							}
						}
					} else if (key.equals("name")) {
						// A rename is taken only when no vehicle of the same kind already has that
						// name; the mapping is renamed with it so later lookups by name still
						// work. When the conflicting vehicle is this name's own holder, nothing is
						// logged.
						switch (kind) {
						case LOCOMOTIVE:
							Train conflict = TypeMappings.findVehicle(getLocStore(), getPlayer(), value);
							if (conflict == null) {
								Train train = (Train)loc;
								if (hasControl) {
									((EventListener)getLocStore()).setValue(train, LocomotiveProperty.NAME, value);
								} else {
									train.setProperty(LocomotiveProperty.NAME, value);
								}
								locMappings.update(mapping, value);
							} else if (!(TypeMappings.getMappingName(conflict).equals(value))) {
								if (log.isLoggable(Level.WARNING)) {
									log.warning("Warning loc '" + loc.getName() + "' cannot be renamed to '" + value
											+ "', because this vehicle already exists");
								}
							}
							break;
						case WAGON:
							RouteLink conflict2 = TypeMappings.findVehicle(getWagonStore(), getPlayer(), value);
							if (conflict2 == null) {
								RouteLink vehicle = (RouteLink)loc;
								if (hasControl) {
									((EventListener)getWagonStore()).setValue(vehicle, ItemProperty.NAME, value);
								} else {
									vehicle.setProperty(ItemProperty.NAME, value);
								}
								locMappings.update(mapping, value);
							} else if (!TypeMappings.getMappingName(conflict2).equals(value)) {
								if (log.isLoggable(Level.WARNING)) {
									log.warning("Warning wagon '" + loc.getName() + "' cannot be renamed to '" + value
											+ "', because this vehicle already exists");
								}
							}
							break;
						case CAR:
							TrackPiece2 conflict4 = TypeMappings.findVehicle(getVehicleStore(), getPlayer(), value);
							if (conflict4 == null) {
								TrackPiece2 car = (TrackPiece2)loc;
								if (hasControl) {
									((EventListener)getVehicleStore()).setValue(car, PropertyKey5.NAME, value);
								} else {
									car.setProperty(PropertyKey5.NAME, value);
								}
								locMappings.update(mapping, value);
							} else if (!TypeMappings.getMappingName(conflict4).equals(value)) {
								if (log.isLoggable(Level.WARNING)) {
									log.warning("Warning car '" + loc.getName() + "' cannot be renamed to '" + value
											+ "', because this vehicle already exists");
								}
							}
							break;
						default:
							break;
						}
					} else if (key.equals("favorite")) {
						int v = ParseUtil.parseInt(value, -1);
						if (v >= 0) {
							log.fine("Favorite of '" + loc.getName() + "' changed to " + v);
						} else if (log.isLoggable(Level.WARNING)) {
							log.warning("Unknown favorite " + value + " for vehicle " + loc.getName());
						}
					} else if (key.equals("funcexists") || key.equals("funcdesc") || key.startsWith("funcsymb")) {
						// The value is "number,index[,moment]", where "moment" marks a momentary
						// function. The index is read as a symbol for "funcsymb…" keys and as a
						// description otherwise. When the catalog entry's isPrimary differs from
						// the momentary flag, the catalog resolves the matching variant by name
						// and description.
						String[] parts = TypeMappings.splitValues(value);
						if (parts != null && parts.length >= 2) {
							try {
								int num = Integer.parseInt(parts[0]);
								int funcIndex = Integer.parseInt(parts[1]);
								boolean latched = false;
								if (parts.length > 2) {
									latched = "moment".equals(parts[2]);
								}
								boolean useSymbols = key.startsWith("funcsymb");
								FunctionCatalog catalog = FunctionCatalog.forType(kind);
								final Platform2 mode;
								if (useSymbols) {
									mode = TypeMappings.functionFromSymbol(funcIndex, catalog);
								} else {
									mode = TypeMappings.functionFromDescription(funcIndex, catalog);
								}
								Platform2 funcInfo;
								if (mode != null && mode.isPrimary() != latched) {
									funcInfo = catalog.resolve(mode.getName(), mode.getDescription(), latched);
								} else {
									funcInfo = mode;
								}
								final NamedPinTable table0 = loc.getPinTable();
								// withPin returns a new table, so the vehicle's table is changed
								// only by the set below, through setPinTable or the kind's
								// FUNCTIONS_INFO property.
								final NamedPinTable table1 = table0.withPin(num, funcInfo);
								if (hasControl) {
									loc.setPinTable(table1);
								} else {
									switch (kind) {
									case LOCOMOTIVE:
										((Train)loc).setProperty(LocomotiveProperty.FUNCTIONS_INFO, table1);
										break;
									case WAGON:
										((RouteLink)loc).setProperty(ItemProperty.FUNCTIONS_INFO, table1);
										break;
									case CAR:
										((TrackPiece2)loc).setProperty(PropertyKey5.FUNCTIONS_INFO, table1);
										break;
									default:
										break;
									}
								}
							} catch (NumberFormatException e) {
								log.warning("Could not parse value for 'funcsymb'" + value);
							}
						}
					} else if (key.equals("msg")) {
						// The station took control away, so IN_CONTROL falls back to IN_VIEW. The
						// check and set run under the mapping's lock so a concurrent control
						// request cannot be overwritten half way.
						if ("CONTROL_LOST".equals(value)) {
							synchronized (mapping) {
								if (mapping.getState() == ControlState.IN_CONTROL) {
									mapping.setState(ControlState.IN_VIEW);
								}
							}
						}
					} else {
						logMessage(response);
					}
				}
			} else {
				log.severe("ID not correct in message:\n" + response.toString());
			}
		}
		// An imported vehicle becomes ON_BOTH once its own store holds it, as in
		// applyAccessoryReply.
		if (mapping.getMode() == ControlScope.ON_INTERFACE) {
			boolean contained = false;
			switch (kind) {
			case LOCOMOTIVE:
				contained = getLocStore().containsElement((Train)loc);
				break;
			case WAGON:
				contained = getWagonStore().containsElement((RouteLink)loc);
				break;
			case CAR:
				contained = getVehicleStore().containsElement((TrackPiece2)loc);
				break;
			default:
				break;
			}
			if (contained) {
				mapping.setMode(ControlScope.ON_BOTH);
			}
		}
	}

	/**
	 * Creates a station object for a wagon with no mapping and registers it as ON_BOTH with a
	 * view. createVehicle returns 0 for an unknown protocol, and nothing is registered then.
	 */
	private synchronized void syncWagon(RouteLink wagon) throws IOException {
		final String name = TypeMappings.getMappingName(wagon);
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping == null) {
			int id = createVehicle(wagon);
			if (id > 0) {
				mapping = ControlRequest.create(id, name, ControlState.NONE, ControlScope.ON_BOTH);
				locMappings.register(mapping);
				requestView(mapping);
			}
		}
	}

	/**
	 * Walks the player's cars and creates station objects only for those without a mapping.
	 * Existing objects are neither updated nor removed.
	 */
	private synchronized void syncCars() throws IOException {
		for (TrackPiece2 car : getOwnedVehicleList()) {
			final String name = TypeMappings.getMappingName(car);
			ControlRequest<String> mapping = locMappings.get(name);
			if (mapping == null) {
				final int id = createVehicle(car);
				if (id > 0) {
					mapping = ControlRequest.create(id, name, ControlState.NONE, ControlScope.ON_BOTH);
					locMappings.register(mapping);
					requestView(mapping);
				}
			}
		}
	}

	/**
	 * Same as syncCars for the locomotive list.
	 */
	private synchronized void syncLocs() throws IOException {
		for (Train vehicle : getLocList()) {
			final String name = TypeMappings.getMappingName(vehicle);
			ControlRequest<String> mapping = locMappings.get(name);
			if (mapping == null) {
				int id = createVehicle(vehicle);
				if (id > 0) {
					mapping = ControlRequest.create(id, name, ControlState.NONE, ControlScope.ON_BOTH);
					locMappings.register(mapping);
					requestView(mapping);
				}
			}
		}
	}

	/**
	 * Only wagons whose rule is not none are considered, see needsSyncWagon.
	 */
	private synchronized void syncWagons() throws IOException {
		for (RouteLink wagon : getWagonList()) {
			if (needsSyncWagon(wagon)) {
				syncWagon(wagon);
			}
		}
	}

	/**
	 * Writes protocol and address first, then the name with a symbol or description chosen by
	 * version and kind. The function info follows when either of the two messages succeeded,
	 * because ok is OR-ed.
	 */
	private void writeVehicleState(int id, RouteView loc) throws IOException {
		final String name = TypeMappings.getMappingName(loc);
		final int address = loc.getAddress();
		boolean ok = false;
		Response response = sendSet("set", id, ImmutableList.of2(Parameter.withString("protocol", TypeMappings.formatDecoder(loc.getAddressInfo())),
				Parameter.withInt("addr", address)));
		ok |= isOk(response);
		Parameter paramName = Parameter.withQuotedString("name", name);
		Parameter paramSymbol = null;
		final boolean hasVehicles = usesDescriptions();
		switch (loc.getKind()) {
		case LOCOMOTIVE:
			Train train = (Train)loc;
			final LocomotiveType locoType = train.getBody();
			if (hasVehicles) {
				final String s = TypeMappings.getLocoDescription(locoType);
				paramSymbol = Parameter.withString("locodesc", s);
			} else {
				final int symbol = TypeMappings.getLocoSymbol(locoType);
				paramSymbol = Parameter.withInt("symbol", symbol);
			}
			break;
		case WAGON:
			RouteLink vehicle = (RouteLink)loc;
			final WagonType wagonType = vehicle.getTarget();
			if (hasVehicles) {
				final String s = TypeMappings.getWagonDescription(wagonType);
				paramSymbol = Parameter.withString("locodesc", s);
			} else {
				final int symbol = TypeMappings.getWagonSymbol(wagonType);
				paramSymbol = Parameter.withInt("symbol", symbol);
			}
			break;
		case CAR:
			TrackPiece2 car = (TrackPiece2)loc;
			final CarType carType = car.getCarType();
			if (hasVehicles) {
				final String s = TypeMappings.getCarDescription(carType);
				paramSymbol = Parameter.withString("locodesc", s);
			} else {
				final int symbol = TypeMappings.getCarSymbol(carType);
				paramSymbol = Parameter.withInt("symbol", symbol);
			}
			break;
		default:
			break;
		}
		final ImmutableList<Parameter> change;
		if (paramSymbol != null) {
			change = ImmutableList.of2(paramName, paramSymbol);
		} else {
			change = ImmutableList.ofSingle(paramName);
		}
		response = sendSet("set", id, change);
		ok |= isOk(response);
		if (ok) {
			sendLocFunctionInfo(id, loc, hasVehicles);
		}
	}

	/**
	 * Sends descriptors for functions 0 to min(decoder bits, level)-1 in groups of 9, with
	 * "moment" appended for primary entries. Example: min 12 sends indices 0–8, then 9–11. A null
	 * pin is still sent, with whatever code TypeMappings gives for null.
	 */
	private void sendLocFunctionInfo(int id, RouteView loc, boolean hasVehicles) throws IOException {
		final NamedPinTable functionState = loc.getPinTable();
		Response response;
		final AddressInfo decoder = loc.getAddressInfo();
		final int level = getLevelOf(decoder);
		final int min = Math.min(decoder.bits(), level);
		if (min > 0) {
			int length = (min - 1) / 9 + 1, size = 0;
			ImmutableList<Parameter> params;
			final String command0 = hasVehicles ? "funcdesc" : "funcsymbol";
			final ListDeque<Parameter> commands = Builders.createBuilderWithCapacity(9);
			for (int i = 0; i < length; ++i) {
				commands.clear();
				for (int j = 0; j < 9 && size < min; size++, j++) {
					final Platform2 funcInfo = functionState.getPin(size);
					int info;
					if (hasVehicles) {
						info = TypeMappings.getFunctionDescription(funcInfo);
					} else {
						info = TypeMappings.getFunctionSymbol(funcInfo);
					}
					Parameter param;
					if (funcInfo != null && funcInfo.isPrimary()) {
						param = Parameter.withValues(command0, Integer.valueOf(size), Integer.valueOf(info), "moment");
					} else {
						param = Parameter.withInts(command0, size, info);
					}
					commands.add(param);
				}
				params = ImmutableList.copyOfIndexed(commands);
				response = sendSet("set", id, params);
				isOk(response);
			}
		}
	}

	@Override
	public synchronized void onEnable(RouteView loc, int command, boolean on) throws IOException {
		final String name = TypeMappings.getMappingName(loc);
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping != null) {
			ImmutableList<Parameter> params = ImmutableList.ofSingle(Parameter.withBoolean("func", command, on));
			Response response = sendWithControl(mapping, params);
			if (isOk(response)) {
				final boolean state = on;
				setEntityFlag(loc, command, state);
				applyVehicleReply(mapping, loc, response);
			}
		} else {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Could not find mapping for loc " + name);
			}
		}
	}

	@Override
	public void onSend(RouteView loc, int tacho, Direction dir) throws IOException {
		final String name = TypeMappings.getMappingName(loc);
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping != null) {
			final Parameter directionParm = Parameter.withInt("dir", dir.isForward() ? 0 : 1);
			Parameter tachoParm;
			if (tacho < 0) {
				tachoParm = Parameter.named("stop");
			} else {
				tachoParm = Parameter.withInt("speedstep", tacho);
			}
			Response response = sendWithControl(mapping, ImmutableList.of2(tachoParm, directionParm));
			if (isOk(response)) {
				setVehicleAttribute(loc, tacho, dir);
				applyVehicleReply(mapping, loc, response);
			}
		} else {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Could not find mapping for loc " + name);
			}
		}
	}

	@Override
	public void onSelect(RouteView loc, int step) throws IOException {
		String name = TypeMappings.getMappingName(loc);
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping != null) {
			Response response = sendWithControl(mapping, ImmutableList.ofSingle(step < 0 ? Parameter.named("stop")
					: Parameter.withInt("speedstep", step)));
			if (isOk(response)) {
				setEntityAttribute(loc, step);
				applyVehicleReply(mapping, loc, response);
			}
		} else {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Could not find mapping for loc " + name);
			}
		}
	}

	@Override
	public void onStateChange(RouteView loc, Direction dir) throws IOException {
		final String name = TypeMappings.getMappingName(loc);
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping != null) {
			Response response = sendWithControl(mapping, ImmutableList.ofSingle(Parameter.withInt("dir", dir.isForward() ? 0 : 1)));
			if (isOk(response)) {
				setEntityStatus(loc, dir);
				applyVehicleReply(mapping, loc, response);
			}
		} else {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Could not find mapping for loc " + name);
			}
		}
	}

	/**
	 * Wraps the command as a request and blocks in the client until the matching reply arrives. A
	 * null reply gives a null Response, which callers hand to isOk.
	 */
	private Response send(Command command) throws IOException {
		final Message request = Message.fromRequest(command);
		Message reply = client.sendAndAwaitReply(request);
		return reply != null ? reply.getReply() : null;
	}

	@Override
	public void onCommand(RouteView loc, Address3 target, Register reg, CvValue cv) throws IOException {
		if (reg.isIndexZero()) {
			setServiceState(reg.getKind(), cv.getValue());
		} else if (reg.isMain()) {
			final int address = loc.getAddress();
			if (address > 0) {
				final ImmutableList<Parameter> parameters = TypeMappings.locoPomParameters(address, reg.getIndex(), cv);
				if (!parameters.isEmpty()) {
					Response response = sendSet("set", 7, parameters);
					if (!isOk(response)) {
						sendCommandToAll(address, reg.getIndex(), -1);
					}
				}
			}
		} else {
			final ImmutableList<Parameter> parameters = TypeMappings.programParameters(loc.getAddressInfo().protocol(), reg.getIndex(), cv);
			if (!parameters.isEmpty()) {
				final Response response = sendSet("set", 5, parameters);
				if (!isOk(response)) {
					final int address = loc.getAddress();
					final int num = reg.getIndex();
					sendCommandToAll(address, num, -1);
					sendAccessoryCommand(address, num, -1);
				}
			}
		}
	}

	@Override
	public void onOperation(Block revBlock, Address3 target, Register reg, CvValue cv) throws IOException {
		if (reg.isIndexZero()) {
			setServiceState(reg.getKind(), cv.getValue());
		} else if (reg.isMain()) {
			final int address = revBlock.getCount();
			if (address > 0) {
				final ImmutableList<Parameter> parameters = TypeMappings.accessoryPomParameters(address, reg.getIndex(), cv);
				if (!parameters.isEmpty()) {
					Response response = sendSet("set", 7, parameters);
					if (!isOk(response)) {
						sendCommandToAll(address, reg.getIndex(), -1);
					}
				}
			}
		} else {
			final ImmutableList<Parameter> parameters = TypeMappings.programParameters(revBlock.getListener(), reg.getIndex(), cv);
			if (!parameters.isEmpty()) {
				final Response response = sendSet("set", 5, parameters);
				if (!isOk(response)) {
					final Address back = revBlock.getExtendedAddress();
					final int address;
					if (back != null) {
						address = back.getNumber();
					} else {
						address = 0;
					}
					final int num = reg.getIndex();
					sendCommandToAll(address, num, -1);
					sendAccessoryCommand(address, num, -1);
				}
			}
		}
	}

	/**
	 * Null (no reply) and error-status replies both count as failure and are logged, so callers
	 * that ignore the result still leave a trace.
	 */
	protected boolean isOk(Response response) {
		if (response == null) {
			log.warning("No message received");
			return false;
		}
		boolean error = response.getStatus().isError();
		if (error && log.isLoggable(Level.WARNING)) {
			log.warning("Message has error:\n" + response.toString());
		}
		return !error;
	}

	/**
	 * Parses a switch report. "DCC12g" skips the 3-letter prefix, starts the number at the first
	 * digit and ends it at 'g', giving DCC, address 12 and GREEN. "MOT5r+" gives MOTOROLA, 5, RED
	 * with invert true. Without an r/g the address stays 0 and nothing is applied.
	 */
	private void applyAccessoryProtocol(String value) {
		int mode = 0, addr = 0;
		SelectableProtocol prot = SelectableProtocol.DEFAULT;
		AccessoryState3 position = AccessoryState3.NONE;
		int start = -1;
		Boolean invert = null;
		if (value.startsWith("DCC")) {
			prot = SelectableProtocol.DCC;
			mode = 3;
		} else if (value.startsWith("MOT")) {
			prot = SelectableProtocol.MOTOROLA;
			mode = 3;
		}
		for (int i = mode, s = value.length(); i < s; i++) {
			char c = value.charAt(i);
			if (start < 0) {
				if (Character.isDigit(c)) {
					start = i;
				}
			} else {
				if (c == 'r' || c == 'g') {
					String t = value.substring(start, i);
					addr = ParseUtil.parseInt(t, 0);
					boolean red = c == 'r';
					position = red ? AccessoryState3.RED : AccessoryState3.GREEN;
				} else if (c == '+') {
					invert = Boolean.TRUE;
				} else if (c == '-') {
					invert = Boolean.FALSE;
				}
			}
		}
		if (addr > 0) {
			updateAccessories(addr, position, prot, invert != null ? invert.booleanValue() : false, null);
		}
	}

	/**
	 * Handles object 5 replies in the same "number,value[,status]" format as onLocCvEvent, with
	 * the same listener calls.
	 */
	private void onCvEvent(int id, Response response) {
		logMessage(response);
		for (IndexedPairs map : response) {
			if (map.getIndex() == id) {
				for (Pair method : map) {
					final String key = method.getKey();
					if ("cv".equals(key)) {
						final String value = method.getValue();
						final String[] parts = value.split(",");
						int length = parts.length;
						final String status;
						if (length >= 2) {
							int cvNum = ParseUtil.parseInt(parts[0], -1);
							int cvValue = ParseUtil.parseInt(parts[1], -1);
							if (cvNum == -1 || cvValue == -1) {
								continue;
							}
							boolean ok;
							if (length == 2) {
								ok = true;
							} else {
								status = parts[2];
								ok = "ok".equals(status);
							}
							if (ok) {
								sendCommandToAll(0, cvNum, cvValue);
								sendAccessoryCommand(0, cvNum, cvValue);
							}
							if (log.isLoggable(Level.FINE)) {
								log.fine("CV" + cvNum + "=" + cvValue);
							}
						}
					}
				}
			} else if (log.isLoggable(Level.WARNING)) {
				log.warning("Loc manager change without ID " + map.getIndex());
			}
		}
	}

	/**
	 * Catches and reports IOException so it can be used as a UI-thread Runnable.
	 */
	void syncCarsLater() {
		try {
			syncCars();
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while synchronzing wagons", e);
			reportIoError(e);
		}
	}

	/**
	 * Same wrapper for syncLocs.
	 */
	void syncLocsLater() {
		try {
			syncLocs();
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while synchronzing locs", e);
			reportIoError(e);
		}
	}

	/**
	 * Only EVENT messages are processed. Replies, requests and unknown messages reaching this
	 * queue are just logged.
	 */
	private void onEventQueueItem(Message reply) {
		switch (reply.getType()) {
		case EVENT:
			onEvent(reply.getReply());
			break;
		case UNKNOWN:
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Unknown reply in event queue: " + reply);
			}
			break;
		case REPLY:
			if (log.isLoggable(Level.FINE)) {
				log.warning("Reply in event queue: " + reply.getReply());
			}
			break;
		case REQUEST:
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Request in event queue: " + reply.getRequest());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The response text is parsed as the object id, and text that does not parse gives 0, which
	 * reaches the default branch and is logged. Fixed ids go to their handlers, ranges go to
	 * feedback (100–999), vehicles (1000–9999) and accessories (20000–29999), and each is gated on
	 * whether that category is enabled.
	 */
	private void onEvent(Response response) {
		int id = ParseUtil.parseInt(response.getText(), 0);
		switch (id) {
		case 1:
			onStatusEvent(id, response);
			break;
		case 5:
			if (hasVehicles() || hasAccessories()) {
				onCvEvent(id, response);
			}
			break;
		case 7:
			if (hasVehicles() || hasAccessories()) {
				onLocCvEvent(id, response);
			}
			break;
		case 10:
			if (hasVehicles()) {
				onLocManagerEvent(id, response);
			}
			break;
		case 11:
			if (hasAccessories()) {
				onAccessoryManagerEvent(id, response);
			}
			break;
		case 26:
			if (hasFeedbacks()) {
				onFeedbackManagerEvent(id, response);
			}
			break;
		case 12:
		case 20:
		case 25:
		case 27:
		case 31:
			// events that need no handling
			break;
		default:
			if (id >= 100 && id <= 999) {
				if (hasFeedbacks()) {
					onFeedbackEvent(id, response);
				}
			} else if (id >= 1000 && id <= 9999) {
				if (hasVehicles()) {
					onVehicleEvent(id, response);
				}
			} else if (id >= 20000 && id <= 29999) {
				if (hasAccessories()) {
					applyAccessoryEvent(id, response);
				}
			} else {
				if (log.isLoggable(Level.WARNING)) {
					log.warning("Unknown ID in event : " + id);
				}
			}
			break;
		}
	}

	@Override
	protected void initializeDevices() throws IOException {
		// Called by the superclass; it reads the current state of every feedback module already
		// mapped.
		queryFeedbackStates();
	}

	public void queryFeedbackStates() throws IOException {
		for (ControlRequest<ModuleRange> mapping : feedbackMappings.getAll()) {
			readFeedbackState(mapping);
		}
	}

	/**
	 * Reads the range's "state", and only on success asks each port for railcom data.
	 */
	private void readFeedbackState(ControlRequest<ModuleRange> request) throws IOException {
		final Integer id = request.getId();
		Response response = sendQuery("get", id, "state");
		if (isOk(response)) {
			applyFeedbackReply(id, request.getValue(), response);
			readFeedbackRailcom(request);
		}
	}

	/**
	 * Asks for symbol first so that a null block can be created before the other entries are
	 * applied. On failure the given block, possibly null, is returned unchanged.
	 */
	private Block queryAccessory(ControlRequest<String> request, Block block) throws IOException {
		final Response response = sendQuery("get", request.getId(), "symbol", "addrext", "protocol", "duration");
		if (isOk(response)) {
			return applyAccessoryReply(request, block, response);
		}
		return block;
	}

	@Override
	protected void releaseHardware() {
		client.close();
	}

	/**
	 * Station vehicles are read first, so the sync passes find the imported mappings and do not
	 * create duplicates. The listeners are attached last, after the initial pass has run.
	 */
	private void initMappings() throws IOException {
		readVehicleMappings(false);
		syncLocs();
		syncWagons();
		syncCars();
		getLocStore().addListener(locListener);
		getWagonStore().addListener(wagonListener);
		getVehicleStore().addListener(carListener);
	}

	/**
	 * Same order for accessories: read the station list, create what is missing, then listen.
	 */
	private void initAccessoryMappings() throws IOException {
		readAccessoryMappings(false);
		createMissingAccessories();
		getAttachmentStore().addListener(attachmentListener);
	}

	void syncWagonsLater() {
		try {
			syncWagons();
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while synchronzing wagons", e);
			reportIoError(e);
		}
	}

	/**
	 * Runs syncWagon only for wagons whose rule is not none, and reports any IOException instead
	 * of throwing.
	 */
	void syncWagonIfNeeded(RouteLink wagon) {
		try {
			if (needsSyncWagon(wagon)) {
				syncWagon(wagon);
			}
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while synchronzing wagon" + wagon.getName(), e);
			reportIoError(e);
		}
	}

	private boolean needsSyncWagon(RouteLink wagon) {
		return !wagon.getRule().isNone();
	}

	/**
	 * Packs feedback objects below id 200 into 16-port modules starting at max(baseModule, 1); a
	 * missing "ports" value counts as 16. With base 1 and ports 8, 16, 8 the ranges are (1,0,8),
	 * (1,8,16) and (2,8,8). Ids 200 and up get module id-199 with offset 0 and leave the packing
	 * position untouched.
	 */
	private synchronized void readFeedbackMappings(boolean update) throws IOException {
		log.fine("Read feedback mappings");
		Response response = sendQuery("queryObjects", 26, "ports");
		int mod = Math.max(baseModule, 1);
		if (isOk(response)) {
			int shift = 0;
			for (IndexedPairs map : response) {
				final int id = map.getIndex();
				int ports = ParseUtil.parseInt(map.valueFor("ports"), 16);
				int nextShift;
				int nextModule;
				if (id < 200) {
					// these modules are packed one after another into 16 port blocks
					nextShift = shift + ports;
					if (nextShift >= 16) {
						// The next module counts from the current one. Offset 8 plus 16 ports
						// gives 24, so one module is skipped with 8 left over.
						nextModule = nextShift / 16 + mod;
						nextShift %= 16;
					} else {
						nextModule = mod;
					}
				} else {
					nextShift = shift;
					shift = 0;
					nextModule = mod;
					mod = id - 200 + 1;
				}
				ItemSource marker = getModuleAt(mod);
				ModuleRange range = new ModuleRange(mod, shift, ports);
				final Integer key = Integer.valueOf(id);
				ControlRequest<ModuleRange> mapping = feedbackMappings.getById(key);
				// A mapping is replaced only when it is new or its range moved. Ranges with no
				// module in the model are ON_INTERFACE, the others ON_BOTH.
				if (mapping == null || !mapping.getValue().equals(range)) {
					ControlScope scope;
					if (marker == null) {
						scope = ControlScope.ON_INTERFACE;
					} else {
						scope = ControlScope.ON_BOTH;
					}
					mapping = ControlRequest.wrap(key, range, ControlState.NONE, scope);
					feedbackMappings.register(mapping);
					if (update) {
						requestView(mapping);
					}
				}
				mod = nextModule;
				shift = nextShift;
			}
			logMessage(response);
			logMappings(feedbackMappings);
		}
	}

	private void initFeedbackMappingsRead() throws IOException {
		readFeedbackMappings(false);
	}

	/**
	 * Requests the object 26 view and then the view of every feedback mapping still in state NONE.
	 */
	private void initFeedbackViews() throws IOException {
		log.fine("Init feedback views");
		Response response = sendQuery("request", 26, "view");
		isOk(response);
		requestViews(feedbackMappings.getAll());
	}

	@Override
	public void close() throws IOException {
		try {
			releaseAllViews();
		} catch (IOException e) {
			log.warning("Cannot release all views, because connection already lost");
		} finally {
			super.close();
		}
	}

	private void logMessage(Response response) {
		if (log.isLoggable(Level.FINER)) {
			log.finer(response.toString());
		}
	}

	private void logMappings(DualKeyMap<?> mappings) {
		if (log.isLoggable(Level.FINEST)) {
			log.finest(mappings.toString());
		}
	}

	@Override
	protected AccessoryBinding buildAccessoryCommand(Address4 addr, int time, Block acc) {
		return new AccessoryBinding(acc.getListener(), addr);
	}

	@Override
	protected CommandResult2 writeAccessoryCommand(AccessoryBinding params, boolean activate) throws IOException {
		final Address4 addr = params.getConfig();
		final SelectableProtocol prot = params.getProtocol();
		final Boolean current;
		if (hasFeature(3, 0)) {
			current = Boolean.valueOf(activate);
		} else {
			if (!activate) {
				return CommandResult2.SUCCEEDED;
			}
			current = null;
		}
		Parameter param = Parameter.withString("switch", TypeMappings.formatSwitch(addr, prot, current));
		final ImmutableList<Parameter> list = ImmutableList.ofSingle(param);
		Response response = sendSet("set", 11, list);
		return isOk(response) ? CommandResult2.SUCCEEDED : CommandResult2.FAILED;
	}

	@Override
	protected void initializeStation() throws IOException {
		client.flushInput();
		readStationInfo();
		initAllMappings();
		initAllViews();
	}

	private void initAllMappings() throws IOException {
		if (hasVehicles()) {
			initMappings();
		}
		if (hasAccessories() && !legacyMode) {
			initAccessoryMappings();
		}
		if (hasFeedbacks()) {
			initFeedbackMappingsRead();
		}
	}

	private void initAllViews() throws IOException {
		initBasicView();
		if (hasVehicles()) {
			initVehicleViews();
		}
		if (hasAccessories()) {
			initAccessoryViews();
		}
		if (hasFeedbacks()) {
			initFeedbackViews();
		}
	}

	@Override
	protected void clearQueue() {
		super.clearQueue();
		clearViews();
	}

	/**
	 * Only ADDRESS, DECODER and FUNCTIONS_INFO produce commands. Other keys, or a decoder that
	 * formats to null, send nothing. Commands go out in chunks under temporary control.
	 */
	protected void applyCarChange(TrackPiece2 car, PropertyKey5 key, Object value) {
		final String name = TypeMappings.getMappingName(car);
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping == null) {
			return;
		}
		ImmutableList<Parameter> commands = ImmutableList.empty();
		switch (key) {
		case ADDRESS:
			commands = commands.append(Parameter.withInt("addr", car.getAddress()));
			break;
		case DECODER:
			String proto = TypeMappings.formatDecoder(car.getDecoder());
			if (proto != null) {
				commands = commands.append(Parameter.withString("protocol", proto));
			}
			break;
		case FUNCTIONS_INFO:
			NamedPinTable other = (NamedPinTable)value;
			commands = buildFunctionCommands(car, other);
			break;
		default:
			break;
		}
		if (commands.isEmpty()) {
			return;
		}
		try {
			sendWithControlChunked(mapping, commands);
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while changing " + key.name() + " of wagon " + car.getName(), e);
			reportIoError(e);
		}
	}

	/**
	 * Like applyCarChange, plus TYPE, sent as "locodesc" from 3.2 on or otherwise as "symbol",
	 * skipped when no description or a negative symbol comes back.
	 */
	protected void applyWagonChange(RouteLink wagon, ItemProperty key, Object value) {
		final String name = TypeMappings.getMappingName(wagon);
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping == null) {
			return;
		}
		ImmutableList<Parameter> commands = ImmutableList.empty();
		switch (key) {
		case ADDRESS:
			commands = commands.append(Parameter.withInt("addr", wagon.getAddress()));
			break;
		case DECODER:
			String proto = TypeMappings.formatDecoder(wagon.getRule());
			if (proto != null) {
				commands = commands.append(Parameter.withString("protocol", proto));
			}
			break;
		case TYPE:
			if (usesDescriptions()) {
				String type = TypeMappings.getWagonDescription(wagon.getTarget());
				if (type != null) {
					commands = commands.append(Parameter.withString("locodesc", type));
				}
			} else {
				int symbol = TypeMappings.getWagonSymbol(wagon.getTarget());
				if (symbol >= 0) {
					commands = commands.append(Parameter.withInt("symbol", symbol));
				}
			}
			break;
		case FUNCTIONS_INFO:
			NamedPinTable other = (NamedPinTable)value;
			commands = buildFunctionCommands(wagon, other);
			break;
		default:
			break;
		}
		if (commands.isEmpty()) {
			return;
		}
		try {
			sendWithControlChunked(mapping, commands);
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while changing " + key.name() + " of wagon " + wagon.getName(), e);
			reportIoError(e);
		}
	}

	/**
	 * ADDRESS and DECODER are sent only while the decoder protocol is known, so the station is not
	 * given an address for a vehicle it could not create.
	 */
	protected void applyLocChange(Train loc, LocomotiveProperty key, Object value) {
		final String name = TypeMappings.getMappingName(loc);
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping == null) {
			return;
		}
		ImmutableList<Parameter> commands = ImmutableList.empty();
		switch (key) {
		case ADDRESS:
			if (loc.getDecoder().protocol().isKnown()) {
				commands = commands.append(Parameter.withInt("addr", loc.getAddress()));
			}
			break;
		case DECODER:
			AddressInfo b = loc.getDecoder();
			if (b.protocol().isKnown()) {
				String proto = TypeMappings.formatDecoder(b);
				if (proto != null) {
					commands = commands.append(Parameter.withString("protocol", proto));
				}
			}
			break;
		case FUNCTIONS_INFO:
			NamedPinTable other = (NamedPinTable)value;
			commands = buildFunctionCommands(loc, other);
			break;
		case TYPE:
			if (usesDescriptions()) {
				String type = TypeMappings.getLocoDescription(loc.getBody());
				if (type != null) {
					commands = commands.append(Parameter.withString("locodesc", type));
				}
			} else {
				int symbol = TypeMappings.getLocoSymbol(loc.getBody());
				if (symbol >= 0) {
					commands = commands.append(Parameter.withInt("symbol", symbol));
				}
			}
			break;
		default:
			break;
		}
		if (commands.isEmpty()) {
			return;
		}
		try {
			sendWithControlChunked(mapping, commands);
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while changing " + key.name() + " of loc " + loc.getName(), e);
			reportIoError(e);
		}
	}

	/**
	 * Compares the vehicle's current pin table with the given one for indices below the function
	 * level and emits a descriptor for each index that differs, taking it from the current table.
	 * Equal tables give an empty list, which makes callers send nothing.
	 */
	private ImmutableList<Parameter> buildFunctionCommands(RouteView loc, NamedPinTable other) {
		final boolean hasVehicles = usesDescriptions();
		final String command0 = hasVehicles ? "funcdesc" : "funcsymbol";
		final NamedPinTable functionState = loc.getPinTable();
		final int level = getEntityLevel(loc);
		ListDeque<Parameter> list = ListDeque.empty();
		Parameter param;
		for (int i = 0; i < level; i++) {
			final Platform2 funcInfo = functionState.getPin(i);
			final Platform2 otherInfo = other.getPin(i);
			if (!Comparisons.equalObjects(funcInfo, otherInfo)) {
				int info;
				if (hasVehicles) {
					info = TypeMappings.getFunctionDescription(funcInfo);
				} else {
					info = TypeMappings.getFunctionSymbol(funcInfo);
				}
				if (funcInfo != null && funcInfo.isPrimary()) {
					param = Parameter.withValues(command0, Integer.valueOf(i), Integer.valueOf(info), "moment");
				} else {
					param = Parameter.withInts(command0, i, info);
				}
				list.add(param);
			}
		}
		return ImmutableList.copyOfIndexed(list);
	}

	@Override
	protected boolean writeSpeedStep(LocoSpeedInfo info, int input) {
		return false;
	}

	@Override
	protected boolean writeFunctions(SpeedSteps change, int slot, int mode) throws IOException {
		if (mode != 0) {
			return false;
		}
		final String name = TypeMappings.getMappingName(change.getLoc());
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping != null) {
			final RouteView loc = change.getLoc();
			final int level = getEntityLevel(loc);
			final FunctionSet current = change.getFallbackTable();
			final ListDeque<Parameter> commands = Builders.createBuilderWithCapacity(4);
			for (int i = 0; i < level; i++) {
				final boolean on = change.getTable().get(i);
				if (on != current.get(i)) {
					commands.add(Parameter.withBoolean("func", i, on));
				}
			}
			final int size = commands.size();
			int count;
			// send the changed functions in groups of at most 9 options
			for (int i = 0; i < size; i += count) {
				count = Math.min(9, size - i);
				Response response = sendWithControl(mapping, ImmutableList.copyOfRange(commands, i, count));
				if (!isOk(response)) {
					return false;
				}
				applyVehicleReply(mapping, loc, response);
			}
			applyPendingUpdate(change);
			return true;
		}
		if (log.isLoggable(Level.WARNING)) {
			log.warning("Could not find mapping for loc " + name);
		}
		return false;
	}

	/**
	 * When the mapping already holds control the parameters go straight out in chunks. Otherwise
	 * control is forced, used and released, and the state ends at IN_VIEW whatever the release
	 * reply was.
	 */
	private synchronized boolean sendWithControlChunked(ControlRequest<?> mapping, ImmutableList<Parameter> params) throws IOException {
		Response response;
		boolean ok = true;
		int id = mapping.getId();
		if (id == 0) {
			log.severe(mapping.toString());
		}
		if (mapping.getState() == ControlState.IN_CONTROL) {
			ok = sendInChunks("set", id, params);
		} else {
			response = sendQuery("request", id, "control", "force");
			if (isOk(response)) {
				mapping.setState(ControlState.IN_CONTROL);
				ok = sendInChunks("set", id, params);
				sendQuery("release", id, "control");
				mapping.setState(ControlState.IN_VIEW);
			}
		}
		return ok;
	}

	/**
	 * An empty list returns null without sending. Otherwise it behaves like sendWithControlChunked
	 * for a single message and returns the set reply, which is null when control was refused.
	 */
	private synchronized Response sendWithControl(ControlRequest<?> mapping, ImmutableList<Parameter> params) throws IOException {
		Response response = null;
		if (params.isEmpty()) {
			return response;
		}
		int id = mapping.getId();
		if (id == 0) {
			log.severe(mapping.toString());
		}
		if (mapping.getState() == ControlState.IN_CONTROL) {
			response = sendSet("set", id, params);
		} else if (isOk(sendQuery("request", id, "control", "force"))) {
			mapping.setState(ControlState.IN_CONTROL);
			response = sendSet("set", id, params);
			sendQuery("release", id, "control");
			mapping.setState(ControlState.IN_VIEW);
		}
		return response;
	}

	@Override
	public void onAttach(Block acc, AddressOptions addr) throws IOException {
		if (legacyMode) {
			return;
		}
		final String name = acc.getName();
		ControlRequest<String> mapping = accessoryMappings.get(name);
		if (mapping != null) {
			final int id = mapping.getId();
			synchronized (this) {
				Response response;
				if (addr.isReserve()) {
					response = sendQuery("request", id, "control", "force");
					if (isOk(response)) {
						mapping.setState(ControlState.IN_CONTROL);
					} else {
						if (log.isLoggable(Level.WARNING)) {
							log.warning("Could not reserve accessory " + name);
						}
					}
				} else {
					response = sendQuery("release", id, "control");
					if (isOk(response)) {
						mapping.setState(ControlState.IN_VIEW);
					} else {
						if (log.isLoggable(Level.WARNING)) {
							log.warning("Could not release accessory " + name);
						}
					}
				}
			}
		} else if (acc.hasFlag(DecoderOptions.FEEDBACK)) {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Could not find mapping for accessory " + name);
			}
		}
	}

	@Override
	public void setSwitch(Block acc, ObjectType value, int trig) throws IOException {
		if (legacyMode) {
			super.setSwitch(acc, value, trig);
		} else {
			final String name = acc.getName();
			ControlRequest<String> mapping = accessoryMappings.get(name);
			if (mapping != null) {
				int state = TypeMappings.toStateValue(acc, value);
				if (state != -1) {
					removeAttachment(acc, value);
					ImmutableList<Parameter> params = ImmutableList.ofSingle(Parameter.withInt("state", state));
					Response response = sendWithControl(mapping, params);
					if (isOk(response)) {
						applyAccessoryReply(mapping, acc, response);
					}
				} else {
					if (log.isLoggable(Level.WARNING)) {
						log.warning("State value unknown for accessory " + name);
					}
				}
			} else {
				super.setSwitch(acc, value, trig);
			}
		}
	}

	@Override
	public void onComplete(Block acc, ObjectType value) throws IOException {
		if (legacyMode) {
			super.onComplete(acc, value);
		} else {
			final String name = acc.getName();
			ControlRequest<String> mapping = accessoryMappings.get(name);
			if (mapping != null) {
				int state = TypeMappings.toStateValue(acc, value);
				if (state != -1) {
					ImmutableList<Parameter> params = ImmutableList.ofSingle(Parameter.withInt("state", state));
					Response response = sendWithControl(mapping, params);
					if (isOk(response)) {
						boolean removeOk = acc.canEnter(value);
						if (!removeOk) {
							applyAttachment(acc, value);
						}
						applyAccessoryReply(mapping, acc, response);
					}
				} else {
					if (log.isLoggable(Level.FINE)) {
						log.fine("State value unknown for accessory " + name);
					}
				}
			} else {
				super.onComplete(acc, value);
			}
		}
	}

	@Override
	public void checkFeedbackModule(final int aspect) throws IOException {
		for (ControlRequest<ModuleRange> mapping : feedbackMappings.getAll()) {
			if (mapping.getValue().getModule() == aspect) {
				readFeedbackState(mapping);
			}
		}
	}

	/**
	 * Builds one command for the changed property. ADDRESS is sent only for non-plain addresses,
	 * PROTOCOL only when it formats to text, and the three type keys share the symbol. Other keys
	 * send nothing.
	 */
	protected void applyAccessoryChange(Block acc, DecoderProperty key) {
		final String name = acc.getName();
		ControlRequest<String> mapping = accessoryMappings.get(name);
		if (mapping == null) {
			return;
		}
		String value;
		ImmutableList<Parameter> commands = ImmutableList.empty();
		Parameter param;
		switch (key) {
		case ADDRESS:
			final Address addr = acc.getExtendedAddress();
			if (addr != null && !addr.isPlain()) {
				param = Parameter.withList("addrext", TypeMappings.formatAddressExt(addr));
				commands = commands.append(param);
			}
			break;
		case PROTOCOL:
			value = TypeMappings.formatAccessoryProtocol(getEffectiveTrack(acc));
			if (value.length() > 0) {
				param = Parameter.withString("protocol", value);
				commands = commands.append(param);
			}
			break;
		case SWITCH_TIME:
			final int speedLimit = TypeMappings.toDuration(getEffectiveMode(acc));
			param = Parameter.withInt("duration", speedLimit);
			commands = commands.append(param);
			break;
		case TYPE:
		case TURNOUT_TYPE:
		case SIGNAL_TYPE:
			final int symbol = TypeMappings.getAccessorySymbol(acc);
			if (symbol >= 0) {
				param = Parameter.withInt("symbol", symbol);
				commands = commands.append(param);
			}
			break;
		default:
			break;
		}
		if (commands.isEmpty()) {
			return;
		}
		try {
			isOk(sendWithControl(mapping, commands));
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while changing " + key.name() + " of accessory " + acc.getName(), e);
			reportIoError(e);
		}
	}

	/**
	 * The old name is turned into a mapping name to find the entry. The mapping is renamed before
	 * sending, so lookups use the new name even if the station rejects it.
	 */
	void syncLocListChanged(String oldName, NamedElement value) {
		String key = TypeMappings.toMappingName(oldName);
		ControlRequest<String> mapping = locMappings.get(key);
		if (mapping != null) {
			String newName = TypeMappings.getMappingName(value);
			mapping = locMappings.update(mapping, newName);
			try {
				ImmutableList<Parameter> commands = ImmutableList.ofSingle(Parameter.withQuotedString("name", newName));
				isOk(sendWithControl(mapping, commands));
			} catch (IOException e) {
				log.log(Level.WARNING, "Error while renaming loc " + value.getName(), e);
				reportIoError(e);
			}
		}
	}

	@Override
	public void requestAccessoryState(Block acc) throws IOException {
		ControlRequest<String> mapping = accessoryMappings.get(acc.getName());
		if (mapping != null) {
			Response response = sendQuery("get", mapping.getId(), "state");
			if (isOk(response)) {
				applyAccessoryReply(mapping, acc, response);
			}
		}
	}

	@Override
	public void requestVehicleState(RouteView loc) throws IOException {
		final String name = TypeMappings.getMappingName(loc);
		ControlRequest<String> mapping = locMappings.get(name);
		if (mapping != null) {
			final int id = mapping.getId();
			Response response = sendQuery("get", id, "speedstep", "dir");
			if (isOk(response)) {
				applyVehicleReply(mapping, loc, response);
			}
			final NamedPinTable functionState = loc.getPinTable();
			final int level = getEntityLevel(loc);
			if (level > 0) {
				int length = (level - 1) / 9 + 1, start = 0;
				final ListDeque<Parameter> commands = Builders.createBuilderWithCapacity(9);
				for (int i = 0; i < length; i++) {
					commands.clear();
					for (int j = 0; j < 9 && start < level; ++j, ++start) {
						final Platform2 funcInfo = functionState.getPin(start);
						if (funcInfo != null) {
							Parameter param = Parameter.withInt("func", start);
							commands.add(param);
						}
					}
					response = sendSet("get", id, ImmutableList.copyOfIndexed(commands));
					if (isOk(response)) {
						applyVehicleReply(mapping, loc, response);
					}
				}
			}
		}
	}

	/**
	 * Catches and reports IOException so it can be posted as a UI-thread Runnable.
	 */
	protected void syncAccessoriesAsync() {
		try {
			createMissingAccessories();
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while synchronzing accessories", e);
			reportIoError(e);
		}
	}

	/**
	 * Looks the mapping up by the raw old name, as accessory mappings are keyed by accessory name.
	 * The new name is split into name1, name2 and so on and written under temporary control after
	 * the mapping is renamed.
	 */
	protected void renameAccessory(String oldName, Block value) {
		final ControlRequest<String> mapping = accessoryMappings.get(oldName);
		if (mapping != null) {
			final String newName = value.getName();
			final ControlRequest<String> request = accessoryMappings.update(mapping, newName);
			try {
				String[] names = TypeMappings.splitName(newName);
				ImmutableList<Parameter> list = ImmutableList.generateNonNull(names.length,
						i -> Parameter.withQuotedString("name" + (i + 1), names[i]));
				isOk(sendWithControl(request, list));
			} catch (IOException e) {
				log.log(Level.WARNING, "Error while renaming accessory " + value.getName(), e);
				reportIoError(e);
			}
		}
	}

}
