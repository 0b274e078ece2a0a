/*
 * Tracks which layout items (trains, route links, track pieces and blocks) this controller listens
 * to, each kind in its own SlotRegistry, and turns their changes into commands posted through
 * eventQueue.setObserver. Items enter a registry through updateMode. A listener is attached only
 * to items already registered, when findItemById, acquireItem, applyToItems or getFunctionType
 * looks them up. The release methods, findItem and address changes remove items and detach the
 * listener. Lookups by address scan the item manager's registry, settings and status queues in
 * that order. The vehicle listeners are null without vehicles, and the block listener is null
 * without accessories.
 */
package app.station;

import app.event.listener.AbstractListener;
import app.event.listener.AccessoryListenerBase;
import app.event.listener.BaseSignalHandler;
import app.event.listener.ElementHandlerListener;
import app.event.listener.LocomotiveChangeListener;
import app.event.listener.EngineListenerBase;
import app.event.listener.ListenerSupport;
import app.event.listener.OptionListener;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.Address;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.ItemProperty;
import app.layout.model2.LayoutEditor;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.ModeHolder;
import app.layout.model2.ObjectType;
import app.layout.model2.PropertyKey5;
import app.layout.model2.RouteList;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteView;
import app.layout.model2.Train;
import app.layout.model2.TrainBlockContext;
import app.layout.model2.TrackPiece2;
import app.layout.model2.VehicleControl;
import app.loco.command.DecoderStepCommand;
import app.loco.command.DirectionCommand;
import app.loco.command.FunctionCommand;
import app.loco.command.FunctionPropertyCommand;
import app.loco.command.InitVehicleCommand;
import app.loco.command.StateSwitchCommand;
import app.net.transport.RouteSelector;
import app.signal.AccessoryManager2;
import app.signal.BoundedQueue;

import java.io.IOException;
import java.util.Iterator;

/**
 * Base of a controller that tracks layout items and posts their changes
 * to the event queue.
 */
public abstract class BaseController<C extends AbstractDccController<?>> {

	/**
	 * Receives every command this class posts, through setObserver; taken from the controller's
	 * player.
	 */
	private final Accessory eventQueue;

	/**
	 * Source of the item queues, blocks and accessory managers searched by the lookup methods.
	 */
	private final LayoutEditor itemManager;
	protected final C controller;

	/** list of controlled engines that listen layout events */
	private final SlotRegistry<Train> engineListeners = new SlotRegistry<>();

	/** list of controlled route links that listen layout events */
	private final SlotRegistry<RouteLink> locoListeners = new SlotRegistry<>();
	
	/** list of controlled elements that listen layout events */
	private final SlotRegistry<TrackPiece2> accessoryListeners = new SlotRegistry<>();

	/** list of controlled options that listen layout events */
	private final SlotRegistry<Block> optionListeners = new SlotRegistry<>();

	/**
	 * One listener instance serves every item of its kind, so attaching and detaching must use the
	 * same field.
	 */
	private final ListenerSupport accessoryListener;
	private final LocomotiveChangeListener engineListener;
	private final ElementHandlerListener locoListener;
	private final EngineListenerBase optionListener;

