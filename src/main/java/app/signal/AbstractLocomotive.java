/*
 * Models a locomotive whose configuration (address, type, gauge, speed profiles and so on) lives
 * in the inherited property store, while direction, decoder speed step, desired speed and odometer
 * position live in atomic fields. The runtime setters (setDirection, setRange, setDecoderStep,
 * setTarget, moveTo and the function setters) first check getController(). With no controller they
 * apply the change locally through changeDirection, changeDecoderStep, setDesiredSpeed,
 * applyTarget or the inherited function setters, and with one they hand the request to the
 * controller instead. A local change of direction, step or speed swaps the atomic value, runs a
 * protected hook where one exists and queues a listener event that carries the old value. A
 * position change runs its hook at once and announces itself later through a task posted to a
 * scheduler.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.LocomotiveChangeListener;
import app.layout.model2.ActionSet;
import app.layout.model2.AddressChain;
import app.layout.model2.Configuration2;
import app.layout.model2.Delay2;
import app.layout.model2.DetectionType2;
import app.layout.model2.Direction;
import app.layout.model2.ElementId;
import app.layout.model2.EventExecutor;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.FunctionSet;
import app.layout.model2.Fuel;
import app.layout.model2.ImageFile;
import app.layout.model2.LayoutPresenter;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.LocomotiveType;
import app.layout.model2.MaintenanceTime;
import app.layout.model2.MassSimulation;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Odometer;
import app.layout.model2.Polarity;
import app.layout.model2.RollingStock;
import app.layout.model2.RollingStockType;
import app.layout.model2.SpeedLimit;
import app.layout.model2.SpeedProfile;
import app.layout.model2.TaskScheduler;
import app.layout.model2.Train;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;
import app.layout.model2.VehicleSide;
import loco.protocol.Address;
import loco.protocol.GenericAddress;
import app.model.Category;
import app.station.Accessory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses can override onSpeedChanged, onStateChanged and onDecoderStepChanged; the first two
 * do nothing by default, and all three run on the caller's thread during a local change.
 */
