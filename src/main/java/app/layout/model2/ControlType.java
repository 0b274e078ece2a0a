/*
 * Lists the kinds of controlled items, each with a numeric code and a translated label. A code is
 * turned back into a constant through a lookup table built from all the constants, with UNKNOWN
 * passed as the fallback. The two fixed sets group the types used by the rest of the program.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.NamedValue;

public enum ControlType implements NamedValue<ControlType> {

	UNKNOWN     (0, ""),
	VEHICLES    (1, Messages.translate("interface.control.type.vehicles")),
    ACCESSORIES (2, Messages.translate("interface.control.type.accessories")),
    FEEDBACKS   (3, Messages.translate("interface.control.type.feedbacks")),
	BOOSTERS    (4, Messages.translate("interface.control.type.boosters"));

    /**
     * Holds three constants and leaves out BOOSTERS and UNKNOWN.
     */
    public static final BitEnumSet<ControlType> NON_BOOSTER_TYPES = BitEnumSet.ofVarargs(VEHICLES, new ControlType[] {ACCESSORIES, FEEDBACKS});

    /**
     * Holds four constants and leaves out only UNKNOWN.
     */
    public static final BitEnumSet<ControlType> ALL_TYPES = BitEnumSet.ofVarargs(VEHICLES, new ControlType[] {ACCESSORIES, FEEDBACKS, BOOSTERS});

    private static final EnumValueMap<ControlType> BY_VALUE = EnumValueMap.of(ControlType.values());

    private final int value;

    private final String label;

    private ControlType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Looks the code up in BY_VALUE, passing UNKNOWN as the value to use when the code has no
     * entry.
     */
    public static ControlType fromValue16(int value) {
        return BY_VALUE.getOr(value, UNKNOWN);
    }

    public boolean isVehicles() {
        return (this == VEHICLES);
    }

    /**
     * Ignores the receiver and calls the static lookup, so any constant can be used to decode a
     * code.
     */
    @Override public ControlType fromValue(int value) {
        return fromValue16(value);
    }

    @Override public int getValue() {
        return value;
    }

    public boolean isAccessories() {
        return (this == ACCESSORIES);
    }

    /**
     * Returns the translated label instead of the constant name, which matters wherever the value
     * is shown or joined into text.
     */
    @Override public String toString() {
        return label;
    }

    public boolean isBoosters() {
        return (this == BOOSTERS);
    }

    public boolean isFeedbacks() {
        return (this == FEEDBACKS);
    }

}
