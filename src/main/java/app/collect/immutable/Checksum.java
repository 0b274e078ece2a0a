package app.collect.immutable;

import java.util.zip.CRC32;

/**
 * 32 bit checksum (CRC-32) over a range of bytes.
 */
public final class Checksum {

    private Checksum() {
        // empty
    }

    /**
     * @param buffer input array
     * @param offset first byte to take
     * @param length number of bytes
     * @return the CRC-32 of the range
     */
    public static int compute(byte[] buffer, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(buffer, offset, length);
        return (int) crc.getValue();
    }
}
