package app.station;

public final class DeviceStatus
{
    /**
     * Indicate whether the accessory can be used.
     *
     * @param accessory Contains the status of the accessory.
     * @return  {@code true} if the accessory has a valid status; {@code false} otherwise.
     */
    public static boolean isInitialized(Accessory accessory)
    {
        // Readiness is decided from the status returned by getOptions().
        return accessory.getOptions().isActive();
    }

    /**
     * Indicate whether the accessory is enabled.
     *
     * @param accessory Contains the status of the accessory.
     * @return  {@code true} if the accessory is enabled; {@code false} otherwise.
     */
    public static boolean isEnabled(Accessory accessory)
    {
        // Enabled is the ACTIVE property, which Lockable.isLocked reads.
        return accessory.isLocked();
    }
}
