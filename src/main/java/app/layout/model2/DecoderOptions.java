package app.layout.model2;

import app.collect.immutable.EnumValueMap;

/**
 * Options of an accessory decoder, kept as a bit set; the value is the bit number.
 */
public enum DecoderOptions implements ValueEnum<DecoderOptions> {
    MANUAL(0),
    SPRING(1),
    RESET(2),
    SET_ALWAYS(3),
    PROGRAMMED(4),
    FEEDBACK(5),
    ADDR_DUPLICATE(6);

    private static final EnumValueMap<DecoderOptions> LOOKUP = EnumValueMap.of(values());

    private final int value;

    DecoderOptions(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Unknown values give MANUAL.
     */
    @Override
    public DecoderOptions fromValue(int value) {
        return LOOKUP.getOr(value, MANUAL);
    }
}
