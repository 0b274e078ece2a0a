/*
 * Represents Motorola addresses as one shared instance per MotorolaVariant, each fixing limit,
 * number, bit count and long-form flag. of maps a variant to its instance. shiftMode picks
 * SKIP_FIRST for M27 and M28 and FIRST_LAST otherwise. compareTo orders two Motorola addresses by
 * variant declaration order instead of number. The nested enum carries the numeric code that
 * fromCode turns back into a variant.
 */
package loco.protocol;

public final class MotorolaAddress extends Address {

    /**
     * Arguments after the variant are limit, number, bit count and long-form flag. OLD, DELTA and
     * C80 are short form with limit 80; the others are long form with limit 255.
     */
    public static final MotorolaAddress OLD = new MotorolaAddress(MotorolaVariant.OLD, 80, 14, 1, false);
    public static final MotorolaAddress DELTA = new MotorolaAddress(MotorolaVariant.DELTA, 80, 14, 0, false);
    public static final MotorolaAddress C80 = new MotorolaAddress(MotorolaVariant.C80, 80, 14, 1, false);
    public static final MotorolaAddress C90 = new MotorolaAddress(MotorolaVariant.C90, 255, 14, 5, true);
    public static final MotorolaAddress C90X = new MotorolaAddress(MotorolaVariant.C90X, 255, 27, 5, true);
    public static final MotorolaAddress M27 = new MotorolaAddress(MotorolaVariant.M27, 255, 27, 5, true);
    public static final MotorolaAddress M28 = new MotorolaAddress(MotorolaVariant.M28, 255, 28, 5, true);

    public static final MotorolaAddress DEFAULT_MOTOROLA = C90;

    private final MotorolaVariant variant;

    private MotorolaAddress(MotorolaVariant variant, int limit, int address, int bitCount, boolean longForm) {
        super(limit, address, bitCount, longForm);
        this.variant = variant;
    }

    /**
     * Every declared variant has its own case; the default branch yields C90.
     */
    public static final Address of(MotorolaVariant variant) {
        Address result;
        switch (variant) {
            case OLD:
                result = OLD;
                break;
            case DELTA:
                result = DELTA;
                break;
            case C80:
                result = C80;
                break;
            case C90:
                result = C90;
                break;
            case C90X:
                result = C90X;
                break;
            case M27:
                result = M27;
                break;
            case M28:
                result = M28;
                break;
            default:
                result = DEFAULT_MOTOROLA;
                break;
        }
        return result;
    }

    @Override
    public BitRotation shiftMode() {
        // M27 and M28 store 5 bits, so with SKIP_FIRST they report 4 effective bits. Every other
        // variant keeps its full count; for example, C90 reports 5 and OLD reports 1.
        return ((variant == MotorolaVariant.M28) || (variant == MotorolaVariant.M27))
                ? BitRotation.SKIP_FIRST
                : BitRotation.FIRST_LAST;
    }

    @Override
    public int compareTo(Address other) {
        int result;
        // Between two Motorola addresses only the variant order counts, so M28 sorts before M27
        // even though its number is higher. Against any other address type, the protocol-first
        // ordering of Address applies.
        if (other instanceof MotorolaAddress) {
            var mot = (MotorolaAddress) other;
            result = variant.compareTo(mot.variant);
        } else {
            result = super.compareTo(other);
        }
        return result;
    }

    @Override
    public String describe() {
        // Returns the constant name, for example "C90X", not the longer text from toString.
        return variant.name();
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.MOTOROLA;
    }

    @Override
    public String toString() {
        // Each label gives a display name with the speed steps in parentheses; C90X lists both 14
        // and 27.
        String result;
        switch (variant) {
            case OLD:
                result = "Motorola Old (14)";
                break;
            case DELTA:
                result = "Märklin DELTA (14)";
                break;
            case C80:
                result = "Märklin C80 (14)";
                break;
            case C90:
                result = "Märklin C90 (14)";
                break;
            case C90X:
                result = "Märklin C90X (14/27)";
                break;
            case M27:
                result = "Motorola (27)";
                break;
            case M28:
                result = "Motorola MFX (28)";
                break;
            default:
                result = "Motorola ???";
                break;
        }
        return result;
    }

    public MotorolaVariant getVariant() {
        return variant;
    }

    public boolean isOld() {
        return variant == MotorolaVariant.OLD;
    }

    public enum MotorolaVariant {

        /**
         * Codes follow declaration order, so M28 is 5 and M27 is 6, even though their instances
         * are numbered 28 and 27.
         */
        OLD(0), DELTA(1), C80(2), C90(3), C90X(4), M28(5), M27(6);

        private final int code;

        private MotorolaVariant(int code) {
            this.code = code;
        }

        /**
         * Any unknown code, such as 9 or -1, gives C90, the same result as code 3, so the result
         * is never null. For every variant v, fromCode(v.getCode()) returns v.
         */
        public static MotorolaVariant fromCode(int code) {
            MotorolaVariant variant;
            switch (code) {
                case 0:
                    variant = OLD;
                    break;
                case 1:
                    variant = DELTA;
                    break;
                case 2:
                    variant = C80;
                    break;
                case 4:
                    variant = C90X;
                    break;
                case 5:
                    variant = M28;
                    break;
                case 6:
                    variant = M27;
                    break;
                case 3:
                default:
                    variant = C90;
            }
            return variant;
        }

        public int getCode() {
            return code;
        }
    }
}
