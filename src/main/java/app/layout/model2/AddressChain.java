/*
 * Holds a sequence of integer addresses as an immutable singly linked chain. The empty chain is
 * null (EMPTY), not an object, so callers must null-check. Single-node chains for addresses 1 to
 * 127 are built once and shared, and prepend and fromArray build longer chains by linking new head
 * nodes in front. appendTo and formatWith render the chain and fold runs of consecutive addresses
 * into ranges.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;
import app.model.GroupMode;

public final class AddressChain {

    /**
     * Holds the shared single-node chains, indexed by address; slot 0 stays null, so address 0
     * maps to the empty chain.
     */
    private static final AddressChain[] CACHE = new AddressChain[128];

    public static final AddressChain    EMPTY = null;

    private final int                   address;
    private final AddressChain          next;

    static {
        CACHE[0] = null;
        int length = CACHE.length;
        for (int i = 1; i < length; i++) {
            CACHE[i] = new AddressChain(i, null);
        }
    }

    private AddressChain(int address, AddressChain next) {
        this.address = address;
        this.next = next;
    }

    public static AddressChain ofCached(int address) {
        // An address below 128 returns the shared node, so two chains holding one equal address
        // may be the same instance; larger addresses get a fresh node.
        return address < CACHE.length ? CACHE[address] : new AddressChain(address, null);
    }

    public static AddressChain prepend(int address, AddressChain next) {
        return next == null ? ofCached(address) : new AddressChain(address, next);
    }

    /**
     * Builds a chain from the first limit entries. It walks backwards so that each new node can
     * point at the one after it. The last entry is always kept, and earlier entries of 0 or less
     * are skipped. Example: values {5, 0, 7} with limit 3 give 5 then 7.
     */
    public static AddressChain fromArray(int[] values, int limit) {
        if (limit <= 0) {
            return EMPTY;
        }
        int i = limit - 1;
        AddressChain last = ofCached(values[i]);
        while (i > 0) {
            int previous = values[--i];
            if (previous > 0) {
                last = new AddressChain(previous, last);
            }
        }
        return last;
    }

    /**
     * Writes the head. Each following address either extends a run, when it is one more than the
     * previous address, or closes the open run with '-' and the previous value before writing ','
     * and the new value. A run that reaches the end is closed when next becomes null. Example:
     * 3,4,5,7 gives 3-5,7, and 3,4 gives 3-4.
     */
    public void appendTo(StringBuilder sb, GroupMode mode) {
        int current = getAddress();
        mode.appendNumber(sb, current);
        AddressChain next = this.next;
        boolean block = false;
        while (next != null) {
            int val = next.getAddress();
            next = next.getNext();
            if (val == current + 1) {
                block = true;
                if (next == null) {
                    sb.append('-');
                    mode.appendNumber(sb, val);
                }
            } else {
                if (block) {
                    block = false;
                    sb.append('-');
                    mode.appendNumber(sb, current);
                }
                sb.append(',');
                mode.appendNumber(sb, val);
            }
            current = val;
        }
    }

    public boolean containsAddress(int search) {
        return address == search || next != null && next.containsAddress(search);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj ? true
                : obj == null || AddressChain.class != obj.getClass() ? false : sameChain((AddressChain) obj);
    }

    public boolean sameChain(AddressChain other) {
        // Compares the heads, then the tails recursively, so equal chains hold the same addresses
        // in the same order.
        return this.address == other.address && Comparisons.equalObjects(this.next, other.next);
    }

    public String formatWith(String caption, GroupMode mode) {
        StringBuilder sb = new StringBuilder();
        if (caption != null) {
            sb.append(caption);
        }
        appendTo(sb, mode);
        return sb.toString();
    }

    public int getAddress() {
        return address;
    }

    @Override
    public int hashCode() {
        // Uses only the head address; equal chains share it, so this agrees with equals.
        return address;
    }

    public int getLength() {
        // Recursive like containsAddress and indexOf, so cost and stack depth grow with the chain
        // length.
        return next != null ? 1 + next.getLength() : 1;
    }

    public AddressChain getNext() {
        return next;
    }

    /**
     * Returns the zero-based position of the first node holding the address, or -1. Each level
     * adds one to the position found in the tail. Example: in 3,5,9 the address 9 gives 2.
     */
    public int indexOf(int address) {
        if (this.address == address)
            return 0;
        if (next == null)
            return -1;
        int pos = next.indexOf(address);
        return pos >= 0 ? pos + 1 : -1;
    }

    public boolean isLast() {
        return next == null;
    }

    @Override
    public String toString() {
        return formatWith("Address=", GroupMode.NO_GROUPS);
    }
}
