/*
 * A named group of accessories indexed by device address. The shared EMPTY zone, with an empty
 * name and no accessories, is returned when the name is empty, or when createWithAccessories gets
 * an empty list.
 */
package app.layout.model;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyIndex;
import app.layout.model2.Address3;

/**
 * Models a predefined zone.
 */
public final class Zone {

    public static final Zone EMPTY = new Zone("", ImmutableList.empty());

    private final String name;
    private final KeyIndex<Address3, Accessory> accessoriesByDevice;

    private Zone(String name, ImmutableList<Accessory> accessories) {

        this.name = name;
        // The index keys each accessory by its device, so lookups go by Address3.
        this.accessoriesByDevice = KeyIndex.of(accessories, Accessory::getDevice);
    }

    public static Zone create(String name) {

        if (name.isEmpty())
            return EMPTY;

        return new Zone(name, ImmutableList.empty());
    }

    public static Zone createWithAccessory(String name, Accessory accessory) {

        // A null accessory gives a zone with just the name, or EMPTY when the name is empty.
        if (accessory == null)
            return create(name);

        return new Zone(name, ImmutableList.ofSingle(accessory));
    }

    public static Zone createWithAccessories(String name, ImmutableList<Accessory> accessories) {

        // Unlike create, an empty accessory list yields EMPTY even when the name is not empty.
        if (name.isEmpty() || accessories.isEmpty())
            return EMPTY;

        return new Zone(name, accessories);
    }

    public Accessory getAccessory(Address3 device) {

        return accessoriesByDevice.get(device);
    }

    public ImmutableList<Accessory> getAccessories() {

        return accessoriesByDevice.values();
    }

    public String getName() {

        return name;
    }

    @Override
    public String toString() {

        return name;
    }
}
