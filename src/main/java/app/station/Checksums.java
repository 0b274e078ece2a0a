package app.station;

/**
 * Support for common checksum algorithms.
 */
public final class Checksums
{
    /**
     * Calculate the sum of all bytes.
     *
     * @param buffer    The byte buffer containing the data;
     * @param offset    The offset of the first byte to include.
     * @param length    The number of bytes to include.
     * @return  The checksum.
     */
    public static byte sum(byte[] buffer, int offset, int length)
    {
        // length must be at least 1, since the first byte is read unconditionally.
        int sum = buffer[offset];

        for (int i = 1; i < length; i++)
            sum += buffer[offset + i];

        // The sum is kept in an int and only the low 8 bits are returned. For example, 0x7F + 0x02
        // = 129 becomes (byte) 0x81, which is -127.
        return (byte) sum;
    }

    /**
     * Calculate the XOR of all bytes.
     *
     * @param buffer    The byte buffer containing the data;
     * @param offset    The offset of the first byte to include.
     * @param length    The number of bytes to include.
     * @return  The checksum.
     */
    public static byte xor(byte[] buffer, int offset, int length)
    {
        // As with sum, the first byte is always read, so length must be at least 1.
        byte sum = buffer[offset];

        for (int i = 1; i < length; i++)
            sum ^= buffer[offset + i];

        return sum;
    }
}
