/*
 * Precomputes two 256-entry byte tables, one holding the number of set bits in each byte value and
 * one holding each byte with its bits in reverse order. bitCount then counts the set bits of a
 * 32-bit int, and reverse8 and reverse16 reverse the bits of the low 8 or 16 bits. Each of them
 * works one byte at a time, by table lookup.
 */
package app.collect.immutable;

public final class BitCounts {

    private static final byte[] BIT_COUNTS = new byte[256];
    private static final byte[] REVERSED_BITS = new byte[256];

    static {
        // The mask starts at the top bit (0x80) while bit counts up from 0, so input bit 7 lands
        // on output bit 0. For example, i = 0x01 has a count of 1 and reverses to 0x80.
        for (int i = 0; i < BIT_COUNTS.length; i++) {
            int place = 0x80;
            int count = 0;
            int rv = 0;
            for (int bit = 0; bit < 8; bit++) {
                if ((i & place) != 0) {
                    count++;
                    rv |= 1 << bit;
                }
                place >>>= 1;
            }
            BIT_COUNTS[i] = (byte) count;
            REVERSED_BITS[i] = (byte) rv;
        }
    }

    private static final int lookupCount(int value) {
        // Masking the index keeps it within 0..255 for any int. Masking the stored byte undoes
        // sign extension, so entries above 0x7F read back as positive values.
        return ((int) BIT_COUNTS[value & 0xFF]) & 0xFF;
    }

    public static int bitCount(int in) {
        // Adds the counts of all four bytes, so 0xF0F0 gives 4 + 4 + 0 + 0 = 8.
        return lookupCount(in) + lookupCount(in >>> 8) + lookupCount(in >>> 16) + lookupCount(in >>> 24);
    }

    private static final int lookupReverse(int value) {
        return ((int) REVERSED_BITS[value & 0xFF]) & 0xFF;
    }

    /**
     * Each byte is reversed and the two bytes change places, so 0x0001 becomes 0x8000. Bits above
     * 16 in the input are ignored.
     */
    public static int reverse16(int in) {
        int inLow = lookupReverse(in) << 8;
        int inHigh = lookupReverse(in >>> 8);
        return inLow | inHigh;
    }

    public static int reverse8(int in) {
        return lookupReverse(in);
    }

}
