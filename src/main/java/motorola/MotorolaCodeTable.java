/*
 * Builds two 256-entry lookup tables once, at class load, and serves lookups from them.
 * encodeTable maps a value to a code byte: entries 1 to 0x4F are computed by buildEntry, and entry
 * 0 and entries 0x50 to 0xFF are assigned one by one. decodeTable is then filled as the inverse of
 * encodeTable. encode and decode return 0 for any argument outside 0 to 255.
 */
package motorola;

/**
 * Lookup tables for encoding and decoding Motorola codes.
 *
 */
public final class MotorolaCodeTable {

    /**
     * Entries are stored as signed Java bytes, so readers mask them with 0xff before use.
     */
    private static final byte[] encodeTable = new byte[256];
    private static final byte[] decodeTable = new byte[256];

    static {
        encodeTable[0] = (byte) 0xAA;
        // Covers indices 1 through 0x4F; index 0 and everything from 0x50 up are set by the
        // explicit assignments.
        for (int i = 1; i < 0x50; ++i) {
            encodeTable[i] = (byte) buildEntry(i);
        }
        encodeTable[0x50] = 0x00;
        encodeTable[0x51] = 0x40;
        encodeTable[0x52] = 0x60;
        encodeTable[0x53] = (byte) 0x97;
        encodeTable[0x54] = 0x70;
        encodeTable[0x55] = 0x48;
        encodeTable[0x56] = 0x68;
        encodeTable[0x57] = 0x58;
        encodeTable[0x58] = 0x78;
        encodeTable[0x59] = 0x44;
        encodeTable[0x5A] = 0x64;
        encodeTable[0x5B] = 0x54;
        encodeTable[0x5C] = 0x74;
        encodeTable[0x5D] = 0x4C;
        encodeTable[0x5E] = 0x6C;
        encodeTable[0x5F] = 0x5C;
        encodeTable[0x60] = 0x7C;
        encodeTable[0x61] = 0x42;
        encodeTable[0x62] = 0x62;
        encodeTable[0x63] = 0x52;
        encodeTable[0x64] = 0x72;
        encodeTable[0x65] = 0x4A;
        encodeTable[0x66] = 0x6A;
        encodeTable[0x67] = 0x5A;
        encodeTable[0x68] = 0x7A;
        encodeTable[0x69] = 0x46;
        encodeTable[0x6A] = 0x66;
        encodeTable[0x6B] = 0x56;
        encodeTable[0x6C] = 0x76;
        encodeTable[0x6D] = 0x4E;
        encodeTable[0x6E] = 0x6E;
        encodeTable[0x6F] = 0x5E;
        encodeTable[0x70] = 0x7E;
        encodeTable[0x71] = 0x41;
        encodeTable[0x72] = 0x61;
        encodeTable[0x73] = 0x51;
        encodeTable[0x74] = 0x71;
        encodeTable[0x75] = 0x49;
        encodeTable[0x76] = 0x69;
        encodeTable[0x77] = 0x59;
        encodeTable[0x78] = 0x79;
        encodeTable[0x79] = 0x45;
        encodeTable[0x7A] = 0x65;
        encodeTable[0x7B] = (byte) 0x9F;
        encodeTable[0x7C] = 0x75;
        encodeTable[0x7D] = 0x4D;
        encodeTable[0x7E] = 0x6D;
        encodeTable[0x7F] = 0x5D;
        encodeTable[0x80] = 0x7D;
        encodeTable[0x81] = 0x43;
        encodeTable[0x82] = 0x63;
        encodeTable[0x83] = 0x53;
        encodeTable[0x84] = 0x73;
        encodeTable[0x85] = 0x4B;
        encodeTable[0x86] = 0x6B;
        encodeTable[0x87] = 0x5B;
        encodeTable[0x88] = 0x7B;
        encodeTable[0x89] = 0x47;
        encodeTable[0x8A] = 0x67;
        encodeTable[0x8B] = 0x57;
        encodeTable[0x8C] = 0x77;
        encodeTable[0x8D] = 0x4F;
        encodeTable[0x8E] = 0x6F;
        encodeTable[0x8F] = 0x5F;
        encodeTable[0x90] = 0x7F;
        encodeTable[0x91] = 0x10;
        encodeTable[0x92] = 0x18;
        encodeTable[0x93] = 0x14;
        encodeTable[0x94] = 0x1C;
        encodeTable[0x95] = 0x12;
        encodeTable[0x96] = 0x1A;
        encodeTable[0x97] = 0x16;
        encodeTable[0x98] = 0x1E;
        encodeTable[0x99] = 0x11;
        encodeTable[0x9A] = 0x19;
        encodeTable[0x9B] = 0x15;
        encodeTable[0x9C] = 0x1D;
        encodeTable[0x9D] = 0x13;
        encodeTable[0x9E] = 0x1B;
        encodeTable[0x9F] = 0x17;
        encodeTable[0xA0] = 0x1F;
        encodeTable[0xA1] = (byte) 0xD0;
        encodeTable[0xA2] = (byte) 0xD8;
        encodeTable[0xA3] = (byte) 0xD4;
        encodeTable[0xA4] = (byte) 0xDC;
        encodeTable[0xA5] = (byte) 0xD2;
        encodeTable[0xA6] = (byte) 0xDA;
        encodeTable[0xA7] = (byte) 0xD6;
        encodeTable[0xA8] = (byte) 0xDE;
        encodeTable[0xA9] = (byte) 0xD1;
        encodeTable[0xAA] = (byte) 0xD9;
        encodeTable[0xAB] = (byte) 0xD5;
        encodeTable[0xAC] = (byte) 0xDD;
        encodeTable[0xAD] = (byte) 0xD3;
        encodeTable[0xAE] = (byte) 0xDB;
        encodeTable[0xAF] = (byte) 0xD7;
        encodeTable[0xB0] = (byte) 0xDF;
        encodeTable[0xB1] = (byte) 0x90;
        encodeTable[0xB2] = (byte) 0x98;
        encodeTable[0xB3] = (byte) 0x94;
        encodeTable[0xB4] = (byte) 0x9C;
        encodeTable[0xB5] = (byte) 0x92;
        encodeTable[0xB6] = (byte) 0x9A;
        encodeTable[0xB7] = (byte) 0x96;
        encodeTable[0xB8] = (byte) 0x9E;
        encodeTable[0xB9] = (byte) 0x91;
        encodeTable[0xBA] = (byte) 0x99;
        encodeTable[0xBB] = (byte) 0x95;
        encodeTable[0xBC] = (byte) 0x9D;
        encodeTable[0xBD] = (byte) 0x93;
        encodeTable[0xBE] = (byte) 0x9B;
        encodeTable[0xBF] = (byte) 0x50;
        encodeTable[0xC0] = (byte) 0x55;
        encodeTable[0xC1] = (byte) 0x04;
        encodeTable[0xC2] = (byte) 0x06;
        encodeTable[0xC3] = (byte) 0x05;
        encodeTable[0xC4] = (byte) 0x07;
        encodeTable[0xC5] = (byte) 0xC4;
        encodeTable[0xC6] = (byte) 0xC6;
        encodeTable[0xC7] = (byte) 0xC5;
        encodeTable[0xC8] = (byte) 0xC7;
        encodeTable[0xC9] = (byte) 0x84;
        encodeTable[0xCA] = (byte) 0x86;
        encodeTable[0xCB] = (byte) 0x85;
        encodeTable[0xCC] = (byte) 0x87;
        encodeTable[0xCD] = (byte) 0x34;
        encodeTable[0xCE] = (byte) 0x36;
        encodeTable[0xCF] = (byte) 0x35;
        encodeTable[0xD0] = (byte) 0x37;
        encodeTable[0xD1] = (byte) 0xF4;
        encodeTable[0xD2] = (byte) 0xF6;
        encodeTable[0xD3] = (byte) 0xF5;
        encodeTable[0xD4] = (byte) 0xF7;
        encodeTable[0xD5] = (byte) 0xB4;
        encodeTable[0xD6] = (byte) 0xB6;
        encodeTable[0xD7] = (byte) 0xB5;
        encodeTable[0xD8] = (byte) 0xB7;
        encodeTable[0xD9] = 0x24;
        encodeTable[0xDA] = 0x26;
        encodeTable[0xDB] = 0x25;
        encodeTable[0xDC] = 0x27;
        encodeTable[0xDD] = (byte) 0xE4;
        encodeTable[0xDE] = (byte) 0xE6;
        encodeTable[0xDF] = (byte) 0xE5;
        encodeTable[0xE0] = (byte) 0xE7;
        encodeTable[0xE1] = (byte) 0xA4;
        encodeTable[0xE2] = (byte) 0xA6;
        encodeTable[0xE3] = (byte) 0xA5;
        encodeTable[0xE4] = (byte) 0xA7;
        encodeTable[0xE5] = 0x01;
        encodeTable[0xE6] = (byte) 0xC1;
        encodeTable[0xE7] = (byte) 0x81;
        encodeTable[0xE8] = 0x31;
        encodeTable[0xE9] = (byte) 0xF1;
        encodeTable[0xEA] = (byte) 0xB1;
        encodeTable[0xEB] = 0x21;
        encodeTable[0xEC] = (byte) 0xE1;
        encodeTable[0xED] = (byte) 0xA1;
        encodeTable[0xEE] = 0x0D;
        encodeTable[0xEF] = (byte) 0xCD;
        encodeTable[0xF0] = (byte) 0x8D;
        encodeTable[0xF1] = 0x3D;
        encodeTable[0xF2] = (byte) 0xFD;
        encodeTable[0xF3] = (byte) 0xBD;
        encodeTable[0xF4] = 0x2D;
        encodeTable[0xF5] = (byte) 0xED;
        encodeTable[0xF6] = (byte) 0xAD;
        encodeTable[0xF7] = 0x09;
        encodeTable[0xF8] = (byte) 0xC9;
        encodeTable[0xF9] = (byte) 0x89;
        encodeTable[0xFA] = 0x39;
        encodeTable[0xFB] = (byte) 0xF9;
        encodeTable[0xFC] = (byte) 0xB9;
        encodeTable[0xFD] = 0x29;
        encodeTable[0xFE] = (byte) 0xE9;
        encodeTable[0xFF] = (byte) 0xA9;
        // Runs after all encode entries exist. For each code byte, the index written last wins, so
        // if two values encode to the same byte, the higher index is what decode returns.
        for (int i = 0; i < encodeTable.length; ++i) {
            // The 0xff mask turns signed bytes such as (byte) 0x97 into the index 151 rather than
            // a negative one. Any code byte that no entry produces keeps the array default and
            // decodes to 0.
            decodeTable[encodeTable[i] & 0xff] = (byte) i;
        }
    }

    // Encodes four base-3 digits of the value as bit pairs (0 -> 00, 1 -> 11, 2 -> 10).
    private static int buildEntry(int value) {
        // The least significant base-3 digit ends up in the top bit pair. For value 1 the digits
        // are 1,0,0,0, so the result is 0b11000000 = 0xC0; for 79 the digits are 1,2,2,2, giving
        // 0xEA.
        int code = 0;
        for (int i = 0; i < 4; ++i) {
            int val = (value % 3);
            value /= 3;
            // The shift comes before the OR, so after four rounds the first digit handled has been
            // moved six bits up.
            code <<= 2;
            if (val == 1) {
                code |= 0x03;
            } else if (val == 2) {
                code |= 0x02;
            }
        }
        return code;
    }

    /**
     * Returns 0 for out-of-range input, which is the same result as a code byte with no entry.
     */
    public static int decode(int code) {
        if (code >= 0 && code < decodeTable.length)
            return decodeTable[code] & 0xff;
        else return 0;
    }

    /**
     * Returns 0 for values outside 0 to 255; encode(0) itself gives 0xAA.
     */
    public static int encode(int value) {
        if (value >= 0 && value < encodeTable.length)
            return encodeTable[value] & 0xff;
        else return 0;
    }

}
