package app.layout.model2;

import app.collect.immutable.EnumValueMap;

/**
 * Options of a car route over lanes, kept as a bit set; the value is the bit number.
 */
public enum LaneOption implements ValueEnum<LaneOption> {
    NONE(0);

    private static final EnumValueMap<LaneOption> LOOKUP = EnumValueMap.of(values());

    private final int value;

    LaneOption(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Unknown values give NONE.
     */
    @Override
    public LaneOption fromValue(int value) {
        return LOOKUP.getOr(value, NONE);
    }
}
