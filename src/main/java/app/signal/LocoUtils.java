package app.signal;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.SpeedUnit;
import app.layout.model2.BlockReservation;
import app.layout.model2.Direction;
import app.layout.model2.FeedbackOffset;
import app.layout.model2.Lockable;
import app.layout.model2.Locomotive4;
import app.layout.model2.MassSimulation;
import app.layout.model2.ModeHolder;
import app.layout.model2.RollingStock;
import app.layout.model2.Signal3;
import app.layout.model2.SignalFactory2;
import app.layout.model2.SpeedProfile;
import app.layout.model2.TrackConnection;
import app.layout.model2.Train;
import app.layout.model2.Train2;
import app.layout.model2.TrainBlockContext;
import app.layout.model2.TrainType;
import app.layout.model2.VehicleControl;
import loco.protocol.ProtocolType;
import app.model.Scale;
import app.station.Accessory;
import app.loco.command.VehicleOp;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class with static methods for locomotive states.
 */
public final class LocoUtils {

    /**
     * Pseudo-constructor to prevent instantiation.
     */
    private LocoUtils() {
    }

    private static final Logger logger = Logger.getLogger(LocoUtils.class.getName());

    /**
     * Changes the control type of all active locomotives in a collection whose route state is not empty and whose
     * control is locked.
     *
     * @param locos the locomotives
     * @param mode  the mode to set
     */
    public static void setModeForAll(Collection<RollingStock> locos, VehicleControl mode) {
        for (RollingStock loc : locos) {
            // All three conditions must hold: active, a non-empty route state, and a control that
            // is present and locked.
            if (loc.isLocked() && loc.getRouteState().isActive() && hasEnabledBlock(loc)) {
                loc.setControlType(mode);
            }
        }
    }

    /**
     * Decelerates a train towards a stop.
     *
     * @param stock the loc state
     */
    public static void haltLoc(RollingStock stock) {
        // Automatic control is lowered to SEMI first. Acceleration 0 asks for a regular stop,
        // while emergencyStop uses -1.
        if (stock.getControlType().isAutomatic()) {
            stock.updateControlType(VehicleControl.SEMI);
        }
        stock.setAcceleration(0);
    }

    /**
     * Releases the locomotives of a collection whose route state is empty.
     *
     * @param routes the collection of locomotives
     */
    public static void clearAll(Collection<RollingStock> routes) {
        for (RollingStock route : routes) {
            ModeHolder stock = route;
            if (!stock.getRouteState().isActive()) {
                stock.releaseAll();
            }
        }
    }

    /**
     * Finds or creates a locomotive state for a locomotive context.
     *
     * @param context the locomotive context
     * @param dev the manager of locomotive states
     * @return the locomotive state
     */
    public static RollingStock findOrCreateLoc(TrainBlockContext context, SignalFactory2 dev) {
        RollingStock stock = context.getTrain();
        if (stock != null) {
            return stock;
        }
        stock = dev.findByName(context.getName());
        // An existing state is reused only if its route is empty. One that still has a route falls
        // through to createLoc, which builds a new state.
        if (stock != null && stock.getRoute().isEmpty()) {
            stock.setRoute(Train2.fromVehicle(context));
            stock.setLocked(true);
            return stock;
        }
        return createLoc(context, dev);
    }

    /**
     * Checks if the control of the rolling stock is locked.
     * @param stock the rolling stock
     * @return true if the control is present and locked, false otherwise
     */
    private static boolean hasEnabledBlock(RollingStock stock) {
        Lockable lock = stock.getConsist().getControl();
        return lock != null && lock.isLocked();
    }

    /**
     * Returns the minimum from two speed limits to be applied.
     *
     * @param st         the loc state
     * @param currentMax the current maximum speed limit
     * @return the usable speed limit
     */
    public static float getMinSpeed(RollingStock st, float currentMax) {
        float max = getMaxSpeed(st);
        // getMaxSpeed never returns 0 or less, because an unset limit becomes 140. Example: limit
        // 80 and currentMax 100 give 80; no limit and currentMax 100 give 100.
        return (max > 0 && max < currentMax) ? max : currentMax;
    }

