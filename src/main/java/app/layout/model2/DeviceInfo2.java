/*
 * Signal lookup that pairs an address with an optional accessory, reached through the accessory's
 * element holder. Its source kind is always DEVICE. Equality uses the address and the identity of
 * the current accessories, while the hash uses only the address.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.station.Accessory;

public final class DeviceInfo2 extends SignalLookup {
    private final int address;
    /**
     * Null when the object was built without an accessory.
     */
    private final ClearableHolder<Accessory> device;

    public DeviceInfo2(int address, Accessory device) {
        this.address = address;
        // Keeps the accessory's element holder, not the accessory itself; getDevice reads through
        // it on each call.
        this.device = device != null ? device.getElements() : null;
    }

    @Override
    public MeasurementType createSource() {
        return MeasurementType.DEVICE;
    }

    public int getAddress() {
        return this.address;
    }

    public Accessory getDevice() {
        // Returns null without a holder; otherwise returns whatever the holder currently yields.
        return this.device != null ? this.device.get() : null;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        check: {
            if (this != o) {
                sameClass: {
                    if (o != null) {
                        Class<?> otherClass = o.getClass();
                        if (DeviceInfo2.class == otherClass) {
                            break sameClass;
                        }
                    }

                    result = false;
                    return result;
                }

                DeviceInfo2 other = (DeviceInfo2)o;
                // Accessories are compared by reference, through getDevice, so two holders
                // yielding the same accessory count as equal.
                if (this.address == other.address && this.getDevice() == other.getDevice()) {
                    break check;
                }

                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    @Override
    public int hashCode() {
        // Only the address feeds the hash, which stays consistent with equals because equal
        // objects share an address.
        return this.address;
    }

    @Override
    public String toString() {
        return "Info: address= " + this.address + ", interface=" + this.getDevice();
    }
}
