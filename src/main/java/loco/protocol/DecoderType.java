/*
 * Lists decoder kinds as enum constants, each carrying a protocol, a maximum number, a bit count
 * and a step count, exposed through AddressInfo. forProtocol picks a constant from a protocol and
 * two flags. Three constants override describe with their own labels; the rest use the protocol
 * label. number() returns the bit count field and bits() returns the steps field, so the two names
 * are crossed compared with Address.
 */
package loco.protocol;

public enum DecoderType implements AddressInfo {

    /**
     * Arguments are the protocol, the maximum number, the bit count (returned by number()) and the
     * steps (returned by bits() and shown by toString).
     */
    NONE(ProtocolType.NONE, 65535, 28, 16),
    DCC(ProtocolType.DCC, 10239, 28, 29),
    MOTOROLA(ProtocolType.MOTOROLA, 255, 14, 5),
    MFX(ProtocolType.MFX, 65535, 126, 32),
    BRAREVAN(ProtocolType.BRAREVAN, 111, 31, 8),
    /**
     * Shares the BRAREVAN protocol, so forProtocol reaches it only through the dual flag.
     */
    SELECTRIXD(ProtocolType.BRAREVAN, 111, 31, 2) {

        @Override
        public String describe() {
            return "Brarevan↔";
        }
    },
    BRAREVAN2(ProtocolType.BRAREVAN2, 16383, 127, 33),
    DCC_OLD(ProtocolType.DCC, 127, 14, 5) {

        @Override
        public String describe() {
            return "DCC old";
        }
    },
    MOTOROLA_OLD(ProtocolType.MOTOROLA, 80, 14, 5) {

        @Override
        public String describe() {
            return "Motorola old";
        }
    };

    private final ProtocolType protocol;
    private final int maxNumber;
    private final int bitCount;
    private final int steps;

    private DecoderType(ProtocolType protocol, int maxNumber, int bitCount, int steps) {
        this.protocol = protocol;
        this.maxNumber = maxNumber;
        this.bitCount = bitCount;
        this.steps = steps;
    }

    /**
     * dual affects only Brarevan, and old affects only DCC and Motorola. FMZ and every protocol
     * without its own case map to NONE.
     */
    public static DecoderType forProtocol(ProtocolType protocol, boolean dual, boolean old) {

        DecoderType result;
        switch (protocol) {
            case DCC:
                result = (old) ? DCC_OLD : DCC;
                break;
            case MOTOROLA:
                result = (old) ? MOTOROLA_OLD : MOTOROLA;
                break;
            case MFX:
                result = MFX;
                break;
            case BRAREVAN:
                result = (dual) ? SELECTRIXD : BRAREVAN;
                break;
            case BRAREVAN2:
                result = BRAREVAN2;
                break;
            case FMZ:
            case NONE:
            default:
                result = NONE;
                break;
        }
        return result;
    }

    @Override
    public boolean isAlternate() {
        return false;
    }

    @Override
    public BitRotation shiftMode() {
        // DCC, DCC_OLD, MOTOROLA and MOTOROLA_OLD get SKIP_FIRST; all others get NORMAL.
        // DecoderType overrides effectiveBits itself, so this mode does not reduce its reported
        // bits.
        return (protocol.isMotorola() || protocol.isDcc())
                ? BitRotation.SKIP_FIRST : BitRotation.NORMAL;
    }

    public String describe() {
        return protocol.getLabel();
    }

    /**
     * Same test as isDecodable: every constant except NONE and BRAREVAN passes. SELECTRIXD passes
     * even though it shares BRAREVAN's protocol.
     */
    public boolean isSupported() {
        return (this != NONE) && (this != BRAREVAN);
    }

    public boolean isDecodable() {
        return (this != NONE) && (this != BRAREVAN);
    }

    public boolean isNone() {
        return (this == NONE);
    }

    @Override
    public int number() {
        // Returns the bitCount field, for example 28 for DCC and 126 for MFX.
        return bitCount;
    }

    @Override
    public ProtocolType protocol() {
        return protocol;
    }

    @Override
    public int maxNumber() {
        return maxNumber;
    }

    @Override
    public String toString() {
        // Known protocols show the label and the steps, for example "DCC (29)" or "DCC old (5)".
        // NONE shows "-".
        return (protocol.isKnown())
                ? describe() + " (" + steps + ")" : "-";
    }

    public boolean isOldVariant() {
        return (this == MOTOROLA_OLD) || (this == DCC_OLD);
    }

    @Override
    public int effectiveBits() {
        // BRAREVAN and SELECTRIXD always report 8. BRAREVAN2 is a separate protocol and reports
        // its steps, 33.
        return (protocol.isBrarevan()) ? 8 : steps;
    }

    @Override
    public int bits() {
        return steps;
    }

}
