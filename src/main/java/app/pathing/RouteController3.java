/*
 * Drives one train along a route with two timed state machines: a route phase machine that looks
 * ahead and reserves blocks, and a train state machine that starts, watches arrivals, stops and
 * waits. startRoute cancels any running route and schedules doStartRoute, which checks the train
 * and its block, creates a PathRequest, fills routePath with the start blocks, registers the train
 * listener and sets phase START. Train and block listener callbacks and machine expiries then
 * drive the run through findNextBlock, onStartTrain, onArrivedInNextBlock and onStoppedForWait.
 * routePath is the shared stack: peek is the block the train is in, second the next block, last
 * the furthest block looked ahead. cancelRoute undoes everything: pending callbacks, machines,
 * listeners, waiters and path, then halts or emergency-stops the train and releases its blocks.
 */
package app.pathing;

import app.event.listener.BaseEventHandler;
import app.event.listener.BaseMessageHandler;
import app.event.listener.BlockObserver;
import app.event.listener.ObjectSet;
import app.event.listener.TrainObserver;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.layout.model2.ActionItemList;
import app.layout.model2.Direction;
import app.layout.model2.InfoKind;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive4;
import app.layout.model2.PropertyKey4;
import app.layout.model2.RouteDirectionChange;
import app.layout.model2.RollingStock;
import app.layout.model2.Sensing;
import app.layout.model2.StopReason;
import app.layout.model2.ToggleSubject;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainSequence;
import app.layout.model2.TrainSource;
import app.layout.model2.Train;
import app.layout.model2.VehicleControl;
import app.layout.model2.LayoutEditor;
import app.layout.model2.RouteType;
import app.layout.model2.BlockReservation;
import app.layout.model2.ScheduledEntry;
import app.layout.model2.CancelCallback;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.TrackConnection;
import app.layout.model2.RouteUtils2;
import app.layout.model2.Combiner;
import app.layout.model2.TaskScheduler;
import app.signal.ActionDispatcher;
import app.signal.RunState;
import app.signal.LocoUtils;
import app.signal.SpeedScale;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The train is the task data; getTrain simply returns getData().
 */
public final class RouteController3 extends RouteTask<RollingStock,Locomotive> {

	private static final Logger logger = Logger.getLogger(RouteController3.class.getName());

	/**
	 * Route node stack: peek is the block holding the train, second the next block to enter, and
	 * last the furthest node found so far.
	 */
	private final RouteStack                        routePath     = new RouteStack();
	/**
	 * Scheduled start callback; setPendingStart resolves the previous one whenever a new value
	 * replaces it.
	 */
	private final AtomicReference<CancelCallback>    pendingStart = new AtomicReference<>();
	/**
	 * Control type that enableAutomatic applies to the train at departure; written by doStartRoute
	 * and setControl.
	 */
	private volatile VehicleControl                 control;
	private volatile RouteType                      routeMode    = RouteType.DEFAULT;
	/**
	 * Upper reservation limit: updatePhase idles once this many blocks are reserved. doStartRoute
	 * overwrites this default.
	 */
	private volatile int                            maxBlocks    = 2;
	/**
	 * Blocks that must be reserved before starting from a block that needs an extra reservation;
	 * doStartRoute caps it at maxBlocks.
	 */
	private volatile int                            minBlocks    = 1;
	/**
	 * Checked with allows(train) in onStoppedForWait before a stop may be rescheduled.
	 */
	private volatile RouteDirectionChange           dependency   = RouteDirectionChange.DEPENDENT;
	/**
	 * Passed to reservePath and to pathWaiter; set from the PathRequest's isAccessoryAlways.
	 */
	private volatile boolean                        shuntAllowed  = false;

	/**
	 * Runs action item lists; its toggle callback goes to onTrainEvent, and cancelRoute cancels
	 * it.
	 */
	private final ActionDispatcher          monitor;
	/**
	 * Collects blocking elements reported by reservePath so findNextBlock can wait on them.
	 */
	private final WaitingBlocks           reservations;
	/**
	 * Started by waitForFreePath; it calls back resetAndUpdate.
	 */
	private final Scheduler                  pathWaiter;
	private final ExpiringState<RoutePhase> phaseMachine;
	private final ExpiringState<TrainState>  trainMachine;
	private final TrainObserver            trainListener;
	private final BlockObserver            blockListener;
	/**
	 * Non-null exactly while a route is active; only swapRoute replaces it, and it cancels the old
	 * request.
	 */
	private final AtomicReference<PathRequest> activeRoute = new AtomicReference<>();
	/**
	 * Delayed action scheduled by rescheduleStop; it only calls train.reset().
	 */
	private final Runnable                     trainAction;
	/**
	 * Scheduled stop callback; replacing it resolves the old one with false.
	 */
	private final AtomicReference<CancelCallback> pendingStop = new AtomicReference<>();
	/**
	 * Registered as a station option. canProceed refuses to continue while the station has it;
	 * isValid holds only during WAIT_ON_STATION.
	 */
	private final TrainSource                       waitForStation;