	/**
	 * @param ctrl the controller
	 */
	protected BaseController(C ctrl) {
		controller = ctrl;
		eventQueue = ctrl.getPlayer();
		itemManager = ctrl.getGameState();
		// Without vehicles no train, route link or track piece listener exists, so their attach
		// and detach calls receive null.
		if (!ctrl.hasVehicles()) {
			accessoryListener = null;
			engineListener = null;
			locoListener = null;
		} else {
			engineListener = new BaseSignalHandler() {

				@Override
				public void propertyChanged(Train engine, LocomotiveProperty p, Object value) {
					// An address change releases the train when the new chain is null, or when
					// both chains exist with different addresses; e.g. current 3 and new 5
					// releases it, while a train with no chain yet keeps being heard.
					if (p == LocomotiveProperty.ADDRESS) {
						AddressChain addressChain = engine.getChain();
						AddressChain valueChain = (AddressChain) value;
						if (valueChain == null || (addressChain != null
								&& valueChain.getAddress() != addressChain.getAddress())) {
							releaseEngine(engine);
						}
					}
				}

				@Override
				public void onDirectionChanged(Train engine, Direction dir) {
					postStateEvent(engine, engine.getDirection());
				}

				@Override
				public void onDecoderStepChanged(Train engine, int speed) {
					postEngineEvent(engine, engine.getSpeedStep());
				}

				@Override
				public void onFunctionChanged(Train engine, int index) {
					// A negative index means the whole function set changed and posts it entire;
					// otherwise only that one function is posted, e.g. index 4 posts the new
					// boolean at position 4.
					if (index < 0)
						postFlagEvent(engine, engine.getFunctions());
					else
						postIndexEvent(engine, index, engine.getFunctions().get(index));
				}

				// A newly added train posts step 0, subject to the same registry check as any step
				// change.
				public void onAdded(Train engine) {
					postEngineEvent(engine, 0);
				}
				@Override
				public void released(Train engine) {
					releaseEngine(engine);
				}

			};
			locoListener = new AbstractListener() {

				@Override
				public void propertyChanged(RouteLink el, ItemProperty p, Object value) {
					// Same address rule as for trains: a null new chain or a differing address
					// releases the route link.
					if (p == ItemProperty.ADDRESS) {
						AddressChain addressChain = el.getChain();
						AddressChain valueChain = (AddressChain) value;
						if (valueChain == null || (addressChain != null
								&& valueChain.getAddress() != addressChain.getAddress())) {
							releaseLoco(el);
						}
					}
				}

				@Override
				public void directionChanged(RouteLink el, Direction state) {
					postStateEvent(el, el.getDirection());
				}

				@Override
				public void decoderStepChanged(RouteLink el, int value) {
					postLocoEvent(el, el.getSpeedStep());
				}
				@Override
				public void released(RouteLink el) {
					releaseLoco(el);
				}

				@Override
				public void functionChanged(RouteLink el, int index) {
					if (index < 0)
						postFlagEvent(el, el.getFunctions());
					else
						postIndexEvent(el, index, el.getFunctions().get(index));
				}
			};
			accessoryListener = new AccessoryListenerBase() {

				@Override
				public void propertyChanged(TrackPiece2 elem, PropertyKey5 p, Object value) {
					// Same address rule again, releasing the track piece.
					if (p == PropertyKey5.ADDRESS) {
						AddressChain addressChain = elem.getChain();
						AddressChain valueChain = (AddressChain) value;
						if (valueChain == null || (addressChain != null
								&& valueChain.getAddress() != addressChain.getAddress())) {
							releaseAccessory(elem);
						}
					}
				}

				// A newly added track piece posts step 0.
				public void onAdded(TrackPiece2 elem) {
					postAccessoryEvent(elem, 0);
				}

				@Override
				public void released(TrackPiece2 elem) {
					releaseAccessory(elem);
				}

				@Override
				public void directionChanged(TrackPiece2 e, Direction s) {
					postStateEvent(e, e.getDirection());
				}

				@Override
				public void decoderStepChanged(TrackPiece2 e, int index) {
					postAccessoryEvent(e, e.getSpeedStep());
				}

				@Override
				public void functionChanged(TrackPiece2 e, int index) {
					if (index < 0)
						postFlagEvent(e, e.getFunctions());
					else
						postIndexEvent(e, index, e.getFunctions().get(index));
				}
			};
		}
		// Block listening depends on accessories, independently of the vehicle check above.
		if (!ctrl.hasAccessories()) {
			optionListener = null;
		} else {
			optionListener = new OptionListener() {

				public void onAdded(Block elem) {
					// A newly added block posts a state switch to its tail type, together with the
					// queue's switch time.
					postOptionsEvent(elem, elem.getTail());
				}

				@Override
				public void released(Block elem) {
					releaseOptions(elem);
				}

			};
		}
	}

