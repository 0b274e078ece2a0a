/*
 * Holds a default transmission interval fixed by each subclass and reads and writes the
 * TRANSMISSION_INTERVAL configuration variable through the inherited BaseAccessory helpers,
 * passing that default to both calls.
 */
package accessory.pm32;

import app.station.BaseAccessory;
import app.station.ConfigVariable;
import app.station.ControlHandler;

public abstract class IntervalSettingBase extends BaseAccessory {
    /**
     * Set once in the constructor; it is the default passed to both the getter and the setter
     * below.
     */
    private final int defaultInterval;

    protected IntervalSettingBase(ControlHandler handler, int interval) {
        super(handler);
        this.defaultInterval = interval;
    }

    public final int getTransmissionInterval() {
        return getIntValue(ConfigVariable.TRANSMISSION_INTERVAL, defaultInterval);
    }

    public final void setTransmissionInterval(int value) {
        setIntOption(ConfigVariable.TRANSMISSION_INTERVAL, value, defaultInterval);
    }

}