	public RouteController3(TaskScheduler ts, LayoutEditor e, RollingStock train, ObjectSet<RollingStock> list) {
		super(ts, e, train, list);
		// Any toggle from dispatched actions re-checks the start gate or, while WAITING_AUTOMATIC,
		// hands control to the train.
		this.monitor         = new ActionDispatcher((m,b) -> this.onTrainEvent(m,b), train);
		this.reservations    = new WaitingBlocks();
		this.pathWaiter      = new Scheduler(getState(), () -> this.resetAndUpdate());
		// Phase expiry dispatch: only START, FIND_NEXT_BLOCK and WAITING_RESERVATIONS do work; the
		// other phases expire silently.
		this.phaseMachine    = new ExpiringState<RoutePhase>(ts, RoutePhase.IDLE) {
			@Override
			protected void onExpire(RoutePhase state) {
				switch(state) {
				case START:
					startIfReady();
					break;
				case FIND_NEXT_BLOCK:
					findNextBlock();
					break;
				case WAITING_RESERVATIONS:
					retryReservations();
					break;
				default:
					break;
				}
			}
		};
		// Train state expiry dispatch: each timed state maps to its handler, so
		// scheduleTrainAction reruns whichever step matches the current state.
		this.trainMachine    = new ExpiringState<TrainState>(ts, TrainState.IDLE) {
			@Override
			protected void onExpire(TrainState state) {
				switch(state) {
				case START_TRAIN:
					onStartTrain();
					break;
				case WAITING_AUTOMATIC:
					enableAutomatic();
					break;
				case ARRIVED_IN_NEXT_BLOCK:
					onArrivedInNextBlock();
					break;
				case STOPPED_FOR_WAIT:
					onStoppedForWait();
					break;
				case WAIT_IN_BLOCK:
					onWaitInBlock();
					break;
				case WAIT_ON_STATION:
					onStationWaitDone();
					break;
				case FINISH:
					endRoute();
					break;
				default:
					break;
				}
			}
		};
		this.trainListener   = new BaseMessageHandler() {
			@Override
			public void  travelStateChanged(RollingStock t, BlockReservation r) {
				onTrainBlockChanged(r);
			}
			@Override
			public void  directionChanged(RollingStock id, Direction old) {
				onDirectionChange();
			}
			@Override
			public void  released(RollingStock t) {
				endRoute();
			}
			@Override
			public void  infoChanged(RollingStock tid, InfoKind t) {
				if (t==InfoKind.CONTROL_TYPE) 
					onControlChanged();
			}
			@Override
			public void  propertyChanged(RollingStock t, PropertyKey4 prop, Object val) {
				// A change to the train's routes ends the route gracefully through finishRoute
				// instead of cancelling it.
				if (prop==PropertyKey4.ROUTES) {
					RouteController3.this.reportInfo("route.stop.route.changed");
					finishRoute(); 
				}
			}
			@Override
			public void  stopReasonChanged(RollingStock train, StopReason reason) {
				// Only reasons flagged as problems fail the route; other stop reasons are ignored.
				if (reason.isProblem()) 
					failRoute(reason);
			}
			@Override
			public void  haltRequested(RollingStock train) {
				onStopCheck();
			}
		};
		this.blockListener   = new BaseEventHandler() {
			@Override
			public void  onSideInfoChanged(Locomotive4 b, TrainSequence train) {
				// Stops listening once another train becomes the block's active one.
				if (b.getSequence().getActiveId() != getTrain())
					removeBlockListener(b);
			}
			@Override
			public void  onConnectionChanged(Locomotive4 b, EmptyAwareSet time) {
				// The delay entry for this train is gone from the block. If the train is waiting
				// there, the pending stop is dropped and the train action fires in 10 ms, which
				// runs onWaitInBlock.
				if (findBlockDelay(b) == null) {
					removeBlockListener(b);
					if (getTrainState() == TrainState.WAIT_IN_BLOCK) {
						setPendingStop(null);
						scheduleTrainAction(10);
					}
				}
			}
		};
		this.trainAction    = () -> train.reset();
		this.waitForStation = new TrainSource() {
			@Override
			public RollingStock getTrain() {
				return train;
			}
			@Override
			public void  reset() {
				waitAtStation();
			}
			@Override
			public String  toString() {
				return "Wait for "+train.getName();
			}
			// Besides answering, it schedules the train action in 100 ms, so a station query
			// during the station wait leads to onStationWaitDone.
			@Override
			public boolean  isValid() {
				if (getTrainState() != TrainState.WAIT_ON_STATION)
					return false;
				scheduleTrainAction(100);
				return true;
			}
		};
	}

	/**
	 * Runs on a halt request that is not a stop-for-wait. It resolves the direction needed to
	 * reach the next block and compares it with the direction recorded for the train in its
	 * current block. If they differ and the new one is directional, the train machine returns to
	 * IDLE and updatePhase re-plans.
	 */
	private void checkBlockAhead() {
		var train = this.getTrain();
		var current = train.getConsist().getControl();
		if (current != null) {
			var path = this.routePath.second();
			if (path != null) {
				var old = current.getSequence().findTrain(train);
				if (old != null) {
					var prevDir    = old.getDirection();
					var resolveDir = RouteUtils2.resolveDirection(current,path.getSensorState(), path.getSensor());
					if (resolveDir != prevDir && resolveDir.isDirectional()) {
						this.trainMachine.setValue(TrainState.IDLE); // trigger re-check in waiting
						this.updatePhase(); // trigger next update to check for reroute
					}
				}
			}
		}
	}

	/**
	 * Builds a wait entry only for moving blocks whose rule has positive waiting seconds; the
	 * duration is at least one second. Example: 0.4 s rounds to 400 ms and is raised to 1000; 2.5
	 * s gives 2500 ms.
	 */
	private ScheduledEntry buildDelay(RouteBlock p) {
		if (p.isMoving()) {
			var sec = p.getRule().getWaiting();
			if (sec > 0) {
				final long millis = Math.max(Math.round(sec * 1000f),1000);
				var dir = p.getRule().getMode();
				return ScheduledEntry.of(millis, this.getTrain(), 0, dir);
			}
		}
		return null;
	}

	private void fireEvent(ActionItemList set) {
		this.monitor.scheduleItems(getScheduler(),set.getItems());
	}

	private PathRequest getActiveRoute() {
		return this.activeRoute.get();
	}

	/**
	 * Tells whether a connection's block is already covered by this train. A route or shunt state
	 * matches only on the train's own side. A releasing state on the opposite side counts only
	 * with no pending stop and once the tail has left that block.
	 */
	private static boolean isReservable(RollingStock train, TrackConnection conn) {
		var occ     = conn.getSensorState();	
		var current = occ.getSequence().findTrain(train);
		if (current == null)
			return false;
		final TrackSide curDir  = current.getDirection();
		var last    = current.getState();
		if (last.isRouteOrShunt()) // => block is non/extendable => check train direction
			return conn.getSensor()==curDir;
		if (last.isReleasing() && conn.getSensor().isOpposite(curDir) && !LocoUtils.hasPendingStop(train)) { 
			// block might be reserved => check tail till passed current block
			var tail    = train.getConsist().getTail();
			var block   = RouteUtils2.getLinkAt(tail, RouteUtils2.getDirectionAt(tail, train));
			if (block != null && block.isValid()) 
				return block.findFirst((c)->(c.getElement() !=occ || c.getSide()!=curDir ? null : c)) ==null;
			return true;
		}
		return false;
	}

