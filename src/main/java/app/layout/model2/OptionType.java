package app.layout.model2;

import app.collect.immutable.EnumValueMap;

/**
 * Options of a train route, kept as a bit set; the value is the bit number.
 */
public enum OptionType implements ValueEnum<OptionType> {
    SET_ALWAYS(0),
    USE_TYPE_PERMISSIONS(1);

    private static final EnumValueMap<OptionType> LOOKUP = EnumValueMap.of(values());

    private final int value;

    OptionType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Unknown values give SET_ALWAYS.
     */
    @Override
    public OptionType fromValue(int value) {
        return LOOKUP.getOr(value, SET_ALWAYS);
    }
}
