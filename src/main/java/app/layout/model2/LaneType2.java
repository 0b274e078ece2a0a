/*
 * Defines lane types as an enum with integer codes. NONE is the only constant; it carries code 0
 * and a label translated from its message key when the constant is created.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

/**
 * Definition of lane types.
 * 
 * <ul>
 * <li>NONE = value 0.</li>
 * </ul>
 */
public enum LaneType2 implements ValueEnum<LaneType2> {
    
    NONE(0, "lane.none");
    
    private static final EnumValueMap<LaneType2> LOOKUP = EnumValueMap.of(values());
    
    private final int value;
    private final String label;

    
    private LaneType2(int value, String key) {
        this.value = value;
        this.label = Messages.translate(key);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public LaneType2 fromValue(int value) {
        // Any code that LOOKUP does not hold, such as 7, yields NONE instead of failing.
        return LOOKUP.getOr(value, NONE);
    }
    
    
    @Override
    public String toString() {
        return label;
    }
}