	private boolean isShuntAllowedFor(RouteBlock p) {
		return switch (this.routeMode) {
		case SHUNT -> true;
		case MIXED -> p.anyShunt();
		default    -> false;
		};
	}

	private void queueReservation(RouteBlock p) {
		this.reserveBlock(p);
	}

	private void runStart(Locomotive route, VehicleControl control) {
		this.doStartRoute(route, control);
	}

	private void waitForFreePath(Sensing start, ImmutableList<? extends Sensing> paths) {
		this.phaseMachine.setValue(RoutePhase.WAITING_PATH_NEXT_FREE);
		this.pathWaiter.start(getTrain(), start, paths, this.shuntAllowed);
	}

	/**
	 * Repeatedly strips the head of every group whose first segment the train already covers.
	 * Within one pass only the first group to advance reserves its head. Groups whose head is not
	 * covered are dropped whenever another group advanced in that pass. A group that runs empty
	 * ends with an empty result; a pass with no advance returns the groups unchanged.
	 */
	private ListDeque<ListDeque<RouteBlock>> pruneBlocked(ListDeque<ListDeque<RouteBlock>> groups) {
		var train = getTrain();
		while (true) { // repeat prune until on empty or no more changes
			var list = ListDeque.<ListDeque<RouteBlock>>empty();
			for(var it = groups.iterator(); it.hasNext();) {
				var  path = it.next();
				if (path.isEmpty()) {
					// An empty group means a target is already reached, so the caller receives an
					// empty list and only updates the phase.
					list.clear();
					return list;
				}
				var start = path.firstElement();
				if (isReservable(train, start.getSegment())) {
					if (list.isEmpty())
						this.reserveBlock(start);
					path.removeHead();
					if (path.isEmpty()) {
						list.clear();
						return list;
					}
					list.add(path);
				}
			} // for
			if (list.isEmpty())
				return groups;
			groups = list;
		} // while
	}

	// release all blocks based on consist (trip) information
	private void releaseTrainBlocks(boolean keepHead) {
		var train = this.getTrain();
		var consist = train.getConsist();
		var control = consist.getControl();
		if (control != null) {
			// Removes this train from the current block's connection set and makes the train the
			// source of that block's accessory.
			this.clearReservation(control);
			var entry = control.getAccessory();
			if (entry != null)
				entry.setSource(train);
		}
		for(var b:consist.getRelease())
			this.clearReservation(b);
		var blocks = consist.getReserved();
		// Releases reserved blocks from last to first; keepHead leaves index 0 held. Example:
		// three reserved with keepHead gives indices 2 and 1 released.
		for (int i = blocks.size()-1, loop=keepHead ? 1 : 0; i>=loop; --i) {
			var b = blocks.get(i);
			this.getState().releaseReservation(b, train);
		}
	}

	/**
	 * Order matters: delays are applied before reporting, the start gate is checked, and only then
	 * does the phase become WAITING_PATH_NEXT_FREE while the waiter runs.
	 */
	private void commitPath(Sensing start, ImmutableList<RouteBlock> paths) {
		paths.forEach(this::queueReservation);
		this.reportPath();
		this.checkStartTrain();
		this.waitForFreePath(start, paths);
	}

	private void onPathFound(RouteHost host) {
		this.commitPath(host.getPosition(), host.getPaths());
	}

	/**
	 * Reports the leaf blocks of the last node as "→ A | B". A null last node only notifies empty.
	 */
	private void reportPath() {
		var last = this.routePath.last();
		if (last == null) { // => null block as path
			this.notifyEmpty();
			return;
		}
		var  blocks = ListDeque.<Locomotive4>empty();
		// When last is also the top node, single makes the walk start at its children instead of
		// reporting the train's own block.
		this.collectBlocks(last, blocks, routePath.peek() == last);
		var mid  = new StringBuilder(blocks.size()*8 + 4).append("\u2192 "); // => [->]
		boolean first = true;
		for(var it=blocks.iterator();it.hasNext();) {
			var c = it.next();
			if (first)
				first = false;
			else
				mid.append(" | "); // => [|]
			mid.append(c.getName());
		}
		this.report(RouteInfo.ofMessage(mid.toString()));
	}

	/**
	 * Returns the replaced request after cancelling it; cancelRoute relies on a null return to
	 * skip teardown.
	 */
	private PathRequest swapRoute(PathRequest p) {
		var before = this.activeRoute.getAndSet(p);
		if (before != null) 
			before.cancel();
		return before;
	}

	/**
	 * Only STARTED and STOPPED fire commands (the train timer's on and off lists); any other state
	 * does nothing.
	 */
	private void notifyRouteState(RunState state) {
		var  funcs   = this.getTrain().getTimer();
		final ActionItemList actions;
		switch(state) {
		case STARTED:
			actions = funcs.getOnCommands();
			break;
		case STOPPED:
			actions = funcs.getOffCommands();
			break;
		default:
			return;
		}
		this.fireEvent(actions);
	}

	private void onTrainEvent(ToggleSubject e, boolean b) {
		if (this.getPhase() == RoutePhase.START)
			this.startIfReady();
		else if (this.getTrainState() == TrainState.WAITING_AUTOMATIC)
			this.enableAutomatic();
	}

	/**
	 * A node contributes its block when it holds the train or has no children; otherwise its
	 * children are walked. Blocks already listed are skipped.
	 */
	private void collectBlocks(RouteBlock pos, Collection<Locomotive4> segments, boolean single) {
		Collection<RouteBlock> kids = pos.getChildren();
		if (!single && (pos.containsPoint(this.getTrain()) || kids.isEmpty())) {
			var block = pos.getSensorState();
			if (!segments.contains(block))
				segments.add(block);
		} else for(var k:kids)
			this.collectBlocks(k, segments, false);
	}

