package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * Accessory feedback configuration
 */
public enum FeedbackMode implements ValueLookup<FeedbackMode> {
    /**
     * Take defaults configured on accessory
     */
    DEFAULT(0),
    /**
     * Manual configuration
     */
    MANUAL(1),
    /**
     * Use feedback rules
     */
    FEEDBACK(2);

    /**
     * Maps numeric codes back to constants for fromValue.
     */
    private static final EnumValueMap<FeedbackMode> lookup = EnumValueMap.of(values());

    private final int code;

    /**
     * Create configuration constant
     *
     * @param code code value
     */
    FeedbackMode(int code) {
        // The codes match the declaration order here.
        this.code = code;
    }

    /**
     * Obtain numeric code
     *
     * @return code value
     */
    public final int getValue() {
        return code;
    }

    /**
     * Check if manual mode is set
     *
     * @return manual flag
     */
    public final boolean isManual() {
        return this == MANUAL;
    }

    /**
     * Obtain enum value from integer
     *
     * @param code code value
     * @return enum value
     */
    @Override
    public final FeedbackMode fromValue(int code) {
        // Unknown codes return the receiver: MANUAL.fromValue(7) yields MANUAL.
        return lookup.getOr(code, this);
    }
}
