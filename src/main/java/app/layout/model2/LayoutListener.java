package app.layout.model2;

/**
 * Receives measurements of the layout's measuring channels (speed sensors, booster readings) and
 * keeps the calibration of each kind of rolling stock.
 */
public interface LayoutListener {

    /**
     * A channel reported a measurement.
     */
    void applyEffect(DeviceAddress channel, Measurable measurement);

    /**
     * A channel was removed or stopped measuring.
     */
    void onCleared(DeviceAddress channel);

    /**
     * Sets the calibration of a kind of rolling stock.
     *
     * @return true if it changed
     */
    boolean canAccept(RollingStockType kind, SignalLookup calibration);

    /**
     * The calibration of a kind of rolling stock, null if none is set.
     */
    SignalLookup findState(RollingStockType kind);
}
