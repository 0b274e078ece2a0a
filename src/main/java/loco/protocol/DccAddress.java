/*
 * Represents DCC addresses as five shared instances keyed by number, with 126 split into a normal
 * and an alternate form. Every instance uses SKIP_FIRST rotation.
 */
package loco.protocol;

public final class DccAddress extends Address {

    public static final DccAddress SHORT_14 = new DccAddress(127, 14, 13);
    public static final DccAddress LONG_27 = new DccAddress(10239, 27, 13);
    public static final DccAddress LONG_28 = new DccAddress(10239, 28, 29);
    public static final DccAddress LONG_126 = new DccAddress(10239, 126, 128);
    public static final DccAddress LONG_126_ALT = new DccAddress(10239, 126, 32768);

    public static final DccAddress DEFAULT_ADDRESS = LONG_28;

    private DccAddress(int limit, int address, int bitCount) {
        super(limit, address, bitCount, true);
    }

    /**
     * Only number 126 looks at the alternate flag. Any unlisted number, such as 100, returns
     * LONG_28.
     */
    public static final DccAddress of(int address, boolean alternate) {

        switch(address) {
            case 14:
                return SHORT_14;
            case 27:
                return LONG_27;
            case 28:
                return LONG_28;
            case 126:
                return alternate ? LONG_126_ALT : LONG_126;
        }
        return DEFAULT_ADDRESS;
    }

    @Override
    public boolean isAlternate() {
        // This is an identity check, so only LONG_126_ALT is alternate. describe marks it as "DCC
        // (126)+".
        return (this == LONG_126_ALT);
    }

    @Override
    public BitRotation shiftMode() {
        // Through Address.effectiveBits this drops one bit: LONG_28 has 29 bits and reports 28,
        // and LONG_126 has 128 and reports 127.
        return BitRotation.SKIP_FIRST;
    }

    @Override
    public String describe() {
        return "DCC (" + number() + (isAlternate() ? ")+" : ")");
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.DCC;
    }
    
}
