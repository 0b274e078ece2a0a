/*
 * Lists the property keys of a road intersection, each with the class of its value and the class
 * of its options. ALL hands the name, description, comment and id keys to PropertyDefinition, with
 * null in the interface place, since isInterface is false for every key, and TRANSITION_TIME last.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;

/**
 * The property keys of a road intersection and their value types.
 */
public enum VehicleProperty implements PropertyKey {
    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(Address3.class),
    OPTIONS(BitEnumSet.class, IntersectionOption.class),
    TYPE(ItemCategory.class),
    LANES(IntersectionLanes.class),
    TRANSITION_TIME(Float.class);

    /**
     * The property definition: the primary keys, with TRANSITION_TIME as the last one.
     */
    public static final PropertyDefinition<VehicleProperty> ALL = new PropertyDefinition<>(NAME,
            DESCRIPTION, COMMENT, ID, null, TRANSITION_TIME);

    private final Class<?> valueClass;
    private final Class<?> optionClass;

    /**
     * The one-class form, used by every key but OPTIONS, makes the option class equal to the value
     * class, so getOptionClass gives Float.class for TRANSITION_TIME; only OPTIONS pairs
     * BitEnumSet with IntersectionOption.
     */
    VehicleProperty(Class<?> valueClass) {
        this(valueClass, valueClass);
    }

    VehicleProperty(Class<?> valueClass, Class<?> optionClass) {
        this.valueClass = valueClass;
        this.optionClass = optionClass;
    }

    @Override
    public boolean isIdentity() {
        return this == ID;
    }

    @Override
    public boolean isName() {
        return this == NAME;
    }

    @Override
    public boolean isInterface() {
        return false;
    }

    @Override
    public Class<?> getValueClass() {
        return valueClass;
    }

    @Override
    public Class<?> getOptionClass() {
        return optionClass;
    }
}
