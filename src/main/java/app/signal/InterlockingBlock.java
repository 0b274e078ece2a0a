/*
 * Tracks the trains in one block from feedback and vehicle-detection events, keeps the block's
 * aspects for its next and previous sides in step with the neighbouring blocks, and sets
 * semi-automatic and automatic train speeds through brake states that fire at set distances. The
 * constructor wraps each kind of layout event in a listener adapter, and every callback forwards
 * to a method of this block. Shared state is the running flag, the per-train TrainState cache, and
 * per-side atomic references for neighbour aspects, the route segments last drawn on signals and
 * the locks on neighbour nodes. resetSideState clears running and seeds that state, start sets
 * running and draws the aspects onto signals, and sequence changes arrive through the
 * TrainSequence overload of onSideInfoChanged, which keeps reservations and track routes in step.
 */
package app.signal;

import app.station.Accessory;
import app.event.listener.BoosterObserver;
import app.layout.model2.BoosterProperty;
import app.event.listener.OptionListener;
import app.event.listener.SignalObserver;
import app.event.listener.StationListenerAdapter;
import app.event.listener.StationListener;
import app.event.listener.BaseMessageHandler;
import app.layout.model2.DecouplerState;
import app.layout.model2.AccessoryState;
import app.layout.model2.Address3;
import app.layout.model2.BaseAspect;
import app.layout.model2.Locomotive4;
import app.layout.model2.BlockFlag;
import app.layout.model2.BlockProperty;
import app.layout.model2.RouteUtils2;
import app.layout.model2.TrackConnection;
import app.layout.model2.BlockSideInfo;
import app.layout.model2.BlockSpeeds;
import app.core.layout.model.BlockTransfer;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.MassSimulation;
import app.layout.model2.Capability;
import app.layout.model2.Train2;
import app.layout.model2.ControlType;
import app.layout.model2.Junction2;
import app.layout.model2.CrossingLocation;
import app.layout.model2.DecoderProperty;
import app.layout.model2.EntryFactory;
import app.layout.model2.AddressOptions;
import app.layout.model2.Signal3;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.FeedbackOffset;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.TrackPosition;
import app.layout.model2.InfoKind;
import app.layout.model2.ContentState;
import app.layout.model2.EventBus;
import app.layout.model2.LayoutEditor;
import app.layout.model2.NamedElement;
import app.layout.model2.TrainControlOption;
import app.layout.model2.Block;
import app.layout.model2.VehicleControl;
import app.layout.model2.Train;
import app.layout.model2.LockState;
import app.layout.model2.TrackSection;
import app.layout.model2.Polarity;
import app.layout.model2.ItemPosition;
import app.layout.model2.SignalSource;
import app.layout.model2.RollingStock;
import app.layout.model2.BlockPosition;
import app.layout.model2.TrackRoute;
import app.layout.model2.InterfaceDevice;
import app.layout.model2.ScheduledEntry;
import app.layout.model2.Junction;
import app.layout.model2.SignalAspect;
import app.layout.model2.RouteSegment;
import app.layout.model2.SignalType;
import app.layout.model2.SpeedRestriction;
import app.layout.model2.SpeedProfile;
import app.layout.model2.StateMapping;
import app.layout.model2.BlockList;
import app.layout.model2.StopReason;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimedValue;
import app.layout.model2.TrackItemListener;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainOption;
import app.layout.model2.TrainType;
import app.layout.model2.SignalFactory2;
import app.layout.model2.BlockReservation;
import app.layout.model2.TrainSequence;
import app.layout.model2.Direction;
import app.layout.model2.PropertyKey4;
import app.layout.model2.Combiner;
import app.signal.Vehicle;
import app.layout.model2.LocationChain;
import app.layout.model2.TrainBlockContext;
import app.layout.model2.DirectionalKey;
import app.layout.model2.VehicleState;
import app.layout.model2.WaitPosition;
import app.layout.model2.EmptyAwareSet;
import app.pathing.ItemObserver;
import app.pathing.ReservationManager;
import app.pathing.RouteState;
import c.a.n.e.table.Attachment;
import c.a.n.e.table.NodeListener;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.TrackNode;
import app.model.Scale;
import app.model.SpeedControl;
import app.collect.immutable.AtomicReferences;
import app.collect.immutable.ListDeque;
import app.collect.immutable.ImmutableCollection;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.Sets;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class InterlockingBlock extends BaseTrackElement implements NodeListener {
	private static final Logger LOGGER = Logger.getLogger(InterlockingBlock.class.getName());

	/**
	 * Multiplier for the arrival timeout, read once from the system property; Float.NaN is passed
	 * as the fallback, and scheduleArrivalCheck uses 2 whenever the value is NaN.
	 */
	private static final float TRAIN_ARRIVAL_FACTOR = ParseUtil
			.parseFloat(System.getProperty("train.arrival.factor"), Float.NaN);

	/**
	 * Collector given to the feedback monitor only for blocks that are not electrified, so
	 * feedbacks entering the monitored set are switched off and feedbacks leaving it are switched
	 * back on.
	 */
	private static final ListenerSet.ChangeCollector<Signal3>	ENABLE_LISTENER	= new ListenerSet.ChangeCollector<Signal3>() {
		@Override
		public void add(Signal3 element) {
			element.setOn(false);
		}

		@Override
		public void remove(Signal3 element) {
			element.setOn(true);
		}
	};

	/**
	 * Gates every push of aspects onto physical signals; resetSideState clears it before
	 * recomputing and start sets it again. It is volatile because listener callbacks read it.
	 */
	private volatile boolean running;

	/**
	 * Per-train TrainState objects, created on first use by getTrainState and dropped by
	 * removeTrain, by refresh and when the train sequence becomes empty.
	 */
	private final InfoCache									trainStates		= new InfoCache();
	/**
	 * Aspect last taken from the neighbouring block on each side, as computed by getSignalOfSide.
	 * updateNeighbourAspect and resetSideState write these references; getSideSignal and
	 * updateSignalRoute read them.
	 */
	private final AtomicReference<SignalAspect>				prevSignal2		= AtomicReferences.newReference(SignalAspect.getUndefined());
	private final AtomicReference<SignalAspect>				nextSignal2		= AtomicReferences.newReference(SignalAspect.getUndefined());

	/**
	 * Route segment last drawn on the start signal (getLeft) and end signal (getLower) of each
	 * side. applySignal uses them to skip redundant switching, and onManualSignalChange compares a
	 * signal's new tail with them to tell a manual change from the block's own.
	 */
	private final AtomicReference<RouteSegment>		nextStartRoute	= AtomicReferences.newReference(BaseAspect.NONE);
	private final AtomicReference<RouteSegment>		prevStartRoute	= AtomicReferences.newReference(BaseAspect.NONE);
	private final AtomicReference<RouteSegment>		nextEndRoute	= AtomicReferences.newReference(BaseAspect.NONE);
	private final AtomicReference<RouteSegment>		prevEndRoute	= AtomicReferences.newReference(BaseAspect.NONE);
	/**
	 * Binding to the neighbouring track node on each side; replaceLock closes the old binding
	 * before opening the new one, and clearSignalLocks closes both.
	 */
	private final AtomicReference<Attachment>		nextSideLock	= AtomicReferences.newEmptyReference();
	private final AtomicReference<Attachment>		prevSideLock	= AtomicReferences.newEmptyReference();
	private final TrainAttachment	feedbackMonitor;
	private final ItemListenerAdapter	signalWatcher;
	private final ItemListenerAdapter	routeWatcher;
	private final TrainCallbacks	trainWatcher;
	private final BoosterObserver	boosterListener;
	private final StationListener		stationListener;

	private final ListenerSet.ChangeCollector<RollingStock>	trainListener;

	public InterlockingBlock(String name, String title) {
		super(name, title);
		// Feedback events: a timed value turns into an occupied or freed call, detector info into
		// vehicle identification, and a released feedback is removed from the block and its sides.
		this.feedbackMonitor = new TrainAttachment(new SignalObserver() {
			@Override
			public void onFeedbackChanged(Signal3 element, TimedValue timed) {
				InterlockingBlock.this.onFeedbackOccupied(element, timed.isNonZero());
			}

			@Override
			public void onInfoChanged(Signal3 element, VehicleState state) {
				InterlockingBlock.this.onFeedbackChanged(element);
			}

			@Override
			public void released(Signal3 element) {
				InterlockingBlock.this.removeFeedback(element);
			}
		});
		// Events of the signals, relay and crossing this block listens to; activation and
		// deactivation are dispatched on the element type by onElementActivated and
		// onElementDeactivated.
		this.signalWatcher = new ItemListenerAdapter(new OptionListener() {

			@Override
			public void onStateChanged(Block item) {
				InterlockingBlock.this.onElementActivated(item);
			}

			@Override
			public void onOptionsChanged(Block item, AddressOptions mode) {
				InterlockingBlock.this.onSignalChanged(item);
			}

			@Override
			public void propertyChanged(Block item, DecoderProperty prop, Object value) {
				// Only a change of signal type or state mapping alters how an aspect is drawn on a
				// signal, so only those two properties lead to a redraw.
				if (item instanceof Junction) {
					Junction signal = (Junction) item;
					if (prop == DecoderProperty.SIGNAL_TYPE || prop == DecoderProperty.STATE_MAPPING)
						InterlockingBlock.this.onSignalConfigChanged(signal);
				}
			}

			@Override
			public void released(Block item) {
				InterlockingBlock.this.onElementRemoved(item);
			}

			@Override
			public void onTargetChanged(Block item) {
				InterlockingBlock.this.onElementDeactivated(item);
			}
		});

		// Events of items in the trains' track routes, such as turnouts and decouplers.
		this.routeWatcher = new ItemListenerAdapter(new OptionListener() {
			@Override
			public void onOptionsChanged(Block item, AddressOptions mode) {
				// Reacts only to a switch from disabled to enabled: the item's current direction
				// is still disabled while the new mode is enabled.
				if (!item.getDirection().isEnabled() && mode.isEnabled())
					InterlockingBlock.this.onRouteItemEnabled(item);
			}

			@Override
			public void released(Block item) {
				InterlockingBlock.this.removeRouteItem(item);
			}
		});

		this.trainWatcher = new TrainCallbacks(new BaseMessageHandler() {
			@Override
			public void startedMoving(RollingStock train) {
				InterlockingBlock.this.onTrainEntered(train);
			}

			@Override
			public void infoChanged(RollingStock train, InfoKind kind) {
				// Only two kinds of info matter here: a change of control type may restart a
				// stopped train, and a route-state change is passed on while getSpeed is not NaN.
				switch (kind) {
				case CONTROL_TYPE:
					InterlockingBlock.this.checkTrainStop(train);
					break;
				case ROUTE_STATE:
					if (!Float.isNaN(InterlockingBlock.this.getSpeed()))
						InterlockingBlock.this.fireRouteChanged(train);
					break;
				default:
					break;
				}
			}

			@Override
			public void propertyChanged(RollingStock train, PropertyKey4 option, Object value) {
				// A change in train length moves the length-based release points, so the aspects
				// for the side given by getFeedbackState are worked out again.
				if (option == PropertyKey4.LENGTH) {
					InterlockingBlock block = InterlockingBlock.this;
					block.updateSignalsFor(block.getFeedbackState());
				}
			}

			@Override
			public void released(RollingStock train) {
				InterlockingBlock.this.markTrainLeft(train);
			}

			@Override
			public void stoppedMoving(RollingStock train) {
				InterlockingBlock.this.onTrainChecked(train);
			}

			@Override
			public void travelStateChanged(RollingStock train, BlockReservation route) {
				InterlockingBlock.this.refreshCrossing(train);
			}

			@Override
			public void directionChanged(RollingStock train, Direction direction) {
				InterlockingBlock.this.onTrainDirectionChanged(train);
			}
		});

		// Each metric update copies the booster's state into the block status; details and
		// property changes are ignored.
		this.boosterListener = new BoosterObserver() {
			@Override
			public void onMetrics(Booster booster) {
				InterlockingBlock.this.setStatus(booster.getState());
			}

			@Override
			public void released(Booster booster) {
				InterlockingBlock.this.onBoosterClosed(booster);
			}

			@Override
			public void onDetails(Booster booster) {
			}

			@Override
			public void propertyChanged(Booster booster, BoosterProperty key, Object oldValue) {
			}
		};

		this.stationListener = new StationListenerAdapter() {
			@Override
			public void released(app.layout.model2.Accessory station) {
				InterlockingBlock.this.clearStation(station);
			}
		};

		// Collector for train-listener changes with several trains; only a removal matters, and it
		// drops the train's TrainState and schedule entry.
		this.trainListener = new ListenerSet.ChangeCollector<RollingStock>() {
			@Override
			public void add(RollingStock element) {
			}

			@Override
			public void remove(RollingStock element) {
				InterlockingBlock.this.removeTrain(element);
			}
		};
	}

	/**
	 * Finds the train about to enter from the given side. Nodes reachable from the link at that
	 * side are visited through findRouteCandidate, which fills candidates as a side effect and
	 * returns the start group itself when it holds a direct neighbour train. Without a direct hit,
	 * and only with DETECT_GHOST, the fallback order is a single candidate, then the first
	 * candidate that neighbours this block, then the first whose aspect towards it is not a stop
	 * aspect.
	 */
	private TrackConnection findTrainRoute(TrackSide side, boolean onSide) {
		TrackNode center = RouteUtils2.getLinkAt(this, side);
		if (center == null)
			return null;
		GroupNode startNode = center.asGroup();
		ListDeque<TrackConnection> candidates = ListDeque.empty();
		GroupNode nodeAt = center.findLast(node -> findRouteCandidate(onSide, startNode, candidates, node));
		if (nodeAt != null) {
			TrackSection element = nodeAt.getElement();
			if (element instanceof Locomotive4)
				return new TrackConnection((Locomotive4) element, nodeAt.getSide());
		} else if (hasFeature(TrainControlOption.DETECT_GHOST)) {
			int size = candidates.size();
			if (size == 1)
				return candidates.firstElement();
			if (size > 0) {
				for (TrackConnection candidate : candidates) {
					if (RouteUtils2.isNeighbour(candidate.getSensorState(), candidate.getSensor(), this))
						return candidate;
				}
				for (TrackConnection candidate : candidates) {
					if (!RouteUtils2.getRoutes(candidate.getSensorState(), candidate.getSensor()).isStopType())
						return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * Polls a scheduled wait for the train. The period is 1000 for an empty entry, otherwise a
	 * tenth of the entry's duration capped at 1000: a duration of 4000 polls every 400 and 20000
	 * every 1000. The entry is marked started before the first run, and the new task replaces any
	 * earlier task kept in the train's state.
	 */
	private void scheduleSpeedCheck(RollingStock train, ScheduledEntry wait) {
		TaskScheduler scheduler = getScheduler();
		if (scheduler == null)
			return;
		long delay;
		if (wait.isEmpty()) {
			delay = 1000L;
		} else {
			delay = Math.min(1000L, wait.getDuration() / 10L);
		}
		long interval = delay;
		WaitTimer runnable = new WaitTimer(wait.getElapsed()) {
			@Override
			public void run() {
				ScheduledEntry entry = InterlockingBlock.this.getScheduledEntry(train);
				// The wait ended elsewhere, so the polling task removes itself.
				if (entry == null) {
					InterlockingBlock.this.getTrainState(train).clearTask();
					return;
				}
				Train info = LocoUtils.getLocoInfo(train);
				// While the train's interface, or the block's own when the train has none, is not
				// ready, the timer is paused by one period instead of counting the time as waited.
				if (!BlockTransfer.isReady(info != null ? info.getInterface() : InterlockingBlock.this.getInterface())) {
					addPause(interval);
					return;
				}
				long elapsed = getElapsed();
				// Once the elapsed time passes the duration the wait is over, the route is applied
				// and checkTrainStop may restart the train; until then the entry only records its
				// new end.
				if (!entry.isEmpty() && elapsed > entry.getDuration()) {
					InterlockingBlock.this.getTrainState(train).clearTask();
					InterlockingBlock.this.applyRoute(train);
					InterlockingBlock.this.checkTrainStop(train);
				} else {
					InterlockingBlock.this.updateRoute(entry.withEnd(elapsed));
				}
			}
		};
		updateRoute(wait.markStarted());
		getTrainState(train).replaceTask(scheduler.scheduleAtFixedRate(runnable, delay, delay));
	}

	private GroupNode getNextNodeOf(TrainAssignment assignment) {
		return RouteUtils2.getNeighbourLink(this, assignment.getDirection());
	}

	/**
	 * Draws an aspect on a signal that is not tracked by the route references, such as the upper
	 * signal. Switching happens only when the drawing differs from the signal's tail, and
	 * switchable signal types also get their lamp digits.
	 */
	private static void updateSignalState(Junction signal, SignalAspect aspect) {
		SignalAspect adv = aspect.toAdvanced();
		RouteSegment state = adv.buildDrawingFrom(signal);
		if (!signal.getTail().equals(state))
			signal.switchToState(state);
		if (signal.getSignalType().isSwitchable())
			updateSignalAspects(signal, state, adv);
	}

	/**
	 * Brake state ENTRY is applied at a distance of 1, so it runs almost at once, then the arrival
	 * timeout is armed.
	 */
	private void onTrainEntry(TrainAssignment ti) {
		setSignalAtDistance(ti, BrakeState.ENTRY, 1);
		scheduleArrivalCheck(ti);
	}

	/**
	 * Normalises a sequence that reports free to the shared FREE value and leaves every other
	 * sequence unchanged.
	 */
	private void removeUnavailableTrains() {
		updateSequence(new TrackItemListener() {
			@Override
			public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
				return seq.isFree() ? TrainSequence.FREE : seq;
			}
		});
	}

	/**
	 * Sets brake states from feedback positions when the side has no wait position. When the first
	 * feedback fires: ENTRY, then BRAKE at max(offset, 2) unless a distinct second feedback will
	 * do the braking, then STOP at max(length, braking + 1) if the first is also the stop
	 * feedback. Example: offset 0.5, length 1, no second feedback gives BRAKE at 2 and STOP at 3,
	 * so STOP always falls after BRAKE. The second feedback gives BRAKE at its offset and, if it
	 * is the stop feedback, STOP; the stop feedback alone gives STOP at length.
	 */
	private void applyStopDistances(TrainAssignment ti, Signal3 fb, BlockSideInfo prop) {
		Signal3 element = prop.getFirstFeedback();
		if (fb == element) {
			setSignalAtDistance(ti, BrakeState.ENTRY, 1);
			scheduleArrivalCheck(ti);
			float braking;
			Signal3 second = prop.getSecondFeedback();
			if (second == element || second == null) {
				braking = Math.max(prop.getOffset(), 2);
				setSignalAtDistance(ti, BrakeState.BRAKE, braking);
			} else {
				braking = 1;
			}
			if (prop.getStopFeedback() != element)
				return;
			float stop = Math.max(prop.getLength(), braking + 1);
			setSignalAtDistance(ti, BrakeState.STOP, stop);
		} else if (fb == prop.getSecondFeedback()) {
			float braking = prop.getOffset();
			setSignalAtDistance(ti, BrakeState.BRAKE, braking);
			if (prop.getStopFeedback() != fb)
				return;
			float stop = Math.max(prop.getLength(), braking + 1);
			setSignalAtDistance(ti, BrakeState.STOP, stop);
		} else if (fb == prop.getStopFeedback()) {
			setSignalAtDistance(ti, BrakeState.STOP, prop.getLength());
		}
	}

	/**
	 * Free room ahead of assignment a1 given neighbour a2 in the same block. If both run the same
	 * way the room is length − d2, otherwise d2 minus a2's train length; the block's getSpeed
	 * value is then taken off and the result floored at 0. Example: length 100, d2 30, same
	 * direction, getSpeed 10 gives 60. NaN from either position or getSpeed gives NaN.
	 */
	private float calcRemainingDistance(TrainAssignment a1, TrainAssignment a2, float length) {
		float d2 = a2.getSpeed();
		if (Float.isNaN(d2))
			return Float.NaN;
		float margin = a2.isSameDirection(a1) ? (length - d2) : d2 - a2.getTrain().getLength();
		float mg = getSpeed();
		return Float.isNaN(mg) ? Float.NaN : Math.max(margin - mg, 0);
	}

	/**
	 * Frees a sequence that is already free, or that is active and running but holds no trains,
	 * and keeps every other sequence.
	 */
	private void removeStoppedTrains() {
		updateSequence(new TrackItemListener() {
			@Override
			public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
				if (seq.isFree())
					return TrainSequence.FREE;
				if (seq.isActiveRunning() && !seq.hasTrains()) {
					return TrainSequence.FREE;
				} else {
					return seq;
				}
			}
		});
	}

	/**
	 * An unknown position (NaN) is tried as 0.
	 */
	private boolean tryStopAtPosition(TrainAssignment assignment) {
		float distance = assignment.getSpeed();
		return tryStopTrain(assignment, Float.isNaN(distance) ? 0 : distance);
	}

	/**
	 * Releases the blocks and track routes behind the train once its rear has cleared them.
	 * Nothing is done unless the reservation has blocks to release or the assignment has a
	 * distance. With a positive length the clearance point is resolved at distance and length. A
	 * negative length is used mirrored: for length −20 and distance 50 the clearance is resolved
	 * with 20; for distance 10, or for length 0, release starts at index 1. Only a failed
	 * releaseBlock gives false.
	 */
	private boolean tryStopTrain(TrainAssignment assignment, float distance) {
		RollingStock train = assignment.getTrain();
		BlockReservation route = train.getConsist();
		if (route.hasRelease() || assignment.hasDistance()) {
			float length = train.getLength();
			if (length > 0) {
				ItemPosition position = RouteUtils2.resolveClearanceAt(route, assignment, distance, length);
				if (position.isValid()) {
					return releaseBlock(assignment, route, position);
				}
			} else {
				if (length != 0) {
					float reversed = -length;
					if (!(reversed >= distance)) {
						ItemPosition position = RouteUtils2.resolveClearanceAt(route, assignment, distance, reversed);
						if (position.isValid()) {
							return releaseBlock(assignment, route, position);
						}
						return true;
					}
				}
				releaseBlock(assignment, route, ItemPosition.of(1));
			}
		}
		return true;
	}

	/**
	 * Longest switching time among the side's start and end signals; applyTrainSpeed uses it to
	 * hold back a start until the signals have changed.
	 */
	private int getMaxSideLength(BlockSideInfo prop) {
		return Math.max(getSignalLength(prop.getLeft()), getSignalLength(prop.getLower()));
	}

	/**
	 * Handles a start or end signal switched by hand. The signal's side is found first, and its
	 * stored route segment is replaced by the new tail. Nothing more happens if the segment is
	 * unchanged or only the low byte of its aspect changed; otherwise the aspect is merged with
	 * the side's other signal and set as the block aspect for that side.
	 */
	private void onManualSignalChange(Junction signal) {
		TrackSide side;
		BlockSideInfo prop = getSignalState();
		if (isSignalOnSide(prop, signal)) {
			side = TrackSide.NEXT;
		} else {
			prop = getLinks();
			if (!isSignalOnSide(prop, signal))
				return;
			side = TrackSide.PREV;
		}
		RouteSegment target = signal.getTail();
		SignalAspect chk = null;
		if (signal == prop.getLeft()) {
			// getAndSet records the new tail even when the method then returns, so a later change
			// is compared with what the signal shows now.
			RouteSegment last = (side.isNext() ? nextStartRoute : prevStartRoute).getAndSet(target);
			if (last.equals(target))
				return;
			chk = target.getNode();
			if (chk.matchesLowByte(last.getNode()))
				return;
			Junction end = prop.getLower();
			if (end != null && end != signal) {
				chk = mergeSignalState(chk, end.getTail().getNode());
			}
		} else if (signal == prop.getLower()) {
			RouteSegment last = (side.isNext() ? nextEndRoute : prevEndRoute).getAndSet(target);
			if (last.equals(target))
				return;
			chk = target.getNode();
			if (chk.matchesLowByte(last.getNode()))
				return;
			Junction start = prop.getLeft();
			if (start != null) {
				chk = mergeSignalState(start.getTail().getNode(), chk);
			}
		}
		if (chk != null) {
			Logger logger = LOGGER;
			if (logger.isLoggable(Level.FINE))
				logger.fine("Block signal state of '" + getName() + "' changed to '" + chk
						+ "', because of a manual action signal change in " + signal.getName());
			setSignal(chk, side);
		}
	}

	/**
	 * Releases the train's release-list blocks from the end down to index, then hands the
	 * track-route limits to the block in front of the released ones. Example: release list [B0,
	 * B1, B2] and index 1 try B2 then B1, and the limits go to B0; index 0 keeps the limits in
	 * this block, or asks for a stop. A block coupled to the train stops the release with its
	 * track routes cleared, and an active feedback stops it outright; both give false.
	 */
	private boolean releaseBlock(TrainAssignment assignment, BlockReservation route, ItemPosition position) {
		ImmutableList<Locomotive4> blocks = route.getRelease();
		int size = blocks.size();
		int index = position.getIndex();
		TrackRoute limits = position.getItems();
		if (index < size) {
			Logger logger = LOGGER;
			if (logger.isLoggable(Level.FINE))
				logger.fine("Releasing index " + index + " out of " + size + " of block " + getName());
			RollingStock train = assignment.getTrain();
			for (int i = size - 1; i >= index; i--) {
				Locomotive4 block = blocks.get(i);
				if (RouteUtils2.isCoupled(block, train)) {
					// At the boundary block a non-empty limit set cannot be split off a coupled
					// block, so only its track routes are removed.
					if (i == index && !limits.isEmpty()) {
						LOGGER.fine("Could not release all track routes based on length, because coupled to block");
						block.removeTrackRoutes(train);
						return false;
					}
					TrainAssignment ti;
					if (i > 0) {
						ti = blocks.get(i - 1).getSequence().findTrain(train);
					} else {
						ti = assignment;
					}
					if (ti != null && ti.getItems().isSentinel()) {
						LOGGER.fine("Could not release block, because block and trackroute coupled");
						block.removeTrackRoutes(train);
						return false;
					}
				}
				if (!RouteUtils2.tryRelease(train, block)) {
					LOGGER.fine("Could not release block, because feedback still active");
					return false;
				}
			}
		}
		// Index 0 means no earlier block is left: the train is asked to stop when canReleaseTrain
		// allows it, otherwise this block takes the limits it does not already hold. An already
		// pending stop request leaves everything as it is.
		if (index == 0) {
			RollingStock train = assignment.getTrain();
			TrainState ts = getTrainState(train);
			if (!ts.isStopRequested()) {
				if (canReleaseTrain(train))
					ts.requestStop();
				else if (!assignment.getItems().containsAll(limits))
					RouteUtils2.setState(this, train, limits);
			}
		} else if (index <= size) {
			RouteUtils2.setState(blocks.get(index - 1), assignment.getTrain(), limits);
		}
		return true;
	}

	/**
	 * Switching time of a signal whose head and tail differ, otherwise 0. A stored length of −1
	 * means the accessory's switch time, or 250 without one, and the signal's index is then added:
	 * length −1, no accessory and index 100 give 350.
	 */
	private static int getSignalLength(Junction signal) {
		if (signal != null && signal.getHead() != signal.getTail()) {
			int length = signal.getLength();
			if (length == -1) {
				Accessory accessory = signal.getInterface();
				if (accessory != null) {
					length = accessory.getSwitchTime();
				} else {
					length = 250;
				}
			}
			return length + signal.getIndex();
		}
		return 0;
	}

	/**
	 * Aspect this block shows towards a Locomotive4 neighbour; any other neighbour leaves the
	 * restricted aspect. Under a shunt lock the aspect is white when the neighbour shows stop and
	 * flashing red otherwise, carrying a pass digit only when the node's minimum restriction shows
	 * slower than the shunt limit. Otherwise the aspect is built by computeNextSignal, but only
	 * for the next side or a neighbour whose direction is not fixed, and then limited by the
	 * node's speed value.
	 */
	private SignalAspect computeBlockSignal(BlockSideInfo prop, LockState lockState) {
		SignalAspect signal = SignalAspect.getRestricted();
		GroupNode node = prop.getGroup();
		TrackSection element = node.getElement();
		if (element instanceof Locomotive4) {
			BaseTrackElement other = (BaseTrackElement) element;
			TrackSide next = node.getSide().opposite();
			if (lockState.isShunt()) {
				SignalAspect nextState = other.getSignalFor(next);
				SpeedRestriction transReq = RouteUtils2.getMinRestriction(node);
				int pass = 0;
				if (transReq.isLimited()) {
					int v = transReq.getValue();
					if (v > 0) {
						Capability capability = getCapability();
						BlockSpeeds spd = prop.getSpeeds();
						SpeedControl control = getSpeedControl();
						float shuntLimit = control.getShuntLimit(capability, spd);
						if (control.getDisplayLimit(capability, spd, v) < shuntLimit)
							pass = v;
					}
				}
				signal = nextState.isStopType() ? SignalAspect.whiteAt(pass) : SignalAspect.flashRedAt(pass);
			} else if (next.isNext() || !other.getDirection().isFixed()) {
				signal = computeNextSignal(other, next);
				if (signal.isStopType() || signal.isRestricted()) {
					// The node's limit combined with a restricted aspect's digit by
					// adjustDistance; the sign carries meaning, since values of 0 and below take
					// the capability branch below, 1 to 99 become the speed digit, and 100 or more
					// leave the aspect unchanged apart from the short-block case.
					int limit = RouteUtils2.getLimitValue(node);
					if (signal.isRestricted())
						limit = adjustDistance(limit, signal.getSpeedDigit(), signal.isRepeat());
					if (limit < 100) {
						if (limit <= 0) {
							Capability cap = getCapability();
							if (cap.isEnabled()) {
								signal = signal.withDistance(-limit);
							} else {
								SpeedControl control = getSpeedControl();
								int speedIndex = control.indexFor(control.getRestrictedLimit(cap, prop.getSpeeds()));
								// A negative limit is shown directly as its magnitude when the
								// restricted speed index reaches it: limit −4 with index 6 gives
								// digit 4, while index 3 gives speed index 3.
								if (limit != 0) {
									int speed = -limit;
									if (speedIndex >= speed) {
										return signal.withSpeedDigit(speed);
									}
								}
								signal = signal.withSpeedIndex(speedIndex);
							}
						} else
							signal = signal.withSpeedDigit(limit);
					} else if (other.hasFlag(BlockFlag.SHORT) && signal.isGreenAdvance()) {
						signal = signal.withShortBrake();
					}
				}
			}
		}
		return signal;
	}

	private void updateCrossing(TrainSequence sequence) {
		CrossingLocation location = getCrossing();
		if (location == null)
			return;
		updateCrossingSignal(location.getTrack(), sequence);
	}

	/**
	 * Aspect following from the neighbour's aspect on its far side. A neighbour whose capability
	 * is enabled passes on any aspect that is neither stop nor shunt; otherwise a locked side
	 * without a node gives short green. For other neighbours the lamp type is mapped: shunt to
	 * flashing red, restricted to green with its digit, green to short green, double yellow to
	 * green-yellow, and anything else to inactive. A flash bit adds a route digit from the stop or
	 * restricted limit.
	 */
	private SignalAspect computeNextSignal(BaseTrackElement other, TrackSide nextSide) {
		SignalAspect state = SignalAspect.getRestricted();
		SignalAspect nextState = other.getSignalFor(nextSide);
		if (other.getCapability().isEnabled()) {
			if (!nextState.isStopType() && !nextState.isShunt())
				return nextState;
			BlockSideInfo prop = RouteUtils2.getPropertiesAt(other, nextSide);
			if (prop.getNode() == null && prop.isLocked()) {
				state = SignalAspect.getGreenShort();
			}
		} else if (!nextState.isStopType() && !nextState.isProhibited()) {
			if (nextState.isShunt()) {
				return SignalAspect.getFlashRed();
			}
			if (nextState.isRestricted())
				return SignalAspect.greenAt(nextState.getSpeedDigit());
			if (nextState.isGreenLamp()) {
				state = SignalAspect.getGreenShort();
				if (nextState.hasFlashBit()) {
					SpeedControl control = getSpeedControl();
					BlockSpeeds spd = RouteUtils2.getPropertiesAt(other, nextSide).getSpeeds();
					float limit = control.getStopLimit(other.getCapability(), spd);
					return state.withRouteDigit(control.indexFor(limit));
				}
			} else {
				if (!nextState.isDoubleYellowLamp()) {
					return SignalAspect.getInactive();
				}
				state = SignalAspect.greenYellowAt(nextState.getRouteDigit());
				if (nextState.hasFlashBit()) {
					SpeedControl control = getSpeedControl();
					BlockSpeeds spd = RouteUtils2.getPropertiesAt(other, nextSide).getSpeeds();
					float limit = control.getRestrictedLimit(other.getCapability(), spd);
					return state.withRouteDigit(control.indexFor(limit));
				}
			}
		} else if (RouteUtils2.getPropertiesAt(other, nextSide).isLocked()) {
			state = SignalAspect.getGreenShort();
		}
		return state;
	}

	/**
	 * Target speed for an aspect from the block's speed settings. A positive digit on an active
	 * aspect uses the display limit, capped by the shunt limit for shunt aspects or by the
	 * restricted limit for repeated restricted ones. For green lamps the stop limit (caution)
	 * applies when it is non-zero and not above the speed: speed 80 with caution 40 gives 40,
	 * speed 30 gives 30. Without a digit the restricted, shunt or type limit is used in the same
	 * way.
	 */
	private float computeTargetSpeed(SignalAspect aspect, SpeedControl control, BlockSpeeds speeds) {
		Capability capability = getCapability();
		int digit = aspect.getSpeedDigit();
		float speed;
		float caution;
		if (digit > 0 && !aspect.isInactiveType()) {
			speed = control.getDisplayLimit(capability, speeds, digit);
			float limit;
			if (!aspect.isShunt() && !aspect.isShuntLimited()) {
				if (aspect.isRepeat() && aspect.isRestricted()) {
					limit = control.getRestrictedLimit(capability, speeds);
					if (limit < speed) {
						speed = limit;
					}
				}
			} else {
				limit = control.getShuntLimit(capability, speeds);
				if (limit < speed) {
					speed = limit;
				}
			}
			if (!aspect.isGreenLamp()) {
				return speed;
			}
			caution = control.getStopLimit(capability, speeds);
			if (caution == 0 || speed < caution) {
				return speed;
			}
		} else if (!aspect.isShunt() && !aspect.isShuntLimited()) {
			if (!aspect.isRestricted()) {
				if (aspect.isGreenLamp()) {
					return control.getStopLimit(capability, speeds);
				}
				return control.getLimitByType(capability, speeds);
			}
			speed = control.getRestrictedLimit(capability, speeds);
			if (!aspect.isGreenLamp()) {
				return speed;
			}
			caution = control.getStopLimit(capability, speeds);
			if (speed != 0 && (caution == 0 || speed < caution)) {
				return speed;
			}
		} else {
			speed = control.getShuntLimit(capability, speeds);
			if (!aspect.isGreenLamp()) {
				return speed;
			}
			caution = control.getStopLimit(capability, speeds);
			if (speed != 0 && (caution == 0 || speed < caution)) {
				return speed;
			}
		}
		return caution;
	}

	/**
	 * Claim on the crossing: a moving train always closes it; a stopped one does so only when this
	 * block's place in its release list is below the crossing's entry count. No train means no
	 * claim.
	 */
	private void updateCrossingForTrain(Junction2 crossing, TrainAssignment ti) {
		Boolean stop;
		if (ti != null) {
			if (ti.isMoving()) {
				stop = Boolean.TRUE;
			} else {
				int count = crossing.getEntryCount();
				if (count != 0) {
					int idx = ti.getTrain().getConsist().getRelease().indexOf(this);
					stop = idx >= 0 && idx < count;
				} else {
					stop = Boolean.FALSE;
				}
			}
		} else
			stop = Boolean.FALSE;
		setCrossingState(crossing, stop);
	}

	/**
	 * Delay before starting a train from standstill: the largest of 1000 and both side signals'
	 * indexes, plus 500. Indexes 1200 and 800 give 1700.
	 */
	private int computeSideEndMargin(BlockSideInfo prop) {
		Block start = prop.getLeft();
		int maxCount = 1000;
		if (start != null) {
			int delay = start.getIndex();
			if (delay > 1000)
				maxCount = delay;
		}
		Block end = prop.getLower();
		if (end != null) {
			int delay = end.getIndex();
			if (delay > maxCount)
				maxCount = delay;
		}
		maxCount += 500;
		return maxCount;
	}

	/**
	 * Hands the block's address to the vehicles of trains routed here, as BlockController does
	 * for cars (every TrainBlockContext, Train or RouteLink, is an InterfaceDevice).
	 */
	private void notifyIdChanged() {
		Address3 addr = getId();
		if (addr.isValid()) {
			TrainSequence sequence = getSequence();
			if (sequence.hasActive()) {
				sequence.forEach(ti -> {
					if (ti.getState().isRouteOrShunt())
						ti.getTrain().getRoute().forEachContext(vehicle -> ((InterfaceDevice) vehicle).setId(addr));
				});
			}
		}
	}

	/**
	 * Gives the block's accessory to every vehicle context of trains that hold a route or shunt
	 * lock here; a null accessory or a sequence without an active train does nothing.
	 */
	private void notifyInterfaceChanged() {
		Accessory found = getInterface();
		if (found != null) {
			TrainSequence sequence = getSequence();
			if (sequence.hasActive()) {
				sequence.forEach(ti -> {
					if (ti.getState().isRouteOrShunt())
						ti.getTrain().getRoute().forEachContext(vehicle -> ((InterfaceDevice) vehicle).setPanel(found));
				});
			}
		}
	}

	/**
	 * Seeds the stored route segments with the signals' current heads so the first applySignal
	 * compares against what the signals show.
	 */
	private void initSideRoutes(BlockSideInfo prop, TrackSide side) {
		Junction startSignal = prop.getLeft();
		Junction endSignal = prop.getLower();
		AtomicReference<RouteSegment> reference;
		if (startSignal != null) {
			(side.isNext() ? nextStartRoute : prevStartRoute).set(startSignal.getHead());
			if (endSignal == null)
				return;
			reference = side.isNext() ? nextEndRoute : prevEndRoute;
		} else {
			if (endSignal == null)
				return;
			reference = side.isNext() ? nextEndRoute : prevEndRoute;
			reference.set(endSignal.getHead());
		}
		reference.set(endSignal.getHead());
	}

	/**
	 * Moves the listener from the old booster to the new one; without a booster the status becomes
	 * UNKNOWN.
	 */
	private void onBoosterChanged(Booster oldValue, Booster newValue) {
		if (oldValue == newValue)
			return;
		if (oldValue != null)
			oldValue.removeListener(boosterListener);
		final BoosterState state;
		if (newValue != null) {
			newValue.addListener(boosterListener);
			state = newValue.getState();
		} else
			state = BoosterState.UNKNOWN;
		setStatus(state);
	}

	/**
	 * Asks a neighbouring InterlockingBlock to redo its aspect on the side that faces this block,
	 * or on both sides when that side is unset.
	 */
	private void refreshSignals(TrackNode linked) {
		if (linked == null)
			return;
		final GroupNode group = linked.asGroup();
		if (group == null)
			return;
		final TrackSection element = group.getElement();
		if (element instanceof InterlockingBlock) {
			InterlockingBlock other = (InterlockingBlock) element;
			TrackSide side = group.getSide();
			other.updateSignalsFor(!side.isSet() ? TrackSide.BOTH : side);
		}
	}

	/**
	 * A failed release check (no assignment, or a release that could not finish) sets a move
	 * request, so the next stop of the train tries the release again.
	 */
	private void tryReleaseTrain(RollingStock train) {
		if (!checkRelease(train))
			getTrainState(train).requestMove();
	}

	/**
	 * The old crossing has this block's claim withdrawn with null before the watcher moves, and
	 * the new one gets a claim from the current sequence at once.
	 */
	private void onCrossingChanged(CrossingLocation oldValue, CrossingLocation newValue) {
		Junction2 oldTrack = oldValue != null ? oldValue.getTrack() : null;
		Junction2 newTrack = newValue != null ? newValue.getTrack() : null;
		if (oldTrack != newTrack) {
			if (oldTrack != null)
				setCrossingState(oldTrack, null);
			signalWatcher.replace(oldTrack, newTrack);
			if (newTrack != null)
				updateCrossingSignal(newTrack, getSequence());
		}
	}

	/**
	 * True when the signal is the side's start or end signal; upper and route signals do not
	 * count.
	 */
	private static boolean isSignalOnSide(BlockSideInfo prop, Junction signal) {
		return signal == prop.getLower() || signal == prop.getLeft();
	}

	/**
	 * For blocks that are not electrified the collector switches newly monitored feedbacks off and
	 * released ones on, and all of the new set is then disabled; electrified blocks enable the
	 * whole set.
	 */
	private void onFeedbacksChanged(FeedbackSet2 oldValue, FeedbackSet2 newValue) {
		ListenerSet.ChangeCollector<Signal3> collector = isElectrified() ? null : ENABLE_LISTENER;
		feedbackMonitor.update(newValue, collector);
		setFeedbacksEnabled(newValue, isElectrified());
	}

	/**
	 * The route signal (getRight) draws the combination of this side's aspect with the neighbour
	 * aspect stored for that side, as the signal type and mapping decide, and switches only when
	 * its head differs.
	 */
	private void updateSignalRoute(BlockSideInfo prop, SignalAspect adv, TrackSide side) {
		Junction routeSignal = prop.getRight();
		if (routeSignal == null)
			return;
		SignalAspect otherAspect = getSideSignal(side);
		SignalType type = routeSignal.getSignalType();
		StateMapping mapping = routeSignal.getStateMapping();
		RouteSegment newState = type.getEffectiveAspect(adv, otherAspect.toAdvanced().buildDrawing(type, mapping), mapping);
		if (!routeSignal.getHead().equals(newState))
			routeSignal.switchToState(newState);
	}

	/**
	 * Called when a train has not reached the far block within the arrival timeout; the reason is
	 * recorded before the train's state is reset here.
	 */
	private void onArrivalTimeout(RollingStock train) {
		train.setStopReason(StopReason.NON_ARRIVAL);
		RouteUtils2.resetState(this, train);
	}

	/**
	 * Moves the side lock to the new neighbour node; sides other than NEXT and PREV leave the
	 * locks alone. While running, both the old and the new neighbour redo their aspects, then this
	 * side.
	 */
	private void onRouteChanged(TrackNode oldValue, TrackNode newValue, TrackSide side) {
		Attachment newRef = newValue != null ? newValue.createBinding(this) : null;
		AtomicReference<Attachment> target;
		if (side.isNext()) {
			target = nextSideLock;
			replaceLock(target, newRef);
		} else if (side.isPrev()) {
			target = prevSideLock;
			replaceLock(target, newRef);
		}
		if (running) {
			refreshSignals(oldValue);
			refreshSignals(newValue);
			updateSignalsFor(side);
			Logger logger = LOGGER;
			if (logger.isLoggable(Level.FINE))
				logger.fine("Signal state checked for side " + side + " of block " + getName());
		}
	}

	/**
	 * Draws an aspect on every signal of one side: start and end signals through applySignal with
	 * their stored segments, the upper signal through updateSignalState, and the route signal
	 * through updateSignalRoute.
	 */
	private void applySignalState(BlockSideInfo prop, SignalAspect adv, TrackSide side) {
		Junction first = prop.getLeft();
		Junction last = prop.getLower();
		Junction start = prop.getUpper();
		if (first != null) {
			applySignal(first, adv, side.isNext() ? nextStartRoute : prevStartRoute);
			if (last != null)
				applySignal(last, adv, side.isNext() ? nextEndRoute : prevEndRoute);
			if (start != null)
				updateSignalState(start, adv);
		} else if (last != null) {
			applySignal(last, adv, side.isNext() ? nextEndRoute : prevEndRoute);
			if (start != null)
				updateSignalState(start, adv);
		} else if (start != null)
			updateSignalState(start, adv);
		if (prop.getRight() != null)
			updateSignalRoute(prop, adv, side);
	}

	/**
	 * The block stays enabled unless the new relay's head is INACTIVE; with no relay it is
	 * enabled.
	 */
	private void onRelayChanged(SignalSource oldValue, SignalSource newValue) {
		signalWatcher.replace(oldValue, newValue);
		requestEnabled(newValue == null || newValue.getHead() != AccessoryState.INACTIVE);
	}

	/**
	 * The listener sets are rebuilt: the old side's signals are removed, and the new side's and
	 * the opposite side's signals are added. Adding the opposite side keeps a signal listened to
	 * when it is also on the other side. Aspects are redrawn only when the listener set actually
	 * changed.
	 */
	private void onSideInfoChanged(BlockSideInfo oldValue, BlockSideInfo newValue, TrackSide side) {
		BlockSideInfo otherSide = RouteUtils2.getPropertiesAt(this, side.opposite());
		if (oldValue.getNode() != newValue.getNode()) {
			onRouteChanged(oldValue.getNode(), newValue.getNode(), side);
		}
		Set<Junction> signals = Sets.newHashSetWithExpectedSize(6);
		Set<Junction> add = Sets.newHashSetWithExpectedSize(9);
		oldValue.collectSignals(signals);
		newValue.collectSignals(add);
		otherSide.collectSignals(add);
		if (signalWatcher.updateSets(signals, add, null)) {
			Logger logger = LOGGER;
			if (logger.isLoggable(Level.FINER))
				logger.finer("Signal listeners changed for side info in block " + getName());
			updateSignalsAll();
		}
	}

	/**
	 * The old station loses the listener and this block from its group; the new station only gains
	 * the listener.
	 */
	private void onStationChanged(app.layout.model2.Accessory oldValue, app.layout.model2.Accessory newValue) {
		if (oldValue == newValue)
			return;
		if (oldValue != null) {
			oldValue.removeListener(stationListener);
			updateStationBlock(oldValue);
		}
		if (newValue != null)
			newValue.addListener(stationListener);
	}

	/**
	 * Recomputes the side whose node is the given node; a node on neither side is ignored.
	 */
	private void updateSideForRoute(TrackNode node) {
		BlockSideInfo prop = getSignalState();
		final TrackSide side;
		if (prop.getNode() == node) {
			side = TrackSide.NEXT;
		} else {
			prop = getLinks();
			if (prop.getNode() == node) {
				side = TrackSide.PREV;
			} else
				return;
		}
		updateSignalOnSide(prop, side);
	}

	/**
	 * Runs when a brake-state task fires. Only a controlled assignment is handled: the state
	 * becomes the train's default, action states without a wait position request a move, a route
	 * is requested, and the speed is then set for the new state.
	 */
	private void applyBlockPosition(RollingStock train, BrakeState ret) {
		TrainAssignment assignment = getSequence().findTrain(train);
		if (assignment != null && assignment.isControlled()) {
			TrainState state = getTrainState(train);
			state.setDefaultState(ret);
			if (ret.isAction()) {
				if (!getSideInfo(assignment.getDirection()).isAngleDefined())
					state.requestMove();
				requestRoute(assignment);
			}
			applyTrainAction(assignment, ret);
		}
	}

	/**
	 * Updates the train's reservation by lock state: route or shunt adds this block, control makes
	 * it the control block, releasing reserves it. The train is written only when the reservation
	 * object changed.
	 */
	private void updateTrainRoute(TrainAssignment assignment) {
		RollingStock train = assignment.getTrain();
		LockState state = assignment.getState();
		BlockReservation route = train.getConsist();
		BlockReservation updated;
		if (state.isRouteOrShunt()) {
			updated = route.addReserved(this);
		} else if (state.isControl()) {
			updated = route.withControl(this);
		} else if (state.isReleasing()) {
			updated = route.reserve(this);
		} else {
			updated = route;
		}
		if (route != updated)
			train.setConsist(updated);
	}

	/**
	 * Callback for findTrainRoute: a Locomotive4 node with a train on its side is a candidate, and
	 * the start group wins at once when that train neighbours this block.
	 */
	private GroupNode findRouteCandidate(boolean onSide, GroupNode group, ListDeque<TrackConnection> candidates,
			GroupNode node) {
		TrackSection element = node.getElement();
		if (element instanceof Locomotive4) {
			Locomotive4 block = (Locomotive4) element;
			TrackSide side = node.getSide();
			if (findTrainOnSide(block, side, onSide) != null) {
				if (node == group && RouteUtils2.isNeighbour(block, side, this))
					return node;
				candidates.add(new TrackConnection(block, side));
			}
		}
		return null;
	}

	private void bindTrackRoutes(RollingStock train, TrackRoute limits) {
		RouteUtils2.setState(this, train, limits);
	}

	/**
	 * Combines a signal's aspect with the other signal on the same side: a stop on the other
	 * signal makes the result restricted, and a shunt there replaces a stop here.
	 */
	private static SignalAspect mergeSignalState(SignalAspect chk, final SignalAspect node2) {
		if (node2.isStopType()) {
			chk = SignalAspect.getRestricted();
		} else if (node2.isShunt() && chk.isStopType()) {
			chk = node2;
		}
		return chk;
	}

	/**
	 * Only a train with a pending stop can be released: either the relay is an on/off type, or the
	 * block is automatic and the controlled train faces a stop aspect.
	 */
	private boolean canReleaseTrain(RollingStock train) {
		if (LocoUtils.hasPendingStop(train)) {
			SignalSource relay = getRelay();
			if (relay != null && relay.getAspect().isOnOff())
				return true;
			if (getCapability().isAutomatic()) {
				TrainAssignment assignment = getSequence().findTrain(train);
				if (assignment != null && assignment.isControlled()
						&& RouteUtils2.getRoutes(this, assignment.getDirection()).isStopType())
					return true;
			}
		}
		return false;
	}

	private Runnable createPositionAction(RollingStock train, BrakeState t) {
		return () -> applyBlockPosition(train, t);
	}

	/**
	 * An ON_OFF relay enables the block only when its head is active. An A_B relay first transfers
	 * the block to the next parent when red, otherwise to its parent track. Other aspects simply
	 * enable it.
	 */
	private void onRelayActivated(SignalSource relay) {
		switch (relay.getAspect()) {
		case ON_OFF:
			if (relay.getHead().isActive3())
				break;
			return;
		case A_B: {
			final Locomotive4 parent;
			if (relay.getHead().isRed()) {
				parent = getNextParent();
			} else {
				parent = getParentTrack();
			}
			if (parent != null)
				BlockTransfer.transfer(this, parent);
			break;
		}
		default:
			break;
		}
		requestEnabled(true);
	}

	private void onCrossingUpdate(Junction2 crossing) {
		if (crossing.getHandler().isEnabled())
			updateCrossing(getSequence());
	}

	private void onRelayDeactivated(SignalSource relay) {
		if (relay.getTail().isInactive())
			requestEnabled(false);
	}

	/**
	 * Releases the items the train held before that are not in the new limits; sentinel limits
	 * keep every item.
	 */
	private void unbindRoutes(TrainAssignment ti, TrackRoute limits) {
		if (limits.isSentinel())
			return;
		releaseTrackRoutes(ti.getItems().minus(limits));
	}

	/**
	 * With a reservation observer the items are handed to it; otherwise each item is released and
	 * an active decoupler whose release succeeded is set inactive.
	 */
	private void releaseTrackRoutes(TrackRoute limits) {
		if (limits.isEmpty())
			return;
		ItemObserver reserver = getSettings();
		if (reserver != null) {
			reserver.onDetach(limits);
		} else {
			for (final BlockPosition item : limits) {
				if (item.release()) {
					final Block element = item.getBlock();
					if (element.getHead() == DecouplerState.ACTIVE)
						element.applyTargetState(DecouplerState.INACTIVE);
				}
			}
		}
	}

	/**
	 * A zero delay binds at once; any other value binds through a scheduled task.
	 */
	private void bindRoutesDelayed(RollingStock train, TrackRoute limits, int lockDelay) {
		if (lockDelay == 0) {
			RouteUtils2.setState(this, train, limits);
		} else {
			scheduleTask(() -> bindTrackRoutes(train, limits), lockDelay);
		}
	}

	private void updateStationBlock(app.layout.model2.Accessory station) {
		BlockList group = station.getGroup();
		// without returns the same list when this block is not a member, so identity tells whether
		// anything changed.
		BlockList lostSet = group.without(this);
		if (group != lostSet) {
			station.setGroup(lostSet);
			Logger logger = LOGGER;
			if (logger.isLoggable(Level.WARNING))
				logger.warning("Block '" + getName() + "' removed from station " + station.getName());
		}
	}

	private void unregisterBoosterListener() {
		Booster booster = getBooster();
		if (booster != null)
			booster.removeListener(boosterListener);
	}

	/**
	 * A side with no extra state brakes early in two cases: the train has a feature there, for
	 * waiting in a block with one feedback, or the side shows a stop aspect. Otherwise null.
	 */
	private BlockSideInfo findStopBrake(Locomotive4 block, TrackSide side, RollingStock train) {
		BlockSideInfo prop = RouteUtils2.getPropertiesAt(block, side);
		if (!prop.hasExtraState()) {
			if (RouteUtils2.getFeature(block, train) != null) {
				LOGGER.fine("Brake earlier for waiting in block with one feedback");
				return prop;
			} else if (RouteUtils2.getRoutes(block, side).isStopType()) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * An active sequence is replaced by ZOMBIE during refresh.
	 */
	private void stopTrainIfSettled() {
		if (getSequence().hasActive()) {
			setSequence(TrainSequence.ZOMBIE);
		}
	}

	/**
	 * Looks at the block ahead of the train and, if it is a Locomotive4, the side facing back
	 * towards this block.
	 */
	private BlockSideInfo findBrakeForTrain(TrainAssignment prev) {
		GroupNode prevNode = getNextNodeOf(prev);
		if (prevNode != null) {
			TrackSection section = prevNode.getElement();
			if (section instanceof Locomotive4) {
				return findStopBrake((Locomotive4) section, prevNode.getSide().opposite(), prev.getTrain());
			}
		}
		return null;
	}

	private void clearCrossing() {
		CrossingLocation location = getCrossing();
		if (location != null)
			setCrossingState(location.getTrack(), null);
	}

	/**
	 * Finds or makes a registry train named after the source, with any "~" suffix cut off. The
	 * first free train among name, name~2, name~3 and so on is reused: it is activated and given
	 * the source's description. Otherwise a train is created under the first unused name. Example:
	 * "ICE~4" with "ICE" and "ICE~2" both holding vehicles creates "ICE~3". Lookup and creation
	 * share the registry lock; add runs outside it.
	 */
	private static RollingStock createTrainFromSection(SignalFactory2 registry, NamedElement source) {
		String name = source.getName();
		int seq = name.lastIndexOf("~");
		if (seq >= 0)
			name = name.substring(0, seq);
		RollingStock created;
		synchronized (registry) {
			RollingStock t = registry.findByName(name);
			int suffix = 1;
			String currentName = name;
			while (t != null) {
				if (t.getRoute().isEmpty()) {
					t.setLocked(true);
					t.setDescription(source.getDescription());
					return t;
				}
				currentName = name + "~" + ++suffix;
				t = registry.findByName(currentName);
			}
			created = registry.createSignal(currentName, source.getDescription(), true);
		}
		registry.add(created);
		return created;
	}

	private void clearSignalLocks() {
		replaceLock(prevSideLock, null);
		replaceLock(nextSideLock, null);
	}

	/**
	 * Distance from the train's entry side to where it should stop, or NaN when the block has no
	 * length or no wait position. The wait position is clamped to the block length and shortened
	 * to the room left by a train ahead. In start mode a train of positive length stops with its
	 * rear at the start: length 200, train 60, and no angle on the rear side give 200 − min(150,
	 * 195) + 60 = 110 for a clamped wait of 150.
	 */
	private float calcWaitDistance(TrainAssignment ti, BlockSideInfo prop, WaitPosition mode) {
		float length = getLength();
		if (length == 0 || !prop.isAngleDefined())
			return Float.NaN;
		final float margin = RouteUtils2.clampTo(prop.getAngle(), length);
		float a2;
		TrainAssignment next = getSequence().getNeighbour(ti);
		if (next != null) {
			a2 = calcRemainingDistance(ti, next, length);
			if (Float.isNaN(a2))
				return Float.NaN;
			if (!(a2 < margin)) {
				a2 = margin;
			}
		} else {
			a2 = margin;
		}
		RollingStock train = ti.getTrain();
		if (mode.isStart()) {
			float tl = train.getLength();
			if (tl > 0) {
				BlockSideInfo prev = getSideInfo(ti.getDirection().opposite());
				float d2 = length - (prev.hasNonZeroAngle() ? RouteUtils2.clampTo(prev.getAngle(), length)
						: Math.min(margin, length - 5.0F)) + tl;
				return d2 < a2 ? d2 : a2;
			}
		}
		// Speed settings shape the stop point only for automatic blocks, or in default mode for
		// platform-aligned trains; automatic blocks without settings use the block length with
		// zero margins.
		boolean drivableWait = getCapability().isAutomatic();
		BlockSpeeds spd = BlockSpeeds.ZERO;
		if (drivableWait || mode.isDefault() && isPlatformAligned(train)) {
			spd = prop.getSpeeds();
			if (!spd.isNonZero() && drivableWait)
				spd = BlockSpeeds.of(length, 0.0F, 0.0F, 0.0F, 0.0F);
		}
		if (spd.isNonZero()) {
			float approach = Math.min(spd.getMaxSpeed(), a2);
			float limited = approach < a2 ? approach : a2;
			float tl = train.getLength();
			if (tl > 0) {
				float brake = spd.getBrake();
				// Fitting check. Example: the first speed value gives approach 150, brake 20,
				// train 60 and expected stop 30. 150 − 20 ≥ 60, so the train fits and stops at 30
				// + 20 + 30 = 80, never short of 20 + 60. A train that does not fit stops at
				// brakingEnd + train length, capped by the wait.
				float brakingEnd = Math.min(tl < approach ? Math.max(brake, 0.0F) : brake, approach);
				if (approach - brakingEnd < tl) {
					a2 = Math.min(brakingEnd + tl, a2);
					Logger logger = LOGGER;
					if (logger.isLoggable(Level.FINE))
						logger.fine(
								String.format("Train '%s' does not fit into wait %.1f cm ", train.getName(), a2));
				} else {
					float end = spd.getExpectedStop() + brakingEnd + tl / 2.0F;
					a2 = !(end > approach) ? Math.max(end, brakingEnd + tl) : approach;
					Logger logger = LOGGER;
					if (logger.isLoggable(Level.FINE))
						logger.fine(String.format("Train '%s' stops at the preferred wait at %.3f m ",
								train.getName(), LengthUnit.CM.toMetres(a2)));
				}
			} else {
				a2 = limited;
			}
		}
		return a2;
	}

	/**
	 * Feedbacks are switched back on before the monitor forgets them, then every listener is
	 * detached and the side locks closed.
	 */
	private void unregisterAll() {
		setFeedbacksEnabled(feedbackMonitor, true);
		feedbackMonitor.clear();
		signalWatcher.clear();
		routeWatcher.clear();
		trainWatcher.clear();
		unregisterBoosterListener();
		unregisterStationListener();
		clearSignalLocks();
	}

	/**
	 * Side a feedback counts for: NONE when not in the block, BOTH when it is the only one. When
	 * the two sides have different first feedbacks, the next side's first feedback counts for
	 * PREV, the previous side's for NEXT (or BOTH when the other side has none and it sits at that
	 * end), the first index for PREV and the last for NEXT. When the sides share a first feedback
	 * it counts for BOTH. When neither side has one, the feedback ranges decide which end an inner
	 * feedback belongs to.
	 */
	private TrackSide getSideOf(Signal3 fb) {
		FeedbackSet2 feedbacks = getFeedbacks();
		int idx = feedbacks.indexOfLine(fb);
		if (idx < 0)
			return TrackSide.NONE;
		final int len = feedbacks.size();
		if (len == 1)
			return TrackSide.BOTH;
		int last = len - 1;
		final Signal3 next = getSignalState().getFirstFeedback();
		final Signal3 prev = getLinks().getFirstFeedback();
		if (prev != next) {
			if (fb == next) {
				return prev == null && idx == last ? TrackSide.BOTH : TrackSide.PREV;
			}
			if (fb == prev) {
				return next == null && idx == 0 ? TrackSide.BOTH : TrackSide.NEXT;
			}
			if (idx == 0) {
				return TrackSide.PREV;
			}
			if (idx == last) {
				return TrackSide.NEXT;
			}
			return TrackSide.NONE;
		}
		if (prev != null) {
			return TrackSide.BOTH;
		}
		if (fb.getLamp().isDefault()) {
			if (idx == last)
				return TrackSide.NEXT;
			if (feedbacks.getAt(idx).contains(feedbacks.getAt(last).getEnd()))
				return idx == 0 ? TrackSide.BOTH : TrackSide.NEXT;
			if (idx == 0)
				return TrackSide.PREV;
		} else {
			if (idx == 0)
				return TrackSide.PREV;
			if (feedbacks.getAt(0).contains(feedbacks.getAt(idx).getPosition())) {
				if (idx == 1)
					return idx == last ? TrackSide.BOTH : TrackSide.PREV;
				if (idx == last)
					return TrackSide.NEXT;
			} else if (idx == last)
				return TrackSide.NEXT;
		}
		return TrackSide.NONE;
	}

	private void unregisterStationListener() {
		app.layout.model2.Accessory station = getAccessory();
		if (station != null)
			station.removeListener(stationListener);
	}

	/**
	 * Runs the brake-state action when the train's state allows the transition; false means the
	 * state was refused. A positive distance schedules the action on the train's decoder state, to
	 * run after that distance is travelled; without a decoder state nothing runs, but true is
	 * still returned.
	 */
	private boolean setSignalAtDistance(TrainAssignment assignment, BrakeState state, float distance) {
		RollingStock train = assignment.getTrain();
		if (!getTrainState(train).tryTransition(state)) {
			return false;
		}
		Runnable r = createPositionAction(train, state);
		if (distance > 0) {
			SpeedController scheduler = LocoUtils.getDecoderState(train);
			if (scheduler != null) {
				TrackMarker handled = scheduler.scheduleTask(state.name(), distance, r);
				Logger logger = LOGGER;
				if (logger.isLoggable(Level.FINE))
					logger.fine(String.format("Train '%s' shifted with %.1f cm (%s) on block position %s",
							train.getName(), distance, handled, state));
			}
		} else {
			r.run();
		}
		return true;
	}

	private float calcFeedbackOffset(Signal3 fb, TrackSide side) {
		return calcOffset(getFeedbacks().getByLine(fb), side);
	}

	/**
	 * Schedules a release check after offset is travelled; tryReleaseTrain then asks for a move if
	 * the release is not yet possible.
	 */
	private void scheduleCheck(String reason, RollingStock train, float offset) {
		SpeedController scheduler = LocoUtils.getDecoderState(train);
		if (scheduler != null) {
			scheduler.scheduleTask(reason, offset, new Runnable() {
				@Override
				public void run() {
					tryReleaseTrain(train);
				}
			});
			Logger logger = LOGGER;
			if (logger.isLoggable(Level.FINE))
				logger.fine(String.format("Train '%s' will be checked for a release on position after %.1f cm",
						train.getName(), offset));
		}
	}

	/**
	 * Feedback position measured from the entry side: NEXT uses the start, PREV the block length
	 * minus the end. For length 200 and a feedback from 150 to 180, PREV gives 20 and NEXT gives
	 * 150. NaN when unknown.
	 */
	private float calcOffset(TrackPosition fbPos, TrackSide side) {
		if (fbPos != null && fbPos.hasPosition()) {
			if (side.isNext()) {
				return fbPos.getPosition();
			}
			if (side.isPrev()) {
				float length = getLength();
				if (length > 0) {
					return length - fbPos.getEnd();
				}
			}
		}
		return Float.NaN;
	}

	/**
	 * Aspect the neighbour shows towards this block: an InterlockingBlock with enabled capability
	 * reports its stored neighbour aspect, other blocks their route aspect. On an unlocked side a
	 * green lamp is reduced to restricted; without a neighbour node the aspect is undefined.
	 */
	private SignalAspect getSignalOfSide(BlockSideInfo prop) {
		final GroupNode node = prop.getGroup();
		SignalAspect asp = SignalAspect.getUndefined();
		if (node != null) {
			final TrackSection block = node.getElement();
			if (block instanceof InterlockingBlock) {
				InterlockingBlock other = (InterlockingBlock) block;
				TrackSide next = node.getSide().opposite();
				if (other.getCapability().isEnabled()) {
					switch (next) {
					case PREV:
						asp = other.getPrevSignal2();
						break;
					case NEXT:
						asp = other.getNextSignal2();
						break;
					default:
						break;
					}
				} else {
					asp = RouteUtils2.getRoutes(other, next);
				}
			}
			if (!prop.isLocked() && asp.isGreenLamp()) {
				asp = SignalAspect.getRestricted();
			}
		}
		return asp;
	}

	/**
	 * Fixed brake distance of 0.15 in the default scale, converted to the given scale.
	 */
	private float getFixedBrakeDistance(Scale scale) {
		return Scale.DEFAULT_SCALE.convert(scale, 0.15F);
	}

	/**
	 * Aspect for one side towards a Locomotive4 neighbour. A neighbour that is off while this
	 * block is on, or that holds a locked route, gives restricted, and a lock mismatch gives
	 * restricted or inactive. A free neighbour yields an automatic block signal only when every
	 * AUTO_SIGNALS condition holds. An occupied neighbour clears the aspect only when its facing
	 * train is the same train that is at this side's end here, heading across.
	 */
	private SignalAspect computeSignalForSide(BlockSideInfo prop, TrackSide side) {
		SignalAspect signal = SignalAspect.getRestricted();
		GroupNode node = prop.getGroup();
		if (node != null) {
			TrackSection element = node.getElement();
			if (element instanceof Locomotive4) {
				Locomotive4 other = (Locomotive4) element;
				if (!other.getStatus().isOn() && getStatus().isOn() || RouteUtils2.hasLockedRoute(other)) {
					return SignalAspect.getRestricted();
				}
				boolean isLocked = isLocked();
				boolean isOtherLocked = element.isLocked();
				if (isLocked) {
					if (!isOtherLocked)
						return SignalAspect.getRestricted();
				} else if (isOtherLocked)
					return SignalAspect.getInactive();
				TrainSequence listed = other.getSequence();
				if (listed.isFree()) {
					if (hasFlag(BlockFlag.AUTO_SIGNALS) && !isPowered() && !other.getCapability().isBlocking()
							&& !prop.isFlagged() && node.isTerminal()) {
						signal = computeBlockSignal(prop, LockState.UNKNOWN);
					}
				} else if (!listed.isInactive()) {
					TrainAssignment neighbour = getSequence().getAdjacent(side);
					if (neighbour != null) {
						TrackSide nodeSide = node.getSide();
						final TrainAssignment listPosition;
						if (nodeSide.isDirectional()) {
							listPosition = listed.getAdjacent(nodeSide);
						} else {
							listPosition = listed.getActiveTrain();
						}
						// Only the same train on both sides of the boundary leads to a signal; any
						// other train keeps the restricted aspect.
						if (neighbour.getTrain() == listPosition.getTrain()) {
							LockState nbState = neighbour.getState();
							if (!nbState.isControl() || side == neighbour.getDirection()) {
								TrackSide listSide = listPosition.getDirection();
								TrackSide oppositeSide = node.getSide().opposite();
								if ((listSide == oppositeSide
										|| oppositeSide.isBoth() && listSide == RouteUtils.getBothDirections(this, other))
										&& (!getCapability().isAllowed()
												|| RouteUtils.resolveEndpoint(this, other, ElementKind.SIGNAL) == side)) {
									LockState state = listPosition.getState();
									if (state.isControl()) {
										if (!node.isTerminal() && !listPosition.hasDistance())
											return signal;
									} else {
										// A releasing train keeps restricted unless the start
										// signal's default is a stop; the block's current aspect
										// is then kept when defined, else recomputed.
										if (!nbState.isReleasing())
											return signal;
										Junction startSignal = prop.getLeft();
										if (startSignal == null || !startSignal.getSignalType().getDefaultAspect().getNode().isStopType())
											return signal;
										signal = getSignalFor(side);
										if (!signal.isUndefined())
											return signal;
									}
									signal = computeBlockSignal(prop, state);
								}
							}
						}
					}
				}
			} else if (!isLocked()) {
				signal = SignalAspect.getInactive();
			}
		} else if (!isLocked()) {
			signal = SignalAspect.getInactive();
		}
		return signal;
	}

	/**
	 * A train without driver settings counts as platform-aligned.
	 */
	private boolean isPlatformAligned(RollingStock train) {
		TrainType driverConf = train.getDriver();
		return driverConf == null ? true : driverConf.hasFlag(TrainOption.PLATFORM_ALIGN);
	}

	/**
	 * A free sequence withdraws the claim; an active sequence without trains defers to the active
	 * train's state; all other cases close the crossing.
	 */
	private void updateCrossingSignal(Junction2 control, TrainSequence right) {
		Boolean requests;
		if (right.isFree()) {
			requests = Boolean.FALSE;
		} else {
			if (!right.isInactive() && !right.hasTrains()) {
				updateCrossingForTrain(control, right.getActiveTrain());
				return;
			}
			requests = Boolean.TRUE;
		}
		setCrossingState(control, requests);
	}

	/**
	 * Combines a node speed limit with an aspect's digit v; the sign of the result marks the kind
	 * of limit. Examples: limit 60 with v 40 gives 40, or −40 with repeat; limit −50 with v 30
	 * gives 30 or −30, with v 70 it stays −50; limit 0 gives −v; v 0 gives a positive limit
	 * negated.
	 */
	private static final int adjustDistance(int limit, int v, boolean repeat) {
		if (v == 0)
			return limit > 0 ? -limit : limit;
		if (limit == 0)
			return -v;
		if (limit < 0) {
			if (v < -limit) {
				return repeat ? -v : v;
			}
			return limit;
		}
		if (repeat) {
			return v < limit ? -v : -limit;
		}
		return v < limit ? v : limit;
	}

	/**
	 * Boolean.TRUE asks the crossing to close, FALSE releases it; null is passed when this block
	 * withdraws its claim.
	 */
	private void setCrossingState(Junction2 crossing, Boolean requests) {
		((CrossingController) crossing).setPowerState(this, requests);
	}

	/**
	 * Schedules BRAKE before the wait position. False when the train's position is unknown or
	 * already past the clamped wait. The offset is the clamped weight minus the front: weight 120
	 * and front 40 give 80. It drops to 1 when that is not above 1, in start mode, or when other
	 * trains share the block.
	 */
	private boolean applyBrake(TrainAssignment block, BlockSideInfo prop, WaitPosition waitPos) {
		float tFront = block.getSpeed();
		if (Float.isNaN(tFront))
			return false;
		float length = getLength();
		if (length > 0 && tFront > RouteUtils2.clampTo(prop.getAngle(), length))
			return false;
		float brakeOffset = RouteUtils2.clampLength(prop.getWeight(), length) - tFront;
		if (brakeOffset <= 1 || waitPos.isStart() || getSequence().hasTrains()) {
			brakeOffset = 1;
		}
		Logger logger = LOGGER;
		if (logger.isLoggable(Level.FINE))
			logger.fine(String.format("Brake at %.1f cm", brakeOffset));
		setSignalAtDistance(block, BrakeState.BRAKE, brakeOffset);
		return true;
	}

	/**
	 * Turns each detection in a location chain into a vehicle and side. The address is first
	 * looked up among vehicles owned by this block's interface, then in every other registry
	 * queue, and the first selectable match is kept. A chain without a match adds nothing.
	 */
	private ImmutableList<DirectionalKey> findVehicleSides(VehicleState state) {
		ImmutableList<DirectionalKey> result = ImmutableList.empty();
		LayoutEditor layout = getLayoutEditor();
		if (layout != null && state instanceof LocationChain) {
			EntryFactory decoders = layout.getRegistry();
			Accessory accessory = getInterface();
			BoundedQueue<Train> own;
			if (accessory != null) {
				own = decoders.forOwner(accessory);
			} else {
				own = null;
			}
			for (LocationChain detection = (LocationChain) state; detection != null; detection = detection.getNext()) {
				int address = detection.getAddress();
				boolean found = false;
				if (own != null) {
					DirectionalKey side = findVehicleSide(own.getItemsAt(address), detection);
					if (side != null) {
						result = result.append(side);
						found = true;
					}
				}
				if (!found) {
					Iterator<?> iterator = decoders.getQueues().iterator();
					while (iterator.hasNext()) {
						BoundedQueue<Train> lookup = (BoundedQueue<Train>) iterator.next();
						if (lookup != own) {
							DirectionalKey side = findVehicleSide(lookup.getItemsAt(address), detection);
							if (side != null) {
								result = result.append(side);
								break;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * For switchable signals the lamp digits follow the drawn aspect: a restricted aspect without
	 * a speed digit keeps the current lamp, or shows the advanced aspect's digit when inactive.
	 * Double yellow or bit 11 without a route digit does the same for the second lamp.
	 */
	private static void updateSignalAspects(Junction signal, RouteSegment state, SignalAspect adv) {
		ContentState lamps = signal.getMode().getContent();
		SignalAspect an = state.getNode();
		EventBus second = EventBus.OFF;
		EventBus first;
		if (an.isRestricted() && an.getSpeedDigit() == 0) {
			first = lamps.getCurrent();
			if (first.isInactive()) {
				first = EventBus.fromValue(adv.getSpeedDigit());
			}
		} else {
			first = second;
		}
		if ((an.isDoubleYellowLamp() || an.hasBit11()) && an.getRouteDigit() == 0) {
			second = lamps.getExpected();
			if (second.isInactive()) {
				second = EventBus.fromValue(adv.getRouteDigit());
			}
		}
		signal.setStyle(ContentState.of(first, second));
	}

	/**
	 * Remaining distance to the wait point: wait distance minus the train's current position,
	 * floored at 0. A wait of 150 and position 40 give 110. NaN without a lead or without a known
	 * position.
	 */
	private float calcBrakeDistance(TrainAssignment assignment, BlockSideInfo prop, WaitPosition position) {
		LocomotiveRef lead = LocoUtils.getBlockInfo(assignment.getTrain());
		if (lead == null)
			return Float.NaN;
		float d2 = assignment.speedFor(lead);
		if (Float.isNaN(d2))
			return Float.NaN;
		if (Float.isNaN(d2))
			return Float.NaN;
		float a2 = calcWaitDistance(assignment, prop, position);
		if (Float.isNaN(a2))
			return Float.NaN;
		float b2 = a2 - d2;
		return b2 < 0 ? 0 : b2;
	}

	/**
	 * The first selectable vehicle decides the side; later vehicles at the same address are not
	 * looked at.
	 */
	private DirectionalKey findVehicleSide(Iterable<Train> vehicles, LocationChain detection) {
		for (Train vehicle : vehicles) {
			if (vehicle.isSelectable()) {
				final TrackSide side = findRouteDirection(vehicle, detection);
				return new DirectionalKey(vehicle, side);
			}
		}
		return null;
	}

	private void setFeedbacksEnabled(Iterable<Signal3> set, boolean enabled) {
		for (final Signal3 fb : set) {
			fb.setOn(enabled);
		}
	}

	/**
	 * Plans the stop from the train's speed profile and mass model. The delay to brake from the
	 * allowed speed step, divided by the scale ratio, is taken off the margin to the wait point;
	 * STOP is scheduled at max(b2, 1) and HALT 2 past the wait. Example: margin 100 and delay 30
	 * give b2 70. If braking from the top step takes a further delay of 20, the result shrinks by
	 * min(fixed brake distance, 50).
	 */
	private float calcStopAt(TrainAssignment assignment, float speed, BlockSideInfo prop, WaitPosition position) {
		LocomotiveRef lead = LocoUtils.getBlockInfo(assignment.getTrain());
		if (lead == null)
			return Float.NaN;
		final float d2 = assignment.speedFor(lead);
		if (Float.isNaN(d2))
			return Float.NaN;
		float a2 = calcWaitDistance(assignment, prop, position);
		if (Float.isNaN(a2))
			return Float.NaN;
		final Train vehicle = lead.getLocomotive();
		final SpeedProfile profile = vehicle.getSpeedProfile();
		if (profile == null)
			return Float.NaN;
		Scale scale = getDisplayInfo();
		final MassSimulation brakeModel = vehicle.getSignal();
		float margin = a2 - d2;
		int allowedSpeed = profile.nearestIndex(speed, 5.0F);
		float b2 = margin - brakeModel.massDelay(allowedSpeed, 0, profile) / scale.getRatio();
		if (b2 < 0)
			return 0;
		Logger logger = LOGGER;
		Level level = Level.FINE;
		if (logger.isLoggable(level))
			logger.fine(String.format("Stop after %.1f cm so at %.1f cm", b2, margin));
		setSignalAtDistance(assignment, BrakeState.STOP, Math.max(b2, 1));
		float stopPos = RouteUtils2.clampTo(prop.getAngle(), getLength()) - d2;
		setSignalAtDistance(assignment, BrakeState.HALT, stopPos + 2);
		int max = vehicle.getSpeedSteps();
		if (max == allowedSpeed)
			return b2;
		float delay = brakeModel.massDelay(max, allowedSpeed, profile) / scale.getRatio();
		if (delay != 0 && !(b2 <= delay)) {
			float margin2 = Math.min(getFixedBrakeDistance(scale), b2 - delay);
			if (logger.isLoggable(level))
				logger.fine(String.format("Fixed brake distance %.3f m", margin2));
			float b3 = b2 - margin2;
			return b3 < 0 ? 0 : b3;
		}
		return b2;
	}

	/**
	 * Side a detected vehicle faces: the three polarities are XORed, and a backward detection also
	 * XORs the vehicle's anchor direction. An unknown polarity gives NONE.
	 */
	private TrackSide findRouteDirection(final Train vehicle, LocationChain detection) {
		final Polarity chainPolarity = detection.getPolarity();
		if (!chainPolarity.isKnown())
			return TrackSide.NONE;
		final Polarity elementPolarity = getPolarity();
		if (!elementPolarity.isKnown())
			return TrackSide.NONE;
		final Polarity objectPolarity = vehicle.getTimetable();
		if (!objectPolarity.isKnown())
			return TrackSide.NONE;
		boolean inverted = chainPolarity.isInverted() ^ elementPolarity.isInverted() ^ objectPolarity.isInverted();
		return (!detection.isForward() ? inverted ^ vehicle.getAnchor().isBackward() : inverted)
				? TrackSide.PREV : TrackSide.NEXT;
	}

	private void replaceLock(AtomicReference<Attachment> target, Attachment newRef) {
		final Attachment oldRef = target.getAndSet(newRef);
		if (oldRef != null)
			oldRef.close();
		if (newRef != null)
			newRef.open();
	}

	private void setTrainDirection(RollingStock train, Direction direction) {
		getLayoutEditor().getLayout().setTarget(train, direction);
	}

	/**
	 * Finds the train whose entry trips this feedback and adds it to the sequence. Entry side: for
	 * a feedback on both sides it follows the last train's direction, then the opposite link is
	 * tried first. A controlled train adjacent in the neighbouring block is extended into this
	 * sequence at its estimated position; the neighbour's state for it is cleared afterwards.
	 * Without a train, stopped or unavailable assignments are tidied instead.
	 */
	private RollingStock findTrainNear(final Signal3 fb, final TrainSequence right) {
		TrackSide side = TrackSide.NEXT;
		final TrackSide position = getSideOf(fb);
		TrackConnection lt;
		final TrackSide entrySide;
		if (position.isSet()) {
			if (position.isBoth()) {
				int len = right.size();
				if (len > 0) {
					TrainAssignment last = right.trainAt(len - 1);
					if (last.isMoving() && last.getDirection().isPrev())
						side = TrackSide.PREV;
				}
				lt = findTrainRoute(side.opposite(), false);
				if (lt == null) {
					lt = findTrainRoute(side, false);
					side = side.opposite();
				}
			} else {
				side = position.opposite();
				lt = findTrainRoute(position, true);
			}
			entrySide = side;
		} else {
			entrySide = side;
			lt = null;
		}
		if (lt != null) {
			final Locomotive4 block = lt.getSensorState();
			final TrackSide blockSide = lt.getSensor();
			TrainAssignment ti = block.getSequence().getAdjacent(blockSide);
			if (ti != null && ti.isControlled()) {
				final RollingStock t = ti.getTrain();
				float offset = calcFeedbackOffset(fb, entrySide);
				float feedbackOffset = Float.isNaN(offset) ? 0 : offset;
				float sensorOffset = LocoUtils.getFunctionValue(t, fb);
				final double v = LocoUtils.getEstimatedPosition(t, feedbackOffset,
						!Float.isNaN(sensorOffset) ? sensorOffset : 0);
				if (updateSequence(new TrackItemListener() {
					@Override
					public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
						// An occupied sequence accepts the train only when it already holds it
						// facing the entry side; otherwise the sequence is returned unchanged.
						if (!seq.isFree()) {
							TrainAssignment existing = seq.findTrain(t);
							if (existing == null || !existing.isFacing(entrySide)) {
								return seq;
							}
						}
						return seq.extend(t, entrySide, v, fb);
					}

					@Override
					public void onEvent(Locomotive4 section) {
						RouteUtils2.clearState(block, t);
					}
				}))
					return t;
			} else {
				removeStoppedTrains();
				LOGGER.severe("Train in side block used while evaluating: " + block.getName());
			}
		} else if (hasFeature(TrainControlOption.ZOMBIE_IN_RESERVED)) {
			removeStoppedTrains();
		} else {
			removeUnavailableTrains();
		}
		return null;
	}

	/**
	 * Skips a signal whose stored segment already shows the same aspect bits in an active mapping
	 * state. Otherwise the new segment is stored and the signal switches only if the segment
	 * differs from the previous one.
	 */
	private static void applySignal(Junction signal, SignalAspect asp, AtomicReference<RouteSegment> routeRef) {
		RouteSegment oldRoute = routeRef.get();
		if (oldRoute.getNode().matchesBits(asp) && signal.getStateMapping().isActive(oldRoute))
			return;
		final RouteSegment route = asp.buildDrawingFrom(signal);
		final RouteSegment oldRoute2 = routeRef.getAndSet(route);
		if (!oldRoute2.equals(route))
			signal.switchToState(route);
		if (signal.getSignalType().isSwitchable())
			updateSignalAspects(signal, route, asp);
	}

	/**
	 * Arms a timeout that fires if the train does not reach the far end of its release list in
	 * time. Many preconditions must hold: release blocks, a moving train there, the NON_ARRIVAL
	 * feature unless a shunt train shares the block, a lead with a speed profile, an interface, a
	 * block length, a decoder state and a known position.
	 */
	final void scheduleArrivalCheck(TrainAssignment ti) {
		if (ti == null)
			return;
		RollingStock t = ti.getTrain();
		BlockReservation route = t.getConsist();
		if (!route.hasRelease())
			return;
		Locomotive4 first = route.getRelease().last();
		TrainSequence q = first.getSequence();
		TrainAssignment firstTi = q.findTrain(t);
		if (firstTi == null || !firstTi.isMoving())
			return;
		if (!hasFeature(TrainControlOption.NON_ARRIVAL) && (q.size() == 1 || !firstTi.getState().isShunt()))
			return;
		Vehicle firstVehicle = t.getRoute().getFirstVehicle();
		Train vehicle = firstVehicle instanceof LocomotiveRef ? ((LocomotiveRef) firstVehicle).getTarget() : null;
		if (vehicle == null || vehicle.getSpeedProfile() == null)
			return;
		Accessory a = getInterface();
		if ((a == null ? vehicle.getInterface() : a) == null)
			return;
		float length = getLength();
		if (length == 0)
			return;
		SpeedController scheduler = LocoUtils.getDecoderState(t);
		if (scheduler == null)
			return;
		final float distance = ti.getSpeed();
		if (Float.isNaN(distance))
			return;
		final TrackSide side = firstTi.getDirection();
		final FeedbackSet2 feedbacks = first.getFeedbacks();
		// Example: block length 200, position 50, no items gives vl 150. A feedback time of 30
		// makes 180 (values below 25 become 25), times the factor 2 gives 360, and a known
		// estimated distance of 100 caps it at 250.
		float vl = length - distance + firstTi.getItems().getLength();
		final float spd = feedbacks.getFeedbackTime(side, first, t);
		float estDis = RouteUtils2.findDistance(first, side);
		float waitTime = spd + vl;
		if (waitTime < 0)
			return;
		float minimum = waitTime < 25 ? 25 : waitTime;
		float factor = TRAIN_ARRIVAL_FACTOR;
		float timeout = minimum * (Float.isNaN(factor) ? 2.0F : factor);
		scheduler.scheduleTask("ARRIVAL", !Float.isNaN(estDis) ? Math.min(timeout, vl + estDis) : timeout,
				() -> onArrivalTimeout(t));
	}

	/**
	 * Manual trains without a route state ask the reservation manager for a route from this block,
	 * only when the interface's options say go.
	 */
	void requestRoute(TrainAssignment ti) {
		RollingStock train = ti.getTrain();
		if (train.getControlType().isManual() && train.getRouteState() == RouteState.NONE) {
			Accessory accessory = getInterface();
			if (accessory != null && accessory.getOptions().isGo()) {
				ReservationManager controller = getSettings();
				if (controller != null)
					controller.reserveBlockAt(train, this, ti.getDirection());
			}
		}
	}

	final BlockSideInfo getSideInfo(TrackSide side) {
		return RouteUtils2.getPropertiesAt(this, side);
	}

	public final SignalAspect getSideSignal(TrackSide side) {
		SignalAspect asp;
		switch (side) {
		case PREV:
			asp = getPrevSignal2();
			break;
		case NEXT:
			asp = getNextSignal2();
			break;
		default:
			asp = SignalAspect.getUndefined();
			break;
		}
		return asp;
	}

	/**
	 * Redraws the side holding a reconfigured signal with the block's current aspect, only while
	 * running.
	 */
	void onSignalConfigChanged(Junction signal) {
		if (running) {
			TrackSide side = TrackSide.NONE;
			BlockSideInfo prop = getSignalState();
			if (prop.containsSignal(signal)) {
				side = TrackSide.NEXT;
			} else {
				prop = getLinks();
				if (prop.containsSignal(signal)) {
					side = TrackSide.PREV;
				} else
					return;
			}
			applySignalState(prop, getSignalFor(side), side);
		}
	}

	void clearStation(app.layout.model2.Accessory station) {
		setStation(null);
	}

	/**
	 * False when the train is not in this block.
	 */
	final boolean checkRelease(RollingStock train) {
		TrainAssignment ti = getSequence().findTrain(train);
		return ti != null ? tryStopAtPosition(ti) : false;
	}

	/**
	 * When an item of a stopped train's track routes becomes enabled, the release is tried again
	 * for flagged trains, provided the side has a wait position and either more than one feedback
	 * or other trains.
	 */
	final void onRouteItemEnabled(Block item) {
		TrainSequence sequence = getSequence();
		int size = sequence.size();
		for (int i = 0; i < size; i++) {
			TrainAssignment ti = sequence.trainAt(i);
			if (!ti.isMoving()) {
				TrackRoute routes = ti.getItems();
				if (routes.hasItemFor(item) && !routes.isSentinel() && LocoUtils.isFlagSet(ti.getTrain())) {
					BlockSideInfo prop = getSideInfo(ti.getDirection());
					if (prop.isAngleDefined() && (!prop.isSingleFeedback() || sequence.hasTrains())) {
						tryStopAtPosition(ti);
					}
				}
			}
		}
	}

	/**
	 * Removes every track-route item tied to the removed item from each assignment; assignments
	 * without such items stay as they are.
	 */
	void removeRouteItem(Block item) {
		updateSequence(new TrackItemListener() {
			@Override
			public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
				int size = seq.size();
				TrainSequence reps = seq;
				for (int i = 0; i < size; i++) {
					TrainAssignment ti = seq.trainAt(i);
					TrackRoute old = ti.getItems();
					TrackRoute edited = old.withoutItemsFor(item);
					if (edited != old) {
						reps = reps.setTrainItems(ti.getTrain(), edited);
					}
				}
				return reps;
			}
		});
	}

	void refreshCrossing(RollingStock train) {
		final CrossingLocation cs = getCrossing();
		if (cs == null)
			return;
		updateCrossingForTrain(cs.getTrack(), getSequence().findTrain(train));
	}

	/**
	 * Resets the train's state and sets its lock state to CONTROL in the control block of the
	 * turned reservation, RELEASING elsewhere; a block reserved ahead, now behind the train, is
	 * given back. In the control block, each release block's route limits move one block
	 * back. Example: release B1 and B2 with limits L1 and L2 give this block L1, B1 L2 and B2 none.
	 */
	void onTrainDirectionChanged(RollingStock train) {
		TrainAssignment ti = getSequence().findTrain(train);
		if (ti != null) {
			getTrainState(train).reset();
			// A train that controls its position here is taken out of the sequence.
			if (ti.isControlling()) {
				markTrainLeft(train);
			} else if (ti.isMoving()) {
				BlockReservation route = train.getConsist();
				final LockState control = route.getControl() == this ? LockState.CONTROL : LockState.RELEASING;
				updateSequence(new TrackItemListener() {
					@Override
					public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
						float length = section.getLength();
						return seq.withLockState(train, control, length);
					}
				});
				if (route.getControl() == this && route.hasRelease()) {
					Iterator<Locomotive4> iterator = route.getRelease().iterator();
					Locomotive4 previous = this;
					while (iterator.hasNext()) {
						Locomotive4 block = iterator.next();
						TrackRoute limits = RouteUtils2.getLimitsOf(block, train);
						if (!limits.isEmpty()) {
							RouteUtils2.setState(block, train, TrackRoute.EMPTY_SENTINEL);
							RouteUtils2.setState(previous, train, limits);
						}
						previous = block;
					}
				}
			}
			// Only allowed capabilities recompute both sides after the turn.
			if (getCapability().isAllowed()) {
				updateSignalsFor(TrackSide.BOTH);
			}
			checkTrainStop(train);
		}
	}

	@Override
	protected synchronized void assignConnection(EmptyAwareSet schedule) {
		super.assignConnection(schedule);
		for (final ScheduledEntry entry : schedule) {
			if (!entry.isFinished()) {
				RollingStock train = entry.getItem();
				if (train.getConsist().getHead() == this && !LocoUtils.hasPendingStop(train)) {
					scheduleSpeedCheck(train, entry);
				}
			}
		}
	}

	void markTrainLeft(RollingStock train) {
		updateSequence(new TrackItemListener() {
			@Override
			public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
				TrainSequence next = seq.detachTrain(train);
				// The sequence becomes FREE only when no feedback is locked; otherwise the
				// detached result is kept.
				return next.isFree() && !InterlockingBlock.this.getFeedbacks().hasLocked() ? TrainSequence.FREE : next;
			}
		});
	}

	/**
	 * Order matters: side state is reset and seeded first, start then draws it while running, and
	 * the neighbours redo their aspects last.
	 */
	public void refreshState() {
		resetSideState();
		start();
		refreshSignals(getPrevNode());
		refreshSignals(getNextNode());
	}

	final void onTrainEntered(final RollingStock train) {
		TrainAssignment ti = getSequence().findTrain(train);
		if (ti != null && ti.isControlled()) {
			// Same as onTrainEntry, and the train may also request a route.
			setSignalAtDistance(ti, BrakeState.ENTRY, 1);
			scheduleArrivalCheck(ti);
			requestRoute(ti);
		}
	}

	public void resetSideState() {
		// running is cleared first so the aspects computed below are stored without being drawn on
		// signals; the listeners get change events with no previous aspect.
		running = false;
		BlockSideInfo propNext = getSignalState();
		BlockSideInfo propPrev = getLinks();
		TrackSide nextSide = TrackSide.NEXT;
		initSideRoutes(propNext, nextSide);
		TrackSide prevSide = TrackSide.PREV;
		initSideRoutes(propPrev, prevSide);
		swapNextSignal(computeSignalForSide(propNext, nextSide));
		swapPrevSignal(computeSignalForSide(propPrev, prevSide));
		nextSignal2.set(getSignalOfSide(propNext));
		prevSignal2.set(getSignalOfSide(propPrev));
		resetSignalNotification(nextSide);
		resetSignalNotification(prevSide);
	}

	/**
	 * Stop of a controlled train: braking is settled, a consumed stop request clears its track
	 * routes after 1000, the train state resets, and an unfinished wait restarts its polling.
	 */
	final void onTrainChecked(RollingStock train) {
		TrainSequence sequence = getSequence();
		TrainAssignment block = sequence.findTrain(train);
		if (block != null && block.isControlled()) {
			TrainState ts = getTrainState(train);
			updateTrainBraking(block, ts, sequence.hasTrains());
			if (ts.consumeStopRequest()) {
				bindRoutesDelayed(train, TrackRoute.EMPTY, 1000);
			}
			ts.reset();
			ScheduledEntry entry = getScheduledEntry(train);
			if (entry != null && !entry.isFinished()) {
				scheduleSpeedCheck(train, entry);
			}
		}
	}

	@Override
	protected void onValueChanged(BlockProperty prop, Object oldValue) {
		switch (prop) {
		case ACTIVE:
		case TYPE:
		case OPTIONS: {
			// Activation, type and options change the block's own aspects and how the neighbours
			// see it, so both are redone while running.
			if (running) {
				updateSignalsFor(TrackSide.BOTH);
				refreshSignals(getPrevNode());
				refreshSignals(getNextNode());
			}
			break;
		}
		case INTERFACE:
			notifyInterfaceChanged();
			break;
		case ID:
			notifyIdChanged();
			break;
		case BOOSTER:
			onBoosterChanged((Booster) oldValue, getBooster());
			break;
		case RELAY:
			onRelayChanged((SignalSource) oldValue, getRelay());
			break;
		case CROSSING:
			onCrossingChanged((CrossingLocation) oldValue, getCrossing());
			break;
		case STATION:
			onStationChanged((app.layout.model2.Accessory) oldValue, getAccessory());
			break;
		case FEEDBACKS:
			onFeedbacksChanged((FeedbackSet2) oldValue, getFeedbacks());
			break;
		case PREV_SIDE_INFO:
			onSideInfoChanged((BlockSideInfo) oldValue, getLinks(), TrackSide.PREV);
			break;
		case NEXT_SIDE_INFO:
			onSideInfoChanged((BlockSideInfo) oldValue, getSignalState(), TrackSide.NEXT);
			break;
		default:
			break;
		}
		// super runs after the block's own handling.
		super.onValueChanged(prop, oldValue);
	}

	/**
	 * Retries the release of a train whose rear feedback in the tail block has gone, under the
	 * same wait and feedback-count conditions as onRouteItemEnabled.
	 */
	final void onFeedbackRemoved(final RollingStock train) {
		TrainSequence sequence = getSequence();
		TrainAssignment ti = getSequence().findTrain(train);
		if (ti != null) {
			final BlockSideInfo prop = getSideInfo(ti.getDirection());
			if (prop.isAngleDefined() && (!prop.isSingleFeedback() || sequence.hasTrains())) {
				tryStopAtPosition(ti);
			}
		}
	}

	@Override
	public void onSelectionChanged(TrackNode track) {
		BlockSideInfo prop = getSignalState();
		TrackSide side;
		if (prop.getNode() == track) {
			side = TrackSide.NEXT;
		} else {
			prop = getLinks();
			if (prop.getNode() == track) {
				side = TrackSide.PREV;
			} else {
				prop = null;
				side = TrackSide.NONE;
			}
		}
		// A track node on neither side is ignored.
		if (prop != null && side.isDirectional())
			updateSignalOnSide(prop, side);
	}

	void updateSignalOnSide(BlockSideInfo prop, TrackSide side) {
		SignalAspect asp = computeSignalForSide(prop, side);
		setSignal(asp, side);
		// The neighbour aspect is stored only while running, and the route signal is redrawn only
		// when it changed.
		if (running && updateNeighbourAspect(getSignalOfSide(prop), side))
			updateSignalRoute(prop, asp, side);
	}

	public void updateSignalsFor(TrackSide side) {
		boolean both = side.isBoth();
		if (both || side.isNext()) {
			BlockSideInfo prop2 = getSignalState();
			// A side without valid info is skipped.
			if (prop2.isValid())
				updateSignalOnSide(prop2, TrackSide.NEXT);
		}
		if (both || side.isPrev()) {
			BlockSideInfo prop2 = getLinks();
			if (prop2.isValid())
				updateSignalOnSide(prop2, TrackSide.PREV);
		}
	}

	/**
	 * Draws the stored aspects of both sides onto all their signals; it does nothing unless
	 * running.
	 */
	void updateSignalsAll() {
		if (running) {
			BlockSideInfo prevProp = getLinks();
			BlockSideInfo nextProp = getSignalState();
			SignalAspect prevSignal = getPrevSignal();
			SignalAspect nextSignal = getNextSignal();
			TrackSide prevSide = TrackSide.PREV;
			applySignalState(prevProp, prevSignal, prevSide);
			TrackSide nextSide = TrackSide.NEXT;
			applySignalState(nextProp, nextSignal, nextSide);
			updateSignalRoute(prevProp, prevSignal, prevSide);
			updateSignalRoute(nextProp, nextSignal, nextSide);
		}
	}

	public void start() {
		running = true;
		updateSignalsAll();
	}

	/**
	 * Without a controller the aspect is stored and applied here; with one it is handed over only
	 * when its bits differ from the current aspect.
	 */
	public void setSignal(SignalAspect asp, TrackSide side) {
		LocomotiveListener source = getController();
		if (source == null)
			updateSignal(asp, side);
		else if (!getSignalFor(side).matchesBits(asp))
			source.applySignalAspect(this, asp, side);
	}

	/**
	 * A stopped semi-automatic train at the front of its side under a non-stop aspect has its speed
	 * applied again.
	 */
	void checkTrainStop(RollingStock train) {
		if (train != null && train.getControlType().isExternal() && train.getSpeed() == 0.0F) {
			TrainSequence sequence = getSequence();
			TrainAssignment ti = getSequence().findTrain(train);
			if (ti != null && ti.isControlled()) {
				TrackSide side = ti.getDirection();
				// Only the assignment at the front of its own side is restarted.
				if (side.isDirectional() && sequence.getAdjacent(side) == ti) {
					SignalAspect asp = getSignalFor(side);
					if (!asp.isStopType()) {
						applyTrainSpeed(ti, asp, BrakeState.STOP, true);
					}
				}
			}
		}
	}

	/**
	 * Works out release and braking after a stop. A consumed move request releases at once for
	 * waiting flagged trains, or releases up to the clearance point for hold states. Otherwise a
	 * flagged train waiting with a wait position is released unless, with no other trains here,
	 * the next feedback ahead still reaches beyond the train. Example: going NEXT, a next feedback
	 * starting at 120 with offset 5 and a train at 140 gives 125 < 139, so no release.
	 */
	final void updateTrainBraking(TrainAssignment block, TrainState ts, boolean controlled) {
		boolean required = ts.consumeMovePending();
		boolean waitDefined = getSideInfo(block.getDirection()).isAngleDefined();
		boolean waitingBrake = waitDefined && LocoUtils.isFlagSet(block.getTrain());
		if (required) {
			if (waitingBrake) {
				tryStopAtPosition(block);
			} else if (ts.getDefaultState().isHold()) {
				BlockReservation route = block.getTrain().getConsist();
				ItemPosition lp = RouteUtils2.resolveClearance(route, block);
				if (lp.isValid())
					releaseBlock(block, route, lp);
			}
		} else if (waitingBrake) {
			float distance = block.getSpeed();
			if (Float.isNaN(distance))
				return;
			boolean release = true;
			Signal3 last = block.getFeedback();
			if (last != null && !controlled) {
				FeedbackSet2 feedbacks = getFeedbacks();
				int idx = feedbacks.indexOfLine(last);
				if (idx >= 0) {
					RollingStock train = block.getTrain();
					FeedbackOffsets offsets = train.getBlock();
					if (block.getDirection().isPrev()) {
						float length = getLength();
						if (length > 0) {
							while (--idx >= 0) {
								TrackPosition feedback = feedbacks.getAt(idx);
								float end = feedback.getEnd();
								if (!Float.isNaN(end)) {
									FeedbackOffset fo = offsets.resolve(feedback.getElement().getStatus());
									if (fo != null) {
										if (length - end + fo.select(train.getDirection()) < distance - 1.0F) {
											release = false;
										}
										break;
									}
								}
							}
						}
					} else {
						int len = feedbacks.size();
						while (++idx < len) {
							TrackPosition feedback = feedbacks.getAt(idx);
							float start = feedback.getPosition();
							if (!Float.isNaN(start)) {
								FeedbackOffset fo = offsets.resolve(feedback.getElement().getStatus());
								if (fo != null) {
									if (start + fo.select(train.getDirection()) < distance - 1.0F) {
										release = false;
									}
									break;
								}
							}
						}
					}
				}
			}
			if (release) {
				tryStopTrain(block, distance);
			}
		}
	}

	/**
	 * Sets a non-manual train's speed for an aspect and brake state; the result is a speed plus an
	 * optional stop distance. A train waiting on a schedule entry uses a restricted target and the
	 * entry's period. The labelled blocks decide how speed and stopAt are set: breaking useLimit
	 * makes the limit the speed, breaking noStop keeps the speed with no stop distance, and
	 * breaking computed keeps both values.
	 */
	protected void applyTrainSpeed(TrainAssignment ti, SignalAspect aspect, BrakeState action, boolean delayed) {
		RollingStock train = ti.getTrain();
		VehicleControl controlType = train.getControlType();
		if (controlType.isManual())
			return;
		ScheduledEntry entry = getScheduledEntry(train);
		SpeedControl control = getSpeedControl();
		BlockSideInfo prop = RouteUtils2.getPropertiesAt(this, ti.getDirection());
		BlockSpeeds speeds = prop.getSpeeds();
		boolean waiting = entry != null && entry.getItem() == train;
		WaitPosition waitPos = waiting ? entry.getPeriod() : WaitPosition.END;
		SignalAspect target = waiting ? SignalAspect.getRestricted() : aspect;
		float current = train.getSpeed();
		float speed;
		float stopAt;
		computed: {
			// Semi-automatic trains react to each brake state; the speed values below follow the
			// sentinel rules further down.
			if (controlType.isExternal()) {
				noStop: {
					float limit;
					useLimit: {
						switch (action) {
						case NONE:
							speed = computeTargetSpeed(target, control, speeds);
							break;
						case ENTRY:
							if (target.isStopType()) {
								speed = control.getLimitByType(getCapability(), speeds);
								// Under a stop aspect ENTRY slows to the type limit only when that
								// is positive and below the current speed; a wait position whose
								// brake could not be scheduled stops the train at once.
								if (!(speed > 0) || !(speed < current)) {
									speed = -2;
								}
								if (prop.isAngleDefined() && !applyBrake(ti, prop, waitPos)) {
									speed = -1;
								}
								break;
							}
							speed = computeTargetSpeed(target, control, speeds);
							if (speed == current || speed > current) {
								break;
							}
							if (!target.isRestricted() && !target.isGreenLamp()) {
								if (speed > 0) {
									break;
								}
								speed = -2;
								break;
							}
							if (prop.isAngleDefined() && !applyBrake(ti, prop, WaitPosition.END)) {
								break;
							}
							// A slower restricted or green target first drops to the type limit
							// when that is positive and below the current speed.
							limit = control.getLimitByType(getCapability(), speeds);
							if (limit > 0 && limit < current) {
								break useLimit;
							}
							limit = -2;
							break useLimit;
						case BRAKE:
							if (target.isStopType()) {
								speed = control.getBrakeLimit(getCapability(), speeds);
								if (!(speed > 0) || !(current > speed)) {
									speed = -2;
								}
								if (!prop.isAngleDefined()) {
									break;
								}
								// With a wait position BRAKE plans the stop; an unknown or zero
								// stop distance means the train stops at once.
								stopAt = calcStopAt(ti, speed < 0 ? current : speed, prop, waitPos);
								if (Float.isNaN(stopAt) || stopAt == 0) {
									speed = 0;
								}
							} else {
								speed = computeTargetSpeed(target, control, speeds);
								if (!(speed > 0)) {
									speed = -2;
									break;
								}
								if (!target.isRestricted() && !target.isGreenLamp() || !(speed < current)
										|| !prop.isAngleDefined()) {
									break;
								}
								stopAt = calcBrakeDistance(ti, prop, WaitPosition.END);
								if (!Float.isNaN(stopAt)) {
									// Under a clear aspect the train only slows, and the brake
									// distance is cut to 90 percent.
									stopAt *= 0.9F;
								}
							}
							break computed;
						case STOP:
							if (target.isStopType()) {
								if (prop.isAngleDefined()) {
									stopAt = calcBrakeDistance(ti, prop, waitPos);
									speed = 0;
									break computed;
								}
								if (LocoUtils.checkEmergencyStop(train, control.getBrakeLimit(getCapability(), speeds))) {
									speed = 0;
									stopAt = 0;
									break computed;
								}
							} else {
								// STOP under a clear aspect looks at the block ahead: if it will
								// stop the train, speed is capped by that block's brake limit,
								// else by its type limit when rising. Without a next block the
								// train stops.
								GroupNode node = getNextNodeOf(ti);
								String message;
								if (node != null) {
									TrackSection element = node.getElement();
									if (element instanceof Locomotive4) {
										Locomotive4 next = (Locomotive4) element;
										TrackSide nextSide = node.getSide().opposite();
										BlockSideInfo brakeSide = findStopBrake(next, nextSide, train);
										speed = computeTargetSpeed(target, control, speeds);
										if (brakeSide != null) {
											limit = control.getBrakeLimit(getCapability(), brakeSide.getSpeeds());
											if (limit > 0) {
												if (speed > 0) {
													limit = Math.min(limit, speed);
												}
												break useLimit;
											}
											speed = -2;
											break;
										}
										if (speed > 0 && current != speed) {
											if (current > speed) {
												break;
											}
											BlockSideInfo nextProp = RouteUtils2.getPropertiesAt(next, nextSide);
											float full = control.getLimitByType(next.getCapability(), nextProp.getSpeeds());
											if (full == 0) {
												break;
											}
											speed = Math.min(speed, full);
											break;
										}
										speed = -2;
										break;
									}
									message = "Train speed zero, because no next block";
								} else {
									message = "Train speed zero, because no next block node";
								}
								LOGGER.warning(message);
							}
							speed = 0;
							break;
						case HALT:
							// HALT stops at once only under a stop aspect with a pending stop;
							// otherwise the speed stays.
							if (target.isStopType() && LocoUtils.hasPendingStop(train)) {
								Logger logger = LOGGER;
								if (logger.isLoggable(Level.INFO)) {
									logger.info(String.format("Direct stop of train '%s' (%.1f km/h) in block '%s'",
											train.getName(), LocoUtils.getCurrentSpeed(train), getName()));
								}
								speed = 0;
								stopAt = 0;
								break computed;
							}
							speed = -2;
							break;
						default:
							speed = -2;
							break;
						}
						break noStop;
					}
					speed = limit;
				}
				stopAt = Float.NaN;
			} else if (target.isStopType()) {
				switch (action) {
				case ENTRY:
					if (prop.isAngleDefined()) {
						applyBrake(ti, prop, waitPos);
					}
					speed = -2;
					stopAt = Float.NaN;
					break;
				case BRAKE:
					speed = control.getBrakeLimit(getCapability(), speeds);
					if (!(speed > 0) || !(current > speed)) {
						speed = -2;
					}
					if (prop.isAngleDefined()) {
						stopAt = calcStopAt(ti, speed < 0 ? current : speed, prop, waitPos);
						speed = Float.isNaN(stopAt) || stopAt <= 0 ? 0 : speed;
						break;
					}
					stopAt = Float.NaN;
					break;
				case STOP:
					if (prop.isAngleDefined()) {
						stopAt = calcBrakeDistance(ti, prop, waitPos);
						speed = 0;
						break;
					}
					if (LocoUtils.checkEmergencyStop(train, control.getBrakeLimit(getCapability(), speeds))) {
						speed = 0;
						stopAt = 0;
						break;
					}
					speed = 0;
					stopAt = Float.NaN;
					break;
				case HALT:
					if (LocoUtils.hasPendingStop(train)) {
						Logger logger = LOGGER;
						if (logger.isLoggable(Level.INFO)) {
							logger.info(String.format("Direct stop of train '%s' (%.1f km/h) in block '%s'",
									train.getName(), LocoUtils.getCurrentSpeed(train), getName()));
						}
						speed = 0;
						stopAt = 0;
						break;
					}
					speed = -2;
					stopAt = Float.NaN;
					break;
				default:
					speed = -2;
					stopAt = Float.NaN;
					break;
				}
			} else {
				BlockSideInfo brakeSide;
				// Automatic trains under a non-stop aspect react only to action states. They slow
				// to the stop speed of the next block's stop-brake side, and only when that is
				// below the current speed.
				if (!action.isAction() || (brakeSide = findBrakeForTrain(ti)) == null
						|| !((speed = control.getBrakeLimit(getCapability(), brakeSide.getSpeeds())) > 0)
						|| !(current > speed)) {
					speed = -2;
				}
				stopAt = Float.NaN;
			}
		}
		// Speed sentinels: -2 leaves the train's speed untouched, -1 stops it at once with a zero
		// distance, and 0 stops it with stopAt as the distance, which may be NaN. Any other value
		// is capped by the train's own speed limit.
		if (speed != -2) {
			if (speed == -1) {
				train.setPosition(0, 0);
			} else if (speed == 0) {
				train.setPosition(0, stopAt);
			} else {
				float step = LocoUtils.getMinSpeed(train, speed);
				TaskScheduler scheduler = getScheduler();
				int delay;
				// A train starting from standstill waits the side's end margin; a delayed call
				// adds the signals' switching time on top.
				if (current == 0) {
					delay = computeSideEndMargin(prop);
				} else {
					delay = 0;
				}
				if (delayed) {
					int signalDelay = getMaxSideLength(prop);
					if (signalDelay > 0) {
						delay += signalDelay;
					}
				}
				if (scheduler != null && delay != 0) {
					// The deferred start takes effect only if the train is still semi-automatically
					// controlled when it runs.
					scheduler.schedule(() -> {
						if (train.getControlType().isExternal()) {
							train.setSpeed(step);
						}
					}, delay);
				} else {
					train.setPosition(step, stopAt);
				}
			}
		}
	}

	@Override
	public final void detachTrain(RollingStock train) {
		updateSequence(new TrackItemListener() {
			@Override
			public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
				return seq.detachTrain(train);
			}
		});
	}

	@Override
	public final void split(RollingStock train, int index) {
		LayoutEditor layout = getLayoutEditor();
		if (layout == null)
			return;
		if (!train.getConsist().getRelease().isEmpty())
			return;
		TrainAssignment ti = getSequence().findTrain(train);
		if (ti != null && ti.isControlled() && ti.isStopped()) {
			float distance = ti.getSpeed();
			TrackSide side = ti.getDirection();
			Train2 consist = train.getRoute();
			Direction direction = train.getDirection();
			int size = consist.size();
			LocomotiveRef lead = consist.getLead();
			int leadIndex;
			if (lead != null) {
				leadIndex = consist.indexOf(lead.getLocomotive());
			} else {
				leadIndex = -1;
			}
			if (index <= 0) {
				if (index < 0) {
					index += size;
				} else if (direction.isForward()) {
					index = leadIndex + 1;
				} else {
					index = leadIndex;
				}
			}
			if (index >= 1 && index < size) {
				SignalFactory2 registry = layout.getLayout();
				ImmutableList<Vehicle> members = consist.getItems();
				boolean leadFirst = false;
				ImmutableList<Vehicle> front = members.subList(0, index);
				ImmutableList<Vehicle> rear = members.subList(index, size);
				if (leadIndex < index) {
					leadFirst = true;
				}
				Train2 kept;
				Train2 split;
				if (leadFirst) {
					kept = Train2.of(front, lead);
					split = Train2.of(rear, null);
				} else {
					kept = Train2.of(rear, lead);
					split = Train2.of(front, null);
				}
				RollingStock leading;
				RollingStock trailing;
				// When the kept part holds the lead, a new train is made for it and the original
				// keeps the rest; otherwise a new trailing train copies the original's settings.
				if (lead != null && kept.hasLead()) {
					TrainBlockContext info = ((LocomotiveRef) kept.getItems().getLast()).getLocomotive();
					leading = createTrainFromSection(registry, info);
					leading.setCabin(info.getReservation());
					leading.setLink(direction);
					if (lead.getLocation().isBackward()) {
						leading.setRoute(kept.reversed());
						setTrainDirection(leading, direction.reverse());
					} else {
						leading.setRoute(kept);
					}
					train.setRoute(split);
					trailing = train;
				} else {
					trailing = createTrainFromSection(registry,
							split.getFirstVehicle() instanceof AbstractDirectedItem
									? ((AbstractDirectedItem<?>) split.getFirstVehicle()).getTarget() : train);
					trailing.setLink(direction);
					trailing.setDriver(train.getDriver());
					trailing.setCabin(train.getLimits());
					trailing.setOptions(train.getItems());
					trailing.setMotion(train.getMotion());
					trailing.setSchedule(train.getSchedule());
					train.setRoute(kept);
					trailing.setRoute(split);
					leading = train;
				}
				boolean forward = !leadFirst ^ (direction.isBackward() ^ side.isPrev());
				TrackRoute routes = ti.getItems();
				TrainAssignment first;
				TrainAssignment second;
				// The part nearer the block's end gets the track routes; the other is offset by
				// the first train's length.
				if (side.isPrev() ^ forward) {
					first = TrainAssignment.ofControlSpeedItems(leading, side, distance - trailing.getLength(), routes);
					second = TrainAssignment.ofControlSpeed(trailing, side, distance);
				} else {
					float offset = distance - leading.getLength();
					first = TrainAssignment.ofControlSpeed(leading, side, distance);
					second = TrainAssignment.ofControlSpeedItems(trailing, side, offset, routes);
				}
				updateSequence(new TrackItemListener() {
					@Override
					public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
						// Rebuilds the sequence with one extra slot: trains before the split keep
						// their index, later ones move up by one, and the two parts go in order of
						// travel. The active position is the front part's.
						int position = seq.indexOfTrain(train);
						if (position < 0) {
							return seq;
						}
						if (!seq.trainAt(position).isControlled()) {
							return seq;
						}
						int count = seq.size();
						TrainAssignment[] assignments = new TrainAssignment[count + 1];
						if (count > 1) {
							for (int i = 0; i < position; i++) {
								assignments[i] = seq.trainAt(i);
							}
							int shifted;
							for (int i = position + 1; i < count; i = shifted) {
								shifted = i + 1;
								assignments[shifted] = seq.trainAt(i);
							}
						}
						if (forward) {
							assignments[position] = first;
							assignments[position + 1] = second;
						} else {
							int next = position + 1;
							assignments[position] = second;
							assignments[next] = first;
							position = next;
						}
						return TrainSequence.ofList(position, ImmutableList.copyOfArray(assignments));
					}
				});
			}
		}
	}

	/**
	 * Uses the route aspect on the train's side without the signal delay.
	 */
	protected void applyTrainAction(TrainAssignment assignment, BrakeState t) {
		applyTrainSpeed(assignment, RouteUtils2.getRoutes(this, assignment.getDirection()), t, false);
	}

	/**
	 * Corrects the estimated position of the train by the difference between the
	 * given position and the assigned position.
	 *
	 * @param dist
	 *                    the detected position
	 * @param ti
	 *                    the train assignment
	 */
	protected final void correctPosition(double dist, TrainAssignment ti) {
		RollingStock train = ti.getTrain();
		SpeedController scheduler = LocoUtils.getDecoderState(train);
		if (scheduler != null) {
			// The difference between the detected and assigned positions is passed to the decoder
			// state's setSpeed.
			double delta = dist - ti.getDistance();
			scheduler.setSpeed(delta);
			Logger logger = LOGGER;
			if (logger.isLoggable(Level.FINE))
				logger.fine(String.format("Position of train '%s' corrected with %.3f m", train.getName(), delta));
		}
	}

	@Override
	public boolean setEnabled(boolean v2) {
		// Feedbacks are switched only when the enabled state actually changed.
		boolean v1 = super.setEnabled(v2);
		if (v1)
			setFeedbacksEnabled(feedbackMonitor, v2);
		return v1;
	}

	@Override
	public void refresh() {
		// Train states are dropped and any active sequence turned into ZOMBIE before the crossing
		// claim is withdrawn and listeners detached, all before super.refresh.
		trainStates.clearInfos();
		stopTrainIfSettled();
		clearCrossing();
		unregisterAll();
		super.refresh();
	}

	/**
	 * Matches detected vehicles with trains. With no active sequence the train is found or created
	 * and its route blocks updated, or cleared without a side. With an active sequence an unknown
	 * train is marked UNEXPECTED_BLOCK; a moving train is extended to its estimated position. A
	 * stationary train facing the other way with no blocks has its lock state rebuilt.
	 */
	final void onFeedbackChanged(Signal3 fb) {
		LayoutEditor layout = getLayoutEditor();
		if (layout == null)
			return;
		for (final DirectionalKey match : findVehicleSides(fb.getDetector())) {
			TrainBlockContext info = match.getTile();
			TrackSide side = match.getSide();
			final TrainSequence sequence = getSequence();
			if (!sequence.hasActive()) {
				RollingStock train = LocoUtils.findOrCreateLoc(info, layout.getLayout());
				if (side.isSet()) {
					layout.getProvider().updateRouteBlocks(this, train, side);
				} else {
					layout.getProvider().clearRoute(this, train);
				}
			} else {
				RollingStock t = info.getTrain();
				final TrainAssignment w = t != null ? sequence.findTrain(t) : null;
				if (w == null) {
					if (t != null) {
						t.setStopReason(StopReason.UNEXPECTED_BLOCK);
					}
				} else if (w.isMoving()) {
					if (!side.isSet())
						side = w.getDirection();
					final TrackSide u = side;
					float offset = calcFeedbackOffset(fb, u);
					boolean unknown = Float.isNaN(offset);
					float wheelOffset = 0;
					if (unknown)
						offset = 0;
					float sensorOffset = LocoUtils.getFunctionValue(t, fb);
					if (!Float.isNaN(sensorOffset))
						wheelOffset = sensorOffset;
					final double v = LocoUtils.getEstimatedPosition(t, offset, wheelOffset);
					final Locomotive4 y = t.getConsist().getHead();
					// z is the feedback offset plus the wheel offset; it is the position used for
					// the release and for the length checks.
					final float z = offset + wheelOffset;
					updateSequence(new TrackItemListener() {
						@Override
						public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
							return seq.extend(t, u, v, fb);
						}

						@Override
						public void onEvent(Locomotive4 section) {
							// After the extension the train's track routes are activated and the
							// previous head block's state for it is cleared before length checks
							// are scheduled.
							RollingStock train1 = w.getTrain();
							w.getItems().activate();
							Locomotive4 previous = y;
							if (previous != null) {
								RouteUtils2.clearState(previous, train1);
							}
							if (LocoUtils.isFlagSet(train1)) {
								BlockSideInfo prop = InterlockingBlock.this.getSideInfo(w.getDirection());
								if (prop.isAngleDefined()
										&& (!prop.isSingleFeedback() || InterlockingBlock.this.getSequence().hasTrains())) {
									float length = train1.getLength();
									if (length > 0) {
										float blockLength = InterlockingBlock.this.getLength();
										float limit = blockLength == 0 ? Float.NaN : blockLength;
										InterlockingBlock.this.scheduleLengthChecks(w, length, z, limit);
									}
								}
							}
						}
					});
					tryStopTrain(w, z);
					BlockSideInfo prop = RouteUtils2.getPropertiesAt(this, w.getDirection());
					if (prop.isAngleDefined()) {
						onTrainEntry(w);
					} else {
						applyStopDistances(w, fb, prop);
					}
				} else if (side.isSet() && w.getDirection() != side && t.getConsist().isNoBlocks()) {
					final TrackSide u = side;
					updateSequence(new TrackItemListener() {
						@Override
						public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
							final TrainAssignment current = seq.findTrain(t);
							if (current != null && current.getDirection() != u) {
								return seq.withLockState(t, current.getState(), section.getLength());
							}
							return seq;
						}
					});
				}
			}
		}
	}

	/**
	 * The feedback is removed from the block, both sides and every train assignment.
	 */
	void removeFeedback(final Signal3 fb) {
		setFeedbacks(getFeedbacks().without(fb));
		setPrevSideInfo(getLinks().withoutFeedback(fb));
		setNextSideInfo(getSignalState().withoutFeedback(fb));
		updateSequence(new TrackItemListener() {
			@Override
			public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
				return seq.withoutFeedback(fb);
			}
		});
	}

	/**
	 * Handles a feedback becoming occupied or free. When occupied and no train is in place, the
	 * entering train is found and set as active; for a known train, a later feedback corrects its
	 * position. Known positions then schedule length checks and try a release, and sides without a
	 * wait position set brake states by feedback. When freed, a single-feedback side can release
	 * the block and a tail block asks the control block to retry.
	 */
	final void onFeedbackOccupied(final Signal3 fb, boolean occupied) {
		TrainSequence sequence = getSequence();
		if (occupied) {
			boolean located = !sequence.hasActive() || sequence.isActiveRunning();
			final boolean find = located;
			final TrainAssignment ti;
			if (find) {
				RollingStock found = findTrainNear(fb, sequence);
				sequence = getSequence();
				ti = sequence.findTrain(found);
			} else {
				// With trains already shared in the block no single active train is known, so no
				// assignment is used.
				ti = sequence.hasTrains() ? null : sequence.getActiveTrain();
			}
			if (ti == null || !ti.isControlled())
				return;
			RollingStock train = ti.getTrain();
			final Direction direction = train.getDirection();
			FeedbackSet2 feedbacks = getFeedbacks();
			int idx = feedbacks.indexOfLine(fb);
			TrackSide side1 = ti.getDirection();
			BlockSideInfo prop = RouteUtils2.getPropertiesAt(this, side1);
			float posValue = calcOffset(feedbacks.getAt(idx), side1);
			FeedbackOffsets lengths = train.getBlock();
			FeedbackOffset ld = lengths.resolve(fb.getStatus());
			float limit = Float.NaN;
			float wheelProcess = ld != null ? ld.select(direction) : Float.NaN;
			boolean waitDefined = prop.isAngleDefined();
			if (find) {
				final Logger logger = LOGGER;
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(String.format("Train '%s' entered at %.1f cm", train.getName(), ti.getSpeed()));
				}
				if (Float.isNaN(posValue))
					posValue = 0;
				ti.getItems().activate();
				if (waitDefined) {
					onTrainEntry(ti);
				}
			} else if (!Float.isNaN(posValue)
					&& !Float.isNaN(wheelProcess)
					&& !sequence.hasTrains()) {
				Signal3 lastFeedback = ti.getFeedback();
				// A feedback further along than the last one corrects the estimated position, and
				// the train's decoder state is shifted to match.
				if (lastFeedback != null
						&& lastFeedback != fb) {
					float altValue = calcOffset(feedbacks.getByLine(lastFeedback), side1);
					if (!Float.isNaN(altValue)
							&& posValue > altValue) {
						double newPos = LocoUtils.getEstimatedPosition(train, posValue, wheelProcess);
						if (!Double.isNaN(newPos)) {
							updateSequence(new TrackItemListener() {
								@Override
								public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
									return seq.step(train, newPos, fb);
								}

								@Override
								public void onEvent(Locomotive4 section) {
									InterlockingBlock.this.correctPosition(newPos, ti);
								}
							});
						}
						located = true;
					}
				}
			}
			if (located) {
				if (!Float.isNaN(wheelProcess))
					posValue += wheelProcess;
				if (waitDefined && LocoUtils.isFlagSet(train)) {
					float length = train.getLength();
					if (length > 0) {
						float blockLength = getLength();
						// A lone train's checks stop at the next feedback in travel direction, or
						// the block end; with several trains they run to the block length.
						if (!sequence.hasTrains()) {
							if (!prop.isSingleFeedback()) {
								if (blockLength != 0) {
									limit = blockLength;
								}
								if (side1.isNext()) {
									int len = feedbacks.size();
									while (true) {
										idx++;
										if (idx >= len)
											break;
										TrackPosition feedback = feedbacks.getAt(idx);
										float start = feedback.getPosition();
										if (!Float.isNaN(start)) {
											FeedbackOffset fo = lengths.resolve(feedback.getElement().getStatus());
											if (fo != null) {
												limit = start + fo.select(direction);
												break;
											}
										}
									}
								} else if (blockLength > 0) {
									while (true) {
										idx--;
										if (idx < 0)
											break;
										TrackPosition feedback = feedbacks.getAt(idx);
										float end = feedback.getEnd();
										if (!Float.isNaN(end)) {
											FeedbackOffset fo = lengths.resolve(feedback.getElement().getStatus());
											if (fo != null) {
												limit = blockLength - end + fo.select(direction);
												break;
											}
										}
									}
								}
								blockLength = limit;
								scheduleLengthChecks(ti, length, posValue, blockLength);
							}
						} else {
							scheduleLengthChecks(ti, length, posValue, blockLength);
						}
					}
				}
				tryStopTrain(ti, posValue);
			}
			if (!waitDefined) {
				applyStopDistances(ti, fb, prop);
			}
		} else {
			final TrainAssignment ti = sequence.getActiveTrain();
			if (ti != null
					&& ti.isMoving()
					&& !sequence.hasTrains()) {
				BlockSideInfo prop = getSideInfo(ti.getDirection());
				// A side with one feedback and no wait position releases as soon as that feedback
				// is freed, if it belongs to the train.
				if (!prop.isAngleDefined()
						&& prop.isSingleFeedback()
						&& prop.getFirstFeedback() == fb) {
					RollingStock train = ti.getTrain();
					if (train.getRoute().containsAddress(fb.getStatus())) {
						BlockReservation route = train.getConsist();
						int idx = route.getRelease().indexOf(this);
						if (idx >= 0)
							releaseBlock(ti, route, ItemPosition.of(idx));
					}
				}
				if (ti.getState().isReleasing()) {
					final RollingStock t = ti.getTrain();
					BlockReservation route = t.getConsist();
					// When this is the train's tail (the far end of the release list) and feedback is
					// still active, the control block is asked to try stopping at position.
					if (route.getHead() == this
							&& getFeedbacks().hasLocked()) {
						((InterlockingBlock) route.getControl()).onFeedbackRemoved(t);
					}
				}
			} else if (sequence.isInactive()
					&& getFeedbacks().hasLocked()) {
				updateSequence(new TrackItemListener() {
					@Override
					public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
						return seq.isInactive() ? TrainSequence.ZOMBIE : seq;
					}
				});
			}
		}
	}

	final void resetSignalNotification(TrackSide side) {
		fireSignalChanged(side, null);
	}

	@Override
	public void onChildChanged(TrackNode track) {
		updateSideForRoute(track);
	}

	/**
	 * Train at the block's side that is a candidate to enter here: a controlled one, or a moving
	 * one when includeControlled is set, and only with a pending stop. It must face that side, be
	 * undirected, or, for BOTH, have this block as its neighbour.
	 */
	final RollingStock findTrainOnSide(Locomotive4 block, TrackSide side, boolean includeControlled) {
		TrainAssignment ti = block.getSequence().getAdjacent(side);
		if (ti != null && (ti.isControlled() || includeControlled && ti.isMoving())) {
			RollingStock train = ti.getTrain();
			if (LocoUtils.hasPendingStop(train)) {
				TrackSide trainSide = ti.getDirection();
				if (!trainSide.isDirectional() || trainSide == side
						|| side.isBoth() && RouteUtils2.getAdjacent(block, trainSide) == this) {
					return train;
				}
			}
		}
		return null;
	}

	@Override
	protected void onSideInfoChanged(TrainSequence oldSequence, TrainSequence newSequence) {
		int newSize = newSequence.size();
		int oldSize = oldSequence.size();
		int i = 0;
		if (newSize == 0) {
			trainWatcher.clear();
			trainStates.clearInfos();
			requestConnection(EmptyAwareSet.EMPTY);
			updateCrossing(newSequence);
			if (newSequence.isFree()) {
				TrainAssignment first = oldSequence.getActiveTrain();
				if (first != null && first.getState().isReleasing()) {
					updateSignalsFor(first.getDirection());
				}
			}
			for (; i < oldSize; i++) {
				TrainAssignment ti = oldSequence.trainAt(i);
				RollingStock train = ti.getTrain();
				train.setConsist(train.getConsist().remove(this));
				releaseTrackRoutes(ti.getItems());
			}
			return;
		}
		TrackRoute routes = TrackRoute.EMPTY;
		if (oldSequence.hasSameTrains(newSequence)) {
			for (; i < newSize; i++) {
				TrainAssignment before = oldSequence.trainAt(i);
				TrainAssignment after = newSequence.trainAt(i);
				TrackRoute items = after.getItems();
				updateTrainRoute(after);
				unbindRoutes(before, items);
				routes = routes.concat(items);
			}
			routeWatcher.update(routes, null);
			return;
		}
		// With at most one train before and after, the watcher is swapped directly and the old
		// train's state is dropped.
		if (oldSize <= 1 && newSize <= 1) {
			RollingStock train = oldSequence.getActiveId();
			if (train != null) {
				removeTrain(train);
			}
			trainWatcher.replace(train, newSequence.getActiveId());
		} else {
			trainWatcher.updateFromSets(oldSequence, newSequence, trainListener);
		}
		updateCrossing(newSequence);
		TrackRoute released = routes;
		for (int j = 0; j < oldSize; j++) {
			TrainAssignment ti = oldSequence.trainAt(j);
			RollingStock train = ti.getTrain();
			if (newSequence.indexOfTrain(train) < 0) {
				train.setConsist(train.getConsist().remove(this));
			}
			released = released.concat(ti.getItems());
		}
		for (; i < newSize; i++) {
			TrainAssignment ti = newSequence.trainAt(i);
			updateTrainRoute(ti);
			routes = routes.concat(ti.getItems());
		}
		routeWatcher.update(routes, null);
		releaseTrackRoutes(released.minus(routes));
	}

	/**
	 * Drops references to a removed relay, crossing or signal so no stale element stays in the
	 * block's settings.
	 */
	void onElementRemoved(Block item) {
		switch (item.getType()) {
		case RELAY:
			if (item == getRelay()) {
				setRelay(null);
			}
			break;
		case CROSSING: {
			CrossingLocation location = getCrossing();
			if (location != null && location.getTrack() == item) {
				setCrossing(null);
			}
			break;
		}
		case SIGNAL: {
			Junction signal = (Junction) item;
			setPrevSideInfo(getLinks().withoutSignal(signal));
			setNextSideInfo(getSignalState().withoutSignal(signal));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A signal on the next side recomputes that side at once; with AUTO_SIGNALS the matching side
	 * is recomputed again, so the previous side is recomputed only with that flag. Listeners hear
	 * of the change in both cases.
	 */
	public void onSignalChanged(Block item) {
		if (item instanceof Junction) {
			Junction signal = (Junction) item;
			TrackSide side = TrackSide.NONE;
			BlockSideInfo prop = getSignalState();
			if (prop.isValid() && isSignalOnSide(prop, signal)) {
				side = TrackSide.NEXT;
				updateSignalOnSide(prop, side);
			} else {
				prop = getLinks();
				if (prop.isValid() && isSignalOnSide(prop, signal)) {
					side = TrackSide.PREV;
				}
			}
			if (side.isSet()) {
				if (hasFlag(BlockFlag.AUTO_SIGNALS)) {
					updateSignalOnSide(prop, side);
				}
				fireFeedbackChanged(side);
			}
		}
	}

	void onElementActivated(Block item) {
		switch (item.getType()) {
		case RELAY:
			onRelayActivated((SignalSource) item);
			break;
		case CROSSING:
			onCrossingUpdate((Junction2) item);
			break;
		case SIGNAL:
			onManualSignalChange((Junction) item);
			break;
		default:
			break;
		}
	}

	public void onElementDeactivated(Block item) {
		switch (item.getType()) {
		case RELAY:
			onRelayDeactivated((SignalSource) item);
			break;
		case CROSSING:
			onCrossingUpdate((Junction2) item);
			break;
		default:
			break;
		}
	}

	@Override
	public final void join(RollingStock first, RollingStock second) {
		RollingStock keep = first;
		TrainSequence sequence = getSequence();
		int size = sequence.size();
		if (size < 2)
			return;
		int index = sequence.indexOfTrain(first);
		if (index < 0)
			return;
		TrainAssignment ti = sequence.trainAt(index);
		if (ti.isControlled() && ti.isStopped()) {
			TrackSide side = ti.getDirection();
			int otherIndex;
			if (second == null) {
				if (size == 2) {
					otherIndex = size - 1 - index;
				} else if (side.isPrev()) {
					if (index == 0) {
						otherIndex = 1;
					} else {
						otherIndex = index - 1;
					}
				} else {
					otherIndex = index + 1;
					if (otherIndex >= size) {
						otherIndex = index - 1;
					}
				}
			} else {
				otherIndex = sequence.indexOfTrain(second);
			}
			if (otherIndex < 0)
				return;
			TrainAssignment other = sequence.trainAt(otherIndex);
			RollingStock removed = other.getTrain();
			TrackSide otherSide = other.getDirection();
			Direction direction = first.getDirection();
			Direction otherDirection = removed.getDirection();
			Train2 consist = first.getRoute();
			Train2 otherConsist = removed.getRoute();
			LocomotiveRef lead = consist.getLead();
			ListDeque<Vehicle> members = ListDeque.withCapacity(consist.size() + otherConsist.size());
			boolean reversed = direction.isBackward() ^ side.isPrev();
			boolean otherReversed = otherDirection.isBackward();
			boolean otherFlipped = otherSide.isPrev() ^ otherReversed;
			boolean flip = reversed ^ otherFlipped;
			boolean otherAfter = index > otherIndex ^ otherFlipped;
			float distance = ti.getSpeed();
			if (!otherAfter) {
				otherConsist.addTo(members);
			}
			if (flip) {
				consist.addReversedTo(members);
				setTrainDirection(first, direction.reverse());
			} else {
				consist.addTo(members);
			}
			if (otherAfter) {
				otherConsist.addTo(members);
			}
			// The merged position adds the removed train's length when it lies in front.
			float position = index < otherIndex ^ side.isPrev() ? distance + removed.getLength() : distance;
			if (consist.hasLead() && !removed.getName().startsWith(first.getName())) {
				RollingStock swap = removed;
				removed = keep;
				keep = swap;
			}
			keep.setRoute(Train2.of(ImmutableList.copyOf(members), lead));
			removed.setRoute(Train2.EMPTY);
			removed.setLocked(false);
			TrainAssignment joined = TrainAssignment.ofControlSpeedItems(keep, side, position,
					ti.getItems().concat(other.getItems()));
			RollingStock dropped = removed;
			updateSequence(new TrackItemListener() {
				@Override
				public TrainSequence apply(Locomotive4 section, TrainSequence seq) {
					return seq.removeTrain(dropped).setBlockTrain(joined);
				}
			});
		}
	}

	/**
	 * Drops the train's TrainState and its schedule entry.
	 */
	final void removeTrain(RollingStock train) {
		trainStates.removeInfo(train);
		updateConnection(new Combiner<Locomotive4, EmptyAwareSet>() {
			@Override
			public EmptyAwareSet apply(Locomotive4 block, EmptyAwareSet schedule) {
				return schedule.without(train);
			}
		});
	}

	@Override
	public boolean updateSignal(SignalAspect aspect, TrackSide side) {
		SignalAspect previous = swapSignal(aspect, side);
		boolean changed = !previous.matchesBits(aspect);
		if (changed) {
			BlockSideInfo prop = RouteUtils2.getPropertiesAt(this, side);
			if (running) {
				applySignalState(prop, aspect, side);
			}
			TrainAssignment ti = getSequence().getAdjacent(side);
			if (ti != null && ti.isControlled() && ti.getDirection() == side) {
				RollingStock train = ti.getTrain();
				if (getScheduledEntry(train) == null) {
					applyTrainSpeed(ti, aspect, getTrainState(train).getDefaultState(), true);
				}
			}
			fireSignalChanged(side, previous);
		}
		return changed;
	}

	/**
	 * Schedules release checks as the rear clears this block and then each release block behind
	 * it. Reach is the train length plus this block's length from RouteUtils2: train 60, length
	 * 200 and position 40 give a first check after 220, if the limit is NaN or at least 260. Each
	 * release block's end moves the next check; a zero-length block or reach stops the loop before
	 * the last release block.
	 */
	protected final void scheduleLengthChecks(TrainAssignment ti, float trainLength, float position, float limit) {
		float reach = trainLength + RouteUtils2.getLength(this);
		if (reach <= position)
			return;
		RollingStock train = ti.getTrain();
		if (Float.isNaN(limit) || reach <= limit) {
			scheduleCheck("LENTGH", train, reach - position);
		}
		ImmutableList<Locomotive4> blocks = train.getConsist().getRelease();
		int last = blocks.size() - 1;
		if (last <= 0)
			return;
		int i = 0;
		float start = ti.getItems().getLength() + position;
		while (true) {
			int next = i + 1;
			Locomotive4 block = blocks.get(i);
			float length = block.getLength();
			if (length == 0)
				return;
			float end = start + length;
			float remaining = reach - end;
			if (remaining <= 0)
				return;
			if (Float.isNaN(limit) || remaining <= limit - position) {
				scheduleCheck("LENTGH" + next, train, remaining);
			}
			if (next == last)
				return;
			start = end + RouteUtils2.getLimitsOf(block, train).getLength();
			i = next;
		}
	}

	@Override
	public void removeTrackRoutes(RollingStock train) {
		RouteUtils2.setState(this, train, TrackRoute.EMPTY);
	}

	/**
	 * Creates the state on first request.
	 */
	final TrainState getTrainState(RollingStock train) {
		return trainStates.getOrAddInfo(train);
	}

	void onBoosterClosed(Booster booster) {
		setBooster(null);
	}

	public final SignalAspect getNextSignal2() {
		return nextSignal2.get();
	}

	/**
	 * Stores the neighbour's aspect; true when the bits changed, and an enabled capability resets
	 * that side's signal notification.
	 */
	public final boolean updateNeighbourAspect(SignalAspect aspect, TrackSide side) {
		AtomicReference<SignalAspect> reference;
		switch (side) {
		case PREV:
			reference = prevSignal2;
			break;
		case NEXT:
			reference = nextSignal2;
			break;
		default:
			reference = null;
			break;
		}
		if (reference != null && !reference.getAndSet(aspect).matchesBits(aspect)) {
			if (getCapability().isEnabled()) {
				resetSignalNotification(side);
			}
			return true;
		}
		return false;
	}

	public final SignalAspect getPrevSignal2() {
		return prevSignal2.get();
	}
}
