package app.station;

import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Status;
import app.layout.model2.AddressOptions;
import app.layout.model2.Address3;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.ChainNode2;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.ItemSource;
import app.layout.model2.LocationChain;
import app.layout.model2.ObjectType;
import app.layout.model2.Polarity;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.layout.model2.Signal3;
import app.layout.model2.FeedbackRepository;
import app.layout.model2.TrackType;
import app.layout.model2.VehicleState;
import app.signal.FeedbackModuleManager;
import app.layout.model.Zone;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves as a base class for user controllers.
 */
public abstract class AbstractController extends RailControllerBase {

	private static final Logger logger = Logger.getLogger(AbstractController.class.getName());

	private final AtomicBoolean started = new AtomicBoolean();

	/**
	 * Constructor
	 * @param player a BaseAccessory instance
	 */
	protected AbstractController(BaseAccessory player) {
		super(player);
	}

	@Override
	public boolean isBusy() {
		return started.get();
	}

	@Override
	public void forceClose() throws IOException {
		// The game state starts only on the first forceClose. Every call still releases the hardware
		// and clears the state.
		if (!started.getAndSet(true)) {
			getGameState().start();		
		}
		releaseHardware();
		resetState();
	}

	@Override
	public void close() throws IOException {
		// getAndSet is always evaluated and marks the controller started. So onFinish runs only
		// when close comes before any forceClose and STOP_ON_DISCONNECT is allowed. After close,
		// isBusy reports true.
		if (!started.getAndSet(true) && isPlayerAllowed(InterfaceFlags.STOP_ON_DISCONNECT)) {
			onFinish();
		}
		// beforeClose must run before the hardware is released, as its contract says.
		beforeClose();
		releaseHardware();
		resetState();
	}

	/**
	 * The default handlers below only log a warning. The logged text names the operation, not the
	 * method.
	 */
	@Override
	public void onEvent(Booster booster, BoosterState phase) throws IOException {
		logUnsupported("setBooster");
	}

	@Override
	public void releaseVehicle(RouteView vehicle, Address3 mode, Object arg) throws IOException {
		logUnsupported("release");
	}

	@Override
	public void setVehicleFunctions(RouteView vehicle, FunctionSet functions) throws IOException {
		logUnsupported("setFunctions");
	}

	@Override
	public void onEnable(RouteView vehicle, int group, boolean enabled) throws IOException {
		logUnsupported("setFunction");
	}

	@Override
	public void onSelect(RouteView vehicle, int decoderType) throws IOException {
		logUnsupported("setDecoderStep");
	}

	@Override
	public void requestVehicleState(RouteView vehicle) throws IOException {
		logUnsupported("getVehicle");
	}

	@Override
	public void onSend(RouteView vehicle, int function, Direction value) throws IOException {
		logUnsupported("setVehicle");
	}

	@Override
	public void onStateChange(RouteView vehicle, Direction accessoryType) throws IOException {
		logUnsupported("setDirection");
	}

	@Override
	public void initVehicle(RouteView vehicle) throws IOException {
		logUnsupported("initVehicle");
	}

	@Override
	public void requestAccessoryState(Block accessory) throws IOException {
		logUnsupported("getAccessory");
	}

	@Override
	public void setSwitch(Block accessory, ObjectType accessoryType, int port) throws IOException {
		logUnsupported("setSwitch");
	}

	@Override
	public void onComplete(Block accessory, ObjectType accessoryType) throws IOException {
		logUnsupported("endSwitch");
	}

	@Override
	public void checkFeedbackModule(int port) throws IOException {
		logUnsupported("checkFeedbackModule");
	}

	@Override
	public void onIdle() throws IOException {
		// do nothing
	}

	@Override
	public void onFinish() throws IOException {
		// onFinish and onDisconnect only register STOP and GO respectively.
		registerListener(TrackState.STOP);
	}

	@Override
	public void onDisconnect() throws IOException {
		registerListener(TrackState.GO);
	}

	@Override
	public void onCommand(RouteView loc, Address3 sender, Register mask, CvValue equipmentType) throws IOException {
		logUnsupported("setConfigurationVehicle");
	}

	@Override
	public void onOperation(Block accessory, Address3 sender, Register mask, CvValue equipmentType) throws IOException {
		logUnsupported("setConfigurationAccessory");
	}

	@Override
	public void onAccessory(RouteView vehicle, Accessory sessionId, Address3 selected) throws IOException {
		logUnsupported("handOverVehicle");
	}

	@Override
	public void onAttach(Block accessory, AddressOptions flags) throws IOException {
		// do nothing
	}

	@Override
	public void onIdChanged(Address3 address, boolean primary) throws IOException {
		// Unset addresses are never forwarded to the context.
		if (!address.isUnset()) {
			getContext().notifyIdChanged(address, primary);
		}		
	}

	/**
	 * Logs a warning on the unsupported operation
	 * @param info a human-readable description
	 */
	protected final void logUnsupported(String info) {
		logger.warning("Unsupported operation: " + info);
	}

