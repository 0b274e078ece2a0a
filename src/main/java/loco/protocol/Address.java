/*
 * Holds the fixed values of one decoder address: a limit, a number, a bit count and a long-form
 * flag. It exposes them through AddressInfo. Subclasses supply the protocol and description, and
 * may override the shift mode, addressability and effective bit count. Sorting goes by protocol,
 * then number, then description.
 */
package loco.protocol;

public abstract class Address implements Comparable<Address>, AddressInfo {

    private final int limit;
    private final int address;
    private final int bitCount;
    private final boolean longForm;

    protected Address(int limit, int address, int bitCount, boolean longForm) {
        this.limit = limit;
        this.address = address;
        this.bitCount = bitCount;
        this.longForm = longForm;
    }

    @Override
    public boolean isAlternate() {
        return false;
    }

    @Override
    public BitRotation shiftMode() {
        return BitRotation.NORMAL;
    }

    @Override
    public int compareTo(Address other) {
        // For example, DCC addresses numbered 27 and 28 compare as 27 - 28 = -1. The description
        // is the tiebreak only when protocol and number are both equal.
        int result = protocol().compareTo(other.protocol());
        if(result == 0) {
            result = number() - other.number();
            if (result == 0) {
                result = describe().compareTo(other.describe());
            }
        }
        return result;
    }

    public abstract String describe();

    public boolean isAddressable() {
        return true;
    }

    public final boolean isLongForm() {
        return longForm;
    }

    @Override
    public final int number() {
        return address;
    }

    @Override
    public abstract ProtocolType protocol();

    @Override
    public int maxNumber() {
        return limit;
    }

    @Override
    public String toString() {
        return describe();
    }

    @Override
    public int effectiveBits() {
        // With SKIP_FIRST the first bit does not count, so 29 bits report 28. A count of 0 stays 0
        // instead of becoming -1.
        return shiftMode().isSkipFirst() 
                ? Integer.max(bitCount - 1, 0) : bitCount;
    }

    @Override
    public final int bits() {
        return bitCount;
    }

}
