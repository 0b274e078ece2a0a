package app.layout.model2;

import app.collect.immutable.EnumValueMap;

/**
 * Options of a track route, kept as a bit set; the value is the bit number.
 */
public enum RouteOption implements ValueEnum<RouteOption> {
    SET_ALWAYS(0),
    RESET_INITIAL(1);

    private static final EnumValueMap<RouteOption> LOOKUP = EnumValueMap.of(values());

    private final int value;

    RouteOption(int value) {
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
    public RouteOption fromValue(int value) {
        return LOOKUP.getOr(value, SET_ALWAYS);
    }
}
