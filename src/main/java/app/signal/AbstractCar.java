/*
 * Models a car whose configuration lives in the base class's keyed property store and whose
 * fast-changing runtime state (direction, decoder step, desired speed, reservation, route state
 * and info, control type, odometer, route provider) lives in atomic fields. Most public setters
 * first check for a controller: with none attached they apply the value at once through the
 * matching change, set or apply method, and with one attached they only forward the request, so
 * the local field stays as it was. The local change methods swap the atomic value and compare old
 * with new. On a real change they run a protected hook and queue a listener event that carries the
 * old value, while position changes instead post a refresh through the scheduler or the shared
 * event executor.
 */
package app.signal;

import app.station.Accessory;
import app.layout.model2.Configuration2;
import app.layout.model2.ElementId;
import app.layout.model2.EventExecutor;
import app.layout.model2.LaneReservation;
import app.layout.model2.LightState;
import app.layout.model2.CarOption;
import app.layout.model2.AddressChain;
import app.layout.model2.LocomotiveListener;
import loco.protocol.MccAddress;
import loco.protocol.Address;
import app.layout.model2.LayoutPresenter;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.pathing.RouteProvider;
import app.layout.model2.StopReason;
import app.layout.model2.StopSelection;
import app.layout.model2.VehicleControl;
import app.layout.model2.CarType;
import app.layout.model2.Delay2;
import app.layout.model2.Direction;
import app.layout.model2.InfoKind;
import app.layout.model2.TrackPiece2;
import app.layout.model2.PropertyKey5;
import app.layout.model2.RollingStockType;
import app.event.listener.ListenerSupport;
import app.layout.model2.ValueEnum;
import app.layout.model2.SpeedLimit;
import app.layout.model2.ImageFile;
import app.layout.model2.Fuel;
import app.layout.model2.MaintenanceTime;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.NamedPinTable;
import app.layout.model2.TurnoutSet;
import app.layout.model2.FunctionSet;
import app.layout.model2.VehicleKind;
import app.layout.model2.TaskScheduler;
import app.layout.model2.SpeedProfile;
import app.layout.model2.MassSimulation;
import app.layout.model2.Odometer;
import app.collect.immutable.Comparisons;
import app.collect.immutable.BitEnumSet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Base implementation of a car. */
public abstract class AbstractCar extends AbstractVehicle2<TrackPiece2, PropertyKey5, ListenerSupport, RelayListener>
        implements TrackPiece2 {
    /**
     * Used both as the decoder handed to the base constructor and as the initial DECODER property,
     * so the two start equal.
     */
    private static final Address DEFAULT_DECODER = MccAddress.SHORT;
    private static final Logger LOGGER = Logger.getLogger(AbstractCar.class.getName());

    private final AtomicReference<Direction> direction;
    private final AtomicInteger decoderStep;
    /**
     * Holds the desired speed as raw float bits so that it can be swapped atomically;
     * setDesiredSpeed writes it and getSpeed decodes it.
     */
    private final AtomicInteger desiredSpeedBits;
    /**
     * Current lane reservation, replaced by setState and compared with Comparisons.equalObjects
     * rather than equals.
     */
    private final AtomicReference<LaneReservation> emptyDistanceFlag;
    private final AtomicReference<RouteState> routeState;
    private final AtomicReference<RouteInfo> routeInfo;
    private final AtomicReference<VehicleControl> controlType;
    /**
     * Odometer updated in two ways: applyTarget uses a compare-and-set loop and applyPosition uses
     * a plain swap, and both schedule a refresh when the value changes.
     */
    private final AtomicReference<Odometer> position;
    /**
     * Current route provider, which stays null until setRouteProvider runs; that method closes
     * whichever provider it replaces.
     */
    private final AtomicReference<RouteProvider> session;

    /**
     * Seeds the property store with defaults, so the getters that read these keys have a value
     * before any setter runs; SPEED_INFO gets no default here.
     */
    protected AbstractCar(final String uid, final String name, final CarType type, final boolean active) {
        super(uid, name, DEFAULT_DECODER, PropertyKey5.PRIMARY_KEYS);

        storeValue(PropertyKey5.OPTIONS, TrackPiece2.NO_OPTIONS);
        storeValue(PropertyKey5.ADDRESS, AddressChain.EMPTY);
        storeBoolean(PropertyKey5.ACTIVE, active);
        storeValue(PropertyKey5.DECODER, DEFAULT_DECODER);
        storeValue(PropertyKey5.DECODER_ID, ElementId.ZERO);
        storeValue(PropertyKey5.CONFIGURATION, Configuration2.EMPTY);
        storeValue(PropertyKey5.TYPE, type);
        storeValue(PropertyKey5.LENGTH, AbstractTrackItem.ZERO_VALUE);
        storeValue(PropertyKey5.SPEED_LIMIT, SpeedLimit.UNLIMITED);
        storeInt(PropertyKey5.PROFILE, 1);
        storeValue(PropertyKey5.DELAY, Delay2.DEFAULT);
        storeValue(PropertyKey5.ACCELERATION, MassSimulation.NO_SIMULATION);
        storeValue(PropertyKey5.DECELERATION, MassSimulation.NO_SIMULATION);
        storeValue(PropertyKey5.FUNCTIONS_INFO, NamedPinTable.EMPTY);
        storeValue(PropertyKey5.FEEDBACK_OFFSETS, FeedbackOffsets.EMPTY);
        storeValue(PropertyKey5.PERMISSIONS, TurnoutSet.EMPTY);
        storeValue(PropertyKey5.MAINTENANCE, MaintenanceTime.NONE);
        storeValue(PropertyKey5.FUEL, Fuel.EMPTY);
        storeValue(PropertyKey5.IMAGE, ImageFile.EMPTY);
        storeValue(PropertyKey5.ROUTES, StopSelection.EMPTY);

        // Runtime state starts as semi control, forward, decoder step 0, speed bits 0 (which is
        // 0.0f), a zero odometer, no reservation and no route; session stays null.
        controlType = new AtomicReference<>(VehicleControl.SEMI);
        direction = new AtomicReference<>(Direction.FORWARD);
        decoderStep = new AtomicInteger();
        desiredSpeedBits = new AtomicInteger();
        position = new AtomicReference<>(Odometer.ZERO);
        emptyDistanceFlag = new AtomicReference<>(LaneReservation.EMPTY);
        routeState = new AtomicReference<>(RouteState.NONE);
        routeInfo = new AtomicReference<>(RouteInfo.EMPTY);
        session = new AtomicReference<>();
    }

    /**
     * Receives the raw values passed to setLimitsFromLayout and forwards them unchanged.
     */
    private void notifyDesiredSpeedChanged(final int key, final int old, final ListenerSupport listener) {
        listener.stepChanged(this, key, old);
    }

    /**
     * Reached from onLimitsChanged; it tells one listener that the limits changed and passes no
     * values.
     */
    private void notifyStarted(final ListenerSupport listener) {
        listener.limitsChanged(this);
    }

    private void notifyDecoderStepChanged(final int step, final ListenerSupport listener) {
        listener.decoderStepChanged(this, step);
    }

    private void notifySpeedRate(final float oldValue, final ListenerSupport listener) {
        listener.desiredSpeedChanged(this, oldValue);
    }

    private void notifyDirectionChanged(final Direction value, final ListenerSupport listener) {
        listener.directionChanged(this, value);
    }

    /**
     * Receives the function key from onFunctionChanged and reports it to the listener as
     * functionChanged.
     */
    private void notifyStepCount(final int up, final ListenerSupport listener) {
        listener.functionChanged(this, up);
    }

    private void notifyStopped(final ListenerSupport listener) {
        listener.stopped(this);
    }

    private void notifyRouteInfoChanged(final InfoKind changed, final ListenerSupport listener) {
        listener.infoChanged(this, changed);
    }

    private void notifyStateChanged(final LaneReservation flag, final ListenerSupport listener) {
        listener.reservationChanged(this, flag);
    }

    private void notifyDecoderStopped(final ListenerSupport listener) {
        listener.decoderStopped(this);
    }

    /**
     * Position events carry no old value, unlike the other notifications in this class.
     */
    private void notifyRefresh(final ListenerSupport listener) {
        listener.positionChanged(this);
    }

    /**
     * Uses dispatchListenerEvent rather than queueListenerEvent, and it is reached only through
     * the task that scheduleRefresh posts.
     */
    private void refresh3() {
        dispatchListenerEvent(l -> notifyRefresh(l));
    }

    @Override
    public final NamedPinTable getPinTable() {
        return getValue2(PropertyKey5.FUNCTIONS_INFO, NamedPinTable.class);
    }

    @Override
    public final void setDisplay(final Address value) {
        putValue(PropertyKey5.DECODER, value);
    }

    @Override
    public final ElementId getElementId() {
        return getValue2(PropertyKey5.DECODER_ID, ElementId.class);
    }

    @Override
    public final void addAspect(final MassSimulation value) {
        putValue(PropertyKey5.DECELERATION, value);
    }

    /**
     * Without a controller the set is applied locally. With one, the request goes out only when it
     * differs from the current functions by equals, so repeating the same set sends nothing.
     */
    @Override
    public final void setFunctions(final FunctionSet value) {
        final LayoutPresenter c = getController();
        if (c == null) {
            setFunctionState(value);
        } else {
            if (!getFunctions().equals(value)) {
                c.setFunctions(this, value);
            }
        }
    }

    /**
     * Reverses through setDirection, so while a controller is attached the reversal is only a
     * request and the local direction does not change.
     */
    @Override
    public final void refreshDirection() {
        setDirection(getDirection().reverse());
    }

    /**
     * Changes no state; it only queues a stepChanged event carrying the two numbers exactly as
     * given.
     */
    @Override
    public final void setLimitsFromLayout(final int key, final int old) {
        queueListenerEvent(l -> notifyDesiredSpeedChanged(key, old, l));
    }

    @Override
    public final void setAddress(final AddressChain value) {
        putValue(PropertyKey5.ADDRESS, value);
    }

    @Override
    public final void setRoutes(final StopSelection value) {
        putValue(PropertyKey5.ROUTES, value);
    }

    @Override
    public final void setElementId(final ElementId value) {
        putValue(PropertyKey5.DECODER_ID, value);
    }

    @Override
    public final FeedbackOffsets getFeedbackOffsets() {
        return getValue2(PropertyKey5.FEEDBACK_OFFSETS, FeedbackOffsets.class);
    }

    /**
     * Only the upper end is clamped. For example, with value 40 and 28 speed steps, max becomes
     * 28: the desired speed is set to the speed for level 28, and then the decoder step becomes
     * 28.
     */
    @Override
    public final void setSpeedStep(final int value) {
        final int max = Math.min(value, getSpeedSteps());
        // Negative infinity is not NaN, so on the local path setDesiredSpeed runs onSpeedChanged
        // even when the speed is unchanged.
        setRange(VehicleUtils.getSpeedForLevel(this, max), Float.NEGATIVE_INFINITY);
        setDecoderStep(max);
    }

    @Override
    protected final void onLimitsChanged() {
        queueListenerEvent(l -> notifyStarted(l));
    }

    /**
     * Has no local path, so with no controller the call does nothing; updateControlType is the
     * variant that falls back to setControl.
     */
    @Override
    public final void setControlType(final VehicleControl type) {
        final RelayListener listener = getController();
        if (listener != null) {
            listener.onCommandProcessed(this, type);
        }
    }

    @Override
    protected final void onFunctionChanged(final int key) {
        queueListenerEvent(l -> notifyStepCount(key, l));
    }

    @Override
    public final ImageFile getImage() {
        return getValue2(PropertyKey5.IMAGE, ImageFile.class);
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
    public final boolean changeRouteInfo(final RouteInfo value) {
        // equals is called on the replaced info, which starts as RouteInfo.EMPTY.
        final boolean changed = !routeInfo.getAndSet(value).equals(value);
        if (changed) {
            notifyRouteChanged(InfoKind.ROUTE_INFO);
        }
        return changed;
    }

    @Override
    public final void addSignal(final MaintenanceTime value) {
        putValue(PropertyKey5.MAINTENANCE, value);
    }

    @Override
    public void setSpeedLimit(final SpeedLimit value) {
        putValue(PropertyKey5.SPEED_LIMIT, value);
    }

    @Override
    public final void setImage(final ImageFile value) {
        putValue(PropertyKey5.IMAGE, value);
    }

    @Override
    public final boolean changeRouteState(final RouteState value) {
        // Same single-step swap as changeRouteInfo; listeners are told only which kind of info
        // changed.
        final boolean changed = !routeState.getAndSet(value).equals(value);
        if (changed) {
            notifyRouteChanged(InfoKind.ROUTE_STATE);
        }
        return changed;
    }

    @Override
    public final float getMaxSpeed() {
        // Derived from the current decoder step through VehicleUtils, not read from the
        // SPEED_LIMIT property.
        return VehicleUtils.getSpeedForLevel(this, getSpeedStep());
    }

    /**
     * Unlike most other controller-aware setters, this one forwards to the controller even when
     * the direction is unchanged.
     */
    @Override
    public final void setDirection(final Direction value) {
        final RelayListener c = getController();
        if (c == null) {
            changeDirection(value);
        } else {
            c.setDirection(this, value);
        }
    }

    @Override
    public final RollingStockType getState() {
        return RollingStockType.CAR;
    }

    @Override
    public final void setRouteState(final RouteState value) {
        final RelayListener c = getController();
        if (c == null) {
            changeRouteState(value);
        } else {
            // Compares by reference before forwarding, while changeRouteState compares with
            // equals.
            if (getRouteState() != value) {
                c.onStatusChanged(this, value);
            }
        }
    }

    @Override
    public final boolean changeDirection(final Direction newValue) {
        final Direction old = direction.getAndSet(newValue);
        // Compared by reference. The queued event carries the old direction, because
        // notifyDirection passes old on to directionChanged.
        final boolean changed = old != newValue;
        if (changed) {
            notifyDirection(old);
        }
        return changed;
    }

    /**
     * The segment flag decides, in applyTarget, whether the odometer advances or has its position
     * replaced.
     */
    @Override
    public final void setTarget(final double position, final long distanceS, final boolean segment) {
        final RelayListener c = getController();
        if (c == null) {
            applyTarget(position, distanceS, segment);
        } else {
            c.updatePosition(this, position, distanceS, segment);
        }
    }

    @Override
    public final boolean setState(final LaneReservation newState) {
        final LaneReservation oldState = emptyDistanceFlag.getAndSet(newState);
        final boolean changed = !Comparisons.equalObjects(oldState, newState);
        if (changed) {
            // The subclass hook sees the new state before the event carrying the old state is
            // queued.
            onStateChanged(newState);
            notifyState(oldState);
        }
        return changed;
    }

    @Override
    public final void setRouteInfo(final RouteInfo value) {
        final RelayListener c = getController();
        if (c == null) {
            changeRouteInfo(value);
        } else {
            // Reference comparison, as in setRouteState.
            if (getRouteInfo() != value) {
                c.onBlockUpdated(this, value);
            }
        }
    }

    /**
     * Hook called when the desired speed is set.
     * @param speed the desired speed
     * @param max the second speed argument, NaN if none was given
     */
    protected void onSpeedChanged(final float speed, final float max) {

    }

    @Override
    public final void setRange(final float speed, final float stopAt) {
        final RelayListener c = getController();
        if (c == null) {
            setDesiredSpeed(speed, stopAt);
        } else {
            // Forwards only when the float differs from getSpeed. A stop request of -1.0 always
            // differs, because the stored speed is never negative, and a NaN speed always forwards
            // because NaN never equals itself.
            if (getSpeed() != speed) {
                c.onRangeChanged(this, speed, stopAt);
            }
        }
    }

    @Override
    public final MassSimulation getAspect() {
        return getValue2(PropertyKey5.ACCELERATION, MassSimulation.class);
    }

    @Override
    public final boolean isReversed() {
        return getSpeedProfile() != null;
    }

    /**
     * Hook called when the reservation state changes.
     * @param newState the new state
     */
    protected void onStateChanged(final LaneReservation newState) {

    }

    @Override
    public final boolean setControl(final VehicleControl value) {
        // Reference comparison. The change is reported through the route-info event with kind
        // CONTROL_TYPE.
        final boolean changed = controlType.getAndSet(value) != value;
        if (changed) {
            notifyRouteChanged(InfoKind.CONTROL_TYPE);
        }
        return changed;
    }

    /**
     * Forwards to the controller without comparing against the current step; only the local path
     * checks for a change.
     */
    @Override
    public final void setDecoderStep(final int value) {
        final RelayListener c = getController();
        if (c == null) {
            changeDecoderStep(value);
        } else {
            c.setDecoderStep(this, value);
        }
    }

    /**
     * Receives the new odometer and runs before scheduleRefresh posts the position event.
     */
    protected void onPositionChanged(final Odometer result) {
        // To be overridden
    }

    /**
     * Called by changeDecoderStep with the previous step. An override that still wants the
     * listener event must call this implementation.
     */
    protected void onDecoderStepChanged(final int value) {
        queueListenerEvent(l -> notifyDecoderStepChanged(value, l));
    }

    @Override
    public final boolean setDesiredSpeed(final float desired, final float maxSpeed) {
        final int value = Float.floatToIntBits(desired);
        // The float is kept in an AtomicInteger as its raw bits and read back in getSpeed.
        // Negative input stores bits 0, which is 0.0f. For example, stop passes -1.0
        // and the stored speed becomes 0.0.
        final int desiredSpeedValue = desiredSpeedBits.getAndSet(desired < 0 ? 0 : value);
        final float old = Float.intBitsToFloat(desiredSpeedValue);
        // Compares the old stored value with the raw argument, not with what was stored. Calling
        // stop twice in a row therefore counts twice: old is 0.0 and desired is -1.0 both times,
        // so each call queues a stopped event.
        final boolean changed = old != desired;
        if (changed) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Desired speed change: " + getName() + " " + old + "->" + desired);
            }
            // The hook gets the raw desired value, so it sees -1.0 for a stop even though 0.0 is
            // stored.
            onSpeedChanged(desired, maxSpeed);
            notifySpeedChanged(old);
            if (desired < 0) {
                notifyStop();
            }
        } else if (!Float.isNaN(maxSpeed)) {
            onSpeedChanged(desired, maxSpeed);
        }
        return changed;
    }

    @Override
    public final void setPinTable(final NamedPinTable value) {
        putValue(PropertyKey5.FUNCTIONS_INFO, value);
    }

    @Override
    public final void setSpeedProfile(final SpeedProfile value) {
        putValue(PropertyKey5.SPEED_INFO, value);
    }

    // Forwards address and interface changes to the controller.
    @Override
    protected void onValueChanged(final PropertyKey5 key, final Object oldValue) {
        // Address and interface changes are reported to the controller, with the value they
        // replaced, before the base class tells the listeners.
        if (key == PropertyKey5.ADDRESS) {
            final LayoutPresenter presenter = getController();
            if (presenter != null) {
                // The presenter receives the replaced chain together with this car, and this
                // happens before the base class notifies the listeners.
                presenter.updateAddresses((AddressChain) oldValue, this);
            }
        } else if (key == PropertyKey5.INTERFACE) {
            final LayoutPresenter presenter = getController();
            if (presenter != null) {
                presenter.assignInterface((Accessory) oldValue, this);
            }
        }
        super.onValueChanged2(key, oldValue);
    }

    @Override
    public final LaneReservation getReservation() {
        return emptyDistanceFlag.get();
    }

    @Override
    public boolean hasFlag(final ValueEnum token) {
        // Access decisions are delegated entirely to TrainChecks.
        return TrainChecks.canAccess(this, token);
    }

    protected final void notifySpeedChanged(final float oldValue) {
        queueListenerEvent(l -> notifySpeedRate(oldValue, l));
    }

    @Override
    public final void setSpeed(final float speed) {
        // NaN marks that no second speed was given, so setDesiredSpeed skips the hook when the
        // speed is unchanged.
        setRange(speed, Float.NaN);
    }

    @Override
    public final boolean applyTarget(final double newPosition, final long distanceS, final boolean positive) {
        Odometer old;
        Odometer newValue;
        // Retries until no other thread has replaced the odometer between the read and the swap,
        // so concurrent updates each build on the latest value; advance and withPosition may
        // therefore run more than once per call.
        do {
            old = position.get();
            if (positive) {
                newValue = old.advance(newPosition, distanceS);
            } else {
                newValue = old.withPosition(newPosition, distanceS);
            }
        } while (!position.compareAndSet(old, newValue));
        // Compared by equals, so an update that produces an equal odometer triggers neither the
        // hook nor a refresh.
        final boolean changed = !old.equals(newValue);
        if (changed) {
            onPositionChanged(newValue);
            scheduleRefresh();
        }
        return changed;
    }

    @Override
    public final int getProfile() {
        return getInt(PropertyKey5.PROFILE);
    }

    protected final void notifyDirection(final Direction oldDirection) {
        queueListenerEvent(l ->  notifyDirectionChanged(oldDirection, l));
    }

    protected final void notifyStop() {
        queueListenerEvent(l -> notifyStopped(l));
    }

    @Override
    public final void setPermissions(final TurnoutSet value) {
        putValue(PropertyKey5.PERMISSIONS, value);
    }

    @Override
    public final void onRemoved() {
        // Only informs the controller; with none attached, removal has no effect here.
        final RelayListener c = getController();
        if (c != null) {
            c.onDisconnected(this);
        }
    }

    @Override
    public final void setControl(final Configuration2 value) {
        putValue(PropertyKey5.CONFIGURATION, value);
    }

    protected final void notifyRouteChanged(final InfoKind changed) {
        queueListenerEvent(l -> notifyRouteInfoChanged(changed, l));
    }

    protected final void notifyState(final LaneReservation oldFlag) {
        queueListenerEvent(l -> notifyStateChanged(oldFlag, l));
    }

    @Override
    public final StopSelection getRoutes() {
        return getValue2(PropertyKey5.ROUTES, null);
    }

    @Override
    public final int getSpeedStep() {
        return decoderStep.get();
    }

    /**
     * Position events are posted rather than queued. When getScheduler returns null, the shared
     * EventExecutor runs the refresh instead.
     */
    protected final void scheduleRefresh() {
        final TaskScheduler node = getScheduler();
        if (node != null) {
            node.post(() -> {
                refresh3();
            });
        } else {
            EventExecutor.post(() -> {
                refresh3();
            });
        }
    }

    @Override
    public final Delay2 getOwner4() {
        return getValue2(PropertyKey5.DELAY, Delay2.class);
    }

    @Override
    public final MassSimulation getSignal() {
        return getValue2(PropertyKey5.DECELERATION, MassSimulation.class);
    }

    protected final void notifyDecoderStop() {
        queueListenerEvent(l -> notifyDecoderStopped(l));
    }

    @Override
    public final void releaseAll() {
        // With a controller, this reports onConnected to it. Without one, VehicleUtils.stopVehicle
        // acts on the car directly.
        final RelayListener listener = getController();
        if (listener != null) {
            listener.onConnected(this);
        } else {
            VehicleUtils.stopVehicle(this);
        }
    }

    @Override
    public final void setFunction2(final int function, final boolean on) {
        final LayoutPresenter c = getController();
        if (c == null) {
            setFunction(function, on);
        } else {
            // Forwards only when the requested state differs from the current bit, so switching a
            // function to its present state sends nothing.
            if (getFunctions().get(function) != on) {
                c.setFunction(this, function, on);
            }
        }
    }

    @Override
    public final Configuration2 getControl() {
        return getValue2(PropertyKey5.CONFIGURATION, Configuration2.class);
    }

    @Override
    public final MaintenanceTime getMaintenance() {
        return getValue2(PropertyKey5.MAINTENANCE, MaintenanceTime.class);
    }

    @Override
    public final Direction getDirection() {
        return direction.get();
    }

    @Override
    public RouteProvider getRouteProvider() {
        return session.get();
    }

    @Override
    public void setRelay(final RelayListener controller) {
        super.setController(controller);
    }

    /**
     * Always takes the withPosition path of applyTarget, never advance.
     */
    @Override
    public final void moveTo(final double position, final long distance) {
        final RelayListener c = getController();
        if (c == null) {
            applyTarget(position, distance, false);
        } else {
            c.onPulse(this, position, distance);
        }
    }

    /**
     * A negative speed is the stop request; setDesiredSpeed stores it as 0.0 and queues a
     * stopped event.
     */
    @Override
    public final void stop() {
        setSpeed(-1.0F);
    }

    @Override
    public final boolean changeDecoderStep(final int value) {
        // Negative steps are stored as 0, but changed compares with the unclamped argument. From
        // step 0, a call with -3 stores 0, reports a change and passes old 0 to the hook.
        final int old = decoderStep.getAndSet(value < 0 ? 0 : value);
        final boolean changed = old != value;
        if (changed) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Decoder step change: " + getName() + " " + old + "->" + value);
            }
            // The hook gets the previous step, which onDecoderStepChanged passes on to the
            // listeners.
            onDecoderStepChanged(old);
            // Queues a decoder stop only on a move from a positive step to zero or below: 5 -> 0
            // queues it, while 0 -> 0 and 0 -> -3 do not.
            if (value <= 0 && old > 0) {
                notifyDecoderStop();
            }
        }
        return changed;
    }

    @Override
    public final Address getDecoder() {
        return getValue2(PropertyKey5.DECODER, Address.class);
    }

    @Override
    public final void halt() {
        // Clears the speed first, and lowers the decoder step only once the speed is already 0 or
        // less. A car moving at step 5 therefore needs two calls to reach step 0.
        if (getSpeed() > 0) {
            setSpeed(0);
        } else if (getSpeedStep() > 0) {
            setDecoderStep(0);
        }
    }

    /**
     * The main light is the "light.main" function (the one RouteController2 switches with
     * AUTO_LIGHT): ON or OFF as that function is, NONE when the pin table names no main light.
     */
    @Override
    public final LightState getLightState() {
        final int index = getPinTable().indexOfKey("light.main");
        if (index < 0) {
            return LightState.NONE;
        }
        return getFunctions().get(index) ? LightState.ON : LightState.OFF;
    }

    @Override
    public final CarType getCarType() {
        return getValue2(PropertyKey5.TYPE, CarType.class);
    }

    @Override
    public final float getLength() {
        return getFloat(PropertyKey5.LENGTH);
    }

    @Override
    public final void updateControlType(final VehicleControl value) {
        // Falls back to setControl locally; with a controller attached, it forwards only when the
        // control type differs by reference.
        final RelayListener c = getController();
        if (c == null) {
            setControl(value);
        } else {
            if (getControlType() != value) {
                c.onCommandQueued(this, value);
            }
        }
    }

    @Override
    public final void setFeedbackOffsets(final FeedbackOffsets value) {
        putValue(PropertyKey5.FEEDBACK_OFFSETS, value);
    }

    @Override
    public final TurnoutSet getPermissions() {
        return getValue2(PropertyKey5.PERMISSIONS, TurnoutSet.class);
    }

    @Override
    public final void setReservation(final LaneReservation value) {
        final RelayListener c = getController();
        if (c == null) {
            setState(value);
        } else {
            // Uses the same Comparisons.equalObjects check as setState, so the controller hears
            // only about an actual change of reservation.
            if (!Comparisons.equalObjects(getReservation(), value)) {
                c.onSettingChanged(this, value);
            }
        }
    }

    @Override
    public final void setOwner(final Delay2 value) {
        putValue(PropertyKey5.DELAY, value);
    }

    @Override
    public final void setLength(final float value) {
        putFloat(PropertyKey5.LENGTH, value);
    }

    @Override
    public final SpeedLimit getSpeedLimit() {
        return getValue2(PropertyKey5.SPEED_LIMIT, SpeedLimit.class);
    }

    @Override
    public void setRouteProvider(final RouteProvider value) {
        // Setting null clears the provider, and any previous provider is closed.
        final RouteProvider old = session.getAndSet(value);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public final Odometer getPosition() {
        return position.get();
    }

    @Override
    public final Fuel getFuel() {
        return getValue2(PropertyKey5.FUEL, Fuel.class);
    }

    @Override
    public final boolean applyPosition(final Odometer newValue) {
        // Replaces the odometer outright. Like applyTarget, it runs the hook and schedules a
        // position refresh only when the new value differs by equals.
        final boolean changed = !position.getAndSet(newValue).equals(newValue);
        if (changed) {
            onPositionChanged(newValue);
            scheduleRefresh();
        }
        return changed;
    }

    @Override
    public final float getSpeed() {
        // Reads 0.0 after a stop, because setDesiredSpeed stores negative requests as zero bits.
        return Float.intBitsToFloat(desiredSpeedBits.get());
    }

    @Override
    public final void setFuel(final Fuel pack) {
        putValue(PropertyKey5.FUEL, pack);
    }

    @Override
    public final SpeedProfile getSpeedProfile() {
        return getValue2(PropertyKey5.SPEED_INFO, SpeedProfile.class);
    }

    @Override
    public final AddressChain getChain() {
        return getValue2(PropertyKey5.ADDRESS, AddressChain.class);
    }

    @Override
    public final String toString() {
        return "Car (" + getChain() + "): " + getName() + ", speed " + getSpeedStep() + ", " + getFunctions();
    }

    @Override
    public final BitEnumSet<CarOption> getItems() {
        return getValue2(PropertyKey5.OPTIONS, BitEnumSet.class);
    }

    @Override
    public final boolean isDecoderActive() {
        // Follows the DECODER property, which starts as MccAddress.SHORT and is changed through
        // setDisplay.
        return getDecoder().isAddressable();
    }

    @Override
    public final VehicleKind getKind() {
        return VehicleKind.CAR;
    }

    @Override
    public final RouteState getRouteState() {
        return routeState.get();
    }

    @Override
    public final boolean isLocked() {
        // Reads the same ACTIVE flag that the constructor seeds from its active argument and that
        // setLocked writes.
        return getBoolean(PropertyKey5.ACTIVE);
    }

    @Override
    public final void setLocked(final boolean active) {
        putBoolean(PropertyKey5.ACTIVE, active);
    }

    /**
     * Cars keep no stop reason; only trains report one to their listeners.
     */
    @Override
    public final void setStopReason(final StopReason reason) {
    }

    @Override
    public final boolean isEnabled() {
        // Constant for cars; no property or state affects it.
        return true;
    }

    @Override
    public final void removeSignal(final MassSimulation value) {
        putValue(PropertyKey5.ACCELERATION, value);
    }

    @Override
    public final void setOptions(final BitEnumSet<CarOption> value) {
        // Replaces the whole option set, which starts as TrackPiece2.NO_OPTIONS and is read back
        // by getItems.
        putValue(PropertyKey5.OPTIONS, value);
    }

}
