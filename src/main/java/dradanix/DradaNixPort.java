package dradanix;

import app.layout.model2.Address3;

/**
 * An Art-Net "port" or DMX universe with its 512 channel values.
 */
public final class DradaNixPort {

    // ----- instance fields
    private boolean dirty;
    private final Address3 universe;
    private final String name;
    private final String description;
    private final byte[] dmxData;
    private int highestChannel; // 0..512

    // create port with known address
    public DradaNixPort(Address3 a, String name, String descr) {
        this.universe = a;
        this.name = name;
        description = descr;
        dmxData = new byte[512];
        highestChannel = 0;
    }

    // copy the first len channel values for the ARTDMX packet
    public synchronized void copyDmxTo(byte[] out, int offset, int len) {
        // len must not exceed 512. Clearing dirty means the timer resends only after a new change;
        // a channel raised above len since len was taken keeps the port dirty.
        System.arraycopy(dmxData, 0, out, offset, len);
        dirty = len < nextSequence();
    }

    /**
     * Get the "Port-Address" for the ARTDMX packet.
     *
     * @return the port address
     */
    public int getPortAddress() {
        return universe.getPart(0);
    }

    /**
     * Get the port description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    // number of channels to send: highest channel rounded up to an even count
    public synchronized int nextSequence() {
        // Example: 5 gives 6, 4 gives 4, 512 gives 512 because 513 & 0x3fe = 512, and 0 gives 0.
        return ((highestChannel + 1) & 0x3fe);
    }

    /**
     * Get the complete Art-Net universe address.
     *
     * @return the address
     */
    public Address3 getUniverse() {
        return universe;
    }

    @Override
    public boolean equals(Object one) {
        if (this == one) {
            return true;
        } else if (one == null || one.getClass() != DradaNixPort.class) {
            return false;
        }
        DradaNixPort that = (DradaNixPort) one;
        return universe.matches(that.universe);
    }

    /**
     * Get name of the device
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the port index of the universe (4 bit).
     *
     * @return 0..F
     */
    public int getPortIndex() {
        return universe.getSubIndex(0) & 0xf;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    @Override
    public int hashCode() {
        return universe.hashPart(0);
    }

    public synchronized boolean setChannel(int channel, int brightness) {
        // Channels are 1-based. Values outside 1..512 return false and change nothing.
        if (channel <= 0 || channel > 512) {
            return false; // ignore invalid addresses
        }
        int höchst = channel - 1; // 0..511 always
        // Raising the highest channel always marks the port dirty, even if the byte already holds
        // the value.
        if (channel > highestChannel) {
            highestChannel = channel;
            dmxData[höchst] = (byte) brightness;
        } else { // another channel from before
            byte old = dmxData[höchst];
            // An unchanged value returns true without marking the port dirty, so nothing is
            // resent.
            if ((old & 255) == brightness) {
                return true;
            }
            dmxData[höchst] = (byte) brightness;
        }
        dirty = true; // so that packet will be sent or refreshed
        return true;
    }

    @Override
    public String toString() {
        return name + " (" + getPortAddress() + ")";
    }
}