	/**
	 * Acts only on a node that has a successor in routePath. It applies the rule's wait entry, or
	 * clears any blockage for this train when there is none.
	 */
	private void reserveBlock(RouteBlock pos) {
		var hasNext = routePath.nextRoute(pos) != null;
		if (hasNext) {
			var point = pos.getSensorState();
			var effect = this.buildDelay(pos);
			if (effect != null)
				RouteUtils2.applyCourse(point, effect);
			else
				RouteUtils2.clearBlockage(point, this.getTrain());
		}
	}

	/**
	 * The state is set before the departure actions fire, so a toggle they cause finds
	 * WAITING_AUTOMATIC in onTrainEvent and leads to enableAutomatic.
	 */
	private void beginAutomaticDrive() {
		var path = this.routePath.peek();
		if (path == null)
			return;
		var  evts = path.getRule().getPolicy().getDeparture();
		this.trainMachine.setValue(TrainState.WAITING_AUTOMATIC);
		this.fireEvent(evts);
	}

	/**
	 * Runs when no next node was found. A one-second start entry is added to the last block,
	 * unless the train is already in it.
	 */
	private void delayNextBlock() {
		var  train = this.getTrain();
		var block  = this.routePath.last();
		if (block != null && !block.containsPoint(train))  {
			final ScheduledEntry entry = ScheduledEntry.ofStart(1000, train);
			block.getSensorState().updateConnection(new Combiner<>() {
				@Override
				public EmptyAwareSet apply(Locomotive4 p, EmptyAwareSet set) {
					return set.withItem(entry);
				}
			});
		}
	}

	/**
	 * Schedules the train action after half the wait duration. Example: 3000 gives 1500 ms; 3
	 * gives 1, which is skipped.
	 */
	private void rescheduleStop(ScheduledEntry entry) {
		var delay = entry.getDuration() >> 1;
		if (delay >= 2) // should be at least 2 (or more)
			this.setPendingStop(schedule(this.trainAction, delay));
	}

	/**
	 * Does nothing to the phase while waiting for a free path. Otherwise: train already in the
	 * last block waits to continue; a leaf with no next node finishes; a full reservation without
	 * a needed stop idles; else the search runs again in 100 ms. routePath.last() must be non-null
	 * here.
	 */
	private void updatePhase() {
		if (this.getPhase() != RoutePhase.WAITING_PATH_NEXT_FREE) {
			var train = this.getTrain();
			var last  = this.routePath.last();
			if (last.containsPoint(train))
				this.phaseMachine.setValue(RoutePhase.WAITING_TRAIN_CONTINUE);
			else if (last.isLeaf() && !this.chooseNextBlock(false))
				this.phaseMachine.setValue(RoutePhase.FINISH);
			else if (train.getConsist().getReserved().size() >= this.maxBlocks && !last.needsStop())
				this.phaseMachine.setValue(RoutePhase.IDLE);
			else
				this.phaseMachine.setValueWithExpiry(RoutePhase.FIND_NEXT_BLOCK, 100);
		}
		// Runs in every case, so a phase change can let an idle train start.
		this.checkStartTrain();
	}

	/**
	 * False when the train has no control block or a station's extra link has it held. With no
	 * block or a finished station the route is also cancelled.
	 */
	private boolean canProceed() {
		var  occ = this.getTrain().getConsist().getControl();
		if (occ == null) {
			this.cancelRoute(false); // route abort
			return false;
		}
		var station = occ.getAccessory();
		if (station != null) {
			var linkId = station.getGroup().find(occ);
			if (linkId != null && linkId.isExtra()) {
				if (station.getState().isFinish()) { // non-traversable => abort
					this.cancelRoute(false); // route abort
					return false;
				}
				if (station.hasOption(this.waitForStation))
					return false; // not allowed now
			}
		}
		return true; 
	};

	/**
	 * The phase is cleared first; otherwise the WAITING_PATH_NEXT_FREE set by waitForFreePath
	 * would make updatePhase skip its choice.
	 */
	private void resetAndUpdate() {
		this.phaseMachine.reset();
		this.updatePhase();
	}

	/**
	 * Starts only an idle train that has a control block. It needs minBlocks reserved when that
	 * block needs an extra reservation, otherwise one, unless the phase already waits to continue
	 * or finishes. Example: minBlocks 2 with one reserved waits. The compare-and-set allows a
	 * single switch to START_TRAIN, whose handler runs after 500 ms.
	 */
	private void checkStartTrain() {
		if (this.getTrainState() == TrainState.IDLE) {
			var  consist = this.getTrain().getConsist();
			var  current = consist.getControl();
			if (current != null) { // extra reservation required => min blocks
				int toFill = current.getCapability().needsExtraReservation() ? minBlocks : 1;
				if ((consist.getReserved().size() >= toFill)
						|| this.phaseMachine.getValue() == RoutePhase.WAITING_TRAIN_CONTINUE
						|| this.phaseMachine.getValue() == RoutePhase.FINISH) {
					if (this.trainMachine.compareAndSetValue(TrainState.START_TRAIN, TrainState.IDLE)) 
						this.scheduleTrainAction(500);
				}
			}
		}
	}

	/**
	 * Rewrites the block's connection set without this train.
	 */
	final void clearReservation(Locomotive4 p) {
		p.updateConnection(new Combiner<>() {
			@Override
			public EmptyAwareSet apply(Locomotive4 block, EmptyAwareSet set) {
				return set.without(getTrain());
			}
		});
	}

	/**
	 * With only the current block on the stack there is nothing ahead, so the search runs at once;
	 * otherwise updatePhase re-plans.
	 */
	void onStationWaitDone() {
		var reserved = this.getTrain().getConsist().getControl();
		if (reserved != null) {
			this.clearReservation(reserved);
		}
		this.trainMachine.setValue(TrainState.IDLE);
		if (this.routePath.size() == 1) {
			this.phaseMachine.setValue(RoutePhase.FIND_NEXT_BLOCK);
			this.findNextBlock();
		}
		else
			this.updatePhase(); // trigger next update
	}

