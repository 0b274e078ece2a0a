/*
 * Speed restriction levels 1 to 13, plus restricted (0) and unrestricted (-1), each with a display
 * label and a lookup from code to constant.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum SpeedRestriction implements ValueLookup<SpeedRestriction> {
    S1(1), S2(2), S3(3), S4(4), S5(5), S6(6), S7(7), S8(8), S9(9), S10(10),
    S11(11), S12(12), S13(13),
    RESTRICTED(0, "speed.restricted"),
    UNRESTRICTED(-1, "speed.unrestricted");
    private static final EnumValueMap<SpeedRestriction> lookup = EnumValueMap.of(values());
    private final int value;
    private final String label;

    /**
     * Codes outside -1 to 13 fall back to RESTRICTED, the same result as the instance method
     * fromValue.
     */
    public static final SpeedRestriction fromValue23(int value) {
        return lookup.getOr(value, RESTRICTED);
    }
    /**
     * Returns the explicit value for this speed rate.
     *
     * @return The limit value in range [1,13], 0 if restricted or -1 if unrestricted
     */
    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Only UNRESTRICTED is unlimited, so RESTRICTED with code 0 still counts as limited.
     */
    public boolean isLimited() {
        return this != UNRESTRICTED;
    }

    @Override
    public String toString() {
        return this.label;
    }

    @Override
    public SpeedRestriction fromValue(int value) {
        return lookup.getOr(value, RESTRICTED);
    }

    SpeedRestriction(int value) {
        this.value = value;
        // Numeric levels are labelled with the level and ten times it, so S3 reads "3 = 30", and
        // these labels are not translated.
        this.label = value + " = " + value * 10;
    }

    SpeedRestriction(int value, String key) {
        this.value = value;
        this.label = Messages.translate(key);
    }
}
