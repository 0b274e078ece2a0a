/*
 * Represents Multi addresses as two shared instances, numbered 28 and 126, both with limit 65535
 * and 10000 bits.
 */
package loco.protocol;

public final class MultiAddress extends Address {

    public static final MultiAddress SHORT = new MultiAddress(28, 10000);
    public static final MultiAddress LONG = new MultiAddress(126, 10000);

    public static final MultiAddress DEFAULT_MULTI = LONG;

    private MultiAddress(int address, int bitCount) {
        super(65535, address, bitCount, true);
    }

    public static final Address of(int address) {

        switch (address) {
            case 28:
                return SHORT;
            case 126:
                return LONG;
        }
        // Any other number, such as 14, falls back to LONG, numbered 126.
        return DEFAULT_MULTI;
    }

    @Override
    public String describe() {
        return "Multi (" + number() + ")";
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.MULTI;
    }

}
