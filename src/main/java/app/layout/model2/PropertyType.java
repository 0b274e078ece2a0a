/*
 * Property keys, each holding a value class and an option class that getOptionClass returns. For
 * every key except OPTIONS the two classes are the same.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;

public enum PropertyType implements PropertyKeyFilter {

    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(Address3.class),
    /**
     * The value is a BitEnumSet, and OptionType is the class reported by getOptionClass.
     */
    OPTIONS(BitEnumSet.class, OptionType.class),
    RHYTHM(Integer.class),
    ACTIVATE_FEEDBACK(Signal3.class),
    RELEASE_FEEDBACK(Signal3.class),
    ITEMS(TrackRoute.class);

    public static final PropertyDefinition<PropertyType> KEY_LIST = new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT,
            ID, null, ITEMS);

    private final Class<?> valueClass;

    private final Class<?> storageClass;

    private PropertyType(Class<?> vals) {
        // Single-class keys use their value class as the option class too.
        this(vals, vals);
    }

    private PropertyType(Class<?> vals, Class<?> options) {
        this.valueClass = vals;
        this.storageClass = options;
    }

    @Override
    public boolean isIdentity() {
        return this == ID;
    }

    @Override
    public Class<?> getValueClass() {
        return valueClass;
    }

    @Override
    public boolean isName() {
        return this == NAME;
    }

    @Override
    public Class<?> getOptionClass() {
        return storageClass;
    }

    /**
     * True exactly for ACTIVATE_FEEDBACK and RELEASE_FEEDBACK, the two keys whose value class is
     * Signal3.
     */
    public boolean isFeedback() {
        return valueClass == Signal3.class;
    }

}
