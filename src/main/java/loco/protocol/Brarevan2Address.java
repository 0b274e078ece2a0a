/*
 * Represents Brarevan 2 addresses as two shared instances, numbered 31 and 127. Each has limit
 * 16383 and 33 bits.
 */
package loco.protocol;

public final class Brarevan2Address extends Address {

    public static final Brarevan2Address LONG = new Brarevan2Address(127);
    public static final Brarevan2Address SHORT = new Brarevan2Address(31);

    public static final Brarevan2Address DEFAULT_BRAREVAN2 = LONG;

    private Brarevan2Address(int address) {
        super(16383, address, 33, true);
    }

    public static final Brarevan2Address of(int address) {

        switch (address) {
            case 31:
                return SHORT;
            case 127:
                return LONG;
        }
        // Any other number falls back to LONG. For example, of(64) returns the address numbered
        // 127.
        return DEFAULT_BRAREVAN2;
    }

    @Override
    public String describe() {
        return "Brarevan 2 (" + number() + ")";
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.BRAREVAN2;
    }

}
