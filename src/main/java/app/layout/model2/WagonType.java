package app.layout.model2;

import app.collect.immutable.EnumValueMap;

/**
 * The kinds of wagon; UNKNOWN for a wagon of no known kind.
 */
public enum WagonType implements ValueEnum<WagonType> {
    UNKNOWN(0);

    private static final EnumValueMap<WagonType> LOOKUP = EnumValueMap.of(values());

    private final int value;

    WagonType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Unknown values give UNKNOWN.
     */
    @Override
    public WagonType fromValue(int value) {
        return LOOKUP.getOr(value, UNKNOWN);
    }

    /**
     * The kind is drawn with the alternate wagon image.
     */
    public boolean hasAlternateImage() {
        return false;
    }

    /**
     * The kind is drawn with the secondary wagon image.
     */
    public boolean hasSecondaryImage() {
        return false;
    }
}
