package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.SpeedUnit;
import app.model.Category;
import app.model.Scale;
import app.model.SpeedControl;

/**
 * An interface for handling the editable default values.
 */
public interface Defaults {
    /**
     * Interface fields are implicitly public static final and are shared by every implementation.
     */
    BitEnumSet<ControlOption> defaultState = BitEnumSet.noneOf(ControlOption.class);
    /**
     * DETECT_GHOST is the only option set by default. The control and car option defaults are
     * empty.
     */
    BitEnumSet<TrainControlOption> defaultSignal = BitEnumSet.of(TrainControlOption.DETECT_GHOST);
    BitEnumSet<CarControlOption> defaultDirection = BitEnumSet.noneOf(CarControlOption.class);

    /**
     * Returns the scheduler object for this instance.
     *
     * @return The scheduler object
     */
    TaskScheduler getSettings();

    /**
     * Returns the name for this instance.
     *
     * @return The name
     */
    String getName();

    /**
     * Returns the scale for this instance.
     *
     * @return The scale object
     */
    Scale getColor();

    /**
     * Returns the bit-set for the control options.
     *
     * @return The control options bit-set
     */
    BitEnumSet<ControlOption> getStates();

    /**
     * Returns the bit-set for the train control options.
     *
     * @return The train control options bit-set
     */
    BitEnumSet<TrainControlOption> getSignals();

    /**
     * Returns the bit-set for the car control options.
     *
     * @return The car control options bit-set
     */
    BitEnumSet<CarControlOption> getDirections();

    /**
     * Returns the category for this instance.
     *
     * @return The category object
     */
    Category getRoute();

    /**
     * Returns the speed unit for this instance.
     *
     * @return The speed unit
     */
    SpeedUnit getStyle();

    /**
     * Returns the speed control for this instance.
     *
     * @return The speed control
     */
    SpeedControl getDetail();
}
