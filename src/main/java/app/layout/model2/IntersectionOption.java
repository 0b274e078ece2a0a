package app.layout.model2;

import app.collect.immutable.EnumValueMap;

/**
 * Options of a road intersection, kept as a bit set; the value is the bit number.
 */
public enum IntersectionOption implements ValueEnum<IntersectionOption> {
    SMART(0);

    private static final EnumValueMap<IntersectionOption> LOOKUP = EnumValueMap.of(values());

    private final int value;

    IntersectionOption(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Unknown values give SMART.
     */
    @Override
    public IntersectionOption fromValue(int value) {
        return LOOKUP.getOr(value, SMART);
    }
}
