package app.layout.model2;

import app.event.listener.StateListener;

/**
 * Receives measurements of the layout's measuring channels (speed sensors, booster readings) and
 * keeps the calibration of each kind of rolling stock.
 */
public interface LayoutListener extends SettingsBase<StateListener> {

    /**
     * A channel reported a measurement.
     */
    void applyEffect(DeviceAddress channel, Measurable measurement);

    /**
     * A channel was removed or stopped measuring.
     */
    void onCleared(DeviceAddress channel);

    /**
     * A channel was selected to stop measuring.
     */
    void onSelected(DeviceAddress channel);

    /**
     * A channel was deleted; it is configured (started) again.
     */
    void onDeleted(DeviceAddress channel);

    /**
     * A channel's shown value and text changed.
     */
    void setLabel(DeviceAddress channel, float value, String text);

    /**
     * Sets the calibration of a kind of rolling stock and passes it on (the server reports it to
     * its clients, a client forwards it to the server); applyCalibration is the local store.
     */
    void assignState(RollingStockType kind, SignalLookup calibration);

    /**
     * Sets the calibration of a kind of rolling stock.
     *
     * @return true if it changed
     */
    boolean applyCalibration(RollingStockType kind, SignalLookup calibration);

    /**
     * The calibration of a kind of rolling stock, null if none is set.
     */
    SignalLookup findState(RollingStockType kind);
}
