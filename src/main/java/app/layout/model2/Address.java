package app.layout.model2;

import java.util.List;

/**
 * An immutable list of directional accessory addresses (Address4), built from the front: a head
 * and the rest of the list. The empty list is null; every Address holds at least one entry.
 */
public final class Address {

    private final Address4 head;

    /** The rest of the list, null at the end. */
    private final Address tail;

    private Address(Address4 head, Address tail) {
        this.head = head;
        this.tail = tail;
    }

    public static Address cons(Address4 head, Address tail) {
        return new Address(head, tail);
    }

    public static Address single(Address4 head) {
        return new Address(head, null);
    }

    public static Address of(int number, AccessoryState3 direction) {
        return single(Address4.of(number, direction));
    }

    /**
     * The single address that selects the second output (RED) of an accessory.
     */
    public static Address ofSecondKind(int number) {
        return of(number, AccessoryState3.RED);
    }

    public static Address prepend(int number, AccessoryState3 direction, Address tail) {
        return cons(Address4.of(number, direction), tail);
    }

    /**
     * Prepends count addresses from number on, one a bit of bits (bit 0 for number): GREEN for a
     * set bit, RED for a clear one.
     */
    public static Address prependBits(int number, int bits, int count, Address tail) {
        Address result = tail;
        for (int i = count - 1; i >= 0; i--) {
            AccessoryState3 direction = (bits & (1 << i)) != 0 ? AccessoryState3.GREEN
                    : AccessoryState3.RED;
            result = prepend(number + i, direction, result);
        }
        return result;
    }

    /**
     * The list of the given addresses in their order; null for none.
     */
    public static Address fromList(List<Address4> addresses) {
        Address result = null;
        for (int i = addresses.size() - 1; i >= 0; i--) {
            result = cons(addresses.get(i), result);
        }
        return result;
    }

    public Address4 getHead() {
        return head;
    }

    public Address getTail() {
        return tail;
    }

    public Address getNext() {
        return tail;
    }

    public int getNumber() {
        return head.getNumber();
    }

    public int getFirstAddress() {
        return head.getNumber();
    }

    public AccessoryState3 getColor() {
        return head.getDirection();
    }

    /**
     * A plain address: one entry only, and it is not the second output (RED).
     */
    public boolean isPlain() {
        return tail == null && !getColor().isRed();
    }

    /**
     * No address is linked: the head is missing (an output without a chain address) or
     * unassigned.
     */
    public boolean isOpposite() {
        return head == null || head.isUnassigned();
    }

    /**
     * The entry at the index, null past the end.
     */
    public Address4 getAt(int index) {
        Address a = this;
        for (int i = 0; i < index && a != null; i++) {
            a = a.tail;
        }
        return a != null ? a.head : null;
    }

    /**
     * The address number of the entry at the index; the last one past the end.
     */
    public int getNumberAt(int index) {
        Address a = this;
        for (int i = 0; i < index && a.tail != null; i++) {
            a = a.tail;
        }
        return a.head.getNumber();
    }

    public int endAt(int index) {
        return getNumberAt(index);
    }

    /**
     * The index of the first entry with the given address number, -1 if there is none.
     */
    public int indexOf(int number) {
        int index = 0;
        for (Address a = this; a != null; a = a.tail) {
            if (a.head.getNumber() == number) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public int size() {
        int size = 0;
        for (Address a = this; a != null; a = a.tail) {
            size++;
        }
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address)) {
            return false;
        }
        Address a = this;
        Address b = (Address) o;
        while (a != null && b != null) {
            if (!a.head.equals(b.head)) {
                return false;
            }
            a = a.tail;
            b = b.tail;
        }
        return a == null && b == null;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (Address a = this; a != null; a = a.tail) {
            hash = hash * 31 + a.head.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (Address a = this; a != null; a = a.tail) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append(a.head);
        }
        return b.toString();
    }
}
