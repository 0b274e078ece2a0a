/*
 * Maps the one-byte codes of a message-type field to named constants, with UNKNOWN standing for
 * any code that is not listed. A 256-entry table is filled once when the enum loads, so a lookup
 * is a single masked array index. fromMessage uses that table to classify a message, and treats a
 * message with no header offset as XBUS.
 */
package app.loco;

public enum Command {
    GET_SERIAL(0x10),
    GET_HWINFO(0x1a),
    LOGOFF(0x30),
    XBUS(0x40),
    SET_BROADCAST_FLAGS(0x50),
    GET_BROADCAST_FLAGS(0x51),
    GET_LOCOMOTIVE_MODE(0x60),
    SET_LOCOMOTIVE_MODE(0x61),
    GET_TURNOUT_MODE(0x70),
    SET_TURNOUT_MODE(0x71),
    RMBUS_EVENT(0x80),
    RMBUS_DATA(0x81),
    RMBUS_PROG_MOD(0x82),
    SYSTEM_EVENT(0x84),
    SYSTEM_DATA(0x85),
    RAILCOM_EVENT(0x88),
    RAILCOM_DATA(0x89),
    BRIVOMEX_RX(0xa0),
    BRIVOMEX_TX(0xa1),
    BRIVOMEX_LAN(0xa2),
    BRIVOMEX_DISPATCH(0xa3),
    BRIVOMEX_DETECTOR(0xa4),
    BOOSTER_GET_DESCRIPTION(0xb8),
    BOOSTER_SET_DESCRIPTION(0xb9),
    BOOSTER_SYSTEMSTATE_DATACHANGED(0xba),
    BOOSTER_SYSTEMSTATE_GETDATA(0xbb),
    CAN_DETECTOR(0xc4),
    DECODER_GET_DESCRIPTION(0xd8),
    DECODER_SET_DESCRIPTION(0xd9),
    DECODER_SYSTEMSTATE_DATACHANGED(0xda),
    DECODER_SYSTEMSTATE_GETDATA(0xdb),
    ZLINK_GET_HWINFO(0xe8),
    UNKNOWN(-1);

    /**
     * Indexed by code 0 to 255; once the static block finishes, no slot is null.
     */
    private static final Command[] byCode;

    static {
        byCode = new Command[256];
        for (final Command type : values()) {
            // UNKNOWN has code -1 and is skipped, since -1 cannot index the table; it is the only
            // constant that fails isKnown.
            if (type.isKnown()) {
                byCode[type.code] = type;
            }
        }
        // Every slot still empty becomes UNKNOWN, so fromCode never returns null.
        for (int i = 0; i < byCode.length; i++) {
            if (byCode[i] == null) {
                byCode[i] = UNKNOWN;
            }
        }
    }

    public static Command fromCode(final int code) {
        // Masking keeps only the low byte, so 0x140 maps to XBUS just as 0x40 does, and -1 maps to
        // slot 255, which holds UNKNOWN.
        return byCode[code & 0xff];
    }

    public static Command fromMessage(final XpressNetMessage msg) {
        // A message without header bytes has no code field and is taken as a plain XBUS frame.
        if (msg.getOffset() == 0) {
            return XBUS;
        }
        return fromCode(msg.getLittleEndianValue());
    }

    private final int code;

    Command(final int code) {
        this.code = code;
    }

    public boolean isXBus() {
        return this == XBUS;
    }

    public int getCode() {
        return code;
    }

    public boolean isKnown() {
        return code >= 0;
    }
}
