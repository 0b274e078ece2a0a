/*
 * Lists two detection kinds. Each has a numeric value equal to its ordinal and a translated label
 * used as its string form. `fromValue` maps a number back through a lookup table and falls back to
 * DETECTED: 1 gives SHUTTLE, while 7 gives DETECTED.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum DetectionType implements ValueEnum<DetectionType> {
    
    DETECTED("vehicle.detected"),
    SHUTTLE("train.shuttle");
    
    private static final EnumValueMap<DetectionType> LOOKUP = EnumValueMap.of(DetectionType.values());
    
    private final int value;
    private final String label;
    
    private DetectionType(String key) {
        // The value is the ordinal, so reordering the constants changes the numbers that represent
        // them.
        value = ordinal();
        label = Messages.translate(key);
    }

    @Override
    public int getValue() {
        return value;
    }
    
    @Override
    public DetectionType fromValue(int value) {
        return LOOKUP.getOr(value, DetectionType.DETECTED);
    }
    
    @Override
    public String toString() {
        return label;
    }
}
