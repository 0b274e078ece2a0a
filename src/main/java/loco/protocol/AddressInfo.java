/*
 * Declares the read-only view shared by Address subclasses and DecoderType: protocol, number,
 * maximum and bit counts. BitRotation names three rotation modes and supplies rotation helpers.
 */
package loco.protocol;

public interface AddressInfo {

    public boolean isAlternate();

    public BitRotation shiftMode();

    public int number();

    public ProtocolType protocol();

    public int maxNumber();

    public int effectiveBits();

    public int bits();

    enum BitRotation {

        NORMAL, SKIP_FIRST, FIRST_LAST;

        // Rotates the lowest bit to the top of a bitCount-wide value.
        public static long rotateRight(long bits, int bitCount) {
            // Example: bits 0b0011 with bitCount 4 gives (1 << 3) | 0b001 = 0b1001.
            return ((bits & 1L) << (bitCount - 1)) | (bits >>> 1);
        }

        public static int rotateRight(int bits, int bitCount) {
            // Same rotation on an int. For example, rotateRight(6, 3) moves the low 0 bit to the
            // top and gives 3.
            return ((bits & 1) << (bitCount - 1)) | (bits >>> 1);
        }

        public boolean isNormal() {
            return (this == NORMAL);
        }

        public boolean isSkipFirst() {
            return (this == SKIP_FIRST);
        }

        public boolean isFirstLast() {
            return (this == FIRST_LAST);
        }
    }
}
