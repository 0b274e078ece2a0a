package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.station.Accessory;

/**
 * An enumeration of the layout properties and their value types.
 */
public enum PropertyKind implements PropertyDescriptor {
    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(Address3.class),
    /**
     * The primary type is the container class and the secondary type is the BoosterMode element
     * type stored in the set.
     */
    OPTIONS(BitEnumSet.class, BoosterMode.class),
    INTERFACE(Accessory.class),
    ADDRESS(AddressChain.class),
    TYPE(BoosterType.class),
    RELAY(SignalSource.class),
    FEEDBACK(Signal3.class),
    LIMITS(BoosterLimits.class);

    /**
     * The property filter definition for listing and editing primary properties.
     */
    public static final PropertyDefinition<PropertyKind> primaryProperties = new PropertyDefinition<>(
            NAME, DESCRIPTION, COMMENT, ID, INTERFACE, LIMITS);
    /**
     * Both types hold the same class for every constant except OPTIONS, so getOptionClass never
     * returns null.
     */
    private final Class<?> primaryType;
    private final Class<?> secondaryType;

    /**
     * The single-type form reuses the primary class as the secondary type.
     */
    PropertyKind(Class<?> primaryType) {
        this(primaryType, primaryType);
    }

    @Override
    public boolean isIdentity() {
        // ID is the only identity property in this enum.
        return this == ID;
    }

    /**
     * Returns the primary value type for this property.
     *
     * @return The primary value type
     */
    @Override
    public Class<?> getValueClass() {
        return this.primaryType;
    }

    @Override
    public boolean isName() {
        return this == NAME;
    }

    @Override
    public boolean isInterface() {
        return this == INTERFACE;
    }

    /**
     * Returns the secondary value type for this property.
     *
     * @return The secondary value type
     */
    @Override
    public Class<?> getOptionClass() {
        return this.secondaryType;
    }

    PropertyKind(Class<?> primaryType, Class<?> secondaryType) {
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
    }
}
