package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.station.Accessory;

/**
 * An enumeration of the feedback properties and their value types.
 */
public enum FeedbackProperty implements PropertyKey {
    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(Address3.class),
    /**
     * The primary type is the BitEnumSet container and the secondary type is the FeedbackMode3
     * element type it holds.
     */
    OPTIONS(BitEnumSet.class, FeedbackMode3.class),
    INTERFACE(Accessory.class),
    ADDRESS(AddressChain.class),
    INPUT_DEVICE(FeedbackInputType.class),
    TYPE(FeedbackType.class),
    /**
     * The length uses the boxed Float class, so the value type can be compared with Class objects
     * of other boxed properties.
     */
    LENGTH(Float.class),
    DELAY(Delay.class);

    /**
     * The property filter definition for listing and editing the primary properties.
     */
    public static final PropertyDefinition<FeedbackProperty> primaryProperties = new PropertyDefinition<>(
            NAME, DESCRIPTION, COMMENT, ID, INTERFACE, DELAY);
    /**
     * This field is equal to primaryType for every constant except OPTIONS.
     */
    private final Class<?> primaryType;
    private final Class<?> secondaryType;

    /**
     * The single-type form reuses the primary class as the secondary type, so neither type is
     * null.
     */
    FeedbackProperty(Class<?> primaryType) {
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

    FeedbackProperty(Class<?> primaryType, Class<?> secondaryType) {
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
    }
}
