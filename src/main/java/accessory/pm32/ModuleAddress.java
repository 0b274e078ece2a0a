/*
 * Immutable value describing a module by its type, settings, address and device name. Equality
 * requires the exact same class and compares all four fields, with settings compared through
 * Version.isSameAs. The hash uses only type and address, so equal values always hash alike.
 * withName returns the same instance when the name does not change.
 */
package accessory.pm32;

import app.archive.Version;

/** Module address descriptor. */
public final class ModuleAddress {

    private final ModuleType type;
    private final Version                settings;
    private final int                    address;
    private final String                 name;

    public ModuleAddress(ModuleType type, Version settings, int address, String name) {
        this.type = type;
        this.settings = settings;
        this.address = address;
        this.name = name;
    }

    public boolean isSameAs(ModuleAddress other) {
        // Settings are compared with isSameAs rather than equals, and names are compared by
        // content.
        return this.type == other.type &&
               this.address == other.address &&
               this.settings.isSameAs(other.settings) &&
               this.name.equals(other.name);
    }

    /** Module address */
    public int address() {
        return address;
    }

    /** Name of the device. */
    public String name() {
        return name;
    }

    /** Module type */
    public ModuleType type() {
        return type;
    }

    /** Settings for the module */
    public Version settings() {
        return settings;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // The exact class is required, so an instance of any other class is never equal.
        if ((other == null) || (ModuleAddress.class != other.getClass()))
            return false;
        return isSameAs((ModuleAddress)other);
    }

    public ModuleAddress withName(String newName) {
        // Returns this when the name is unchanged, so callers can check identity to see whether
        // anything changed.
        return name.equals(newName) ? this : new ModuleAddress(type, settings, address, newName);
    }

    @Override
    public int hashCode() {
        // Leaves out settings and name, which equals also compares, so it stays consistent with
        // equals.
        return (31 + type.hashCode()) * 31 + address;
    }

    @Override
    public String toString() {
        return type + " (" + address + ") '" + name + "', " + settings;
    }

}
