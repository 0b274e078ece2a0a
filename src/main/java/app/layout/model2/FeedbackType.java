package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * OTHER has value 0 and is the only constant that reports itself as undefined.
 */
public enum FeedbackType implements ValueLookup<FeedbackType>, Labeled {

    OCCUPANCY(1),
    REED(2),
    LIGHT_BARRIER(3, 1, "light.barrier"),
    BUTTON(4),
    VALUE(5, 8, "value"),
    OTHER(0);

    private static final EnumValueMap<FeedbackType> VALUE_LOOKUP = EnumValueMap.of(values());

    private final int value;
    private final int bitWidth;
    private final String label;

    private FeedbackType(int value) {
        this.value = value;
        this.bitWidth = 1;
        // The key comes from the constant name, so REED reads "feedback.type.reed".
        this.label = Messages.translate("feedback.type." + name().toLowerCase());
    }

    private FeedbackType(int value, int bitWidth, String labelKey) {
        this.value = value;
        this.bitWidth = bitWidth;
        String text = Messages.translate("feedback.type." + labelKey);
        // Only widths above 1 get a suffix: VALUE shows "(8-bit)", while LIGHT_BARRIER, with width
        // 1, shows none.
        this.label = bitWidth > 1 ? text + " (" + bitWidth + "-bit)" : text;

    }

    public boolean isButton() {
        return this == BUTTON;
    }

    public boolean isMultiBit() {
        return bitWidth > 1;
    }

    /**
     * Whether the type reports a held level; false for the momentary contacts (REED, BUTTON).
     */
    public boolean isDirect() {
        return this != REED && this != BUTTON;
    }

    public boolean isOccupancy() {
        return this == OCCUPANCY;
    }

    @Override
    public FeedbackType fromValue(int value) {
        return VALUE_LOOKUP.getOr(value, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public boolean hasLabel() {
        return this != OTHER;
    }

    /**
     * Low-bit mask for the width: 1 bit gives 1, 8 bits give 255. getBitMask computes the same
     * value.
     */
    public int getMask() {
        return (1 << bitWidth) - 1;
    }

    public boolean isOccupancyFlag() {
        return this == OCCUPANCY;
    }

    @Override
    public String toString() {
        return label;
    }

    public int getBitMask() {
        return (1 << bitWidth) - 1;
    }

    /**
     * The value that follows the given one when the feedback is set by hand: the next value within
     * the type's bits, so a one-bit feedback toggles between off and on.
     */
    public TimedValue select(int code) {
        return TimedValue.ofNow((code + 1) & getMask());
    }
}
