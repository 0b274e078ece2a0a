/*
 * Enumerates component kinds with integer codes and translated labels; the accessory kinds take
 * codes 40 to 49, counted from ACCESSORY.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum ComponentType implements ValueLookup<ComponentType> {

    NONE(0, null), OPERATOR(1, "logical.operator"), TIME(5, "time"), INTERFACE(10, "interface"), BOOSTER(20, "booster"),
    FEEDBACK(30, "feedback"),
    ACCESSORY(40, "accessory"), ASPECT(41, "aspect"), TURNOUT(42, "turnout"), SIGNAL(43, "signal"),
    DECOUPLER(44, "decoupler"), RELAY(45, "relay"), LIGHT(46, "light"), SOUND(47, "sound"), CROSSING(49, "crossing"),
    BLOCK(60, "block"), LANE(70, "lane"),
    CAR_FUEL(94,"vehicle.fuel");

    public static ComponentType fromAccessoryOffset(DeviceType code) {
        // Adds the device code to ACCESSORY's 40 and falls back to RELAY when no constant has the
        // sum. Example: a device value of 3 gives 43, SIGNAL; a value of 8 gives 48, which no
        // constant has, so the result is RELAY.
        return VALUE_LOOKUP.getOr(ACCESSORY.value + code.getValue(), RELAY);
    }

    /**
     * Declared after the constants, so it is filled only once all of them exist; the constructor
     * must not read it.
     */
    private static final EnumValueMap<ComponentType> VALUE_LOOKUP = EnumValueMap.of(values());

    private final int     value;
    private final String  label;

    private ComponentType(int value, String labelKey) {
        this.value = value;
        // The label is translated once, at class load; NONE has a null key, so it shows '-'.
        this.label = labelKey != null ? Messages.translate(labelKey) : "-";
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public ComponentType fromValue(int value) {
        // An unknown code returns the receiver itself.
        return VALUE_LOOKUP.getOr(value, this);
    }

    @Override
    public String toString() {
        return label;
    }
}