    /**
     * Creates a locomotive state from a locomotive context.
     *
     * @param context the locomotive context
     * @param manager the manager of locomotive states
     * @return the loc state
     */
    public static RollingStock createLoc(TrainBlockContext context, SignalFactory2 manager) {
        RollingStock loc = manager.createFromConfig(context);
        loc.setTimer(FunctionSet.lights);
        loc.setMotion(context.getGraph());
        loc.setRoute(Train2.fromVehicle(context));
        return loc;
    }

    public static float roundDown(float value, float step) {
        // A value already on a step still drops one step, and the result never goes below 0.
        // Example with step 10: 47 gives 40, 40 gives 30, 5 gives 0.
        float result = (float)(step * Math.floor(value / step));
        return Math.max(Math.abs(result - value) < 0.1f ? result - step : result, 0);
    }

    /**
     * Registers the operation as observer at the station of the locomotive context and, for a train spanning
     * multiple blocks, at each further station of its blocks.
     *
     * @param context the operation for the loc context to manage
     * @return {@code true} in case of success, {@code false} otherwise (no station or not enabled)
     */
    public static boolean reserveRoute(VehicleOp<? extends TrainBlockContext> context) {
        Accessory station;
        TrainBlockContext loc;
        loc = context.getVehicle();
        station = loc.getInterface();
        // Without a station, or when the context is disabled, false is returned and nothing is
        // registered.
        if (station == null || !loc.isEnabled())
            return false;
        station.setObserver(context);
        // Further stations are registered only when the station type is present and the train
        // spans several blocks. The primary station is skipped.
        if (station.getType().isDinamo()) {
            RollingStock stock = loc.getTrain();
            if (stock != null) {
                BlockReservation route = stock.getConsist();
                if (route.hasMultipleBlocks()) {
                    // Register each further station only once
                    ArrayBuilder<Accessory> attached = ArrayBuilder.createWithCapacity(2);
                    route.forEachBlock(ref -> {
                        Accessory toAdd = ref.getInterface();
                        if (toAdd != null && toAdd != station && !attached.contains(toAdd)) {
                            attached.add(toAdd);
                            toAdd.setObserver(context);
                        }
                    });
                }
            }
        }
        return true;
    }

    /**
     * Notifies the removal of the locomotives of a collection whose route state is empty.
     *
     * @param routes the locomotive collection
     */
    public static void releaseAll(Collection<RollingStock> routes) {
        for (RollingStock loc : routes) {
            ModeHolder route = loc;
            if (!route.getRouteState().isActive()) {
                route.onRemoved();
            }
        }
    }

    /**
     * Returns the current speed of a locomotive.
     *
     * @param stock the loc state
     * @return the loc current speed
     */
    public static float getCurrentSpeed(RollingStock stock) {
        Train train = getLocoInfo(stock);
        return train != null ? train.getSpeed() : 0;
    }

    /**
     * Returns the estimated position of a locomotive.
     *
     * @param stock the loc state
     * @param blockEnd the block length
     * @param offset relative offset
     * @return the estimated position
     */
    public static double getEstimatedPosition(RollingStock stock, float blockEnd, float offset) {
        LocomotiveRef info = getBlockInfo(stock);
        if (info == null) {
            // NaN means no block information is available.
            return Double.NaN;
        }
        Train loc = info.getLocomotive();
        Direction direction = loc.getDirection();
        double position = loc.getPosition().getDistance();
        // A NaN blockEnd skips the block-end correction. Otherwise block end plus offset is
        // converted to metres and shifted against the running direction.
        if (!Float.isNaN(blockEnd)) {
            float length = LengthUnit.DEFAULT.toMetres(blockEnd + offset);
            if (direction.isBackward()) {
                position += length;
            } else {
                position -= length;
            }
        }
        Scale scale = stock.getDisplayInfo();
        // Adds the distance covered in one second at scale speed. Example: 36 km/h is 10 m/s; with
        // scale ratio 100 and factor 1 that is 0.1 m.
        double speed = SpeedUnit.KM_H.toMetersPerSecond(loc.getSpeed()) / scale.getRatio()
                * loc.getOwner4().getFor(direction);
        return direction.isBackward() ? position + speed : position - speed;
    }