	void onControlChanged() {
		var entry = this.getTrain().getControlType();
		// Adopts the train's new control type only if it is automatic or manual, or while waiting
		// for an arrival.
		if (entry.isAutomatic() || entry.isManual() || this.getTrainState().isWaitingArrival() )
			this.setControl(entry);
	}

	/**
	 * Returns false only when there is no last node or no path groups. It prunes blocks already
	 * covered, then tries each group with reservePath. The first group that reserves fully is
	 * committed. Blocking results become waiters; when addWaiter refuses one, the search stops.
	 * Without success the phase becomes WAITING_RESERVATIONS and onPathFound is called once a
	 * waited path frees.
	 */
	boolean findNextBlock() {
		var last = this.routePath.last();
		if (RouteStack.isNull(last))
			return false;
		var  train  = this.getTrain();
		var  paths  = PathGrouper.group(last, train);
		if (paths.isEmpty())
			return false;
		var  origin    = this.pruneBlocked(paths);
		if (origin.isEmpty()) {
			this.updatePhase();
			return true;
		}
		// Re-read because pruning may have changed the stack.
		last = this.routePath.last();
		var mngr  = this.getState();
		var start = last.getSegment();
		var allow = this.isShuntAllowedFor(last);
		var works = this.reservations;
		works.reset();
		for(var node:origin) {
			if (node.isEmpty())
				continue;
			var group = ImmutableList.copyOfIndexed(node);
			boolean moving;
			if (allow) {
				var entry = node.lastElement();
				// With shunting allowed, a shunt route or shunt entry moves only if it must not
				// enter an occupied block; every other case moves.
				moving = this.routeMode.isShunt() || entry.isShunt() ? !entry.isEnterOccupied() : true;
			} else
				moving = true;
			var  found = mngr.reservePath(train, start, group, allow, moving, shuntAllowed, works);
			if (found != null) { // => waiting needed
				// A true result means more paths may be tried; false stops the search.
				if (works.addWaiter(found))
					continue; // try other paths
				break;
			}
			// Success clears waiters left from earlier groups before committing.
			works.reset();
			this.commitPath(start, group);
			return true;
		}
		this.phaseMachine.setValue(RoutePhase.WAITING_RESERVATIONS);
		// The log and path report run only when setNext accepts the callback.
		if (works.setNext((f) -> this.onPathFound(f))) {
			Logger logger = RouteController3.logger;
			if (logger.isLoggable(Level.CONFIG)) {
				var mid = new StringBuilder(192);
				mid.append("Cannot find available path to next block from '");
				mid.append(start.getSensorState().getName());
				mid.append("' for train '");
				mid.append(train.getName());
				mid.append("',\nso waiting for block to free from: ");
				works.appendBlocks(mid);
				logger.config(mid.toString());
			}
			this.reportPath();
		}
		return true;
	}

	/**
	 * Asks the active route for the next node. None found queues a one-second start delay and
	 * returns false. A cancelled route also returns false. Otherwise the node is pushed.
	 */
	boolean chooseNextBlock(boolean wait) {
		var route = this.getActiveRoute();
		if (route == null)
			return false;
		this.notifyEmpty();
		var found = route.findNode(this.getTrain(), wait);
		if (found == null) {
			this.delayNextBlock();
			return false;
		} else if (route.isCancelled())
			return false; // route abort
		else {
			this.routePath.push(found);
			return true;
		}
	}

	/**
	 * During a station wait the route ends at once; otherwise the request executes its finish and
	 * the state becomes FINISHING.
	 */
	public void finishRoute() {
		if (this.getTrainState().isWaitingOnStation()) {
			this.endRoute();
			return;
		}
		var route = this.getActiveRoute();
		if (route == null)
			return;
		route.execute();
		Logger logger = RouteController3.logger;
		if (logger.isLoggable(Level.INFO)) 
			logger.info("Finishing route for train '" + this.getTrain().getName() + "'.");
		this.reportState(RouteState.FINISHING);
	}

	public RoutePhase getPhase() {
		return this.phaseMachine.getValue();
	}

	final RollingStock getTrain() {
		return this.getData();
	}

	public TrainState getTrainState() {
		return this.trainMachine.getValue();
	}

	/**
	 * This train's wait entry on the block, or null; other methods use non-null to mean a wait is
	 * due.
	 */
	final ScheduledEntry findBlockDelay(Locomotive4 block) {
		return RouteUtils2.getFeature(block, this.getTrain());
	}

	/**
	 * Reached through waitForStation.reset(). It adds an end entry to the current block and then
	 * enters WAIT_ON_STATION.
	 */
	void waitAtStation() {
		var  train    = this.getTrain();
		var reserved = train.getConsist().getControl();
		if (reserved != null) {
			final ScheduledEntry entry = ScheduledEntry.ofEnd(train, 0);
			reserved.updateConnection(new Combiner<>() {
				@Override
				public EmptyAwareSet apply(Locomotive4 block, EmptyAwareSet set) {
					return set.withItem(entry);
				}
			});
		}
		this.waitFor("route.info.wait.station");
		this.trainMachine.setValue(TrainState.WAIT_ON_STATION);
	}

	public boolean hasActiveRoute() {
		return this.getActiveRoute() != null;
	}

	void removeBlockListener(Locomotive4 block) {
		block.removeListener(blockListener);
	}

	/**
	 * Makes the current train state expire after the delay, which runs its handler in onExpire.
	 */
	void scheduleTrainAction(long delay) {
		this.trainMachine.scheduleExpiry(delay);
	}

	/**
	 * Synchronized with the field setup in doStartRoute; it logs only on an actual change.
	 */
	synchronized void setControl(VehicleControl control) {
		if (this.control != control) {
			this.control = control;
			Logger logger = RouteController3.logger;
			if (logger.isLoggable(Level.INFO))
				logger.info("ChangeControl for route of train '"+getTrain().getName()+"' = "+control);
		}
	}

	void setPendingStart(CancelCallback o, boolean success) {
		var old = this.pendingStart.getAndSet(o);
		if (old != null)
			old.resolve(success);
	}

