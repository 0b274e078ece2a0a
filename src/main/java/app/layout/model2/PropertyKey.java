package app.layout.model2;

/**
 * A property key of the layout items' property stores (DecoderProperty, BoosterProperty,
 * FeedbackProperty, VehicleProperty, the block keys ...). TrainSection uses PropertyKey itself as
 * its key type; its keys are TrainSectionProperty, also reachable as PropertyKey.OPTIONS ...
 * PropertyKey.ITEMS and PropertyKey.DEFAULT_KEYS.
 */
public interface PropertyKey extends PropertyDescriptor {

    PropertyKey OPTIONS = TrainSectionProperty.OPTIONS;
    PropertyKey ACTIVE = TrainSectionProperty.ACTIVE;
    PropertyKey CONDITION = TrainSectionProperty.CONDITION;
    PropertyKey ITEMS = TrainSectionProperty.ITEMS;

    /** The key set of a train section. */
    PropertyDefinition<PropertyKey> DEFAULT_KEYS = TrainSectionProperty.KEY_SET;

    /**
     * Whether a change of this key switches the item on or off (TrainSectionProperty.ACTIVE);
     * false for the other key enums.
     */
    default boolean isActive() {
        return false;
    }
}