    /**
     * Returns the offset value of a feedback for the locomotive's current direction.
     *
     * @param stock the loc state
     * @param fe the feedback
     * @return the offset value, or NaN if none is defined
     */
    public static float getFunctionValue(RollingStock stock, Signal3 fe) {
        FeedbackOffset card = stock.getBlock().resolve(fe.getStatus());
        // NaN when the block defines no offset for this feedback's type.
        return card != null ? card.select(stock.getDirection()) : Float.NaN;
    }

    /**
     * Returns the data for a locomotive item.
     *
     * @param stock the loc state
     * @return the loc data
     */
    public static Train getLocoInfo(RollingStock stock) {
        return stock.getRoute().getLeadLocomotive();
    }

    /**
     * Returns the estimated block information for a locomotive.
     *
     * @param stock the item state
     * @return the block information
     */
    public static LocomotiveRef getBlockInfo(RollingStock stock) {
        return stock.getRoute().getLocoRef();
    }

    /**
     * Returns the speed limit of a locomotive in its current direction, or 140 if no positive limit is set.
     *
     * @param stock the loc state
     * @return the speed limit
     */
    public static float getMaxSpeed(RollingStock stock) {
        Direction dir = stock.getDirection();
        float max = stock.getCouplers().forDirection(dir);
        // A limit of 0 or less counts as unset.
        return max > 0 ? max : 140.0f;
    }

    /**
     * Returns the speed controller for a locomotive.
     *
     * @param stock the loc state
     * @return the speed controller, or {@code null} if the state has none
     */
    public static SpeedController getDecoderState(RollingStock stock) {
        // Only an app.signal.Train carries a speed controller.
        if (stock instanceof app.signal.Train) {
            return ((app.signal.Train) stock).getRouteHelper();
        } else {
            return null;
        }
    }

    /**
     * Stops and immediately halts a locomotive.
     *
     * @param stock the loc state
     */
    public static void emergencyStop(RollingStock stock) {
        if (stock.getControlType().isAutomatic()) {
            stock.updateControlType(VehicleControl.SEMI);
        }
        // Acceleration -1 asks for an immediate halt, where haltLoc uses 0.
        stock.setAcceleration(-1);
    }

    /**
     * Returns the reversed mode for the locomotive.
     *
     * @param stock the loc state
     * @return the reversed mode
     */
    public static boolean isFlagSet(RollingStock stock) {
        Train loc = getLocoInfo(stock);
        return loc != null ? loc.isReversed() : false;
    }

    /**
     * Rounds up to the next multiple of the step.
     *
     * @param value the value to round
     * @param step the step to use
     * @return the rounded number
     */
    public static float roundUp(float value, float step) {
        float result = (float)(Math.ceil(value / step) * step);
        return Math.abs(result - value) < 0.1f ? result + step : result;
    }

    /**
     * Checks if the locomotive can move on a station.
     *
     * @param stock the locomotive to check
     * @param station the block
     * @return {@code true} if the locomotive is allowed on the station
     */
    public static boolean isAllowed(RollingStock stock, TrackConnection station) {
        // Both the throttle and the block check must allow the station.
        return stock.getThrottle().allows(station) && isAllowedAt(stock, station.getSensorState());
    }

