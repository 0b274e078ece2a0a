package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * Intersection mode
 */
public enum IntersectionState implements ValueLookup<IntersectionState> {
    /**
     * Unknown
     */
    UNKNOWN(0),
    /**
     * Automatic control
     */
    AUTO(1),
    /**
     * Manual control
     */
    MANUAL(2),
    /**
     * Blocked
     */
    BLOCKED(3);

    /**
     * Maps numeric codes back to constants for fromValue.
     */
    private static final EnumValueMap<IntersectionState> lookup = EnumValueMap.of(values());

    private final int code;
    private final String label;

    /**
     * Create state
     *
     * @param code numeric code
     */
    IntersectionState(int code) {
        this.code = code;
        // The label is translated once at class load, using a key such as
        // "intersection.state.auto".
        this.label = Messages.translate("intersection.state." + name().toLowerCase());
    }

    /**
     * Obtain numeric code
     *
     * @return code
     */
    public final int getValue() {
        return code;
    }

    /**
     * Check if state is known
     *
     * @return known status true
     */
    public final  boolean isKnown() {
        return this != UNKNOWN;
    }

    @Override
    public final IntersectionState fromValue(int value) {
        // Unknown codes fall back to the receiver, not to UNKNOWN: AUTO.fromValue(9) yields AUTO.
        return lookup.getOr(value, this);
    }

    @Override
    public final String toString() {
        return label;
    }
}
