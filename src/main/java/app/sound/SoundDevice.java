package app.sound;

/** Sound device representation */
public class SoundDevice {
    /** No sound mixer */
    public static final SoundDevice NONE = new SoundDevice("", "");

    /** Sound device name */
    private final String name;
    /** Sound device vendor */
    private final String vendor;

    /**
     * @param name Display name
     * @param vendor Vendor name
     */
    protected SoundDevice(String name, String vendor) {
        this.name = name;
        this.vendor = vendor;
    }

    /**
     * @param name   Device name
     * @param vendor Device vendor
     * @return New sound device instance
     */
    public static final SoundDevice of(String name, String vendor) {
        // A blank name and vendor give the shared NONE instance rather than a new one.
        return name.isEmpty() && vendor.isEmpty() ? NONE : new SoundDevice(name, vendor);
    }

    /** @return Display name */
    public final String getName() {
        return name;
    }

    /** @return Vendor */
    public final String getVendor() {
        return vendor;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Classes must match exactly, so a MixerSound never equals a plain SoundDevice with the
        // same name and vendor.
        if (obj == null || getClass() != obj.getClass())
            return false;
        SoundDevice other = (SoundDevice) obj;
        return name.equals(other.name) && vendor.equals(other.vendor);
    }

    @Override
    public final int hashCode() {
        // Hashing the name alone stays consistent with equals, which also requires equal names.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Sound: " + name + " / " + vendor;
    }
}
