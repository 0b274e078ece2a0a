/*
 * Keeps one block's signals, feedback sensors, car reservations and timed waits in step with its
 * properties and with events from the layout. Property changes come in through onValueChanged and
 * go to handlers that rebind neighbour attachments, rebuild the tracked signal sets and push
 * signal aspects. Three listener adapters turn outside events into calls on this controller, and
 * laneRegistry turns position diffs into addLane and unregisterLane calls. The last segment pushed
 * to each side's signal is cached so that repeats are dropped. One fixed-rate ExpiryTask at a time
 * counts down the timed entries and ends once none are left.
 */
package app.signal;

import app.event.listener.AccessoryListenerBase;
import app.event.listener.OptionListener;
import app.event.listener.SignalObserver;
import app.layout.model2.Block;
import app.layout.model2.CancelCallback;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.LaneSideInfo;
import app.layout.model2.PropertyKey3;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteSegment;
import app.layout.model2.RouteUtils;
import app.layout.model2.RouteUtils3;
import app.layout.model2.SignalAspect;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackSide;
import app.layout.model2.TurnDirection;
import app.layout.model2.BaseAspect;
import app.layout.model2.Combiner;
import app.layout.model2.Handler;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimeWindow;
import app.layout.model2.DecoderProperty;
import app.layout.model2.VehicleSource;
import app.layout.model2.LaneReservation;
import app.layout.model2.WaitingChance;
import app.layout.model2.BlockPosition;
import app.layout.model2.Address3;
import app.layout.model2.TrackRoute;
import app.layout.model2.Signal3;
import app.layout.model2.VehicleState;
import app.layout.model2.TimedValue;
import app.layout.model2.Junction;
import app.pathing.ItemObserver;
import app.pathing.RouteInfo;
import app.pathing.RouteProvider;
import app.station.Accessory;
import c.a.n.e.table.TrackNode;
import c.a.n.e.table.Attachment;
import c.a.n.e.table.NodeListener;
import app.layout.model2.TrackSignalSet;
import app.collect.immutable.Sets;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BlockController extends AbstractVehicle implements NodeListener {
	
	private static final Logger LOGGER = Logger.getLogger(BlockController.class.getName());
	
	/**
	 * Last segment applied to the next-side signal. It starts at BaseAspect.SIGHT and is compared
	 * by identity in applyManualSignal, so the same segment arriving again causes no new request.
	 */
	private final AtomicReference<RouteSegment> nextSignalState;
	private final AtomicReference<RouteSegment> prevSignalState;
	/**
	 * Attachment bound to the neighbouring node on the next side; it is only swapped through
	 * releaseHandle, which closes the old attachment before opening the new one.
	 */
	private final AtomicReference<Attachment> nextHandle;
	private final AtomicReference<Attachment> prevHandle;
	/**
	 * Holds the running expiry task, or null; while it is set, scheduleTimeout starts no second
	 * task.
	 */
	private final AtomicReference<CancelCallback> pendingTask;
	private final TrainAttachment feedbackMonitor;
	private final ItemListenerAdapter signalTracker;
	private final TrackRouteVisitor carTracker;
	private final ListenerSet.ChangeCollector<Marker> laneRegistry;
	private final LaneCarController laneManager;
	
	public BlockController(String id, String label) {
		super(id, label);
		nextSignalState = new AtomicReference<>(BaseAspect.SIGHT);
		prevSignalState = new AtomicReference<>(BaseAspect.SIGHT);
		nextHandle = new AtomicReference<>(null);
		prevHandle = new AtomicReference<>(null);
		pendingTask = new AtomicReference<>();
		
		// Sends detector info, feedback values and wiring changes from the watched feedback set to
		// handleLaneEvent, onSignalReceived and onLaneAdded.
		feedbackMonitor = new TrainAttachment(new SignalObserver() {
			@Override public void onInfoChanged(Signal3 feedback, VehicleState state) {
				handleLaneEvent(feedback, state);
			}
			
			@Override public void onFeedbackChanged(Signal3 feedback, TimedValue value) {
				BlockController.this.onSignalReceived(feedback, value);
			}
			
			@Override public void onWiredChanged(Signal3 feedback) {
				BlockController.this.onLaneAdded(feedback);
			}
		});
		signalTracker = new ItemListenerAdapter(new OptionListener() {
			@Override public void onStateChanged(Block item) {
				updateSignalLanes(item);
			}
			
			@Override
			public void propertyChanged(Block section, DecoderProperty property, Object value) {
				// Only a SIGNAL_TYPE change re-applies a signal, and only when the junction sits
				// on one of this block's sides; resolveSignalSide returns NONE otherwise.
				if (property == DecoderProperty.SIGNAL_TYPE) {
					Junction junction = (Junction) section;
					final TrackSide side;
					if ((side = resolveSignalSide(junction)).isSet()) {
						applyBlockSignal(side);
					}
				}
			}
			
			@Override public void onTargetChanged(Block section) {
				if (section instanceof Junction) {
					onManualSignal((Junction) section);
				}
			}
		});
		carTracker = new TrackRouteVisitor(new AccessoryListenerBase() {
			// A stop reported by the car and a stop reported by its decoder are handled the same
			// way.
			@Override public void stopped(TrackPiece2 car) {
				dispatchCar(car);
			}
			
			@Override public void decoderStopped(TrackPiece2 car) {
				dispatchCar(car);
			}
			
			@Override public void positionChanged(TrackPiece2 car) {
				getLaneManager().controlCar(car);
			}
			
			@Override public void released(TrackPiece2 car) {
				registerCar(car);
			}
		});
		// Gets the added and removed markers that carTracker.updateFromSets works out in
		// onPositionChanged.
		laneRegistry = new ListenerSet.ChangeCollector<>() {
			@Override public void add(Marker lane) { addLane(lane); }
			@Override public void remove(Marker lane) { unregisterLane(lane); }
		};
		laneManager = new LaneCarController(this);
	}
	
	/**
	 * Rebinds the side's attachment only when the node itself changes. The new set also takes in
	 * the opposite side's junction so that it stays tracked. Example: the prev junction changes
	 * from J1 to J2 while the next side holds J3, giving old {J1} and new {J2, J3}; if updateSets
	 * reports a change, the prev signal is applied again.
	 */
	private void updateSideInfo(LaneSideInfo oldInfo, LaneSideInfo newInfo, TrackSide side) {
		LaneSideInfo opposite = RouteUtils3.getLink(this, side.opposite());
		TrackNode oldPrev = oldInfo.getNode();
		TrackNode prevPrev = newInfo.getNode();
		Set<Junction> oldSet, newSet;
		if (oldPrev != prevPrev) {
			updateHandle(oldPrev, prevPrev, side);
		}
		oldSet = Sets.newHashSetWithExpectedSize(2);
		newSet = Sets.newHashSetWithExpectedSize(3);
		oldInfo.addBlock(oldSet);
		newInfo.addBlock(newSet);
		opposite.addBlock(newSet);
		if (signalTracker.updateSets(oldSet, newSet, null)) {
			Logger logger = LOGGER;
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Signals changed for block " + getName());
			}
			applyBlockSignal(side);
		}
	}
	
	/**
	 * Does nothing without an address or a selected interface; otherwise every car at this
	 * position that RouteUtils.isAllowed accepts for the interface gets the block's address.
	 */
	private void updateBlockId() {
		final Address3 address = getId();
		if (!address.hasAddress()) {
			return;
		}
		final Accessory selected = getInterface();
		if (selected == null) {
			return;
		}
		CarList selection = getPosition2();
		if (!selection.isEmpty()) {
			selection.forEach(car -> {
				if (RouteUtils.isAllowed(car, selected)) {
					car.setId(address);
				}
			});
		}
	}
	
	/**
	 * Same filter as updateBlockId, but hands the selected interface itself to each allowed car.
	 */
	private void notifyInterfaceChanged() {
		final Accessory selected = getInterface();
		if (selected == null) {
			return;
		}
		CarList selection = getPosition2();
		if (!selection.isEmpty()) {
			selection.forEach(car -> {
				if (RouteUtils.isAllowed(car, selected)) {
					car.setPanel(selected);
				}
			});
		}
	}
	
	private boolean isSignalOf(LaneSideInfo drawing, Junction expected) {
		return expected == drawing.getBlock();
	}
	
	/**
	 * Picks the cache for the side and skips the push when that side has no junction.
	 */
	private void applySignalState(LaneSideInfo lane, SignalAspect aspect, TrackSide side) {
		Junction junction = lane.getBlock();
		AtomicReference<RouteSegment> ref = side.isNext() ? nextSignalState : prevSignalState;
		if (junction != null) {
			pushSignalState(junction, aspect, ref);
		}
	}
	
	/**
	 * getAndSet stores the junction's current tail before the comparison, so the cache follows the
	 * junction even when nothing else happens. Only a segment that differs by identity logs and
	 * calls requestChange with the new aspect for that side.
	 */
	private final void applyManualSignal(Junction junction, TrackSide side) {
		if (junction == null) {
			return;
		}
		RouteSegment oldDrawing, newDrawing;
		newDrawing = junction.getTail();
		oldDrawing = (side.isNext() ? nextSignalState : prevSignalState).getAndSet(newDrawing);
		if (newDrawing == oldDrawing) {
			return;
		}
		SignalAspect value = newDrawing.getNode();
		Logger logger = LOGGER;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Block signal state of '" + getName() + "' changed to '" + value +
					"', because of a manual action signal change in " + junction.getName());
		}
		requestChange(value, side);
	}
	
	private void clearHandles() {
		releaseHandle(prevHandle, null);
		releaseHandle(nextHandle, null);
	}
	
	private void disposeTrackers() {
		feedbackMonitor.clear();
		signalTracker.clear();
		carTracker.clear();
		clearHandles();
	}
	
	/**
	 * Closes the previous attachment before opening the new one. Passing null just closes and
	 * clears.
	 */
	private void releaseHandle(AtomicReference<Attachment> currentHandle, Attachment newHandle) {
		Attachment oldHandle = currentHandle.getAndSet(newHandle);
		if (oldHandle != null) {
			oldHandle.close();
		}
		if (newHandle != null) {
			newHandle.open();
		}
	}
	
	/**
	 * The cache is set before switchToState. If the junction's change then reaches
	 * applyManualSignal, the cached segment already matches and no requestChange goes back.
	 */
	private void pushSignalState(Junction junction, SignalAspect aspect, AtomicReference<RouteSegment> rtEntry) {
		RouteSegment oldDrawing, newDrawing;
		newDrawing = aspect.buildDrawingFrom(junction);
		oldDrawing = junction.getTail();
		if (oldDrawing != newDrawing) {
			if (rtEntry != null) {
				rtEntry.set(newDrawing);
			}
			junction.switchToState(newDrawing);
		}
	}
	
	private void updateFeedbacks(FeedbackSet2 oldSet, FeedbackSet2 newSet) {
		feedbackMonitor.update(newSet, null);
	}
	
	/**
	 * A null node gives a null handle, which clears the side. A side that is neither next nor prev
	 * returns without swapping any handle.
	 */
	private void updateHandle(TrackNode oldValue, TrackNode newValue, TrackSide side) {
		Attachment newHandle;
		AtomicReference<Attachment> currentHandle;
		if (newValue != null) {
			newHandle = newValue.createBinding(this);
		} else {
			newHandle = null;
		}
		if (side.isNext()) {
			currentHandle = nextHandle;
		} else if (side.isPrev()) {
			currentHandle = prevHandle;
		} else {
			return;
		}
		releaseHandle(currentHandle, newHandle);
	}
	
	/**
	 * The order matters: the marker diff first fires addLane and unregisterLane, then the lane
	 * manager sees the new positions, then functions that left cars no longer hold are handed off,
	 * and only then is the route applied.
	 */
	@Override
	protected void onPositionChanged(CarList oldCars, CarList newRoute) {
		carTracker.updateFromSets(oldCars, newRoute, laneRegistry);
		laneManager.positionsChanged(newRoute);
		reconcileLanes(oldCars, newRoute);
		RouteUtils3.applyRoute(this, newRoute);
	}

	@Override
	public void onSelectionChanged(TrackNode node) {}

	@Override
	public void onChildChanged(TrackNode node) {}
	
	/**
	 * Handles the key first and then lets the superclass handle it too.
	 */
	@Override
	protected void onValueChanged(PropertyKey3 key, Object oldValue) {
		switch (key) {
		case ID:
			updateBlockId();
			break;
		case FEEDBACKS:
			updateFeedbacks((FeedbackSet2) oldValue, getOwner3());
			break;
		case INTERFACE:
			notifyInterfaceChanged();
			break;
		case PREV_SIDE_INFO:
			// Prev side info comes from getLinks and next side info from getSignalState; the rest
			// of the class uses the same pairing.
			updateSideInfo((LaneSideInfo) oldValue, getLinks(), TrackSide.PREV);
			break;
		case NEXT_SIDE_INFO:
			updateSideInfo((LaneSideInfo) oldValue, getSignalState(), TrackSide.NEXT);
			break;
		default:
			break;
		}
		super.onValueChanged(key, oldValue);
	}
	
	/**
	 * When a tracked junction changes state, it is removed from both side infos. Those setters
	 * lead back into updateSideInfo, which re-tracks the signals.
	 */
	void updateSignalLanes(Block position) {
		if (position instanceof Junction) {
			Junction section = (Junction) position;
			setPrevSideInfo(getLinks().withoutBlock(section));
			setDirection(getSignalState().withoutBlock(section));
		}
	}
	
	/**
	 * A car marker makes this block the car's controller, and a CarPosition marker makes it the
	 * car's reservation. Example: a car controlled by A and reserved by B comes into this block C.
	 * The track is removed from A, and because B is neither C nor A it is also removed from B,
	 * with a warning that names C, B and A.
	 */
	final void addLane(Marker lane) {
		if (lane instanceof TrackPiece2) {
			TrackPiece2 car = (TrackPiece2) lane;
			LaneReservation oldValue = car.getReservation(), newValue;
			newValue = oldValue.withControl(this);
			if (newValue != oldValue) {
				car.setReservation(newValue);
				Logger logger = LOGGER;
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Add reservation lane '" + getName() + "' for car " +
							car.getName());
				}
				if (!oldValue.isEmpty()) {
					RailDevice control, reserved;
					control = oldValue.getControl();
					reserved = oldValue.getReserved();
					RouteUtils3.removeTrack(control, car);
					if ((reserved != null) && (reserved != this) && (reserved != control)) {
						RouteUtils3.removeTrack(reserved, car);
						car.setRouteInfo(RouteInfo.ofFormatted(RouteInfo.Level.WARNING,
								"route.info.lane.wrong", getName(), reserved.getName(),
								control.getName()));
					}
				}
				// Only automatically controlled cars get a timed wait entry.
				if (car.getControlType().isAutomatic()) {
					applySpeedLimit(car);
				}
			}
		} else if (lane instanceof CarPosition) {
			TrackPiece2 car = ((CarPosition) lane).getCar();
			LaneReservation oldValue = car.getReservation(), newValue;
			newValue = oldValue.withReserved(this);
			if (newValue != oldValue) {
				car.setReservation(newValue);
				Logger logger = LOGGER;
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Add reservation lane '" + getName() + "' for car " +
							car.getName());
				}
			}
		}
	}
	
	/**
	 * When a car is released, its locks are freed and its track is removed from this block.
	 */
	final void registerCar(TrackPiece2 car) {
		laneManager.releaseLocks(car);
		RouteUtils3.removeTrack(this, car);
	}
	
	/**
	 * For a car marker, the turn signal is reset, the locks are freed and the car's timed entry is
	 * removed before the reservation is checked. These steps run even when the reservation then
	 * turns out not to change.
	 */
	final void unregisterLane(Marker lane) {
		TrackPiece2 car;
		LaneReservation oldValue, newValue;
		if (lane instanceof TrackPiece2) {
			car = ((TrackPiece2) lane);
			VehicleUtils.setTurnSignal(car, TurnDirection.NONE);
			laneManager.releaseLocks(car);
			final TrackPiece2 target = car;
			applyModifier(new Combiner<RailDevice, TrackSignalSet>() {
				@Override public TrackSignalSet apply(RailDevice owner, TrackSignalSet value) {
					return value.without(target);
				}
			});
			oldValue = car.getReservation();
			newValue = oldValue.without(this);
			if (newValue == oldValue) {
				return;
			}
			car.setReservation(newValue);
			{
				Logger logger = LOGGER;
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Remove control lane '" + getName() + "' for car " +
							car.getName());
				}
			}
		} else if (lane instanceof CarPosition) {
			car = ((CarPosition) lane).getCar();
			oldValue = car.getReservation();
			newValue = oldValue.withoutReserved(this);
			if (newValue == oldValue) {
				return;
			}
			car.setReservation(newValue);
			{
				Logger logger = LOGGER;
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Remove reservation lane '" + getName() + "' for car " +
							car.getName());
				}
			}
		}
	}
	
	final void dispatchCar(TrackPiece2 car) {
		// A car on an active route is handed to its route provider, or its route is cleared when
		// it has none; any other car only starts the expiry timer.
		if (car.getRouteState().isActive()) {
			RouteProvider provider = car.getRouteProvider();
			if (provider != null) {
				provider.update(this);
			} else {
				car.releaseAll();
			}
		} else {
			scheduleTimeout(car);
		}
	}
	
	/**
	 * Resets the lane manager and disposes all trackers and handles before the superclass refresh.
	 */
	@Override
	public void refresh() {
		laneManager.reset();
		disposeTrackers();
		super.refresh();
	}
	
	/**
	 * BOTH applies the next side first and then the prev side.
	 */
	void applyBlockSignal(TrackSide side) {
		if (side.isNext() || side.isBoth()) {
			applyManualSignal(getSignalState().getBlock(), TrackSide.NEXT);
		}
		if (side.isPrev() || side.isBoth()) {
			applyManualSignal(getLinks().getBlock(), TrackSide.PREV);
		}
	}
	
	/**
	 * For each old car that held functions: if the car is still present and holds functions, only
	 * those it no longer holds are processed; otherwise all of them are. Example: old {L1, L2} and
	 * new {L2} processes {L1}.
	 */
	final void reconcileLanes(CarList oldValue, CarList newValue) {
		TrackRoute lanes, obsoleteLanes;
		CarPosition newPtr;
		for (CarPosition oldPtr : oldValue.getCars()) {
			lanes = oldPtr.getFunctions();
			if (!lanes.isEmpty()) {
				newPtr = newValue.findCar(oldPtr.getCar());
				if ((newPtr != null) && newPtr.hasFunctions()) {
					obsoleteLanes = lanes.minus(newPtr.getFunctions());
					processLanes(obsoleteLanes);
				} else {
					processLanes(lanes);
				}
			}
		}
	}
	
	/**
	 * The chance comes from the car's route provider, or from the layout when there is none. The
	 * roll counts as seconds, so 2.4 gives 2400 ms; rolls under 0.0005 round to 0 and add no timed
	 * entry.
	 */
	final void applySpeedLimit(TrackPiece2 car) {
		RouteProvider provider = car.getRouteProvider();
		final WaitingChance source = provider != null ? provider.waitingFor(this) : getLayout();
		if (source.hasChance()) {
			int millis = Math.round(source.roll() * 1000.0f);
			if (millis > 0) {
				applyModifier(new Combiner<RailDevice, TrackSignalSet>() {
					@Override public TrackSignalSet apply(RailDevice owner, TrackSignalSet value) {
						return value.withItem(TimeWindow.create(millis, car, 0l));
					}
				});
			}
		}
	}
	
	/**
	 * The passed state is replaced by the feedback's detector. Only vehicle sources in MANUAL or
	 * FEEDBACK mode go on to the lane manager; any other mode is ignored.
	 */
	final void handleLaneEvent(Signal3 feedback, VehicleState state) {
		state = feedback.getDetector();
		if (!(state instanceof VehicleSource)) {
			return;
		}
		VehicleSource car = (VehicleSource) state;
		switch (car.getMode()) {
		case MANUAL:
			laneManager.updateAtSignal(feedback, car.getVehicle());
			break;
		case FEEDBACK:
			laneManager.placeAtSignal(feedback, car.getVehicle());
			break;
		}
	}
	
	/**
	 * Removes the feedback from the block's set and drops any car whose position was tied to it.
	 */
	final void onLaneAdded(Signal3 lane) {
		FeedbackSet2 feedbacks = getOwner3().without(lane);
		setFeedbacks(feedbacks);
		applyAction(new Handler() {
			@Override public CarList apply(RailDevice owner, CarList value) {
				return value.removeCarByFeedback(lane);
			}
		});
	}
	
	/**
	 * Zero values are ignored; a non-zero value sends the car at that feedback to the lane
	 * manager.
	 */
	final void onSignalReceived(Signal3 feedback, TimedValue port_or_block) {
		if (port_or_block.isNonZero()) {
			laneManager.redirectAtSignal(feedback);
		}
	}
	
	final LaneCarController getLaneManager() {
		return laneManager;
	}
	
	/**
	 * The next side is checked first, so a junction on both sides resolves to NEXT.
	 */
	final TrackSide resolveSignalSide(Junction junction) {
		TrackSide side = TrackSide.NONE;
		if (isSignalOf(getSignalState(), junction)) {
			side = TrackSide.NEXT;
		} else if (isSignalOf(getLinks(), junction)) {
			side = TrackSide.PREV;
		}
		return side;
	}
	
	/**
	 * An observer from getSettings takes the lanes; without one, each lane is released directly.
	 */
	final void processLanes(TrackRoute lanes) {
		if (lanes.isEmpty()) {
			return;
		}
		ItemObserver observer = getSettings();
		if (observer != null) {
			observer.onAttach(lanes);
		} else {
			lanes.forEach(BlockPosition::release);
		}
	}
	
	/**
	 * The aspect goes to the side's junction only when the superclass accepts the state.
	 */
	@Override
	public boolean handleState(SignalAspect state, TrackSide side) {
		boolean result = super.handleState(state, side);
		if (result) {
			applySignalState(RouteUtils3.getLink(this, side), state, side);
		}
		return result;
	}
	
	/**
	 * Whatever task was pending is resolved with true; passing null just ends the current one.
	 */
	final void replaceTask(CancelCallback task) {
		CancelCallback oldHandle = pendingTask.getAndSet(task);
		if (oldHandle != null) {
			oldHandle.resolve(true);
		}
	}
	
	final void onManualSignal(Junction junction) {
		TrackSide side = resolveSignalSide(junction);
		if (side.isSet()) {
			applyManualSignal(junction, side);
		}
	}
	
	/**
	 * Starts a task only when none is pending, the car has a TimeWindow entry and a scheduler
	 * exists. The task ticks every 1000 ms after a first delay of 1000 ms, and each tick takes
	 * 1000 ms off the timed entries.
	 */
	final void scheduleTimeout(TrackPiece2 car) {
		if (pendingTask.get() != null) {
			return;
		}
		if ((TimeWindow) getTrackRef().find(car) == null) {
			return;
		}
		TaskScheduler executor = getScheduler();
		if (executor == null) {
			return;
		}
		replaceTask(executor.scheduleAtFixedRate(new ExpiryTask(this, 1000), 1000L, 1000L));
	}
	
	// Periodically advances the timed entries and cancels itself once none remain.
	static final class ExpiryTask implements Combiner<RailDevice, TrackSignalSet>, Runnable {
		
		private final BlockController owner;
		private final int timeoutMs;
		
		public ExpiryTask(BlockController owner, int timeoutMs) {
			this.owner = owner;
			this.timeoutMs = timeoutMs;
		}

		@Override public TrackSignalSet apply(RailDevice owner, TrackSignalSet value) {
			TrackSignalSet newValue;
			// Advances every timed entry by one period; once the set is empty, replaceTask(null)
			// resolves the task held in pendingTask.
			newValue = value.withValue(timeoutMs);
			if (newValue.isEmpty()) {
				this.owner.replaceTask(null);
			}
			return newValue;
		}
		
		/**
		 * Each tick goes through applyModifier, so apply receives the block's current signal set.
		 */
		@Override public void run() {
			owner.applyModifier(this);
		}
	}
}
