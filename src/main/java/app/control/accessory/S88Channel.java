package app.control.accessory;

import app.layout.model2.Delay;

/**
 * {@code S88Channel} provides settings for one S88 bus inside S88 device.
 */
public final class S88Channel {

    /**
     * The address inside the S88 device.
     */
    private final int address;

    /**
     * The number of contacts.
     */
    private final int contacts;

    /**
     * The preset of speed steps.
     */
    private final SpeedType speed;

    /**
     * The delay settings.
     */
    private final Delay distance;

    /**
     * Constructor with the given data.<p>
     *
     * @param address  the address in the S88 device
     * @param contacts the number of contacts
     * @param speed    the speed control
     * @param distance the delay settings
     */
    public S88Channel(int address, int contacts, SpeedType speed, Delay distance) {
        // The values are stored as given, without checks. S88Device only creates channels with
        // address 1 or 2.
        this.address = address;
        this.contacts = contacts;
        this.speed = speed;
        this.distance = distance;
    }

    /**
     * Returns the number of contacts.<p>
     *
     * @return the number of contacts
     */
    public final int getContacts() {
        return contacts;
    }

    /**
     * Returns the address inside the S88 device.<p>
     *
     * @return the address inside the S88 device
     */
    public final int getAddress() {
        return address;
    }

    /**
     * Returns the preset of speed steps.<p>
     *
     * @return the preset of speed steps
     */
    public final SpeedType getSpeed() {
        return speed;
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
        final S88Channel info = (S88Channel) object;
        // distance must not be null, because its equals is called. speed is an enum and is
        // compared by identity.
        return address == info.address && contacts == info.contacts && speed == info.speed
            && distance.equals(info.distance);
    }

    /**
     * Returns the hash code for this instance.<p>
     *
     * @return the hash code for this instance
     */
    @Override // implements Object
    public final int hashCode() {
        // Only the address is hashed. This stays consistent with equals, since equal channels
        // share an address, but channels with the same address always collide.
        return address;
    }

    /**
     * Returns the string representation of this instance.<p>
     *
     * @return the string representation of this instance
     */
    @Override // implements Object
    public final String toString() {
        // Gives text such as "1: (16), speed=FAST, " followed by the delay.
        return address + ": (" + contacts + "), " + "speed=" + speed + ", " + distance;
    }
}
