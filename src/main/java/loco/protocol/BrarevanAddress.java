/*
 * Represents Brarevan addresses as four shared instances, one per combination of the SUSI and dual
 * flags. All four share limit 111, number 31 and 2 bits, so only describe tells them apart when
 * sorting.
 */
package loco.protocol;

public final class BrarevanAddress extends Address {

    public static final BrarevanAddress PLAIN = new BrarevanAddress(false, false);
    public static final BrarevanAddress PLAIN_DUAL = new BrarevanAddress(false, true);
    public static final BrarevanAddress SUSI = new BrarevanAddress(true, false);
    public static final BrarevanAddress SUSI_DUAL = new BrarevanAddress(true, true);

    private final boolean susi;
    private final boolean dual;

    private BrarevanAddress(boolean susi, boolean dual) {
        super(111, 31, 2, true);
        this.susi = susi;
        this.dual = dual;
    }

    public static final BrarevanAddress of(boolean susi, boolean dual) {

        if (susi) {
            return dual ? SUSI_DUAL : SUSI;
        } else {
            return dual ? PLAIN_DUAL : PLAIN;
        }
    }

    @Override
    public String describe() {
        // The dual flag picks the label family first, then SUSI. Dual with SUSI gives "Brarevan AD
        // (SUSI)"; neither flag gives "Brarevan " with a trailing space.
        return isDual() ? (isSusi() ? "Brarevan AD (SUSI)" : "Brarevan AD")
                : isSusi() ? "Brarevan (SUSI)" : "Brarevan ";
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.BRAREVAN;
    }

    public boolean isDual() {
        return dual;
    }

    public boolean isSusi() {
        return susi;
    }

    @Override
    public int effectiveBits() {
        // Reports 8 despite the 2 stored bits, so bits() and effectiveBits() differ for every
        // instance.
        return 8;
    }
}