	void setPendingStop(CancelCallback o) {
		var old = this.pendingStop.getAndSet(o);
		if (old != null)
			old.resolve(false);
	}

	void startIfReady() {
		if (this.canProceed()) {
			this.reportInfo("route.info.start");
			this.findNextBlock();
		}
	};

	/**
	 * Any running route is cancelled first, then the start runs on the scheduler with no delay. A
	 * start still pending is resolved as successful.
	 */
	public void startRoute(Locomotive route, VehicleControl control) {
		this.cancelRoute(false);
		this.setPendingStart(schedule(() -> RouteController3.this.runStart(route, control),0),true);
	}

	/**
	 * Checks lock state, active block, closed station, active main loco and track allowance in
	 * that order, reporting the first failure. Then it installs the PathRequest and sets up the
	 * start blocks and limits. It ends with phase START, which startIfReady acts on.
	 */
	final void doStartRoute(Locomotive route, VehicleControl control) {
		var  train = this.getTrain();
		Train   info;
		if (!train.isLocked()) {
			this.reportInfo("route.info.start.train.active");
			Logger logger = RouteController3.logger;
			if (logger.isLoggable(Level.INFO))
				logger.info("Cannot start route for train '" + train.getName() + "', because train is inactive.");
			return;
		}
		var last = train.getConsist().getControl();
		if (last == null || !last.isLocked()) {
			this.reportInfo("route.info.start.block.active");
			Logger logger = RouteController3.logger;
			if (logger.isLoggable(Level.INFO))
				logger.info("Cannot start route for train '" + train.getName() + "', because it has currently no active block.");
			return;
		}
		var station = last.getAccessory();
		if (station != null && station.getState().isFinish()) {
			this.reportInfo("route.info.start.block.station");
			Logger logger = RouteController3.logger;
			if (logger.isLoggable(Level.INFO))
				logger.info("Cannot start route for train '" + train.getName() + "', because station is in closed state.");
			return;
		} else if ( (info = LocoUtils.getLocoInfo(train))== null || !info.isActive()) {
			this.reportInfo("route.info.start.train.active");
			Logger logger = RouteController3.logger;
			if (logger.isLoggable(Level.INFO))
				logger.info("Cannot start route for train '" + train.getName() + "', because main loc '" + (info != null ? info.getName() : null) + "' is inactive.");
			return;
		} else if (!SpeedScale.isAllowedOn(info, last)) {
			this.reportInfo("route.info.start.block.track");
			Logger logger = RouteController3.logger;
			if (logger.isLoggable(Level.INFO))
				logger.info("Cannot start route for train '" + train.getName() + "', because block '" + last.getName() + "' cannot use track");
			return;
		}
		var  mygroup = PathRequest.create(this,route);
		this.swapRoute(mygroup);
		this.reportState(RouteState.ACTIVE);
		this.reportInfo("route.info.start.setup");
		var blocks = mygroup.findStart(train);
		// The pending start is resolved before the interrupt check; a cancel during findStart
		// leaves no active route and aborts here.
		this.setPendingStart(null, false);
		if (Thread.currentThread().isInterrupted() || !this.hasActiveRoute()) {
			Logger logger = RouteController3.logger;
			if (logger.isLoggable(Level.WARNING))
				logger.warning("Route '" + route.getName() + "' for train '" + train.getName() + "' interrupted in setup.");
			return;
		}
		if (blocks == null) {
			this.reportInfo("route.info.start.empty");
			this.swapRoute(null);
			this.reportState(RouteState.NONE);
			return;
		}
		int count       = mygroup.getLimit();
		int reservation = mygroup.getPriority();
		// Zero means unset: the driver supplies the counts, or 2 reservations and 1 start block
		// without a driver.
		if (reservation == 0 || count == 0) {
			var tt = train.getDriver();
			if (reservation == 0) 
				reservation = tt != null ? tt.getReservationCount() : 2;
			if (count == 0) 
				count = tt != null ? tt.getReservedStartCount() : 1;
		}
		// The stack, limits and listener are set under the same lock as setControl.
		synchronized(this) {
			this.routePath.replace(blocks);
			this.control    = control;
			this.maxBlocks  = reservation;
			// Example: start count 3 with 2 reservations gives minBlocks 2.
			this.minBlocks  = Math.min(count, reservation);
			this.dependency = mygroup.getMode();
			this.shuntAllowed = mygroup.isAccessoryAlways();
			this.routeMode = mygroup.getKind();
			train.addListener(this.trainListener);
		}
		this.reportInfo("route.info.start.functions");
		this.phaseMachine.setValue(RoutePhase.START);
		this.notifyRouteState(RunState.STARTED);
	}

	/**
	 * With a wait entry on the new block the train waits to stop. A non-leaf waits for the next
	 * arrival and, if the stack holds at most maxBlocks, moves an idle phase to FIND_NEXT_BLOCK in
	 * 100 ms. A leaf always stops. The block's entry actions fire in every case.
	 */
	void onArrivedInNextBlock() {
		RouteBlock current = this.routePath.peek();
		var effect = this.findBlockDelay(current.getSensorState());
		if (effect != null) {
			this.waitFormatted("route.info.wait.scheduled", ByteCodec.formatDouble(effect.getDuration() / 1000f));
			this.trainMachine.setValue(TrainState.WAITING_TO_STOP);
		}
		else if (!current.isLeaf()) {
			this.trainMachine.setValue(TrainState.WAITING_NEXT_BLOCK_ARRIVAL);
			if (this.routePath.size() <= this.maxBlocks) {
				if (this.phaseMachine.compareAndSetValue(RoutePhase.FIND_NEXT_BLOCK, RoutePhase.IDLE)) 
					this.phaseMachine.scheduleExpiry(100);
			}
		} else {
			this.reportInfo("");
			this.trainMachine.setValue(TrainState.WAITING_TO_STOP); // auto handling (stop for leaf)
		}
		ActionItemList act = current.getRule().getPolicy().getEntry();
		this.fireEvent(act);
	}

	public void endRoute() {
		this.notifyEmpty();
		this.cancelRoute(false);
	}

