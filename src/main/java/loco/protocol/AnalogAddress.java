/*
 * Represents the analog protocol as one shared instance with limit 0, described by the translated
 * protocol label.
 */
package loco.protocol;

public final class AnalogAddress extends Address {

    public static final Address INSTANCE = new AnalogAddress(63, 1);

    private AnalogAddress(int address, int bitCount) {
        super(0, address, bitCount, false);
    }

    /**
     * Ignores both arguments and always returns INSTANCE.
     */
    public static Address get(int address, int bitCount) {
        return INSTANCE;
    }

    @Override
    public String describe() {
        return protocol().getLabel();
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.ANALOG;
    }

}
