package nl.gallafen.communication.serial.network;

import app.archive.Version;
import app.collect.immutable.PlatformInfo;
import app.collect.immutable.VmInfo;
import app.net.BuildInfo;
import app.text.TextEncoding;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Builds one packet at a time; begin must come first to write the two header bytes.
 */
public final class PacketBuilder {

    private final ByteArrayOutputStream buffer;

    private PacketBuilder(final ByteArrayOutputStream buffer) {
        this.buffer = buffer;
    }

    public static PacketBuilder create(final int capacity) {
        // The capacity is only the starting size; the buffer grows as needed.
        return new PacketBuilder(new ByteArrayOutputStream(capacity));
    }

    /**
     * Prepares the message builder for a new packet of the specified command type.
     */
    public void begin(final Command command, final int connectionIndex) {

        // Prepare next packet
        this.buffer.reset();
        // Reset comes first so one builder can be reused; ByteArrayOutputStream.write keeps only
        // the low 8 bits of command and index.
        this.buffer.write(command.getValue());
        this.buffer.write(connectionIndex);
    }

    public SerialPacket build() {
        return new SerialPacket(this.buffer.toByteArray());
    }

    public final PacketBuilder writeByte(final int value) {
        buffer.write(value & 0xFF);
        return this;
    }

    /**
     * Writes a string value into the packet.
     */
    public final PacketBuilder writeString(final String value) {
        // Null and empty both encode as a lone NUL and read back as an empty string.
        if (value != null && value.length() != 0) {
            final byte[] data = TextEncoding.UTF8.encode(value);
            this.buffer.write(data, 0, data.length);
        }

        // Write zero length character
        this.buffer.write(0);
        return this;
    }

    /**
     * Appends the specified version information to the packet.
     */
    public void writeVersion(final Version version) {
        if (version == null) {
            // A missing version is a single 0xFF byte; otherwise five bytes follow: major, minor,
            // patch, then the build as two bytes.
            writeByte(-1);
        } else {
            writeByte(version.getMajor());
            writeByte(version.getMinor());
            writeByte(version.getPatch());
            writeShort(version.getBuild());
        }
    }

    /**
     * Appends the specified operating system information to the packet.
     */
    public void writePlatform(final PlatformInfo os) {

        // Write os identifier
        writeString(os.getName());

        // Write os arch
        writeString(os.getArchName());

        // Write os version
        writeString(os.getOsVersion());
    }

    /**
     * Appends the specified VM information to the packet.
     */
    public void writeVm(final VmInfo arch) {

        // Write vm identifier
        writeString(arch.getName());

        // Write vm version
        writeString(arch.getVersionString());

        // Write detail
        writeString(arch.getDetail());
    }

    /**
     * Appends the specified build information.
     */
    public final void writeBuildInfo(final BuildInfo info) {

        // Write string data
        writeString(info.getName());
        // Field order is the wire format: name, codename, version, time, three OS strings, then
        // three VM strings.
        writeString(info.getCodename());

        // Write version
        writeVersion(info.getVersion());

        // Write remaining information
        writeTime(info.getTimestamp());
        writePlatform(info.getOs());
        writeVm(info.getArch());
    }

    /**
     * Appends a 32-bit integer to the packet.
     */
    public final PacketBuilder writeInt(final int value) {
        // Big-endian, and write keeps only the low 8 bits, so no masks are needed: 0x01020304 is
        // written as 01 02 03 04.
        buffer.write(value >>> 24);
        buffer.write(value >>> 16);
        buffer.write(value >>> 8);
        buffer.write(value);

        return this;
    }

    /**
     * Appends a timestamp to the packet.
     */
    public final void writeTime(final LocalDateTime timestamp) {
        // The local date-time is taken as UTC and sent as whole seconds in 8 bytes.
        writeLong(timestamp.toEpochSecond(ZoneOffset.UTC));
    }

    /**
     * Appends a 64-bit long value to the packet.
     */
    public final PacketBuilder writeLong(final long value) {
        // High 32 bits first.
        writeInt((int) (value >> 32));
        writeInt((int) value);
        return this;
    }

    public final PacketBuilder writeShort(final int value) {
        // Low 16 bits, high byte first; higher bits are dropped, so 70000 is sent as 4464.
        buffer.write(value >>> 8);
        buffer.write(value);
        return this;
    }

}
