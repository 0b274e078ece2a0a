/*
 * Pre-builds an Address3 for each index from 0 to size − 1 so that get returns the cached
 * instance; indexes outside that range get a new Address3 on each call.
 */
package app.layout.model2;

public final class ItemTable {

    private final Address3[] addresses;

    private ItemTable(int size) {
        this.addresses = new Address3[size];
        for (int i = 0; i < size; i++) {
            this.addresses[i] = Address3.fromIndex(i);
        }
    }

    public static ItemTable of(int size) {
        return new ItemTable(size);
    }

    public Address3 get(int value) {
        if ((value < 0) || (value >= addresses.length)) {
            return Address3.fromIndex(value);
        }
        return addresses[value];
    }
}
