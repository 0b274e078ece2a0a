/*
 * Describes one discovered port: its type, name, display name, description, chip information and a
 * USB marker. The static factories fill these six values from different sources, each putting its
 * inputs into its own slots. Equality and hash codes depend only on type and name, so entries that
 * differ only in their labels count as the same port.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.ByteCodec;
import nl.gallafen.communication.serial.discovery.PortDescriptor;
import nl.gallafen.ftdi.usb.DeviceInfo;

/**
 * Represents a serial port that's discoverable, containing the port's name, along with Verbose and Label strings for it.
 */
public final class PortInfo {

    private final PortType type;

    private final String name;

    private final String displayName;

    private final String description;

    private final String chipInfo;

    private final boolean usb;

    /**
     * The argument order is type, name, displayName, description, chipInfo, usb; the factories
     * below rely on it.
     */
    public PortInfo(final PortType type, final String name, final String displayName, final String description, final String chipInfo, final boolean usb) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.chipInfo = chipInfo;
        this.usb = usb;
    }

    public static PortInfo rs232(final String portName, final String infoLabel) {
        return new PortInfo(PortType.RS232, portName, infoLabel, "", "", false);
    }

    /**
     * The description argument becomes chipInfo, which leaves getDescription returning "".
     */
    public static PortInfo rs232WithDescription(final String portName, final String infoLabel, final String description) {
        return new PortInfo(PortType.RS232, portName, infoLabel, "", description, false);
    }

    public static PortInfo of(final PortType type, final String portName) {
        return new PortInfo(type, portName, "", "", "", false);
    }

    /**
     * verboseInfo becomes the display name, label the description and description the chip info;
     * this is the only factory that sets usb to true.
     */
    public static PortInfo usbOf(final PortType type, final String portName, final String verboseInfo, final String label, final String description) {
        return new PortInfo(type, portName, verboseInfo, label, description, true);
    }

    /**
     * The serial number serves as the port name and starts the display name: serial "A1" with
     * description "Cable" gives "A1 : Cable". chipInfo reads "VID=#…, PID=#…, Chip=" followed by
     * the device type label, and usb stays false.
     */
    public static PortInfo fromFtdiDevice(final DeviceInfo deviceInfo) {

        final String serialNumber = deviceInfo.getSerialNumber();
        final String name = serialNumber;
        final String verboseInfo = serialNumber + " : " + deviceInfo.getDescription();

        final StringBuilder descrBuilder = new StringBuilder();

        descrBuilder.append("VID=#");
        ByteCodec.appendHexLong(descrBuilder, deviceInfo.getVendorId(), 2);

        descrBuilder.append(", PID=#");
        ByteCodec.appendHexLong(descrBuilder, deviceInfo.getProductId(), 2);

        descrBuilder.append(", Chip=").append(deviceInfo.getDeviceType().getLabel());

        final String chipLabel = descrBuilder.toString();

        return new PortInfo(PortType.FTDI, name, verboseInfo, "", chipLabel, false);
    }

    /**
     * The descriptor's label becomes the display name and its id the chip info.
     */
    public static PortInfo fromSerialPort(final String portName, final PortDescriptor portDescriptor) {
        return new PortInfo(PortType.RS232, portName, portDescriptor.getLabel(), "", portDescriptor.getId(), false);
    }

    /**
     * Compares type by identity and name by equals; a null name throws here and in hashCode.
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final PortInfo portInfo = (PortInfo) other;

        return type == portInfo.getType() && name.equals(portInfo.getName());
    }

    public String getChipInfo() {
        return this.chipInfo;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final String getName() {
        return name;
    }

    /**
     * XOR of the same two fields that equals compares, so equal objects share a hash.
     */
    @Override
    public int hashCode() {
        return type.hashCode() ^ this.name.hashCode();
    }

    public final String getDescription() {
        return description;
    }

    public final PortType getType() {
        return type;
    }

    public boolean isUsb() {
        return usb;
    }

    @Override
    public String toString() {
        return "Port (" + type + "): " + name + " / " + displayName;
    }
}