	/**
	 * Updates the service state
	 * @param devType the track type
	 * @param mode the state value, zero for off
	 * @throws IOException on I/O error
	 */
	protected void setServiceState(TrackType devType, int mode) throws IOException {
		updateServiceState(devType, mode);
	}

	/**
	 * Sets a new service state
	 * @param device the track type
	 * @param mode the state value, zero for off
	 * @throws IOException on I/O error
	 */
	protected final void updateServiceState(TrackType device, int mode) throws IOException {
		// Any nonzero mode counts as on. A service track only logs. Otherwise only "on" with
		// non-empty player options sends GO, and "off" does nothing.
		final boolean go = mode != 0;
		if (device.isService()) {
			logger.config(go ? "Service on" : "Service off");
		} else if (go && !getPlayer().getItems().isEmpty()) {
			onDisconnect();
		}
	}

	/**
	 * Initializes all accessories
	 * @return the initialization time in milliseconds
	 * @throws IOException on I/O error
	 */
	protected int initAccessories() throws IOException {
		logger.config("Initializing accessories");
		final Accessory player = getPlayer();
		final int defaultTime = player.getSwitchTime();
		int time = 0;
		for (final Block accessory : getAttachmentList()) {
			// Every accessory is reset, including those skipped below, which add no time.
			accessory.reset();
			final ObjectType type = accessory.getHead();
			if (!accessory.hasNode(type)) {
				continue;
			}
			int lockTime = accessory.getLength();
			// -1 means the accessory has no own time, so the player's switch time is used. For
			// example, times 200, -1 and 300 with a default of 250 give a total of 750 ms.
			if (lockTime == -1) {
				lockTime = defaultTime;
			}
			// The lock time is passed as the third argument to setSwitch.
			setSwitch(accessory, type, lockTime);
			time += lockTime;
		}
		if (logger.isLoggable(Level.CONFIG)) {
			logger.config("All accessories have been set, ready after " + time + " ms");
		}
		return time;
	}

	/**
	 * Reads all vehicles
	 * @param includeAll {@code true} if all vehicles should be read
	 * @throws IOException on I/O error
	 */
	protected void readAllVehicles(final boolean includeAll) throws IOException {
		logger.config("Reading all vehicles");
		// Lists are read in order: locomotives, wagons, then owned vehicles.
		readVehicles(getLocList(), includeAll);
		readVehicles(getWagonList(), includeAll);
		readVehicles(getOwnedVehicleList(), includeAll);
		logger.config("All vehicles have been read");
	}

	/**
	 * Reads a vehicle list if flagged
	 * @param vehicles the vehicle list
	 * @param includeAll {@code true} if all vehicles should be read
	 * @throws IOException on I/O error
	 */
	protected final void readVehicles(ImmutableList<? extends RouteView> vehicles, final boolean includeAll) throws IOException {
		for (final RouteView vehicle : vehicles) {
			// With includeAll false, only active vehicles are read.
			if (includeAll || vehicle.isActive()) {
				readVehicle(vehicle);
			}
		}
	}

	/**
	 * Reads a single vehicle
	 * @param vehicle a RouteView instance
	 * @throws IOException on I/O error
	 */
	protected void readVehicle(RouteView vehicle) throws IOException {
		// Unless overridden, this reaches requestVehicleState, which only logs an unsupported "getVehicle".
		requestVehicleState(vehicle);
	}

	/**
	 * Updates a lamp list
	 * @param signals the lamp list
	 * @param state the state to apply
	 */
	protected final void applyStateToList(ChainNode2 signals, VehicleState state) {
		// The chain ends at null. A null head does nothing.
		while (signals != null) {
			signals.getItem().setLamp(state);
			signals = signals.getNext();
		}		
	}

	/**
	 * Updates feedback lamps at a specified position
	 * @param address the address
	 * @param feedback a boolean value passed to the section lookup
	 * @param state the state to apply
	 */
	protected final void applyStateAt(int address, final boolean feedback, VehicleState state) {
		final FeedbackRepository info = getSwitchStore();
		final Accessory player = getPlayer();
		ItemSource trackRef = info.findUnitAt(player, address, feedback);
		// Inside a section the index is relative to its start: address 37 in a section starting at
		// 32 gives item 5. Otherwise the feedback modules are searched by the absolute address.
		ChainNode2 lamps = trackRef != null ? trackRef.getEntry(address - trackRef.getOffset()) : info.getFeedbackModule(player).getFeedbackAt(address);
		applyStateToList(lamps, state);
	}

	/**
	 * Updates feedback lamps at a specified position
	 * @param address the address
	 * @param state the state to apply
	 */
	protected final void applyState(int address, VehicleState state) {
		applyStateToList(getSlotsForPlayer().getFeedbackAt(address), state);
	}