public abstract class AbstractLocomotive
		extends AbstractVehicle2<Train, LocomotiveProperty, LocomotiveChangeListener, TrackRouteListener>
		implements Train {
	
	private static final Logger LOGGER = Logger.getLogger(AbstractLocomotive.class.getName());

	/**
	 * Used twice: as the decoder passed to the superclass and as the initial DECODER property,
	 * which setDisplay later replaces.
	 */
	private static final Address DEFAULT_DECODER = GenericAddress.GENERIC;

	/**
	 * The live direction, which only changeDirection writes; INITIAL_DIRECTION in the property
	 * store keeps the constructor's value.
	 */
	private final AtomicReference<Direction> direction;
	/**
	 * Decoder speed step, never stored negative because changeDecoderStep replaces a negative
	 * value with 0.
	 */
	private final AtomicInteger speedStep;
	/**
	 * The desired speed kept as the raw bits of a float, so it can be read and swapped atomically
	 * with an AtomicInteger.
	 */
	private final AtomicInteger desiredSpeedBits;
	/**
	 * Replaced by `applyTarget` through a compare-and-set loop, and unconditionally by `applyPosition`.
	 */
	private final AtomicReference<Odometer> state;

	protected AbstractLocomotive(String id, String name, LocomotiveType engine, boolean active, Direction direction) {
		super(id, name, DEFAULT_DECODER, LocomotiveProperty.summaryProperties);
		storeValue(LocomotiveProperty.OPTIONS, VEHICLE_TYPE);
		storeValue(LocomotiveProperty.ADDRESS, AddressChain.EMPTY);
		storeBoolean(LocomotiveProperty.ACTIVE, active);
		// The same direction also seeds the live direction field below; getAnchor reads this
		// stored copy, so later direction changes do not alter it.
		storeValue(LocomotiveProperty.INITIAL_DIRECTION, direction);
		storeValue(LocomotiveProperty.TYPE, engine);
		storeValue(LocomotiveProperty.GAUGE, Category.DEFAULT);
		storeValue(LocomotiveProperty.CABIN, VehicleSide.BOTH);
		storeValue(LocomotiveProperty.POLARITY, Polarity.NORMAL);
		storeValue(LocomotiveProperty.LENGTH, AbstractTrackItem.ZERO_VALUE);
		storeValue(LocomotiveProperty.SPEED_LIMIT, SpeedLimit.UNLIMITED);
		storeValue(LocomotiveProperty.DELAY, Delay2.DEFAULT);
		storeValue(LocomotiveProperty.ACCELERATION, MassSimulation.NO_SIMULATION);
		storeValue(LocomotiveProperty.DECELERATION, MassSimulation.NO_SIMULATION);
		storeValue(LocomotiveProperty.DECODER, DEFAULT_DECODER);
		storeValue(LocomotiveProperty.DECODER_ID, ElementId.ZERO);
		storeValue(LocomotiveProperty.CONFIGURATION, Configuration2.EMPTY);
		// getCarCount and setCarCount read and write this KICKSTART slot, so a new locomotive
		// reports a car count of 0.
		storeInt(LocomotiveProperty.KICKSTART, 0);
		storeValue(LocomotiveProperty.FEEDBACK_OFFSETS, FeedbackOffsets.EMPTY);
		storeValue(LocomotiveProperty.FUNCTIONS_INFO, NamedPinTable.EMPTY);
		storeValue(LocomotiveProperty.PERMISSIONS, ActionSet.EMPTY_INCLUSIVE);
		storeValue(LocomotiveProperty.MAINTENANCE, MaintenanceTime.NONE);
		storeValue(LocomotiveProperty.FUEL, Fuel.EMPTY);
		storeValue(LocomotiveProperty.IMAGE, ImageFile.EMPTY);
		
		this.direction = new AtomicReference<>(direction);
		this.speedStep = new AtomicInteger(0);
		// No argument means zero bits, so a new locomotive reports speed 0.0f until `setDesiredSpeed`
		// runs.
		this.desiredSpeedBits = new AtomicInteger();
		this.state = new AtomicReference<>(Odometer.ZERO);
	}

	private void sendLimitsSet(int value, int previousValue, LocomotiveChangeListener listener) {
		listener.onLimitsSet(this, value, previousValue);
	}

	private void sendLimitsChanged(LocomotiveChangeListener listener) {
		listener.onLimitsChanged(this);
	}

	private void sendDecoderStep(int step, LocomotiveChangeListener listener) {
		listener.onDecoderStepChanged(this, step);
	}

	/**
	 * The float handed on is the previous speed, since notifySpeedChanged passes oldSpeed; the new
	 * value is available from getSpeed.
	 */
	private void sendSpeed(float changed, LocomotiveChangeListener listener) {
		listener.onSpeedChanged(this, changed);
	}

	private void sendDirection(Direction changed, LocomotiveChangeListener listener) {
		listener.onDirectionChanged(this, changed);
	}

	private void sendFunction(int changed, LocomotiveChangeListener listener) {
		listener.onFunctionChanged(this, changed);
	}

	private void sendStopped(LocomotiveChangeListener listener) {
		listener.onStopped(this);
	}

	private void sendStateChanged(LocomotiveChangeListener listener) {
		listener.onStateChanged(this);
	}

	/**
	 * Dispatches directly rather than queueing; this is the task that scheduleStateNotify posts.
	 */
	private void dispatchStateChanged() {
		dispatchListenerEvent((listener) -> sendStateChanged(listener));
	}

	@Override
	public final VehicleSide getReservation() {
		return getValue2(LocomotiveProperty.CABIN, VehicleSide.class);
	}

	@Override
	public final NamedPinTable getPinTable() {
		return getValue2(LocomotiveProperty.FUNCTIONS_INFO, NamedPinTable.class);
	}

	@Override
	public final int getCarCount() {
		return getInt(LocomotiveProperty.KICKSTART);
	}

	@Override
	public final void setDisplay(Address assignedDecoderRef) {
		putValue(LocomotiveProperty.DECODER, assignedDecoderRef);
	}

	@Override
	public final ElementId getElementId() {
		return getValue2(LocomotiveProperty.DECODER_ID, ElementId.class);
	}

	@Override
	public final void addAspect(MassSimulation accelerationProfileRef) {
		// Writes DECELERATION, the property getSignal returns, while getAspect reads ACCELERATION,
		// which removeSignal writes.
		putValue(LocomotiveProperty.DECELERATION, accelerationProfileRef);
	}

	@Override
	public final Category getGraph() {
		return getValue2(LocomotiveProperty.GAUGE, Category.class);
	}

	@Override
	public final void setTimetable(Polarity polarity) {
		putValue(LocomotiveProperty.POLARITY, polarity);
	}

	@Override
	public final void setFunctions(FunctionSet targetFunctionState) {
		// The two paths differ on equal input: the local path applies the set even when it matches
		// getFunctions(), while the controller is only called for a different set.
		final LayoutPresenter target = getController();
		if (target == null)
			setFunctionState(targetFunctionState);
		else if (!getFunctions().equals(targetFunctionState))
			target.setFunctions(this, targetFunctionState);
	}

	@Override
	public final void refreshDirection() {
		// Goes through setDirection, so with a controller attached the reversal is a request to it
		// rather than a local change.
		setDirection(getDirection().reverse());
	}

	@Override
	public final void setLimitsFromLayout(int minSpeedLimit, int maxSpeedLimit) {
		// onLimitsSet receives minSpeedLimit in its value slot and maxSpeedLimit in its
		// previousValue slot.
		queueListenerEvent((listener) -> sendLimitsSet(minSpeedLimit, maxSpeedLimit, listener));
	}

	@Override
	public final void setAddress(AddressChain addressRef) {
		putValue(LocomotiveProperty.ADDRESS, addressRef);
	}

	@Override
	public final void setElementId(ElementId decoderIdRef) {
		putValue(LocomotiveProperty.DECODER_ID, decoderIdRef);
	}

	@Override
	public final FeedbackOffsets getFeedbackOffsets() {
		return getValue2(LocomotiveProperty.FEEDBACK_OFFSETS, FeedbackOffsets.class);
	}

	@Override
	public final void setSpeedStep(int speedStep) {
		// Caps the step at getSpeedSteps() but leaves negatives alone; with 28 steps a request for
		// 40 becomes 28, and -2 passes on to changeDecoderStep, which stores it as 0.
		speedStep = Math.min(speedStep, getSpeedSteps());
		// Negative infinity is not NaN, so setRange forwards to a controller even when the speed
		// is unchanged, and setDesiredSpeed always reaches onSpeedChanged.
		setRange(SpeedScale.getLengthAt(this, speedStep), Float.NEGATIVE_INFINITY);
		setDecoderStep(speedStep);
	}

	@Override
	protected final void onLimitsChanged() {
		queueListenerEvent((listener) -> sendLimitsChanged(listener));
	}

	@Override
	public final void setCarCount(int carCount) {
		putInt(LocomotiveProperty.KICKSTART, carCount);
	}

	@Override
	protected final void onFunctionChanged(int changedIndex) {
		queueListenerEvent((listener) -> sendFunction(changedIndex, listener));
	}

	@Override
	public final ImageFile getImage() {
		return getValue2(LocomotiveProperty.IMAGE, ImageFile.class);
	}

	@Override
	public final void addSignal(MaintenanceTime effectiveDeactivation) {
		putValue(LocomotiveProperty.MAINTENANCE, effectiveDeactivation);
	}

	@Override
	public void setSpeedLimit(SpeedLimit speedLimit) {
		putValue(LocomotiveProperty.SPEED_LIMIT, speedLimit);
	}

	@Override
	public final void attach(SpeedProfile speedInfoRef, Direction direction) {
		final LocomotiveProperty property;
		final SpeedProfile value;
		// NONE sets the forward profile and clears the backward one, FORWARD and BACKWARD each
		// write one slot, and any other constant returns without changing anything.
		switch (direction) {
			default:
				return;
			case NONE:
				putValue(LocomotiveProperty.SPEED_INFO, speedInfoRef);
				putValue(LocomotiveProperty.SPEED_INFO_BACKWARDS, null);
				return;
			case FORWARD:
				property = LocomotiveProperty.SPEED_INFO;
				value = speedInfoRef;
				break;
			case BACKWARD:
				property = LocomotiveProperty.SPEED_INFO_BACKWARDS;
				value = speedInfoRef;
				break;
		}
		putValue(property, value);
	}

	@Override
	public final void setTrain(RollingStock train) {
		putValue(LocomotiveProperty.TRAIN, train);
	}

	@Override
	public final void setImage(ImageFile image) {
		putValue(LocomotiveProperty.IMAGE, image);
	}

	@Override
	public final float getMaxSpeed() {
		// Uses the same step-to-speed conversion as setSpeedStep, so after setSpeedStep(n) with no
		// controller this matches getSpeed for the capped n.
		return SpeedScale.getLengthAt(this, getSpeedStep());
	}

	@Override
	public final void setDirection(Direction value) {
		final LayoutPresenter target = getController();
		if (target == null)
			changeDirection(value);
		else if (getDirection() != value)
			target.setDirection(this, value);
	}

	@Override
	public final RollingStockType getState() {
		return RollingStockType.LOCOMOTIVE;
	}

	@Override
	public final boolean changeDirection(final Direction newDirection) {
		// getAndSet reads and replaces in one atomic step, so each concurrent caller sees a
		// distinct previous direction and at most one event is queued per actual change.
		final Direction cachedDirection = direction.getAndSet(newDirection);
		boolean changed = cachedDirection != newDirection;
		if (changed)
			notifyDirectionChanged(cachedDirection);
		return changed;
	}

	@Override
	public final void setTarget(final double requestedTarget, final long duration, final boolean relative) {
		final TrackRouteListener target = getController();
		if (target == null) {
			applyTarget(requestedTarget, duration, relative);
		} else
			target.updatePosition(this, requestedTarget, duration, relative);
	}

	protected void onSpeedChanged(final float targetSpeed, final float targetDistanceLeft) {
		// Hook for subclasses; does nothing by default.
	}

	@Override
	public final void setRange(final float targetSpeed, final float targetDistanceLeft) {
		// With a controller, a call is skipped only when no distance is given (NaN) and the speed
		// already matches; for example setSpeed(5f) at speed 5 sends nothing.
		final TrackRouteListener target = getController();
		if (target == null)
			setDesiredSpeed(targetSpeed, targetDistanceLeft);
		else if (!Float.isNaN(targetDistanceLeft) || getSpeed() != targetSpeed)
			target.onPosition(this, targetSpeed, targetDistanceLeft);
	}

	@Override
	public final MassSimulation getAspect() {
		return getValue2(LocomotiveProperty.ACCELERATION, MassSimulation.class);
	}

	@Override
	public final boolean isReversed() {
		// True exactly when a forward profile is stored; the constructor stores none, so it stays
		// false until attach runs with NONE or FORWARD.
		return getValue2(LocomotiveProperty.SPEED_INFO, SpeedProfile.class) != null;
	}
	
	protected void onStateChanged(Odometer state) {
		// Hook for subclasses; does nothing by default.
	}

	@Override
	public final void setDecoderStep(final int targetStep) {
		final LayoutPresenter target = getController();
		if (target == null) {
			changeDecoderStep(targetStep);
		} else {
			target.setDecoderStep(this, targetStep);
		}
	}

	/**
	 * Receives the previous step, because changeDecoderStep passes oldStep.
	 */
	protected void onDecoderStepChanged(final int changedStep) {
		queueListenerEvent((listener) -> sendDecoderStep(changedStep, listener));
	}

	@Override
	protected void onValueChanged(LocomotiveProperty property, Object oldValue) {
		// ADDRESS and INTERFACE changes are reported to the controller with their old value, cast
		// to AddressChain or Accessory; every property then goes on to the superclass.
		if (property == LocomotiveProperty.ADDRESS) {
			final LayoutPresenter target = getController();
			if (target != null) {
				target.updateAddresses((AddressChain) oldValue, this);
			}
		} else if (property == LocomotiveProperty.INTERFACE) {
			final LayoutPresenter target = getController();
			if (target != null) {
				target.assignInterface((Accessory) oldValue, this);
			}
		}
		super.onValueChanged2(property, oldValue);
	}

	@Override
	public final boolean setDesiredSpeed(final float newSpeed, final float targetDistanceLeft) {
		final int newBits = Float.floatToIntBits(newSpeed);
		// A negative speed is stored as zero bits, which read back as 0.0f, so getSpeed never
		// returns a negative value.
		final int speedBits = desiredSpeedBits.getAndSet(newSpeed < 0 ? 0 : newBits);
		final float oldSpeed = Float.intBitsToFloat(speedBits);
		// Compares against the requested speed, not the stored one: stop() at rest compares 0.0
		// with -1.0, counts as a change and still emits onStopped.
		final boolean changed = oldSpeed != newSpeed;
		if (changed) {
			if (LOGGER.isLoggable(Level.FINER))
				LOGGER.finer("Desired speed change: " + getName() + " " + oldSpeed + "->" + newSpeed);
			// The subclass hook runs first, then the speed event and, for a negative request, the
			// stop event, so listeners see them in that order.
			onSpeedChanged(newSpeed, targetDistanceLeft);
			notifySpeedChanged(oldSpeed);
			if (newSpeed < 0) {
				notifyStopped();
			}
		} else if (!Float.isNaN(targetDistanceLeft))
			onSpeedChanged(newSpeed, targetDistanceLeft);
		return changed;
	}

	@Override
	public final void setPinTable(NamedPinTable functionsInfoRef) {
		putValue(LocomotiveProperty.FUNCTIONS_INFO, functionsInfoRef);
	}

	@Override
	public final SpeedProfile findLink(Direction direction) {
		// Reads only the slot for the given direction and may return null, whereas getSpeedProfile
		// falls back to the forward profile.
		return getValue2(direction.isBackward() ? LocomotiveProperty.SPEED_INFO_BACKWARDS : LocomotiveProperty.SPEED_INFO,
				SpeedProfile.class);
	}

	protected final void notifySpeedChanged(final float oldSpeed) {
		queueListenerEvent((listener) -> sendSpeed(oldSpeed, listener));
	}

	@Override
	public boolean hasFlag(ValueEnum value) {
		return TrainChecks.canAccess(this, value);
	}

	protected void notifyDirectionChanged(final Direction oldDirection) {
		queueListenerEvent((listener) -> sendDirection(oldDirection, listener));
	}

	@Override
	public final void setSpeed(final float targetSpeed) {
		// NaN marks "no distance target", which setRange and setDesiredSpeed treat as nothing
		// extra to report.
		setRange(targetSpeed, Float.NaN);
	}

	@Override
	public final boolean applyTarget(final double newPosition, final long atTime, boolean relative) {
		Odometer current;
		Odometer newState;
		// Retries until no other writer replaced the state between the read and the swap, so
		// advance or withPosition may run more than once for one call.
		do {
			current = state.get();
			newState = relative ? current.advance(newPosition, atTime)
					: current.withPosition(newPosition, atTime);
		} while (!state.compareAndSet(current, newState));
		// Equality, not identity, decides whether anything is reported, so a result equal to the
		// old state returns false and notifies no one.
		final boolean stateChanged = !current.equals(newState);
		if (stateChanged) {
			onStateChanged(newState);
			scheduleStateNotify();
		}
		return stateChanged;
	}

	protected final void notifyStopped() {
		queueListenerEvent((listener) -> sendStopped(listener));
	}

	/**
	 * Listeners hear of the new state later, from whichever thread runs the posted task; each
	 * change posts its own task, so several quick changes give several dispatches.
	 */
	protected final void scheduleStateNotify() {
		final TaskScheduler target = getScheduler();
		if (target != null) {
			final AbstractLocomotive locomotive = this;
			target.post(() -> locomotive.dispatchStateChanged());
		} else {
			final AbstractLocomotive locomotive = this;
			EventExecutor.post(() -> locomotive.dispatchStateChanged());
		}
	}

	@Override
	public final LocomotiveType getBody() {
		return getValue2(LocomotiveProperty.TYPE, LocomotiveType.class);
	}

	@Override
	public final void setControl(Configuration2 control) {
		putValue(LocomotiveProperty.CONFIGURATION, control);
	}

	@Override
	public final int getSpeedStep() {
		return speedStep.get();
	}

	@Override
	public final Delay2 getOwner4() {
		return getValue2(LocomotiveProperty.DELAY, Delay2.class);
	}

	@Override
	public final MassSimulation getSignal() {
		return getValue2(LocomotiveProperty.DECELERATION, MassSimulation.class);
	}

	@Override
	public final RollingStock getTrain() {
		return getValue2(LocomotiveProperty.TRAIN, RollingStock.class);
	}

	@Override
	public final void setFunction2(int where, boolean targetState) {
		final LayoutPresenter target = getController();
		if (target == null)
			setFunction(where, targetState);
		else if (getFunctions().get(where) != targetState)
			target.setFunction(this, where, targetState);
	}

	@Override
	public final Configuration2 getControl() {
		return getValue2(LocomotiveProperty.CONFIGURATION, Configuration2.class);
	}

	@Override
	public void setConfig(TrackRouteListener configRef) {
		super.setController(configRef);
	}

	@Override
	public final Direction getAnchor() {
		return getValue2(LocomotiveProperty.INITIAL_DIRECTION, Direction.class);
	}

	@Override
	public final MaintenanceTime getMaintenance() {
		return getValue2(LocomotiveProperty.MAINTENANCE, MaintenanceTime.class);
	}

	@Override
	public final Direction getDirection() {
		return direction.get();
	}

	@Override
	public final Polarity getTimetable() {
		return getValue2(LocomotiveProperty.POLARITY, Polarity.class);
	}

	@Override
	public final void moveTo(double insideOffset, long atTime) {
		final TrackRouteListener target = getController();
		// Always an absolute position, unlike setTarget, which lets the caller pick relative
		// movement.
		if (target == null)
			applyTarget(insideOffset, atTime, false);
		else
			target.onTimingChanged(this, insideOffset, atTime);
	}

	@Override
	public final void stop() {
		// -1 is the stop sentinel. `setDesiredSpeed` stores it as 0 and emits `onStopped`.
		setSpeed(-1f);
	}

	@Override
	public final boolean changeDecoderStep(final int newStep) {
		// A negative step is stored as 0 but compared as given: at step 0 a request for -3 stores
		// 0, reports a change and hands 0 as the old step.
		final int oldStep = speedStep.getAndSet(newStep < 0 ? 0 : newStep);
		final boolean changed = oldStep != newStep;
		if (changed) {
			if (LOGGER.isLoggable(Level.FINER))
				LOGGER.finer("Decoder step change: " + getName() + " " + oldStep + "->" + newStep);
			onDecoderStepChanged(oldStep);
		}
		return changed;
	}

	@Override
	public final Address getDecoder() {
		return getValue2(LocomotiveProperty.DECODER, Address.class);
	}

	@Override
	public final void halt() {
		// Clears one thing per call: a moving locomotive only gets speed 0 and keeps its decoder
		// step, so a second call is needed to reset the step.
		if (getSpeed() > 0f) {
			setSpeed(0f);
		} else if (getSpeedStep() > 0) {
			setDecoderStep(0);
		}
	}

	@Override
	public final float getLength() {
		return getFloat(LocomotiveProperty.LENGTH);
	}

	@Override
	public final void setFeedbackOffsets(FeedbackOffsets feedbackDistances) {
		putValue(LocomotiveProperty.FEEDBACK_OFFSETS, feedbackDistances);
	}

	@Override
	public final ActionSet getLayout() {
		return getValue2(LocomotiveProperty.PERMISSIONS, ActionSet.class);
	}

	@Override
	public final void setOwner(Delay2 owner) {
		putValue(LocomotiveProperty.DELAY, owner);
	}

	@Override
	public final void setLength(float lengthValue) {
		putFloat(LocomotiveProperty.LENGTH, lengthValue);
	}

	@Override
	public final SpeedLimit getSpeedLimit() {
		return getValue2(LocomotiveProperty.SPEED_LIMIT, SpeedLimit.class);
	}

	@Override
	public final Odometer getPosition() {
		return state.get();
	}

	@Override
	public final Fuel getFuel() {
		return getValue2(LocomotiveProperty.FUEL, Fuel.class);
	}

	@Override
	public final boolean applyPosition(Odometer newState) {
		// Unlike `applyTarget` this overwrites without a retry loop. It notifies only when the new
		// state differs by `equals`.
		final boolean changed = !state.getAndSet(newState).equals(newState);
		if (changed) {
			onStateChanged(newState);
			scheduleStateNotify();
		}
		return changed;
	}

	@Override
	public final float getSpeed() {
		// Reverses the bit encoding; before any setDesiredSpeed the zero bits give 0.0f.
		final int speedBits = desiredSpeedBits.get();
		return Float.intBitsToFloat(speedBits);
	}

	@Override
	public final void setFuel(Fuel panelRef) {
		putValue(LocomotiveProperty.FUEL, panelRef);
	}

	@Override
	public SpeedProfile getSpeedProfile() {
		// A backward locomotive without a backward profile falls back to the forward profile,
		// which may itself be null.
		if (getDirection().isBackward()) {
			final SpeedProfile segment = getValue2(LocomotiveProperty.SPEED_INFO_BACKWARDS, SpeedProfile.class);
			if (segment != null)
				return segment;
		}
		return getValue2(LocomotiveProperty.SPEED_INFO, SpeedProfile.class);
	}

	@Override
	public final void setGraph(Category newGauge) {
		putValue(LocomotiveProperty.GAUGE, newGauge);
	}

	@Override
	public final AddressChain getChain() {
		return getValue2(LocomotiveProperty.ADDRESS, AddressChain.class);
	}

	@Override
	public final String toString() {
		// Shows the decoder step, not the float speed from getSpeed.
		return "Loc (" + getChain() + "): " + getName() + ", speed " + getSpeedStep() + ", direction="
				+ getDirection() + ", " + getFunctions();
	}

	@Override
	public final BitEnumSet<DetectionType2> getItems() {
		// Looked up with the raw BitEnumSet class, so the element type is assumed rather than
		// checked.
		return getValue2(LocomotiveProperty.OPTIONS, BitEnumSet.class);
	}

	@Override
	public final boolean isEnabled() {
		return true;
	}

	@Override
	public final VehicleKind getKind() {
		return VehicleKind.LOCOMOTIVE;
	}

	@Override
	public final void setLayout(ActionSet perms) {
		putValue(LocomotiveProperty.PERMISSIONS, perms);
	}

	@Override
	public final boolean isLocked() {
		// Reads the ACTIVE flag that the constructor seeds from its active argument and setLocked
		// writes.
		return getBoolean(LocomotiveProperty.ACTIVE);
	}

	@Override
	public final void setLocked(boolean active) {
		putBoolean(LocomotiveProperty.ACTIVE, active);
	}

	@Override
	public final boolean isDecoderActive() {
		return true;
	}

	@Override
	public final void removeSignal(MassSimulation decelerationProfileRef) {
		putValue(LocomotiveProperty.ACCELERATION, decelerationProfileRef);
	}

	@Override
	public final void setOptions(BitEnumSet<DetectionType2> options) {
		putValue(LocomotiveProperty.OPTIONS, options);
	}

	@Override
	public final void setReservation(VehicleSide reservation) {
		putValue(LocomotiveProperty.CABIN, reservation);
	}

	@Override
	public final void setBody(LocomotiveType engine) {
		putValue(LocomotiveProperty.TYPE, engine);
	}
}
