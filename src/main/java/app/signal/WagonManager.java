/*
 * Registry of wagon route links keyed by name, built on AbstractItemRegistry, which also groups
 * wagons into per-accessory address queues and issues control commands. Each control setter
 * forwards the request through the client session when one exists, or else offers a command to
 * LocoUtils.reserveRoute and applies the change locally through the matching apply method when
 * that returns false. Apply methods change the wagon and then push the change to connected
 * info-server clients. Additions, removals and bulk replacements notify listeners and the info
 * server outside the registry lock.
 */
package app.signal;

import app.event.listener.RouteEventListener;
import app.io2.Category;
import app.io2.EventType;
import app.station.Accessory;
import app.layout.model2.Address3;
import app.layout.model2.AddressChain;
import app.layout.model2.ControlType;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.ItemProperty;
import app.layout.model2.Register;
import app.layout.model2.RouteLink;
import app.loco.command.DecoderStepCommand;
import app.loco.command.DirectionCommand;
import app.loco.command.FunctionCommand;
import app.loco.command.FunctionPropertyCommand;
import app.loco.command.RegisterWrite;
import app.loco.command.StepDirection;
import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * The Class WagonManager.
 */
public class WagonManager extends AbstractItemRegistry<RouteLink, ItemProperty, RouteEventListener>
		implements TrainRouteHandler {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(WagonManager.class.getName());

	/** The wagon sets. */
	private final AbstractItemHandler<RouteLink, BoundedQueue<RouteLink>> wagonSets = new AbstractItemHandler<>(
			ControlType.VEHICLES, this) {

		// Supplies the BoundedQueue kept for one accessory key, built from that accessory.
		@Override
		protected BoundedQueue<RouteLink> createItem(final Accessory key) {
			return new BoundedQueue<>(key);
		}
	};

	/**
	 * Instantiates a new wagon manager.
	 *
	 * @param supplier the supplier
	 */
	public WagonManager(final ComponentProvider supplier) {
		// Uses the unsized base constructor; maxSize starts at 0, which addInternal treats as no
		// limit until setMaxSize is called.
		super(supplier);
	}

	/**
	 * These four helpers map registry events to listener callbacks: definition change to onEvent,
	 * addition to onError, removal to onStart, and a bulk change to onClose.
	 */
	private void dispatchDefinitionChanged(RouteLink o, ItemProperty property, Object oldValue, RouteEventListener l) {
		l.onEvent(this, o, property, oldValue);
	}

	private void dispatchAdded(RouteLink o, RouteEventListener l) {
		l.onError(this, o);
	}

	private void dispatchRemoved(RouteLink o, RouteEventListener l) {
		l.onStart(this, o);
	}

	private void dispatchChanged(RouteEventListener l) {
		l.onClose(this);
	}

	/**
	 * Adds the wagon internal.
	 *
	 * @param wagon the wagon
	 */
	private synchronized boolean addWagonInternal(final RouteLink wagon) {
		// addInternal re-enters this lock; it refuses a name already present, or any add once a
		// positive maxSize is reached, and only accepted wagons are registered and indexed.
		final boolean result = addInternal(wagon);
		if (result) {
			wagon.register(this);
			final ItemAddressControl<RouteLink> control = getWagonSet(wagon);
			// BoundedQueue is an ItemAddressControl; a wagon with no matching queue stays in the
			// registry but is indexed in no queue.
			if (control != null) {
				control.addListener(wagon);
			}
		}
		return result;
	}

	/**
	 * Reset wagons.
	 */
	private void resetWagons() {
		// Clears the name map, item list, address index and cached snapshot, then every
		// per-accessory queue; callers read the snapshot first so dropped wagons can still be
		// refreshed.
		clearAll();
		wagonSets.clearItems();
	}

	/**
	 * Add all.
	 *
	 * @param source the source
	 * @return the rejected wagons
	 */
	@Override
	public final ImmutableList<RouteLink> addAll(final Collection<RouteLink> source) {
		List<RouteLink> rejected = null;
		ImmutableList<RouteLink> old;
		// Snapshot, reset and refill share one lock so no other synchronized registry call sees a
		// half-replaced set.
		synchronized (this) {
			// The returned immutable list outlives clearAll, which only drops the cached field.
			old = getSnapshot();
			resetWagons();
			for (final RouteLink wagon : source) {
				// Rejections include a second wagon with an already-used name and any wagon past
				// maxSize; e.g. source [A, A'] with equal names keeps A and returns [A'].
				if (!addWagonInternal(wagon)) {
					if (rejected == null) {
						rejected = Builders.createBuilder();
					}
					rejected.add(wagon);
				}
			}
			// Keeps old wagons whose names are absent from the new set: old {A, B} with new {B, C}
			// leaves [A].
			old = filterRegistered(old);
		}
		if (rejected != null) {
			// Refreshing rejected and dropped wagons, and notifying, happen after the lock is
			// released.
			releaseAll(rejected);
		}
		releaseAll(old);
		onWagonsChanged();
		return ImmutableList.copyOf(rejected);
	}

	/**
	 * Removes the.
	 *
	 * @param wagon the wagon
	 * @return true, if successful
	 */
	@Override
	public final boolean remove(final RouteLink wagon) {
		RouteLink old;
		synchronized (this) {
			// Removal is by name, so a different instance carrying the same name is also removed.
			old = removeByName(wagon.getName());
			if (old != null) {
				final ItemAddressControl<RouteLink> control = getWagonSet(old);
				if (control != null) {
					control.removeListener(old);
				}
			}
		}
		if (old != null) {
			// Refresh and notifications run outside the lock; the notification uses the passed
			// wagon, not the removed one.
			old.refresh();
			onWagonRemoved(wagon);
		}
		// True only when the removed instance is the one passed; a same-named other instance is
		// still removed and reported, but this returns false.
		return old == wagon;
	}

	@Override
	public final void setDecoderStep(final RouteLink wagon, final int step) {
		final ClientSession config = getClientSession();
		if (config != null) {
			config.getDispatcher().sendIntValue(getItemType(), wagon.getName(),
					EventType.SET_DECODER_STEP, step);
		} else {
			// Only a false result from reserveRoute applies the step here; setDirection,
			// setFunction, setFunctions and setStepDirection follow the same pattern.
			if (!LocoUtils.reserveRoute(new DecoderStepCommand<>(wagon, step))) {
				applyDecoderStep(wagon, step);
			}
		}
	}

	/**
	 * Sets the direction.
	 *
	 * @param wagon     the wagon
	 * @param direction the direction
	 */
	@Override
	public final void setDirection(final RouteLink wagon, final Direction direction) {
		final ClientSession config;

		config = getClientSession();
		if (config != null) {
			config.getDispatcher().sendValue(getItemType(), wagon.getName(),
					EventType.SET_DIRECTION, direction);
		} else {
			if (!LocoUtils.reserveRoute(new DirectionCommand<>(wagon, direction))) {
				applyDirection(wagon, direction);
			}
		}

	}

	/**
	 * Sets the function.
	 *
	 * @param wagon    the wagon
	 * @param function the function
	 * @param value    the value
	 */
	@Override
	public final void setFunction(final RouteLink wagon, final int function, final boolean value) {
		final ClientSession config = getClientSession();
		if (config != null) {
			config.getDispatcher().sendIntBool(getItemType(), wagon.getName(),
					EventType.SET_FUNCTION, function, value);
		} else {
			if (!LocoUtils.reserveRoute(new FunctionCommand<>(wagon, function, value))) {
				applyFunction(wagon, function, value);
			}
		}
	}

	/**
	 * Sets the functions.
	 *
	 * @param wagon     the wagon
	 * @param functions the functions
	 */
	@Override
	public final void setFunctions(final RouteLink wagon, final FunctionSet functions) {
		final ClientSession config = getClientSession();
		if (config != null) {
			config.getDispatcher().sendValueItem(getItemType(), wagon.getName(),
					EventType.SET_FUNCTIONS, functions);
		} else {
			if (!LocoUtils.reserveRoute(new FunctionPropertyCommand<>(wagon, functions))) {
				applyFunctions(wagon, functions);
			}
		}
	}

	/**
	 * Sets the step direction.
	 *
	 * @param wagon     the wagon
	 * @param step      the step
	 * @param direction the direction
	 */
	@Override
	public final void setStepDirection(final RouteLink wagon, final int step, final Direction direction) {
		final ClientSession config = getClientSession();
		if (config != null) {
			// Sends the wagon object itself with step and direction in one message, unlike the
			// name-keyed sends of the other setters.
			config.getDispatcher().sendVehicleSetting(wagon, step, direction);
		} else {
			if (!LocoUtils.reserveRoute(new StepDirection<>(wagon, step, direction))) {
				applyStepDirection(wagon, step, direction);
			}
		}
	}

	/**
	 * Apply state.
	 *
	 * @param wagon     the wagon
	 * @param step      the step
	 * @param direction the direction
	 */
	@Override
	public final void applyStepDirection(final RouteLink wagon, final int step, final Direction direction) {
		// Step is changed before direction, and clients receive both in a single sendDecoderData
		// message.
		wagon.changeDecoderStep(step);
		wagon.changeDirection(direction);
		// Each broadcast here is skipped when there is no info server or it has no connections;
		// the wagon has already been changed either way.
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			hub.getResponder().sendDecoderData(wagon, step, direction);
		}
	}

	/**
	 * Gets the wagon sets.
	 *
	 * @return the wagon sets
	 */
	@Override
	public final ImmutableList<BoundedQueue<RouteLink>> getQueues() {
		return wagonSets.getItems();
	}

	/**
	 * Sets the position.
	 *
	 * @param accessory the accessory
	 * @param layer     the layer
	 * @param row       the row
	 * @param column    the column
	 */
	@Override
	public final void updateRange(final Accessory accessory, final int layer, final int row, final int column) {
		// Listeners hear the range change before connected clients do.
		forEachListener(l -> l.onRangeChanged(accessory, layer, row, column));
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			hub.getResponder().sendConfigured(getItemType(), accessory, layer, row, column);
		}
		// The layer is used as an address into every queue: layer 3 updates each wagon indexed at
		// address 3 to limits (row, column); layer 0 or below updates none.
		if (layer > 0) {
			for (final BoundedQueue<RouteLink> s : getQueues()) {
				for (final RouteLink g : s.getItemsAt(layer)) {
					g.setLimitsFromLayout(row, column);
				}
			}
		}
	}

	@Override
	protected final Category getItemType() {
		// Tags every dispatcher and responder message sent by this registry.
		return Category.WAGON;
	}

	/**
	 * Gets the wagons.
	 *
	 * @param source the source
	 * @return the wagons
	 */
	@Override
	public final BoundedQueue<RouteLink> forOwner(final Accessory source) {
		return wagonSets.findItem(source);
	}

	/**
	 * Clear.
	 */
	@Override
	public final void clear() {
		final ImmutableList<RouteLink> old;
		// Taken before the reset so each previously registered wagon is refreshed afterwards; this
		// method takes no lock of its own.
		old = getSnapshot();
		resetWagons();
		releaseAll(old);
		onWagonsChanged();
	}

	@Override
	public void refresh() {
		super.refresh();
		// Queues are refreshed against the store only after the base refresh completes.
		wagonSets.refreshAll(getStore());
	}

	/**
	 * Adds the.
	 *
	 * @param basicLoco the basic loco
	 */
	@Override
	public final boolean add(final RouteLink basicLoco) {
		final boolean result = addWagonInternal(basicLoco);
		if (result) {
			notifyAdded(basicLoco);
		} else {
			// A refused add is reported to listeners and clients as a removal of that wagon.
			onWagonRemoved(basicLoco);
		}
		return result;
	}

	/**
	 * Update wagon.
	 *
	 * @param oldAddress the old address
	 * @param o          the item
	 */
	@Override
	public final void updateAddresses(final AddressChain oldAddress, final RouteLink o) {
		// Pairs the previous chain with the wagon's current one, so the wagon must already hold
		// its new chain when this is called.
		wagonSets.handleUpdate(oldAddress, o.getAddressChain(), o);
	}

	/**
	 * Creates the loco.
	 *
	 * @param name       the name
	 * @param definition the definition
	 * @param active     the active
	 * @return the wagon controller
	 */
	@Override
	public RouteLink createRoute(final String name, final String definition, final boolean active) {
		// Every wagon this registry creates is a WagonController.
		return new WagonController(name, definition, active);
	}

	@Override
	public final void setMovement(final RouteLink wagon, final Accessory accessory, final Address3 address,
			final Register register, final CvValue value) {
		final ClientSession config = getClientSession();
		if (config != null) {
			config.getDispatcher().sendConfigItem(getItemType(), wagon.getName(),
					accessory, address, register, value);
		} else {
			// Locally, the register write goes only to an accessory that supports vehicles;
			// otherwise nothing is sent.
			if (accessory.isSupported(ControlType.VEHICLES)) {
				accessory.setObserver(new RegisterWrite<>(wagon, address, register, value));
			}
		}
	}

	@Override
	public final void updateLimits(final RouteLink wagon, final int blockId, final int placementId) {
		final boolean result;
		result = wagon.setLimits(blockId, placementId);
		// Clients hear about limits only when setLimits reports a change.
		if (result) {
			final InfoServer hub = getInfoServer();
			if (hub != null && hub.hasConnections()) {
				hub.getResponder().sendDecoderInterface(wagon, blockId, placementId);
			}
		}
	}

	@Override
	public final void handle(final RouteLink o) {
		final ClientSession config = getClientSession();
		if (config != null) {
			config.getDispatcher().sendNamedItem(getItemType(), o);
		} else {
			// Without a session the wagon is passed with the editor's layout to
			// LocoUtils.findOrCreateLoc.
			LocoUtils.findOrCreateLoc(o, getEditor().getLayout());
		}
	}

	@Override
	public final void applyDecoderStep(final RouteLink wagon, final int step) {
		wagon.changeDecoderStep(step);
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			hub.getResponder().sendIntValue(getItemType(), wagon.getName(),
					EventType.STEP_CHANGED, step);
		}
	}

	@Override
	public final void applyDirection(final RouteLink wagon, final Direction direction) {
		wagon.changeDirection(direction);
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			hub.getResponder().sendValue(getItemType(), wagon.getName(),
					EventType.DIRECTION_CHANGED, direction);
		}
	}

	/**
	 * On definition changed.
	 *
	 * @param wagon    the wagon
	 * @param property the property
	 * @param oldValue the old value
	 */
	@Override
	protected final void onDefinitionChanged(final RouteLink wagon, final ItemProperty property, final Object oldValue) {
		// Called from the base setValue only after setProperty reports a change, and after an
		// identity property has been re-indexed.
		notifyListeners(l -> dispatchDefinitionChanged(wagon, property, oldValue, l));
		LOGGER.finer("Wagon definition changed.");
	}

	/**
	 * On wagon added.
	 *
	 * @param wagon the wagon
	 */
	public final void notifyAdded(final RouteLink wagon) {
		forEachListener(l -> dispatchAdded(wagon, l));
		LOGGER.finer("Wagon added.");
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			// Sends the full wagon, keyed by its name, with an ADD event.
			hub.getResponder().sendItem(getItemType(), wagon.getName(), EventType.ADD, wagon);
		}
	}

	@Override
	public final String toString() {
		return "Wagons";
	}

	protected final void onWagonRemoved(final RouteLink wagon) {
		forEachListener(l -> dispatchRemoved(wagon, l));
		LOGGER.finer("Wagon removed.");
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			// Only the name is sent with the REMOVE event.
			hub.getResponder().sendNameOnly(getItemType(), wagon.getName(), EventType.REMOVE);
		}
	}

	protected final void onWagonsChanged() {
		forEachListener(l -> dispatchChanged(l));
		LOGGER.finer("Wagons changed.");
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			// Passes the whole registry so clients receive the complete current set.
			hub.getResponder().sendSetAll(getItemType(), this);
		}
	}

	@Override
	public final void applyFunction(final RouteLink wagon, final int function, final boolean value) {
		wagon.setFunction(function, value);
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			// Sends the value read back from the wagon's function set, so clients see what
			// setFunction stored rather than the requested value.
			final FunctionSet functions = wagon.getFunctions();
			hub.getResponder().sendIntBool(getItemType(), wagon.getName(),
					EventType.FUNCTION_CHANGED, function, functions.get(function));
		}
	}

	/**
	 * Apply functions.
	 *
	 * @param wagon     the wagon
	 * @param functions the functions
	 */
	@Override
	public final void applyFunctions(final RouteLink wagon, final FunctionSet functions) {
		wagon.setFunctionState(functions);
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			hub.getResponder().sendValueItem(getItemType(), wagon.getName(),
					EventType.FUNCTIONS_CHANGED, functions);
		}
	}

	public final BoundedQueue<RouteLink> getWagonSet(final RouteLink wagon) {
		// Returns null when wagonSets has no queue for the wagon; callers in this class check for
		// that.
		return wagonSets.findHandler(wagon);
	}

	@Override
	public final void assignInterface(final Accessory accessory, final RouteLink wagon) {
		wagonSets.updateOwnership(accessory, wagon);
	}
}
