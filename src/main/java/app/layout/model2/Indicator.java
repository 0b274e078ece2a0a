/*
 * Exposes only the device type of the indicator a Block returns.
 */
package app.layout.model2;

public interface Indicator {
    DeviceType getType();
}
