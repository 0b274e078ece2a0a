package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * An enumeration for representing the station state in a route train.
 */
public enum StationState implements ValueLookup<StationState> {
    /**
     * UNKNOWN names its message key explicitly. The other constants derive the key from their
     * name, so FINISH uses "station.state.finish".
     */
    UNKNOWN(0, "unknown"),
    NORMAL(1),
    FINISH(2),
    PASS(3);
    /**
     * The lookup is built after all constants exist. fromValue relies on it.
     */
    private static final EnumValueMap<StationState> lookup = EnumValueMap.of(values());
    private final int value;
    private final String label;

    StationState(int value, String key) {
        this.value = value;
        this.label = Messages.translate(key);
    }

    /**
     * Returns the internal integer value of this state.
     *
     * @return The internal integer value
     */
    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Returns whether this station is marked as finish.
     *
     * @return <code>true</code> if this is a finish station, <code>false</code>
     * otherwise
     */
    public boolean isFinish() {
        return this == FINISH;
    }

    /**
     * Returns whether this station is known (not null object).
     *
     * @return <code>true</code> if this is known station state,
     * <code>false</code> otherwise
     */
    public boolean isKnown() {
        return this != UNKNOWN;
    }

    @Override
    public String toString() {
        return this.label;
    }

    /**
     * Returns whether this station is considered passed through.
     *
     * @return <code>true</code> if this station is passed directly,
     * <code>false</code> otherwise
     */
    public boolean isPassed() {
        return this == PASS;
    }

    @Override
    public StationState fromValue(int value) {
        // An unknown value falls back to the receiver. UNKNOWN.fromValue(9) gives UNKNOWN, but
        // FINISH.fromValue(9) gives FINISH.
        return lookup.getOr(value, this);
    }

    StationState(int value) {
        this.value = value;
        // Renaming a constant changes the message key it translates.
        this.label = Messages.translate("station.state." + this.name().toLowerCase());
    }
}
