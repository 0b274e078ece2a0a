/*
 * Property keys of the model, each pairing the class its value must have with an option class.
 * Most keys use their value class for both, while OPTIONS pairs BitEnumSet values with LaneType2
 * elements. The name, identity and interface tests single out NAME, ID and INTERFACE, and
 * SUMMARY_KEYS groups six of the keys into one PropertyDefinition.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.station.Accessory;

/**
 * Keys used in the model.
 */
public enum PropertyKey3 implements ModelKey {
    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(Address3.class),
    OPTIONS(BitEnumSet.class, LaneType2.class),
    INTERFACE(Accessory.class),
    ACTIVE(Boolean.class),
    TYPE(LaneType.class),
    LENGTH(Float.class),
    DIRECTION(LaneDirection.class),
    MAX_COUNT(Integer.class),
    WEIGHT(Integer.class),
    WAIT(WaitingChance.class),

    FEEDBACKS(FeedbackSet2.class),
    NEXT_SIDE_INFO(LaneSideInfo.class),
    PREV_SIDE_INFO(LaneSideInfo.class),

    DYNAMIC_SPEED(Float.class);

    private final Class<?> valueType;
    private final Class<?> elementType;

    /**
     * Single-class keys reuse the value class as the option class, so getOptionClass returns the
     * same class as getValueClass for them.
     */
    PropertyKey3(Class<?> valueType) {
        this(valueType, valueType);
    }
    PropertyKey3(Class<?> valueType, Class<?> elementType) {
        this.valueType = valueType;
        this.elementType = elementType;
    }

    @Override
    public boolean isName() {
        return this == NAME;
    }

    @Override
    public boolean isIdentity() {
        return this == ID;
    }

    @Override
    public boolean isInterface() {
        return this == INTERFACE;
    }

    @Override
    public Class<?> getValueClass() {
        return valueType;
    }

    @Override
    public Class<?> getOptionClass() {
        return elementType;
    }

    public static final PropertyDefinition<PropertyKey3> SUMMARY_KEYS =
            new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, INTERFACE, DYNAMIC_SPEED);
}
