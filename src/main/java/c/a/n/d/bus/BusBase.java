/*
 * Abstract sized controller that stores the accessory bus and the feedback bus as integer
 * configuration options; reading either falls back to 0 when no value is set.
 */
package c.a.n.d.bus;

import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.control.feedback.AbstractSizedController;

public abstract class BusBase extends AbstractSizedController {
    public BusBase(ControlHandler parentConfig) {
        super(parentConfig);
    }


    public final int getAccessoryBus() {
        return getIntValue(ConfigVariable.ACCESSORY_BUS, 0);
    }


    public final int getFeedbackBus() {
        return getIntValue(ConfigVariable.FEEDBACK_BUS, 0);
    }


    public final void setAccessoryBus(int accessoryBus) {
        setIntOption(ConfigVariable.ACCESSORY_BUS, accessoryBus, 0);
    }


    public final void setFeedbackBus(int feedbackBus) {
        setIntOption(ConfigVariable.FEEDBACK_BUS, feedbackBus, 0);
    }
}
