/*
 * Maps the two accessory reset modes to stable integer codes and localized labels, and turns a
 * stored code back into a constant through a shared lookup table.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum AccessoryReset implements ValueEnum<AccessoryReset> {
    SET_ALWAYS(0, "accessory.state.always"),
    RESET_INITIAL(1, "accessory.state.reset.initial");
    private static final EnumValueMap<AccessoryReset> lookup = EnumValueMap.of(values());
    private final int value;
    private final String label;

    AccessoryReset(int value, String key) {
        this.value = value;
        this.label = Messages.translate(key);
    }

    /**
     * Returns the internal integer value of this state.
     *
     * @return The internal integer value
     */
    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public AccessoryReset fromValue(int value) {
        // Any code that matches no constant, such as 5, falls back to SET_ALWAYS. The receiver
        // plays no part, so any constant can decode any code.
        return lookup.getOr(value, SET_ALWAYS);
    }

    @Override
    public String toString() {
        return this.label;
    }

}