	/**
	 * Hands the items of the train, route link and track piece registries to onItemChanged; blocks
	 * are not included.
	 */
	public void start() {
		addEngineListeners();
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	protected void onItemChanged(RouteView r) {
	}

	private void removeLocoListener(RouteLink loco) {
		loco.removeListener(locoListener);
	}

	private void removeAccessoryListener(TrackPiece2 elem) {
		elem.removeListener(accessoryListener);
	}

	private void addEngineListeners() {
		engineListeners.forEachSnapshot(this::onItemChanged);
		locoListeners.forEachSnapshot(this::onItemChanged);
		accessoryListeners.forEachSnapshot(this::onItemChanged);
	}

	private void addOptionListeners() {
		// Drains the block registry, passing each block to removeOptionListener.
		optionListeners.drainTo(this::removeOptionListener);
	}

	private void removeAllListeners() {
		engineListeners.drainTo(this::removeEngineListener);
		locoListeners.drainTo(this::removeLocoListener);
		accessoryListeners.drainTo(this::removeAccessoryListener);
	}

	/**
	 * Attaches only to blocks already stored in the registry; unknown blocks stay unobserved.
	 */
	private void attachOptionListener(Block block) {
		if (optionListeners.contains(block)) {
			block.addListener(optionListener);
		}
	}

	/**
	 * Same rule: only track pieces stored earlier, as updateMode does, get the listener.
	 */
	private void attachAccessoryListener(TrackPiece2 elem) {
		if (accessoryListeners.contains(elem)) {
			elem.addListener(accessoryListener);
		}
	}

	private void attachEngineListener(Train engine) {
		if (engineListeners.contains(engine)) {
			engine.addListener(engineListener);
		}
	}

	private void attachLocoListener(RouteLink loco) {
		if (locoListeners.contains(loco)) {
			loco.addListener(locoListener);
		}
	}

	/**
	 * Null holders and holders under automatic control are left unchanged.
	 */
	private void setManualMode(ModeHolder c) {
		if (c != null && !c.getControlType().isAutomatic()) {
			c.setControl(VehicleControl.MANUAL);
		}
	}

	/**
	 * Walks each block's switch-state address chain through getTail and returns the first block
	 * holding the number, or null.
	 */
	private final Block findOptionsByAddress(int accessoryAddress) {
		for (Block b: itemManager.getBuffer()) {
			for (Address a = b.getSwitchState(); a != null; a = a.getTail()) {
				if (a.getNumber() == accessoryAddress) {
					return b;
				}
			}
		};
		return null;
	}

	/**
	 * Asks each accessory manager in buffer order and returns the first non-null route list, or
	 * null.
	 */
	private RouteList findFirstMatch(int accessoryAddress, AccessoryState3 state) {
		for (AccessoryManager2 manager: itemManager.getBuffer().getAccessoryList()) {
			RouteList result = manager.getElement(accessoryAddress, state);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private void removeOptionListener(Block block) {
		block.removeListener(optionListener);
	}

	private void removeEngineListener(Train engine) {
		engine.removeListener(engineListener);
	}

	/**
	 * remove reports whether the block was registered, so the listener is detached only once; a
	 * repeated release changes nothing further.
	 */
	final void releaseOptions(Block block) {
		if (optionListeners.remove(block)) {
			block.removeListener(optionListener);
		}
	}

	final void releaseAccessory(TrackPiece2 elem) {
		if (accessoryListeners.remove(elem)) {
			elem.removeListener(accessoryListener);
		}
	}

	final void releaseEngine(Train engine) {
		if (engineListeners.remove(engine)) {
			engine.removeListener(engineListener);
		}
	}

	final void releaseLoco(RouteLink loco) {
		if (locoListeners.remove(loco)) {
			loco.removeListener(locoListener);
		}
	}

	/**
	 * Matches only items whose address chain exists and carries exactly this address, checking
	 * trains, then route links, then track pieces. It stops listening to the match before
	 * returning it, and returns null when nothing matches.
	 */
	public final RouteView findItem(int address) {
		for (BoundedQueue<Train> vehicles: itemManager.getRegistry().getQueues()) {
			for (Train engine: vehicles.getItemsAt(address)) {
				AddressChain a = engine.getChain();
				if (a != null && a.getAddress() == address) {
					releaseEngine(engine); // not need to hear
					return engine;
				}
			}
		}
		for (BoundedQueue<RouteLink> vehicles: itemManager.getSettings().getQueues()) {
			for (RouteLink loco: vehicles.getItemsAt(address)) {
				AddressChain a = loco.getChain();
				if (a != null && a.getAddress() == address) {
					releaseLoco(loco); // not need to hear
					return loco;
				}
			}
		}
		for (BoundedQueue<TrackPiece2> items: itemManager.getStatus().getQueues()) {
			for (TrackPiece2 elem: items.getItemsAt(address)) {
				AddressChain a = elem.getChain();
				if (a != null && a.getAddress() == address) {
					releaseAccessory(elem); // not need to hear
					return elem;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike findItem, compares the item's own address with id, and starts listening to the match
	 * if it is registered.
	 */
	public final RouteView findItemById(int id) {
		for (BoundedQueue<Train> vehicles: itemManager.getRegistry().getQueues()) {
			for (Train engine: vehicles.getItemsAt(id)) {
				if (engine.getAddress() == id) {
					attachEngineListener(engine);
					return engine;
				}
			}
		}
		for (BoundedQueue<RouteLink> vehicles: itemManager.getSettings().getQueues()) {
			for (RouteLink loco: vehicles.getItemsAt(id)) {
				if (loco.getAddress() == id) {
					attachLocoListener(loco);
					return loco;
				}
			}
		}
		for (BoundedQueue<TrackPiece2> vehicles: itemManager.getStatus().getQueues()) {
			for (TrackPiece2 elem: vehicles.getItemsAt(id)) {
				if (elem.getAddress() == id) {
					attachAccessoryListener(elem);
					return elem;
				}
			}
		}
		return null;
	}

	protected final void postOptionsEvent(Block elem, ObjectType type) {
		eventQueue.setObserver(new StateSwitchCommand(elem, type, 
				eventQueue.getSwitchTime()));
	}

	/**
	 * Posts a step command only when the registry's removeExcept returns true for this item and
	 * step.
	 */
	protected final void postAccessoryEvent(TrackPiece2 elem, int step) {
		if (accessoryListeners.removeExcept(elem, step)) {
			postChangeEvent(elem, step);
		}
	}

	protected final void postEngineEvent(Train engine, int step) {
		if (engineListeners.removeExcept(engine, step)) {
			postChangeEvent(engine, step);
		}
	}

	protected final void postLocoEvent(RouteLink loco, int step) {
		if (locoListeners.removeExcept(loco, step)) {
			postChangeEvent(loco, step);
		}
	}

	protected final void postStateEvent(RouteView elem, Direction blocked) {
		eventQueue.setObserver(new DirectionCommand<>(elem, blocked));
	}

	protected final void postIndexEvent(RouteView elem, int index, boolean add) {
		eventQueue.setObserver(new FunctionCommand<>(elem, index, add));
	}

	protected final void postFlagEvent(RouteView elem, FunctionSet flags) {
		eventQueue.setObserver(new FunctionPropertyCommand<>(elem, flags));
	}

	/**
	 * Null is ignored; otherwise the init command is queued before the control mode is reset.
	 */
	public final void releaseItem(RouteView r) {
		if (r != null) {
			postRemovedEvent(r);
			updateItemState(r);
		}
	}

	/**
	 * Picks the mode holder: a TrainBlockContext uses its train, a track piece is its own holder,
	 * and any other view is left as it is.
	 */
	public void updateItemState(RouteView r) {
		ModeHolder current;
		if (r instanceof TrainBlockContext) {
			current = ((TrainBlockContext) r).getTrain();
		} else if (r instanceof TrackPiece2) {
			current = (TrackPiece2) r;
		} else {
			return;
		}
		setManualMode(current);
	}

	protected final void postRemovedEvent(RouteView r) {
		eventQueue.setObserver(new InitVehicleCommand<>(r));
	}

	/**
	 * Stores the item and step in its registry first, so it is registered even when MANUAL is
	 * returned. Trains and route links without a train, and views of any other type, yield MANUAL.
	 */
	protected final VehicleControl updateMode(RouteView r, int step) {
		ModeHolder h;

		if (r instanceof Train) {
			Train v = (Train) r;
			h = v.getTrain();
			engineListeners.store(v, step);
			if (h != null) {
				return h.getControlType();
			}
		} else if (r instanceof RouteLink) {
			RouteLink v = (RouteLink) r;
			h = v.getTrain();
			locoListeners.store(v, step);
			if (h != null) {
				return h.getControlType();
			}
		} else if (r instanceof TrackPiece2) {
			h = (TrackPiece2) r;
			accessoryListeners.store((TrackPiece2) r, step);
			return h.getControlType();
		}
		
		return VehicleControl.MANUAL;
	}

	/**
	 * Without a route list for this address and state, only a blocked request acts. The block
	 * owning the address is observed and, if its direction is inactive, gets its priority set
	 * through RouteSelector.
	 */
	protected final void applyToItems(int address, AccessoryState3 state, boolean blocked) {
		RouteList e = findFirstMatch(address, state);
		if (e == null) {
			if (blocked) {
				Block o = findOptionsByAddress(address);
				if (o != null) {
					attachOptionListener(o);
					if (!o.getDirection().isActive()) {
						RouteSelector.setPriority(o, address, state);
					}
				}
			}
			return;
		}
		// Walks the route list; the first block with an active direction ends the whole walk, so
		// later blocks are not switched.
		while (e != null) {
			Block block = e.getItem();
			attachOptionListener(block);
			if (block.getDirection().isActive()) {
				return;
			}
			ObjectType t = block.createNode(address, state, blocked);
			// Switches only to a node type other than NO that the block can be occupied by.
			if (t != AccessoryState6.NO && block.isOccupiedBy(t)) {
				block.switchToState(t);
			}
			e = e.getNext();
		}
	}

	protected final void postChangeEvent(RouteView r, int index) {
		// The step passes through adjustIndex first; here it is unchanged, e.g. 7 is posted as 7,
		// unless a subclass overrides it.
		int newStep = adjustIndex(r, index);
		eventQueue.setObserver(new DecoderStepCommand<>(r, newStep));
	}

	public int adjustIndex(RouteView view, int index) {
		return index;
	}

	public final void forEachAttribute(Block block, ObjectType key, ResponseHandler h) throws IOException {
		// Walks the address chain RouteSelector finds for this block and key, and reports number
		// and color of each entry whose color is active; an IOException from the handler stops the
		// walk and propagates.
		Address dccAddress = RouteSelector.findRoute(block, key);
		while (dccAddress != null) {
			if (dccAddress.getColor().isActive()) {
				h.receive(dccAddress.getNumber(), dccAddress.getColor());
			}
			dccAddress = dccAddress.getTail();
		}
	}
	
	/**
	 * Drains the train, route link and track piece registries through their remove methods, then
	 * the block registry.
	 */
	public void registerListeners() {
		removeAllListeners();
		addOptionListeners();
	}

	/**
	 * Registers the item through updateMode. Under automatic control the speed is left alone;
	 * otherwise it is written only when it differs.
	 */
	protected final void updateSpeedStep(RouteView r, int index) {
		VehicleControl control = updateMode(r, index);
		if (control.isAutomatic()) {
			return;
		}
		if (r.getSpeedStep() != index) {
			r.setSpeedStep(index);
		}
	}

	protected final void setDirection(RouteView elem, Direction direction) {
		elem.setDirection(direction);
	}

	protected final void setFunction(RouteView elem, int index, boolean add) {
		elem.setFunction(index, add);
	}

	protected final void setLongValue(RouteView elem, long value, int index, int numBytes) {
		// Builds the new set with setBits for numBytes bytes from index, and writes it back with
		// setFunctions.
		FunctionSet flags = elem.getFunctions();
		elem.setFunctions(flags.setBits(value, index,
				numBytes));
	}

	/**
	 * Returns the first item in any queue at this address without comparing addresses, checking
	 * trains, route links and track pieces in that order, and listens to it if it is registered.
	 */
	public final RouteView acquireItem(int address) {
		for (BoundedQueue<Train> vehicles: itemManager.getRegistry().getQueues()) {
			for (Train engine: vehicles.getItemsAt(address)) {
				attachEngineListener(engine);
				return engine;
			}
		}
		for (BoundedQueue<RouteLink> vehicles: itemManager.getSettings().getQueues()) {
			for (RouteLink loco: vehicles.getItemsAt(address)) {
				attachLocoListener(loco);
				return loco;
			}
		}
		for (BoundedQueue<TrackPiece2> vehicles: itemManager.getStatus().getQueues()) {
			for (TrackPiece2 elem: vehicles.getItemsAt(address)) {
				attachAccessoryListener(elem);
				return elem;
			}
		}
		return null;
	}

	/**
	 * Searches the route lists matching BOTH for an entry with this number in each block's state
	 * for its head, observing only the block where it is found. With no list, it falls back to the
	 * owning block's route for its head, observing that block whether or not the number turns up.
	 * Returns that entry's color, or NONE.
	 */
	public final AccessoryState3 getFunctionType(int accessoryAddress) {
		RouteList e = findFirstMatch(accessoryAddress, AccessoryState3.BOTH);
		if (e == null) {
			Block o = findOptionsByAddress(accessoryAddress);
			if (o != null) {
				attachOptionListener(o);
				Address d = RouteSelector.findRoute(o, o.getHead());
				while (d != null) {
					if (d.getNumber() == accessoryAddress) {
						return d.getColor();
					}
					d = d.getTail();
				}
			}
		} else {
			while (e != null) {
				Block o = e.getItem();
				Address d = o.getStateFor(o.getHead());
				while (d != null) {
					if (d.getNumber() == accessoryAddress) {
						attachOptionListener(o);
						return d.getColor();
					}
					d = d.getTail();
				}
				e = e.getNext();
			}
		}
		return AccessoryState3.NONE;
	}
}
