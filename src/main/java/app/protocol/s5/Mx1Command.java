/*
 * Names the command byte (index 2) of Mx1Message frames; fromCode resolves received bytes and
 * getCode supplies bytes when frames are built.
 */
package app.protocol.s5;

public enum Mx1Command {
    UNKNOWN(-1), RESET(0x00), NACK(0x01), TRACK(0x02), LOC(0x03), FUNCTIONS(0x04), AZ_BZ(0x05), SHUTTLE(0x06), ACCESSORY(0x07), LOC_QUERY(
            0x08), ACCESORY_QUERY(0x09), ADDRESS_CONTROL(0x0a), READ_COMMAND_STATION(0x0b), COMMAND_CV(0x0c), EQUIPMENT_QUERY(
                    0x0d), SERIAL_INFO(0x11), DISPLAY(0x12), DECODER_CV(0x13), ACCESSORY_MEMORY(0xfe), LOCO_MEMORY(0xff);

    /**
     * Only known commands are stored, and UNKNOWN is skipped for its code -1. Empty slots stay
     * null, so fromCode turns both null slots and codes outside 0..255 into UNKNOWN; for example,
     * 0x10 gives UNKNOWN.
     */
    private static final Mx1Command[] CODES = new Mx1Command[256];

    static {
        for (final Mx1Command c : Mx1Command.values()) {
            if (c.isKnown()) {
                CODES[c.code] = c;
            }
        }
    }

    public static Mx1Command fromCode(final int code) {
        if (code < 0 || code >= CODES.length) {
            return UNKNOWN;
        }
        final Mx1Command cmdType = CODES[code];
        if (cmdType == null) {
            return UNKNOWN;
        }
        return cmdType;
    }

    private final int code;

    private Mx1Command(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

}
