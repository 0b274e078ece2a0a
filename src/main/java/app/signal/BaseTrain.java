/*
 * Holds a train's state: fixed properties live in the key store inherited from AbstractTrackItem,
 * and live speed, direction, control type, block reservation and route fields live in atomics, so
 * each swap returns the previous value. Public setX requests go to the attached Locomotive3
 * controller when there is one, and only when the value would change. Without a controller they
 * fall through to the apply/change methods, which swap the atomic, run a protected hook and queue
 * observer events. Speeds are stored as float bit patterns inside AtomicIntegers.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.TrainObserver;
import app.layout.model2.ActionSet;
import app.layout.model2.BlockReservation;
import app.layout.model2.ControllerAccessory;
import app.layout.model2.DetectionType;
import app.layout.model2.Direction;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.InfoKind;
import app.layout.model2.Locomotive4;
import app.layout.model2.PropertyKey4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteCommands;
import app.layout.model2.Schedule;
import app.layout.model2.SpeedLimit;
import app.layout.model2.StopReason;
import app.layout.model2.Train2;
import app.layout.model2.TrainBlockChange;
import app.layout.model2.TrainType;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleControl;
import app.layout.model2.VehicleKind;
import app.layout.model2.VehicleSide;
import app.model.Category;
import app.pathing.RouteInfo;
import app.pathing.RouteState;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseTrain extends AbstractTrackItem<RollingStock, PropertyKey4, TrainObserver, Locomotive3> implements RollingStock {

	private static final Logger LOG = Logger.getLogger(BaseTrain.class.getName());

	/**
	 * Desired speed as float bits; getWeight reads it and setDesiredSpeed writes it.
	 */
	private final AtomicInteger speedValue;

	/**
	 * Actual speed as float bits; getSpeed reads it and applyActualSpeed writes it.
	 */
	private final AtomicInteger actualSpeedValue;

	private final AtomicReference<Direction> direction;

	private final AtomicReference<VehicleControl> controlType;

	/**
	 * Current block reservation, returned by getConsist; applyDirection replaces it with its
	 * reversed form.
	 */
	private final AtomicReference<BlockReservation> travelState;

	private final AtomicReference<RouteState> routeState;

	private final AtomicReference<RouteInfo> routeInfo;

	/**
	 * Stores a default for each property key, and locamotive goes under ACTIVE, which isLocked
	 * reads. The atomics start at zero speeds, FORWARD, SEMI control and empty reservation and
	 * route values.
	 */
	public BaseTrain(String id, String name, boolean locamotive) {
		super(id, name, PropertyKey4.ALL_KEYS);
		Direction dir = Direction.FORWARD;
		storeValue(PropertyKey4.OPTIONS, RollingStock.ITEM_TYPE);
		storeValue(PropertyKey4.GAUGE, Category.N);
		storeValue(PropertyKey4.CABIN, VehicleSide.FRONT);
		storeBoolean(PropertyKey4.ACTIVE, locamotive);
		storeValue(PropertyKey4.LENGTH, AbstractTrackItem.ZERO_VALUE);
		storeValue(PropertyKey4.SPEED_LIMIT, SpeedLimit.UNLIMITED);
		storeValue(PropertyKey4.FEEDBACK_OFFSETS, FeedbackOffsets.EMPTY);
		storeValue(PropertyKey4.PERMISSIONS, ActionSet.EMPTY_INCLUSIVE);
		storeValue(PropertyKey4.COMPOSITION, Train2.EMPTY);
		storeValue(PropertyKey4.FUNCTIONS, FunctionSet.EMPTY);
		storeValue(PropertyKey4.ROUTES, Schedule.EMPTY);
		storeValue(PropertyKey4.COMBINED_PERMISSIONS, ActionSet.EMPTY_INCLUSIVE);
		speedValue = new AtomicInteger();
		actualSpeedValue = new AtomicInteger();
		direction = new AtomicReference<>(dir);
		controlType = new AtomicReference<>(VehicleControl.SEMI);
		travelState = new AtomicReference<>(BlockReservation.EMPTY);
		routeState = new AtomicReference<>(RouteState.NONE);
		routeInfo = new AtomicReference<>(RouteInfo.EMPTY);
	}

	@Override
	public final VehicleSide getLimits() {
		return getValue2(PropertyKey4.CABIN, VehicleSide.class);
	}

	@Override
	public final Category getMotion() {
		return getValue2(PropertyKey4.GAUGE, Category.class);
	}

	/**
	 * Runs once per observer from the event that onActualSpeedChanged queues; applyActualSpeed
	 * passes the previous speed, so observers get the old value.
	 */
	private void notifyDesiredSpeed(float speed, TrainObserver val) {
		val.actualSpeedChanged(this, speed);
	}

	@Override
	public final void reset() {
		if (getWeight() > .0F) {
			setAcceleration(-1F);
		}
		setLink(getDirection().reverse());
	}

	private void notifyFeedbackOffsets(StopReason reason, TrainObserver val) {
		val.stopReasonChanged(this, reason);
	}

	@Override
	public final FeedbackOffsets getBlock() {
		return getValue2(PropertyKey4.FEEDBACK_OFFSETS, FeedbackOffsets.class);
	}

	/**
	 * Subclass hook that runs before observers are queued; it receives the reservation that was
	 * replaced.
	 */
	protected void onTravelStateChanged(BlockReservation prev) {
	}

	private void notifyTravelState(BlockReservation state, TrainObserver val) {
		val.travelStateChanged(this, state);
	}

	@Override
	public void setOwner(Locomotive3 val) {
		// This controller is the one that every controller-routed setter and action below
		// consults.
		super.setController(val);
	}

	private void notifyActualSpeed(float speed, TrainObserver val) {
		val.desiredSpeedChanged(this, speed);
	}

	protected void onDirectionChanged(Direction prev) {
	}

	@Override
	public final void setControlType(VehicleControl type) {
		// Only forwards to the controller's start; without a controller the call does nothing and
		// controlType stays as it is.
		Locomotive3 loco = getController();
		if (loco != null) {
			loco.start(this, type);
		}
	}

	protected final void onActualSpeedChanged(float val) {
		queueListenerEvent(l -> notifyDesiredSpeed(val, l));
	}

	@Override
	public final VehicleControl getControlType() {
		return controlType.get();
	}

	@Override
	public final RouteInfo getRouteInfo() {
		return routeInfo.get();
	}

	@Override
	public final boolean changeRouteInfo(RouteInfo type) {
		// Compares with equals, so an equal but distinct RouteInfo reports no change and fires no
		// ROUTE_INFO event.
		boolean changed = !routeInfo.getAndSet(type).equals(type);
		if (changed) {
			notifyChange(InfoKind.ROUTE_INFO);
		}
		return changed;
	}

	protected final void notifyFeedbackOffsetChanged(StopReason reason) {
		queueListenerEvent(l -> notifyFeedbackOffsets(reason, l));
	}

	public void setSpeedLimit(SpeedLimit limit) {
		putValue(PropertyKey4.SPEED_LIMIT, limit);
	}

	protected final void notifyTravelStateChanged(BlockReservation prev) {
		queueListenerEvent(l -> notifyTravelState(prev, l));
	}

	private void notifyDirection(Direction prev, TrainObserver val) {
		val.directionChanged(this, prev);
	}

	@Override
	public final boolean changeRouteState(RouteState state) {
		boolean changed = !routeState.getAndSet(state).equals(state);
		if (changed) {
			notifyChange(InfoKind.ROUTE_STATE);
		}
		return changed;
	}

	/**
	 * Queues observers' desiredSpeedChanged; setDesiredSpeed calls this with the speed that was
	 * replaced.
	 */
	protected final void onDesiredSpeedChanged(float val) {
		queueListenerEvent(l -> notifyActualSpeed(val, l));
	}

	@Override
	public final float getSpeed() {
		return Float.intBitsToFloat(actualSpeedValue.get());
	}

	@Override
	public final void setLink(Direction val) {
		// Without a controller the direction is applied at once, and an unchanged value just makes
		// applyDirection return false. With a controller, only a direction that differs from the
		// current one is forwarded.
		Locomotive3 loco = getController();
		if (null == loco) {
			applyDirection(val);
		} else if (getDirection() != val) {
			loco.setDirection(this, val);
		}
	}

	private void notifyActivated(TrainObserver val) {
		val.haltRequested(this);
	}

	protected void notifyDirectionChanged(Direction prev) {
		// Uses dispatchListenerEvent, where the other notifiers here use queueListenerEvent.
		dispatchListenerEvent(l -> notifyDirection(prev, l));
	}

	private void notifyInfo(InfoKind kind, TrainObserver val) {
		val.infoChanged(this, kind);
	}

	@Override
	public final boolean applyDirection(Direction val) {
		// On a change the current reservation is swapped for its reversed form. Steps run in
		// order: log, direction hook and event, then the travel-state hook and event, which fire
		// only when sameAs finds the old and reversed reservations differ.
		Direction prev = direction.getAndSet(val);
		boolean changed = prev != val;
		if (changed) {
			BlockReservation state = getConsist().reversed();
			BlockReservation tmp = travelState.getAndSet(state);
			Logger lg = LOG;
			if (lg.isLoggable(Level.FINER)) {
				lg.finer("Direction change: " + getId() + ' ' + prev + "->" + val);
			}
			onDirectionChanged(prev);
			notifyDirectionChanged(prev);
			if (!tmp.sameAs(state)) {
				onTravelStateChanged(tmp);
				notifyTravelStateChanged(tmp);
			}
		}
		return changed;
	}

	@Override
	public final void setRouteInfo(RouteInfo type) {
		Locomotive3 loco = getController();
		if (loco == null) {
			changeRouteInfo(type);
		} else if (getRouteInfo() != type) {
			loco.setReservationSafe(this, type);
		}
	}

	/**
	 * The route state request, as setRouteInfo: applied here without a controller, else the
	 * controller is told when the state differs.
	 */
	@Override
	public final void setRouteState(RouteState state) {
		Locomotive3 loco = getController();
		if (loco == null) {
			changeRouteState(state);
		} else if (getRouteState() != state) {
			loco.onDone(this, state);
		}
	}

	private void notifyStartedMoving(TrainObserver val) {
		val.startedMoving(this);
	}

	protected final void notifyStopped() {
		queueListenerEvent(this::notifyActivated);
	}

	@Override
	public final void setPosition(float speed, float offset) {
		Locomotive3 loco = getController();
		if (loco == null) {
			setDesiredSpeed(speed, offset);
		} else if (!Float.isNaN(offset) || getWeight() != speed) {
			loco.setDesiredSpeed(this, speed, offset);
		}
	}

	private void notifyStoppedMoving(TrainObserver val) {
		val.stoppedMoving(this);
	}

	protected final void notifyChange(InfoKind info) {
		queueListenerEvent(l -> notifyInfo(info, l));
	}

	@Override
	public final boolean setControl(VehicleControl type) {
		boolean changed = controlType.getAndSet(type) != type;
		if (changed) {
			notifyChange(InfoKind.CONTROL_TYPE);
		}
		return changed;
	}

	@Override
	public final void setSchedule(Schedule pair) {
		putValue(PropertyKey4.ROUTES, pair);
	}

	protected final void notifyStartedMovingAgain() {
		queueListenerEvent(this::notifyStartedMoving);
	}

	@Override
	public void enter(TrainBlockChange change, Locomotive4 sensor) {
		RouteCommands.automaticRoute(this, change, sensor);
	}

	protected final void notifyStoppedMovingAgain() {
		queueListenerEvent(this::notifyStoppedMoving);
	}

	@Override
	public final boolean setDesiredSpeed(float val, float dir) {
		int intVal = Float.floatToIntBits(val);
		AtomicInteger sp = speedValue;
		// a negative speed is stored as 0 and reported as a halt request
		float prev = Float.intBitsToFloat(sp.getAndSet(val < .0F ? 0 : intVal));
		boolean changed = prev != val;
		if (changed) {
			Logger lg = LOG;
			if (lg.isLoggable(Level.FINER)) {
				lg.finer("Desired speed change: " + getId() + ' ' + prev + "->" + val);
			}
			onDesiredSpeedChanged(prev);
			if (val < .0F) {
				notifyStopped();
			}
		}
		return changed;
	}

	@Override
	public boolean hasFlag(ValueEnum item) {
		return TrainChecks.canAccess(this, item);
	}

	@Override
	public final void setAcceleration(float speed) {
		// A NaN offset marks a speed-only request, which lets setPosition skip the controller when
		// the speed is unchanged.
		setPosition(speed, Float.NaN);
	}

	@Override
	public final void move(TrainBlockChange change, Locomotive4 sensor, VehicleControl control) {
		// The action is only carried out through a controller; without one the call does nothing.
		Locomotive3 loco = getController();
		if (loco != null) {
			loco.applyAction(this, change, sensor, control);
		}
	}

	@Override
	public final void setLocked(boolean active) {
		putBoolean(PropertyKey4.ACTIVE, active);
	}

	@Override
	public final ActionSet getThrottle() {
		return getValue2(PropertyKey4.COMBINED_PERMISSIONS, ActionSet.class);
	}

	@Override
	public final void onRemoved() {
		Locomotive3 loco = getController();
		if (loco != null) {
			loco.finish(this);
		}
	}

	@Override
	public final Schedule getSchedule() {
		return getValue2(PropertyKey4.ROUTES, Schedule.class);
	}

	@Override
	public final BlockReservation getConsist() {
		return travelState.get();
	}

	@Override
	public final void releaseAll() {
		// Stops through the controller, or through LocoUtils.haltLoc when none is set.
		Locomotive3 loco = getController();
		if (loco != null) {
			loco.stop(this);
		} else {
			LocoUtils.haltLoc(this);
		}
	}

	@Override
	public final TrainType getDriver() {
		return getValue2(PropertyKey4.TYPE, TrainType.class);
	}

	@Override
	public final void setDriver(TrainType item) {
		putValue(PropertyKey4.TYPE, item);
	}

	@Override
	public final Direction getDirection() {
		return direction.get();
	}

	@Override
	public final Train2 getRoute() {
		return getValue2(PropertyKey4.COMPOSITION, Train2.class);
	}

	@Override
	public final float getLength() {
		return getFloat(PropertyKey4.LENGTH);
	}

	@Override
	public final void updateControlType(VehicleControl type) {
		// Same routing as setRouteInfo: setControl applies the value directly when there is no
		// controller.
		Locomotive3 loco = getController();
		if (loco == null) {
			setControl(type);
		} else if (getControlType() != type) {
			loco.setControlSafe(this, type);
		}
	}

	public final void setFeedbackOffsets(FeedbackOffsets dups) {
		putValue(PropertyKey4.FEEDBACK_OFFSETS, dups);
	}

	@Override
	public final ActionSet getBrake() {
		return getValue2(PropertyKey4.PERMISSIONS, ActionSet.class);
	}

	@Override
	public final void setTimer(FunctionSet funcs) {
		putValue(PropertyKey4.FUNCTIONS, funcs);
	}

	@Override
	public final void setSpeed(float limit) {
		// Writes the LENGTH key, so the value stored here is what getLength returns.
		putFloat(PropertyKey4.LENGTH, limit);
	}

	@Override
	public final void setStopReason(StopReason reason) {
		// Only queues stopReasonChanged for observers; no reason is stored on the train.
		notifyFeedbackOffsetChanged(reason);
	}

	@Override
	public final FunctionSet getTimer() {
		return getValue2(PropertyKey4.FUNCTIONS, FunctionSet.class);
	}

	@Override
	public final SpeedLimit getCouplers() {
		return getValue2(PropertyKey4.SPEED_LIMIT, SpeedLimit.class);
	}

	@Override
	public final boolean applyActualSpeed(float val) {
		int intVal = Float.floatToIntBits(val);
		float prev = Float.intBitsToFloat(actualSpeedValue.getAndSet(intVal));
		boolean changed = prev != val;
		if (changed) {
			Logger lg = LOG;
			if (lg.isLoggable(Level.FINER)) {
				lg.finer("Actual speed change: " + getId() + ' ' + prev + "->" + val);
			}
			onActualSpeedChanged(prev);
			if (val == 0F) {
				if (prev > 0F) {
					notifyStoppedMovingAgain();
				}
			} else if (prev == 0F) {
				notifyStartedMovingAgain();
			}
		}
		return changed;
	}

	@Override
	public final float getWeight() {
		return Float.intBitsToFloat(speedValue.get());
	}

	@Override
	public final void setConsist(BlockReservation val) {
		// Without a controller the reservation is applied directly; otherwise a reservation that
		// sameAs finds different is forwarded.
		Locomotive3 loco = getController();
		if (null == loco) {
			applyConsist(val);
		} else if (!getConsist().sameAs(val)) {
			loco.setBlocks(this, val);
		}
	}

	@Override
	public final void setMotion(Category val) {
		putValue(PropertyKey4.GAUGE, val);
	}

	@Override
	public String toString() {
		// String.valueOf tolerates a null id. The builder reserves 10 characters beyond the id and
		// name.
		String id = String.valueOf(getId());
		String name = getName();
		ControllerAccessory driver = getDriver();
		StringBuilder sb = new StringBuilder(id.length() + 10 + name.length());
		sb.append(id);
		if (name.length() > 0) {
			sb.append(" / ").append(name);
		}
		if (driver != null) {
			sb.append(", type=").append(driver.getId());
		}
		sb.append(", length=").append(getLength());
		sb.append(", speedLimit=").append(getCouplers());
		return sb.toString();
	}

	@Override
	public final BitEnumSet<DetectionType> getItems() {
		return getValue2(PropertyKey4.OPTIONS, BitEnumSet.class);
	}

	@Override
	public final boolean applyConsist(BlockReservation state) {
		// The value is always stored, but events fire only when sameAs reports a difference.
		BlockReservation tmp = travelState.getAndSet(state);
		boolean changed = !tmp.sameAs(state);
		if (changed) {
			onTravelStateChanged(tmp);
			notifyTravelStateChanged(tmp);
		}
		return changed;
	}

	@Override
	public final VehicleKind getKind() {
		return VehicleKind.TRAIN;
	}

	@Override
	public final void setBrake(ActionSet effort) {
		putValue(PropertyKey4.PERMISSIONS, effort);
	}

	@Override
	public final RouteState getRouteState() {
		return routeState.get();
	}

	@Override
	public final boolean isLocked() {
		return getBoolean(PropertyKey4.ACTIVE);
	}

	@Override
	public final void setRoute(Train2 route) {
		putValue(PropertyKey4.COMPOSITION, route);
	}

	@Override
	public final void setOptions(BitEnumSet<DetectionType> items) {
		putValue(PropertyKey4.OPTIONS, items);
	}

	public final void setCabin(VehicleSide type) {
		putValue(PropertyKey4.CABIN, type);
	}
}
