/*
 * Represents FMZ as one short-form shared instance (limit 119, number 15, 5 bits). It is described
 * as "FMZ", while toString prints a longer name.
 */
package loco.protocol;

public final class FmzAddress extends Address {

    public static final FmzAddress INSTANCE = new FmzAddress();

    private FmzAddress() {
        super(119, 15, 5, false);
    }

    public static Address get() {
        return INSTANCE;
    }

    @Override
    public String describe() {
        return "FMZ";
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.FMZ;
    }

    @Override
    public String toString() {
        return "Fleischmann FMZ";
    }

}
