package app.layout.model2;

/**
 * Unique address of a device
 */

public final class DeviceAddress {
    private final SpeedSystem type;
    private final String name;
    private final int address;

    /**
     * Create device address
     *
     * @param type    device type
     * @param address device address
     * @param id      user entered name
     */
    public DeviceAddress(SpeedSystem type, int address, String id) {
        super();
        this.type = type;
        this.name = id;
        this.address = address;
    }

    /**
     * Create address row from type with address 0 and the type label as name.
     *
     * @param type type of the device
     */
    public DeviceAddress(SpeedSystem type) {
        // The name is the type label and the address is 0.
        this(type, 0, type.getLabel());
    }

    /**
     * Get device address
     *
     * @return device address
     */
    public final int getAddress() {
        return address;
    }

    /**
     * Get device name
     *
     * @return user defined name or type label
     */
    public final String getName() {
        // An empty raw name displays as the type label; name must not be null, since isEmpty is
        // called on it.
        return name.isEmpty() ? type.getLabel() : name;
    }

    /**
     * Get name as entered by user.
     *
     * @return user entered name, can be empty String ("")
     */
    public final String getRawName() {
        return name;
    }

    /**
     * Get type of the device
     *
     * @return device type
     */
    public final SpeedSystem getType() {
        return type;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (DeviceAddress.class != o.getClass())) return false;
        DeviceAddress s = (DeviceAddress) o;
        // Compares the raw name: "" and a name equal to the label are not equal, though getName
        // returns the same text for both.
        return (type == s.type) && (address == s.address) && name.equals(s.name);
    }

    @Override
    public final int hashCode() {
        // The name is left out of the hash; equal objects still hash alike.
        return (type.hashCode() + 31) * 31 + address;
    }

    @Override
    public final String toString() {
        return "Device type=" + type + ", address=" + address + ", name=" + name;
    }
}
