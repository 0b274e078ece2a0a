/*
 * Property keys of a train type. Each key records its value class and an option class, which
 * differs from the value class only for OPTIONS. ID is the identity key and NAME the name key.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;

public enum TrainProperty implements PropertyKeyFilter {
    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(Address3.class),
    /**
     * The value is a BitEnumSet, and its elements are TrainOption values.
     */
    OPTIONS(BitEnumSet.class, TrainOption.class),
    ACTIVE(Boolean.class),
    SPEED_LIMIT(SpeedLimit.class),
    RESERVATION_COUNT(Integer.class),
    RESERVED_START_COUNT(Integer.class),
    PRIORITY(Priority.class),
    PERMISSIONS(ActionSet.class);

    public static final PropertyDefinition<TrainProperty> SUMMARY_PROPERTIES;
    private final Class<?> valueType;
    private final Class<?> listType;

    private TrainProperty(Class<?> valueType) {
        // Single-class keys use the value class as their option class too.
        this(valueType, valueType);
    }

    private TrainProperty(Class<?> valueType, Class<?> listType) {
        this.valueType = valueType;
        this.listType = listType;
    }

    @Override
    public boolean isIdentity() {
        return this == ID;
    }

    @Override
    public Class<?> getValueClass() {
        return this.valueType;
    }

    @Override
    public boolean isName() {
        return this == NAME;
    }

    @Override
    public Class<?> getOptionClass() {
        return this.listType;
    }

    static {
        // Built in the static block once all constants exist; the list includes a null between ID
        // and PERMISSIONS.
        SUMMARY_PROPERTIES = new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, null, PERMISSIONS);
    }
}
