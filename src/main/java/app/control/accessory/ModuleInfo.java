package app.control.accessory;

/**
 * {@code ModuleInfo} provides info about one S88 module.
 */
public final class ModuleInfo {

    /**
     * The address in the GBM chain.
     */
    private final int address;

    /**
     * The module type.
     */
    private final ModuleType type;

    /**
     * The optional name of the module.
     */
    private final String name;

    /**
     * Constructor with the given data.<p>
     *
     * @param address the address of this module in an S88 device
     * @param type    the module type
     * @param name    the module name
     */
    public ModuleInfo(int address, ModuleType type, String name) {
        // The values are stored without checks. name can be null, because requestModules passes
        // getModuleName through unchanged.
        this.address = address;
        this.type = type;
        this.name = name;
    }

    /**
     * Returns the module address inside the S88 device.<p>
     *
     * @return the module address inside the S88 device
     */
    public final int getAddress() {
        return address;
    }

    /**
     * Returns the number of channels of the module.<p>
     *
     * @return the number of channels of the module
     */
    public final int getChannelCount() {
        // Taken from the type: 8 for GBM8 and 16 for RM16 and DEFAULT. The port loops in S88Device
        // use this count.
        return type.getChannelCount();
    }

    /**
     * Returns if this type is a {@link ModuleType#GBM8 GBM8 module}.<p>
     *
     * @return {@code true} if this type is a {@link ModuleType#GBM8 GBM8 module}
     */
    public final boolean isGbm8() {
        return type == ModuleType.GBM8;
    }

    /**
     * Returns if this module is a feedback module.<p>
     *
     * @return {@code true} if this module is a feedback module
     */
    public final boolean isFeedbackModule() {
        // Uses the same test as isGbm8, so every feedback module has 8 channels.
        return type == ModuleType.GBM8;
    }

    /**
     * Returns two instances are equivalent.<p>
     *
     * @param object the reference instance
     *
     * @return {@code true} if both instances are equivalent
     */
    @Override // implements Object
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (null == object || getClass() != object.getClass()) {
            return false;
        }
        final ModuleInfo info = (ModuleInfo) object;
        // name must not be null on this instance, because its equals is called.
        return address == info.address && type == info.type && name.equals(info.name);
    }

    /**
     * Returns the hash code for this instance.<p>
     *
     * @return the hash code for this instance
     */
    @Override // implements Object
    public final int hashCode() {
        // Only the address is hashed. This matches equals, but modules with the same address
        // always collide.
        return address;
    }

    /**
     * Returns the string representation of this instance.<p>
     *
     * @return the string representation of this instance
     */
    @Override // implements Object
    public final String toString() {
        // Gives text such as 3: LoDi-8-GBM = "name". A null name prints as "null".
        return address + ": " + type.getLabel() + " = \"" + name + '\"';
    }
}
