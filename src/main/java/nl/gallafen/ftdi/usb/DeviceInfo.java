/*
 * Carries one FTDI device's vendor and product IDs, chip type, location ID, serial number and
 * description as produced by the native device list. FtdiDevice.open uses only the location ID to
 * open the device.
 */
package nl.gallafen.ftdi.usb;

import app.collect.immutable.ByteCodec;

public final class DeviceInfo {
    private int vendorId;
    private int productId;
    private ChipType deviceType;
    private int locationId;
    @SuppressWarnings("unused")
    private int flags;
    @SuppressWarnings("unused")
    private long handle;
    private String serialNumber;
    private String description;

    public String getDescription() {
        return description;
    }

    public int getLocationId() {
        return locationId;
    }

    public int getProductId() {
        return productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public ChipType getDeviceType() {
        return deviceType;
    }

    public int getVendorId() {
        return vendorId;
    }

    /**
     * All three IDs must be non-zero; a zero in any of them marks the entry as not valid.
     */
    public boolean isValid() {
        return locationId != 0 && vendorId != 0 && productId != 0;
    }

    @Override
    public String toString() {
        // Also prints flags in binary and the handle in hex, two fields that have no getters.
        return ByteCodec.hexString(vendorId, 2, "VID=") + //
            ByteCodec.hexString(productId, 2, ", PID=") + //
            ", type=" + deviceType + //
            ", serial=" + serialNumber + ", description=" + description + //
            ", locationID=" + locationId + //
            ByteCodec.binaryString(flags, 4, ", flags=") + //
            ByteCodec.hexString(handle, 8, ", handle=");
    }
}