    /**
     * Returns if the train permissions allow the station.
     *
     * @param train the train state
     * @param oper the station to check
     * @return {@code true} if the station is not restricted
     */
    public static boolean isPermitted(TrainType train, TrackConnection oper) {
        // A null train type means no restriction.
        return train == null || train.getPermissions().allows(oper);
    }

    /**
     * Checks if the protocol of the locomotive is analog.
     *
     * @param stock the locomotive state to check
     * @return {@code true} if the locomotive data is present and its protocol is analog
     */
    public static boolean isFrozen(RollingStock stock) {
        Train info = getLocoInfo(stock);
        return info != null && info.getLevel().protocol().isAnalog();
    }

    /**
     * Checks if a speed is too high for a regular stop.
     *
     * @param stock the locomotive to check
     * @param speed the speed to compare to the current notch
     * @return {@code true} if an emergency stop is required
     */
    public static boolean checkEmergencyStop(RollingStock stock, float speed) {
        // A target speed of zero, or missing locomotive data, never triggers an emergency stop.
        if (speed == 0f) {
            return false;
        }
        Train info = getLocoInfo(stock);
        if (info == null) {
            return false;
        }
        int notch = info.getSpeedStep();
        // An emergency stop is needed when the current notch is above the notch SpeedScale gives
        // for the target speed.
        if (notch > SpeedScale.getNotchForPosition(info, speed)) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(String.format("Emergency stop of loc '%s' (%.1f km/h)", stock.getName(),
                        info.getSpeed()));
            }
            return true;
        } else if (logger.isLoggable(Level.FINE)) {
            // The stopping-distance estimate is computed only when FINE logging is on and a
            // profile exists. It has no effect on the result.
            SpeedProfile profile = info.getSpeedProfile();
            if (profile != null) {
                MassSimulation sim = info.getSignal();
                Scale scale = info.getDisplayInfo();
                float delay = sim.massDelay(notch, 0, profile) / scale.getRatio();
                logger.fine(String.format("Loc %s with position %.3f m will stop in %.1f cm",
                        stock.getName(), info.getPosition().getDistance(), delay));
            }
        }
        return false;
    }

    /**
     * Checks whether an item of the locomotive's route has a known, non-analog protocol.
     *
     * @param stock the locomotive to check
     * @return {@code true} if such an item exists
     */
    public static boolean hasBlockedBlock(RollingStock stock) {
        Iterator<Vehicle> iterator = stock.getRoute().getItems().iterator();
        while (iterator.hasNext()) {
            ProtocolType lock = iterator.next().getDirection().protocol();
            // Items with an unknown or analog protocol are skipped.
            if (lock.isKnown() && !lock.isAnalog()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the locomotive runs with a notch above zero.
     *
     * @param stock the locomotive to check
     * @return {@code true} if the current notch is above zero
     */
    public static boolean hasPendingStop(RollingStock stock) {
        Train loc = getLocoInfo(stock);
        return loc != null && loc.getSpeedStep() > 0;
    }

    /**
     * Checks if the locomotive is compatible with a block.
     *
     * @param stock the locomotive to check
     * @param block the block
     * @return {@code true} if the locomotive may run on the block
     */
    public static boolean isAllowedAt(RollingStock stock, Locomotive4 block) {
        // The graph check comes first. Without locomotive data it is the only check applied.
        if (!block.getGauge().accepts(stock.getMotion())) {
            return false;
        }
        Train info = getLocoInfo(stock);
        return info != null ? SpeedScale.isAllowedOn(info, block) : true;
    }

    /**
     * Switches the locomotive to automatic control if it is not automatic and its weight is zero.
     *
     * @param stock  the item state to update
     */
    public static void setAutomatic(RollingStock stock) {
        // Only a non-automatic locomotive with weight exactly 0 is switched.
        if (!stock.getControlType().isAutomatic() && stock.getWeight() == 0) {
            stock.updateControlType(VehicleControl.AUTOMATIC);
        }
    }
}
