/*
 * Represents MFX addresses, always numbered 126 with limit 65535, whose bit count varies. The
 * shared instance covers 128 bits and any other count gets a new instance.
 */
package loco.protocol;

public final class MfxAddress extends Address {

    public static final MfxAddress INSTANCE = new MfxAddress(128);

    private MfxAddress(int bitCount) {
        super(65535, 126, bitCount, true);
    }

    public static MfxAddress of(int bitCount) {

        var instance = INSTANCE;
        if (bitCount == instance.bits()) {
            return instance;
        }
        return new MfxAddress(bitCount);
    }

    @Override
    public BitRotation shiftMode() {
        // FIRST_LAST is not SKIP_FIRST, so effectiveBits equals bits, for example 128.
        return BitRotation.FIRST_LAST;
    }

    @Override
    public String describe() {
        return "MFX";
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.MFX;
    }

    @Override
    public String toString() {
        return "Märklin " + describe() + " (126)";
    }

}