	/**
	 * Returns early when no route is active, so repeated cancels are harmless. isBlocking is read
	 * before the machines are reset. With brutal set and the train between blocks, the head block
	 * stays reserved.
	 */
	final void cancelRoute(boolean brutal) {
		var  train = this.getTrain();
		var route = this.swapRoute(null);
		if (route == null)
			return;
		boolean isBlocking = brutal && this.getTrainState() == TrainState.WAITING_NEXT_BLOCK_ARRIVAL;
		this.setPendingStart(null, true); 
		this.setPendingStop(null); 
		this.trainMachine.reset();
		this.phaseMachine.reset();
		this.monitor.cancel();
		train.removeListener(this.trainListener);
		this.reservations.reset();
		this.pathWaiter.reset();
		this.routePath.clear();
		if (brutal)
			LocoUtils.emergencyStop(train);
		else
			LocoUtils.haltLoc(train);
		this.releaseTrainBlocks(isBlocking);
		this.notifyRouteState(RunState.STOPPED);
		this.reportState(RouteState.NONE);
	}

	/**
	 * The warning is reported before cancelling, and the failure is notified after teardown.
	 */
	final void failRoute(StopReason reason) {
		this.report(RouteInfo.create(RouteInfo.Level.WARNING, reason.getText()));
		this.cancelRoute(true);
		this.notifyFailure();
	}

	/**
	 * With an empty route the next node is chosen with waiting; none ends the route. Otherwise it
	 * continues as after a station wait, if allowed.
	 */
	void onWaitInBlock() {
		if (this.routePath.isEmptyRoute()) {
			this.notifyEmpty();
			if (!this.chooseNextBlock(true)) {
				this.cancelRoute(false);
				return;
			}
		}
		if (this.canProceed()) 
			this.onStationWaitDone();
	}

	/**
	 * A lost control block cancels brutally. The same block with more reserved blocks in the event
	 * than in the consist means lost reservations. Otherwise the new block is matched against the
	 * state: the expected next block pops the stack; during start the released blocks are popped;
	 * during a block wait the stack is re-pointed. Anything else fails as an unexpected block.
	 */
	void onTrainBlockChanged(BlockReservation current) {
		var train  = this.getTrain();
		var reserve = train.getConsist();
		var entry   = reserve.getControl();
		if (entry == null) {
			this.reportInfo("route.stop.train.lost");
			this.cancelRoute(true);
			return;
		}else if (entry == current.getControl()) {
			if (current.getReserved().size() > reserve.getReserved().size())
				this.failRoute(StopReason.RESERVATION_LOST);
			return;
		}
		var last = this.routePath.peek();
		if (last == null || last.getSensorState() == entry)
			return;
		boolean correct = false;
		var  state = this.getTrainState();
		if (state == TrainState.WAITING_NEXT_BLOCK_ARRIVAL) {
			if (this.routePath.secondPoint() == entry) {
				this.routePath.popIf(last);
				// 1000 / 50 gives a 20 ms delay before onArrivedInNextBlock runs.
				this.trainMachine.setValueWithExpiry(TrainState.ARRIVED_IN_NEXT_BLOCK, 1000 / 50);
				correct = true;
			} else if (logger.isLoggable(Level.INFO)) 
				logger.info("Train '" + train.getName() + "' arrived in wrong block " + entry.getName());
		} else if (state == TrainState.START_TRAIN) { // direction changed while starting train
			var   blocks = reserve.getRelease();
			var   block  = last.getSensorState();
			// Only when the top node's block is among the released blocks and popAll succeeds is
			// the start retried after 500 ms.
			if (blocks.contains(block) && this.routePath.popAll(blocks)) { 
				this.scheduleTrainAction(500);
				correct = true; 
				if (logger.isLoggable(Level.INFO)) 
					logger.info("Train '" + train.getName() + "' changed to block " + entry.getName() + ", because of direction change.");
			}
		} else if (state == TrainState.WAIT_IN_BLOCK) {
			var replace = this.routePath.peek();
			if (replace != null) {
				var changed = replace.findBlock(entry);
				// The new block lies elsewhere in the current node, so the stack is re-pointed to
				// that node.
				if (changed != null && changed != replace) { // changed place in route
					this.routePath.replace(changed);
					correct = true;
				}
			}
			// no longer in route => substitute
			if (!correct) {
				// Builds a fresh node for the actual block in the train's current direction,
				// reusing the old rule.
				var dir = RouteUtils2.getDirectionAt(entry, train);
				var seg = new TrackConnection(entry, dir);
				replace = RouteBlock.create(seg, last.getRule());
				this.routePath.replace(replace);
				correct = true;
			}
		}
		if (correct) {
			if (logger.isLoggable(Level.INFO)) 
				logger.info("Train '" + train.getName() + "' arrived in block: " + entry.getName());
		} else // unexpected block
			this.failRoute(StopReason.UNEXPECTED_BLOCK);
	}

	/**
	 * Hands the stored control type to the train, then waits for arrival in the next block.
	 */
	final void enableAutomatic() {
		this.getTrain().updateControlType(this.control); 
		this.trainMachine.setValue(TrainState.WAITING_NEXT_BLOCK_ARRIVAL);
	}

	final void onStopCheck() {
		// In WAITING_TO_STOP, the stop leads to STOPPED_FOR_WAIT after 20 ms; otherwise the block
		// ahead is re-checked.
		if (!this.trainMachine.transitionAfter(TrainState.WAITING_TO_STOP,TrainState.STOPPED_FOR_WAIT, 20))
			this.checkBlockAhead();
	}

	/**
	 * During start the start is retried after a second, and a block wait ignores it; any other
	 * state cancels brutally.
	 */
	void onDirectionChange() {
		var  state = this.trainMachine.getValue();
		switch(state) {
		case START_TRAIN       :
			this.scheduleTrainAction(1000);
			break;
		case WAIT_IN_BLOCK :
			break;
		default:
			this.reportInfo("route.stop.train.direction.change");
			this.cancelRoute(true);
		};
	}

	/**
	 * Guard against a late expiry after the phase has already moved on.
	 */
	void retryReservations() {
		if (this.getPhase() == RoutePhase.WAITING_RESERVATIONS)
			this.findNextBlock();
	}

