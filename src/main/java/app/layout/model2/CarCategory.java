package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

/**
 * An enumeration for representing car categories.
 */
public enum CarCategory implements ValueEnum<CarCategory> {
    NONE(0, "car.none");
    /**
     * The lookup table is built once from all constants and is shared by fromValue.
     */
    private static final EnumValueMap<CarCategory> lookup = EnumValueMap.of(values());
    private final int value;
    private final String label;

    CarCategory(int value, String key) {
        this.value = value;
        this.label = Messages.translate(key);
    }

    /**
     * Returns the value of this object.
     *
     * @return The integer value
     */
    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public CarCategory fromValue(int rawValue) {
        // An unknown raw value falls back to the receiver itself rather than to a fixed constant.
        return lookup.getOr(rawValue, this);
    }
}