	/**
	 * Displays a CV value
	 * @param lamp the signal to describe
	 * @param value the CV value
	 */
	private void displayCv(final Signal3 lamp, final int value) {
		StringBuilder buf = new StringBuilder(48);
		buf.append(lamp.getLabel());
		buf.append(" \u2192 "); // "&rarr;" //$NON-NLS-1$
		buf.append("CV = ").append(value); //$NON-NLS-1$
		buf.append(" (");
		ByteCodec.appendBinary(buf, value, 8);
		registerCallback(Status.of(buf.append(')').toString(), 30));
	}

	/**
	 * Adds an address with a polarity to the detectors of a signal list
	 * @param signals the signal list
	 * @param addr the address
	 * @param value the polarity
	 */
	protected final void applySwitch(ChainNode2 signals, int addr, Polarity value) {
		// An existing entry for addr is kept when the new polarity is unknown or equal. Otherwise
		// it is removed and re-added with the new polarity. A detector that is not a LocationChain
		// is replaced by a one-entry chain.
		while (signals != null) {
			final Signal3 lamp = signals.getItem();
			VehicleState occu = lamp.getDetector();
			if (occu instanceof LocationChain) {
				LocationChain chain = (LocationChain) occu;
				LocationChain dupe = chain.findByAddress(addr);
				if (dupe != null) {
					if (!value.isKnown() || dupe.getPolarity() == value) {
						signals = signals.getNext();
						continue;
					}
					chain = chain.removeAddress(addr);
				}
				occu = LocationChain.createChained(addr, value, chain);
			} else {
				occu = LocationChain.of(addr, value);
			}
			lamp.setLamp(occu);
			signals = signals.getNext();
		}
	}

	/**
	 * Removes previous sensor addresses
	 * @param signals the signal list
	 * @param addr the address to remove
	 */
	protected final void resetStates(ChainNode2 signals, final int addr) {
		while (signals != null) {
			final Signal3 lamp = signals.getItem();
			VehicleState occu = lamp.getDetector();
			if (occu instanceof LocationChain) {
				// Removing the last address yields null, which is replaced by the default
				// VehicleState. Detectors that are not chains stay untouched.
				occu = ((LocationChain) occu).removeAddress(addr);
				if (occu == null) {
					occu = VehicleState.getInstance();
				}
				lamp.setLamp(occu);
			}
			signals = signals.getNext();
		}
	}

	/**
	 * Updates CV values
	 * @param feedback the feedback address
	 * @param value the CV value to set
	 */
	protected final void updateCvValues(final int feedback, final int value) {
		final FeedbackModuleManager mods = getSlotsForPlayer();
		// Without feedback modules nothing is sent or displayed.
		if (mods != null) {
			ChainNode2 lamps = mods.getFeedbackAt(feedback);
			while (lamps != null) {
				final Signal3 lamp = lamps.getItem();
				VehicleState occu = lamp.getDetector();
				if (occu instanceof LocationChain) {
					final int dupe = ((LocationChain) occu).getAddress();
					// Only a positive chain address triggers a command, always with channel -1.
					// displayCv still runs for every lamp, chained or not.
					if (dupe > 0) {
						sendCommandToAll(dupe, -1, value);
					}
				}
				displayCv(lamp, value);
				lamps = lamps.getNext();
			}
		}
	}

	/**
	 * Sends a control command for all matching targets
	 * @param address the target address
	 * @param channel the target channel
	 * @param value the control value
	 */
	protected final void sendCommandToAll(final int address, int channel, int value) {
		final Accessory player = getPlayer();
		// The same command goes to the locomotive, wagon and vehicle stores, in that order.
		getLocStore().updateRange(player, address, channel, value);
		getWagonStore().updateRange(player, address, channel, value);
		getVehicleStore().updateRange(player, address, channel, value);
	}

	/**
	 * Updates all accessories
	 * @throws IOException on I/O error
	 */
	protected void pollAccessories() throws IOException {
		logger.config("Reading all accessories");
		for (final Block accessory : getAttachmentList()) {
			// Each accessory is reset before its state is requested.
			accessory.reset();
			requestAccessoryState(accessory);
		}
		logger.config("All accessories have been read");
	}

	/**
	 * Reinitializes accessories
	 */
	protected final void refreshAccessories() {
		for (final Block accessory : getAttachmentList()) {
			accessory.reset();
		}
	}

	/**
	 * Releases the hardware: closes the connection and drops cached state
	 * @throws IOException on I/O error
	 */
	protected abstract void releaseHardware() throws IOException;

	/**
	 * Called on closing, before the hardware is released
	 * @throws IOException on I/O error
	 */
	protected void beforeClose() throws IOException {
		// do nothing
	}

	/**
	 * Clears the system state
	 */
	private void resetState() {
		// Runs after releaseHardware in both forceClose and close, so the display is cleared on each of
		// them.
		setTitle("");
		setMarkers(ImmutableList.empty());
		sendDeviceData(Zone.EMPTY);
	}

	/**
	 * Sends a switching command
	 * @param address the target address
	 * @param channel the active channel number
	 * @param value the output value
	 */
	protected final void sendAccessoryCommand(final int address, final int channel, final int value) {
		getAttachmentStore().updateRange(getPlayer(), address, channel, value);
	}
}