	/**
	 * With a wait entry the train halts, may get a delayed stop, and fires the rule's waiting
	 * actions. Waits under 100 ms expire after 100 ms; longer ones rely on the block listener,
	 * which reacts once the entry is removed. Without a wait and with no node on top, the route
	 * finishes after 500 ms.
	 */
	final void onStoppedForWait() {
		var  train    = this.getTrain();
		var  current = train.getConsist().getControl();
		if (current != null) {
			var     path   = this.routePath.peek();
			var delay  = this.findBlockDelay(current);
			if (delay != null) {
				LocoUtils.haltLoc(train);
				if (path != null) {
					var    rule   = path.getRule();
					var inPoint = path.getSensorState();
					var  onSide = RouteUtils2.canChangeDirection(inPoint);
					boolean dir = onSide && this.dependency.allows(train);
					// Needs a possible direction change that the dependency allows, and either a
					// strict rule or an invalid segment state where shunting is not permitted.
					if (dir && (rule.isStrict() || !path.getSegment().getState().isValid() && !this.isShuntAllowedFor(path)))
						this.rescheduleStop(delay);
					ActionItemList act = rule.getPolicy().getWaiting();
					this.fireEvent(act);
				}
				if (delay.getDuration() < 100) 
					this.trainMachine.setValueWithExpiry(TrainState.WAIT_IN_BLOCK, 100);
				else {
					this.trainMachine.setValue(TrainState.WAIT_IN_BLOCK);
					current.addListener(blockListener);
				}
			}
			else if (RouteStack.isNull(path)) 
				this.trainMachine.setValueWithExpiry(TrainState.FINISH, 500);
		}
	}

	/**
	 * Checks direction, block and next reservation in turn, cancelling with a reason if one fails.
	 * If the needed side matches the train's side, it departs only when the next block is adjacent
	 * and the route is not blocked, else retries in 500 ms. If the needed side is opposite,
	 * train.reset() runs when the next block lies on that side, and it retries in 1000 ms. Any
	 * other case cancels brutally.
	 */
	void onStartTrain() {
		var train  = this.getTrain();
		var pos = train.getConsist().getControl();
		final String reason;
		var  side  = RouteUtils2.getDirectionAt(pos, train);
		if (!side.isDirectional()) {
			if (logger.isLoggable(Level.INFO))
				logger.info("Direction side of train '"+train.getName()+"' unknown, cannot start.");
			reason = "route.stop.train.direction.unknown";
		} else {
			var  current = this.routePath.peekPoint();
			if (pos != current) {
				if (logger.isLoggable(Level.INFO)) 
					logger.info("Train '"+train.getName()+"' not in correct block '"+current.getName()+"' when starting, stop now!");
				reason = "route.stop.block.incorrect";
			} else {
				var stackEntry = this.routePath.second();
				if (stackEntry == null) {
					if (logger.isLoggable(Level.INFO))
						logger.info("Train '"+train.getName()+"' has no reserved blocks, cannot start.");
					reason = "route.stop.train.reservation";
				} else {
					final long  retry;
					var entry = RouteUtils2.resolveDirection(current, stackEntry.getSensorState(), stackEntry.getSensor());
					if (side == entry || entry.isBoth()) {
						if (stackEntry.getSensorState() == RouteUtils2.getAdjacent(current, side)) {
							if (!RouteUtils2.getRoutes(current,side).isBlocked()) {
								if (logger.isLoggable(Level.INFO)) 
									logger.info("Starting train '"+train.getName()+"' in block: "+pos.getName());
								this.beginAutomaticDrive();
								return;
							}
						}
						if (logger.isLoggable(Level.FINE)) 
							logger.fine("Waiting train '"+train.getName()+"' in block: "+pos.getName()+", because path to next block not yet available.");
						retry = 500;
					} else {
						if (side.isOpposite(entry)) {
							if (stackEntry.getSensorState() == RouteUtils2.getAdjacent(current, entry)) {
								if (logger.isLoggable(Level.INFO)) 
									logger.info("Turning train '"+train.getName()+"' in block: "+pos.getName());
								train.reset();
							}
							if (logger.isLoggable(Level.FINE)) 
								logger.fine("Waiting to turn train '"+train.getName()+"' in block: "+pos.getName()+", because path to next block not yet available.");
							retry = 1000;
						} else {
							logger.severe("Train '"+train.getName()+"' in block: "+pos.getName()+", cannot continue!!!");
							this.reportInfo("route.stop.train.other");
							this.cancelRoute(true);
							return;
						}
					}
					this.scheduleTrainAction(retry);
					return;
				}
			}
		}
		this.reportInfo(reason);
		this.cancelRoute(false);
	}

	/**
	 * Train side of the run; each timed value maps to a handler in the train machine's onExpire.
	 */
	public enum TrainState {
		
		IDLE,
		START_TRAIN,
		WAITING_AUTOMATIC,
		WAITING_NEXT_BLOCK_ARRIVAL,
		ARRIVED_IN_NEXT_BLOCK,
		WAITING_TO_STOP,
		STOPPED_FOR_WAIT,
		WAIT_IN_BLOCK,
		WAIT_ON_STATION,
	    FINISH,
		;
		
		public boolean isWaitingOnStation() { return this == WAIT_ON_STATION; }

		/**
		 * Used by onControlChanged to accept any control type while the train is moving toward or
		 * stopping in a block.
		 */
		public boolean isWaitingArrival() {
			return this == WAITING_NEXT_BLOCK_ARRIVAL || this == ARRIVED_IN_NEXT_BLOCK || this == WAITING_TO_STOP;
		}
		
		
	}
	
	/**
	 * Look-ahead side of the run; only START, FIND_NEXT_BLOCK and WAITING_RESERVATIONS have expiry
	 * handlers.
	 */
	public enum RoutePhase {
		IDLE,
		START,
		FIND_NEXT_BLOCK,
		WAITING_RESERVATIONS,
		WAITING_PATH_NEXT_FREE,
		WAITING_TRAIN_CONTINUE,
		FINISH,
		;

	}
	
}
