package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.station.Accessory;

/**
 * The property keys of a booster and their value types.
 */
public enum BoosterProperty implements PropertyKey {
    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(Address3.class),
    /**
     * OPTIONS holds a BitEnumSet of BoosterMode; every other key uses one class for both types.
     */
    OPTIONS(BitEnumSet.class, BoosterMode.class),
    INTERFACE(Accessory.class),
    ADDRESS(AddressChain.class),
    TYPE(BoosterType.class),
    LIMITS(BoosterLimits.class),
    FEEDBACK(Signal3.class),
    RELAY(SignalSource.class);

    /**
     * The property definition of a booster: the primary keys, with LIMITS as the last one.
     */
    public static final PropertyDefinition<BoosterProperty> NONE = new PropertyDefinition<>(NAME,
            DESCRIPTION, COMMENT, ID, INTERFACE, LIMITS);

    private final Class<?> valueClass;
    private final Class<?> optionClass;

    BoosterProperty(Class<?> valueClass) {
        this(valueClass, valueClass);
    }

    BoosterProperty(Class<?> valueClass, Class<?> optionClass) {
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
        return this == INTERFACE;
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
