/*
 * Booster power states with numeric codes and translated labels; UNKNOWN (-1) catches every code
 * that matches no other state.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum BoosterState implements ValueLookup<BoosterState> {

    UNKNOWN(-1, Messages.translate("unknown")), 

    OFF(0, Messages.translate("booster.state.off")), 

    ON(1, Messages.translate("booster.state.on")), 

    ALARM(2, Messages.translate("booster.state.alarm"));

    private final String            label;

    private final int               value;

    private BoosterState(int locValue, String locLabel) {
        this.value = locValue;
        this.label = locLabel;
    }

    public boolean isUnknownOrOn() {
        return this == UNKNOWN || this == ON;
    }

    public boolean isOff() {
        return this == OFF;
    }

    public boolean isOn() {
        return this == ON;
    }

    public boolean isAlarm() {
        return this == ALARM;
    }
    
    public boolean isKnown() {
        // Only UNKNOWN has a negative code, so this is false for UNKNOWN and for no other state.
        return value >= 0;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public BoosterState fromValue(int value) {
        // The instance form ignores the receiver and delegates to the static lookup.
        return fromValue17(value);
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Maps a code back to a state: 0, 1 and 2 give OFF, ON and ALARM; any other code, e.g. 7 or
     * -1, gives UNKNOWN.
     */
    public static BoosterState fromValue17(int v) {
        if (v == OFF.value) {
            return OFF;
        } else if (v == ON.value) {
            return ON;
        } else if (v == ALARM.value) {
            return ALARM;
        } else {
            return UNKNOWN;
        }
    }

}
