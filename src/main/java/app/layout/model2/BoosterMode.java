/*
 * Booster modes with a single NONE constant, numbered 0. Each constant carries a translated label,
 * and numbers map back to constants through a value map.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum BoosterMode implements ValueEnum<BoosterMode> {
    NONE(0, "booster.none");

    private static final EnumValueMap<BoosterMode> VALUES_BY_VALUE = EnumValueMap.of(values());
    private final int value;
    private final String key;

    private BoosterMode(int value, String key) {
        this.value = value;
        // The message key is translated once, when the constant is built, so toString returns the
        // translated text rather than the raw key.
        this.key = Messages.translate(key);
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public BoosterMode fromValue(int number) {
        // Unknown numbers fall back to NONE rather than null; fromValue(5) gives NONE.
        return VALUES_BY_VALUE.getOr(number, NONE);
    }

    @Override
    public String toString() {
        return this.key;
    }
}
