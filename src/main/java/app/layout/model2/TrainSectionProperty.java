package app.layout.model2;

import app.collect.immutable.BitEnumSet;

/**
 * The properties of a train section (TrainSection, stored by app.signal.AbstractOptionsItem):
 * the common keys, the action-type options, whether it is active, its condition and its action
 * items. PropertyKey exposes the constants as PropertyKey.NAME ... PropertyKey.ITEMS, because
 * TrainSection's key type is PropertyKey.
 */
public enum TrainSectionProperty implements PropertyKey {

    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(Address3.class),
    /**
     * OPTIONS holds a BitEnumSet over ActionType2 (TrainSection.LOOKUP is the empty set).
     */
    OPTIONS(BitEnumSet.class, ActionType2.class),
    ACTIVE(Boolean.class),
    CONDITION(ActionSource.class),
    ITEMS(ActionItemList.class);

    /**
     * The keys of name, description, comment and id; a section has no interface key, ITEMS is the
     * last key.
     */
    public static final PropertyDefinition<PropertyKey> KEY_SET = new PropertyDefinition<>(NAME, DESCRIPTION,
            COMMENT, ID, null, ITEMS);

    private final Class<?> type;
    private final Class<?> valueType;

    private TrainSectionProperty(Class<?> type) {
        this(type, type);
    }

    private TrainSectionProperty(Class<?> type, Class<?> valueType) {
        this.type = type;
        this.valueType = valueType;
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

    /**
     * Only ACTIVE: the key whose change switches the section on or off.
     */
    @Override
    public boolean isActive() {
        return this == ACTIVE;
    }

    @Override
    public Class<?> getValueClass() {
        return type;
    }

    @Override
    public Class<?> getOptionClass() {
        return valueType;
    }
}
