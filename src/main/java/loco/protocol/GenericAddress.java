/*
 * Represents addresses with no known protocol. Any number and bit count are accepted, and the
 * limit is fixed at 9999.
 */
package loco.protocol;

public class GenericAddress extends Address {

    public static final Address GENERIC = new GenericAddress(28, 16);

    private GenericAddress(int address, int bitCount) {
        super(9999, address, bitCount, true);
    }

    public static final Address of(int number, int bitCount) {

        var generic = GENERIC;
        // Reuses GENERIC only for number 28 with 16 bits. Any other pair, such as 28 with 14,
        // builds a new instance.
        if((number == generic.number()) && (bitCount == generic.bits())) {
            return generic;
        }
        return new GenericAddress(number, bitCount);
    }

    @Override
    public String describe() {
        return protocol().getLabel();
    }

    @Override
    public ProtocolType protocol() {
        return ProtocolType.NONE;
    }
    
}
