/*
 * Represents MCC addresses with limit 4095 and 8 bits. Shared instances are reused for numbers 15
 * and 30, and other numbers get new instances. Unlike the other address classes here, these report
 * themselves as not addressable.
 */
package loco.protocol;

public final class MccAddress extends Address {

    public static final MccAddress SHORT = new MccAddress(15);
    public static final MccAddress LONG = new MccAddress(30);

    private MccAddress(int address) {
        super(4095, address, 8, true);
    }

    public static MccAddress of(int address) {

        var sm = SHORT;
        if (address == sm.number()) {
            return sm;
        }

        var lm = LONG;
        if (address == lm.number()) {
            return lm;
        }

        // Any other number, such as 7, yields a fresh instance. An identity check against SHORT or
        // LONG therefore matches only 15 or 30.
        return new MccAddress(address);
    }

    @Override
    public String describe() {
        return "MCC (" + number() + ")";
    }

    @Override
    public boolean isAddressable() {
        return false;
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.MCC;
    }
}
