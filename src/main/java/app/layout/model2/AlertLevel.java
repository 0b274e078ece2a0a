/*
 * Seven alert levels, each pairing an integer code from 0 to 6 with a display colour. fromValue
 * maps a code back to its level through one shared lookup.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;
import app.draw.Color2;

public enum AlertLevel implements ValueLookup<AlertLevel> {
    NONE(0, Color2.GRAY),
    GOOD(1, Color2.DEFAULT_GREEN),
    WARNING(2, Color2.KHAKI),
    EMERGENCY(3, Color2.RED_240),
    COOL(4, Color2.SKY_BLUE),
    WARM(5, Color2.ORANGE),
    HOT(6, Color2.DEFAULT_RED);

    /**
     * Enum constants are initialised before other static fields, so values() already holds all
     * seven levels when this lookup is built.
     */
    private static final EnumValueMap<AlertLevel> lookup = EnumValueMap.of(values());

    private final int value;
    private final Color2 colour;

    AlertLevel(int value, Color2 colour) {
        this.value = value;
        this.colour = colour;
    }

    @Override
    public int getValue() {
        return value;
    }

    public Color2 getColour() {
        return colour;
    }

    @Override
    public AlertLevel fromValue(int key) {
        // The receiver is passed as the fallback for a code the lookup lacks, so the caller picks
        // the default by choosing the receiver.
        return lookup.getOr(key, this);
    }
}
