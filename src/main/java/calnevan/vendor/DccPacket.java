/*
 * Builds and classifies DCC packet bytes. Static factories encode accessory state and aspect,
 * locomotive speed, function, binary-state and CV commands into a byte array, tag it with a
 * PacketType and a count kept as packetLength, and hand the array to the Packet base. Locomotive
 * factories share makeOneByte, makeTwoByte and makeMultiByte, which prefix a one-byte address
 * below 128 or a two-byte long address; accessory factories share encodeAddress instead. typeOf
 * works the type back out of raw bytes for wrap, and the instance methods read the bytes to
 * recover the address, the XOR checksum and an estimated send time.
 */
package calnevan.vendor;

import app.layout.model2.AccessoryState3;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.packet.Packet;
import app.station.Packet2;
import app.station.Protocol;
import app.collect.immutable.BitCounts;

/**
 * A DCC packet with its type and repeat count.
 *
 */
public final class DccPacket extends Packet implements Packet2 {

    /**
     * Shared prebuilt packets, both built by makeRaw with a count of 4.
     */
    public static final DccPacket IDLE, RESET;

    static {
        // Bytes 0xFF, 0x00: typeOf would also classify a header of 255 as IDLE, and bytes 0x00,
        // 0x00 as RESET.
        IDLE = makeRaw(PacketType.IDLE, 4, 0xFF, 0);
        RESET = makeRaw(PacketType.RESET, 4, 0, 0);
    }

    private final PacketType type;
    /**
     * The count each factory passes in, not the byte size: the repeat argument for locomotive
     * packets, 4 for accessories and the value from encodeCvBytes for CV packets.
     */
    private final int packetLength;

    private DccPacket(PacketType type, byte[] msg, int length) {
        super(msg);
        this.type = type;
        packetLength = length;
    }

    /**
     * Accessory state packet: after the address, byte 1 always gets 0x80, gets 0x08 when value is
     * true and gets bit 0 when the action is green. For example, true and green add 0x89.
     */
    public static DccPacket makeState(int address, boolean value, AccessoryState3 action) {
        byte[] msg = new byte[2];
        int con_state = value ? 0x88 : 0x80;
        if (action.isGreen())
            con_state |= 1;
        // encodeAddress assigns the whole of byte 1, so the state bits must be ORed in afterwards.
        encodeAddress(msg, address);
        msg[1] |= con_state;
        return new DccPacket(PacketType.STATE, msg, 4);
    }

    /**
     * The CV number is 1-based and goes in as cv - 1; encodeCvBytes fills bytes 2 to 4 and its
     * result becomes the count.
     */
    public static DccPacket makeCvLong(int address, int cv, CvValue value) {
        byte[] msg = new byte[5];
        encodeAddress(msg, address);
        msg[1] |= 0x88;
        int len = encodeCvBytes(msg, cv - 1, value);
        return new DccPacket(PacketType.CV, msg, len);
    }

    /**
     * Only the low five aspect bits are kept, so an aspect of 33 is sent as 1.
     */
    public static DccPacket makeAspect(int address, int newAspect) {
        byte[] msg = new byte[3];
        encodeAddress(msg, address);
        msg[1] |= 1;
        msg[2] = (byte) (newAspect & 0x1F);
        return new DccPacket(PacketType.ASPECT, msg, 4);
    }

    /**
     * Differs from makeCvLong only in ORing bit 0 into byte 1 instead of 0x88.
     */
    public static DccPacket makeCvShort(int address, int cv, CvValue value) {
        byte[] msg = new byte[5];
        encodeAddress(msg, address);
        msg[1] |= 1;
        int len = encodeCvBytes(msg, cv - 1, value);
        return new DccPacket(PacketType.CV, msg, len);
    }

    /**
     * An address below 128 takes one byte with bit 7 cleared; any other address takes two bytes,
     * 0xC0 | (address >> 8) and the low byte. For 1000 that is 0xC3, 0xE8, the same as for 1000 |
     * 0xC000.
     */
    private static DccPacket makeOneByte(PacketType p, int address, int repeat, int b) {
        byte[] msg;
        int pos;
        if (address < 128) {
            msg = new byte[2];
            pos = 1;
            msg[0] = (byte) (address & 0x7F);
        } else {
            msg = new byte[3];
            pos = 2;
            msg[0] = (byte) (0xC0 | (address >> 8));
            msg[1] = (byte) (address & 0xFF);
        }
        msg[pos] = (byte) b;
        return new DccPacket(p, msg, repeat);
    }

    /**
     * Same address prefix as makeOneByte followed by two instruction bytes, giving 3 or 4 bytes.
     */
    private static DccPacket makeTwoByte(PacketType p, int address, int repeat, int b1, int b2) {
        byte[] msg;
        int pos;
        if (address < 128) {
            msg = new byte[3];
            pos = 1;
            msg[0] = (byte) (address & 0x7F);
        } else {
            msg = new byte[4];
            pos = 2;
            msg[0] = (byte) (0xC0 | (address >> 8));
            msg[1] = (byte) (address & 0xFF);
        }
        msg[pos++] = (byte) b1;
        msg[pos] = (byte) b2;
        return new DccPacket(p, msg, repeat);
    }

    /**
     * i is the address; b1, b2 and every varargs value follow the prefix, giving 3 + count or 4 +
     * count bytes.
     */
    private static DccPacket makeMultiByte(
            PacketType p, int i, int repeat, int b1, int b2, int... b3) {
        byte[] msg;
        int pos, count = b3.length;
        if (i < 128) {
            msg = new byte[3 + count];
            pos = 1;
            msg[0] = (byte) (i & 0x7F);
        } else {
            msg = new byte[4 + count];
            pos = 2;
            msg[0] = (byte) (0xC0 | (i >> 8));
            msg[1] = (byte) (i & 0xFF);
        }
        msg[pos++] = (byte) b1;
        msg[pos++] = (byte) b2;
        for (int n = 0; n < count; ++n) {
            msg[pos++] = (byte) b3[n];
        }
        return new DccPacket(p, msg, repeat);
    }

    /**
     * Instruction 0x3F, then a speed byte with bit 7 for forward. A negative speed gives step
     * value 1, which DCC uses for emergency stop; 1 to 126 are sent as speed + 1, so forward 50 is
     * 0x80 | 51 = 0xB3. Zero, and anything above 126, leave only the direction bit.
     */
    public static DccPacket makeSpeed126(int address, int newSpeed, Direction forward) {
        int speed = forward.isForward() ? 0x80 : 0;
        if (newSpeed < 0) {
            speed |= 1;
        } else if (newSpeed > 0) {
            if (newSpeed <= 126) {
                speed |= (newSpeed + 1);
            }
        }
        return makeTwoByte(PacketType.SPEED, address, 1, 0x3F, speed);
    }

    /**
     * Service-mode CV packet with the 0-based CV split across the group byte and one low byte.
     * Each case picks the group bits and a count: 2 for writes, 3 for READ_BYTE, 8 for READ_BLOCK,
     * and 0 for any other operation.
     */
    public static DccPacket makeCvOperation(int address, int cv1, CvValue cval) {

        int cv = cv1 - 1;
        // The top two bits of the 10-bit CV go into the group byte; CV 513 becomes 512 = 0x200,
        // giving 0xE2 and a low byte of 0x00.
        int group = 0xE0 | ((cv >> 8) & 3);

        int data = 0;

        int rep;
        switch (cval.getOperation()) {
            case WRITE_BIT:
                // bitwise write
                group |= 8;
                // For example, setting bit 3 to 1 gives 0xF0 | 8 | 3 = 0xFB.
                data = 0xF0 | (cval.getBitValue() ? 8 : 0) | cval.getBitPosition();
                rep = 2;
                break;
            case WRITE_BYTE:
                // byte write
                group |= 12;
                data = cval.getValue();
                rep = 2;
                break;
            case READ_BLOCK:
                // READ_BLOCK returns before data is set, so its packet carries just the group and
                // low CV byte.
                return makeTwoByte(PacketType.CV, address, 8, group, cv & 0xFF);
            case READ_BYTE:
                group |= 4; // verify
                rep = 3;
                break;
            default:
                rep = 0;
                break;
        }
        // For READ_BYTE, data is still 0, so the verify packet ends in a zero byte.
        return makeMultiByte(PacketType.CV, address, rep, group, cv & 0xFF, data);
    }

    public static DccPacket makeF0F4(int address, int m0Stat) {
        // Bit 0 of m0Stat becomes F0 at 0x10, and bits 1 to 4 become the low nibble; m0Stat
        // 0b00011 gives 0x80 | 0x01 | 0x10 = 0x91.
        int stat = 0x80 | ((m0Stat >>> 1) & 0x0F) | ((m0Stat & 1) != 0 ? 0x10 : 0);
        return makeOneByte(PacketType.F0_F4, address, 4, stat);
    }

    /**
     * This and the other eight-function builders send a fixed instruction byte (0xDE here, 0xD8 to
     * 0xDF for the others) followed by the eight state bits as given, with a count of 4.
     */
    public static DccPacket makeF13F20(int address, int f13Stat) {
        return makeTwoByte(PacketType.F13_F20, address, 4, 0xDE, f13Stat);
    }

    public static DccPacket makeF21F28(int address, int f21Stat) {
        return makeTwoByte(PacketType.F21_F28, address, 4, 0xDF, f21Stat);
    }

    public static DccPacket makeF29F36(int address, int f29Stat) {
        return makeTwoByte(PacketType.F29_F36, address, 4, 0xD8, f29Stat);
    }

    public static DccPacket makeF37F44(int address, int f37Stat) {
        return makeTwoByte(PacketType.F37_F44, address, 4, 0xD9, f37Stat);
    }

    public static DccPacket makeF45F52(int address, int f45Stat) {
        return makeTwoByte(PacketType.F45_F52, address, 4, 0xDA, f45Stat);
    }

    public static DccPacket makeF53F60(int address, int f53Stat) {
        return makeTwoByte(PacketType.F53_F60, address, 4, 0xDB, f53Stat);
    }

    /**
     * Only the low four bits are kept; 0xB0 here and 0xA0 in makeF9F12 differ in bit 4, which is
     * how typeOfByte tells the two apart.
     */
    public static DccPacket makeF5F8(int address, int functions) {
        return makeOneByte(PacketType.F5_F8, address, 4, 0xB0 | (functions & 0xF));
    }

    public static DccPacket makeF61F68(int address, int f61Stat) {
        return makeTwoByte(PacketType.F61_F68, address, 4, 0xDC, f61Stat);
    }

    public static DccPacket makeF9F12(int address, int functions) {
        return makeOneByte(PacketType.F9_F12, address, 4, 0xA0 | (functions & 0xF));
    }

    /**
     * Function numbers below 128 use 0xDD with the state in bit 7 of the next byte. Larger ones
     * use 0xC0, then the low seven bits plus state, then func >>> 7, so 200 set to true gives
     * 0xC0, 0xC8, 0x01.
     */
    public static DccPacket makeBinaryState(int address, int func, boolean value) {
        int stat = value ? 0x80 : 0;
        return func < 128 ? makeTwoByte(PacketType.BINARY, address, 2, 0xDD, func | stat)
                : makeMultiByte(PacketType.BINARY, address, 2, 0xC0, (func & 0x7F) | stat, func >>> 7);
    }

    /**
     * Step n is sent as n + 3: the value halved fills the low four bits and its lowest bit goes to
     * 0x10. Step 1 gives 0x02 and step 2 gives 0x12, while forward step 28 gives 0x20 | 0x1F, sent
     * as 0x7F. A negative speed gives 1, and anything above 28 leaves only direction.
     */
    public static DccPacket makeSpeed28(int address, int newSpeed, Direction forward) {
        int speed = forward.isForward() ? 0x20 : 0;
        if (newSpeed < 0) {
            speed |= 1;
        } else if (newSpeed > 0) {
            if (newSpeed <= 28) {
                speed |= ((newSpeed + 3) >>> 1) | (((newSpeed + 3) & 1) != 0 ? 0x10 : 0);
            }
        }
        return makeOneByte(PacketType.SPEED, address, 1, 0x40 | (speed & 0x3F));
    }

    /**
     * Steps 1 to 14 are sent as speed + 1 in the low nibble, with F0 in 0x10. Forward step 14 with
     * F0 on gives 0x20 | 0x10 | 0x0F, sent as 0x7F.
     */
    public static DccPacket makeSpeed14(int address, int newSpeed, Direction forward, boolean f0) {
        int speed = forward.isForward() ? 0x20 : 0;
        if (newSpeed < 0) {
            speed |= 1;
        } else if (newSpeed > 0) {
            if (newSpeed <= 14) {
                speed |= (newSpeed + 1);
            }
        }
        if (f0) {
            speed |= 0x10;
        }
        return makeOneByte(PacketType.SPEED, address, 1, 0x40 | (speed & 0x3F));
    }

    /**
     * Classifies an instruction byte by its top three bits first: 010 or 011 is SPEED (0x3F too),
     * 100 is F0_F4, 101 is F5_F8 or F9_F12 according to bit 4, and 111 is CV. After that, exact
     * codes are matched, with 0xC0 and 0xDD both BINARY.
     */
    private static PacketType typeOfByte(int next) {
        int type = next & 0xE0;
        if (type == 0x40 || type == 0x60 || next == 0x3F) {
            return PacketType.SPEED;
        } else if (next == 0x3C) {
            return PacketType.SPEED_FUNC;
        } else if (type == 0x80) {
            return PacketType.F0_F4;
        } else if (type == 0xA0) {
            return (next & 0x10) == 0 ? PacketType.F9_F12 : PacketType.F5_F8;
        } else if (type == 0xE0) {
            return PacketType.CV;
        }
        switch (next) {
            case 0xC0:
                return PacketType.BINARY;
            case 0xDE:
                return PacketType.F13_F20;
            case 0xDF:
                return PacketType.F21_F28;
            case 0xD8:
                return PacketType.F29_F36;
            case 0xD9:
                return PacketType.F37_F44;
            case 0xDA:
                return PacketType.F45_F52;
            case 0xDB:
                return PacketType.F53_F60;
            case 0xDC:
                return PacketType.F61_F68;
            case 0xDD:
                return PacketType.BINARY;
            default:
                return PacketType.UNKNOWN;
        }
    }

    /**
     * Fewer than two bytes, or an unmatched header, give UNKNOWN. Headers 128 to 191 are
     * accessories, split by bit 7 of byte 1. Headers 192 to 231 need a third byte holding the
     * instruction, and at 232 or above only 255 is recognised, as IDLE.
     */
    static PacketType typeOf(byte[] msg) {
        int len = msg.length;
        if (len < 2) {
            return PacketType.UNKNOWN;
        }
        int hdr = msg[0] & 0xFF;
        if (hdr == 0 && msg[1] == 0) {
            return PacketType.RESET;
        }
        byte next;
        if (hdr < 128) {
            // short address
            next = msg[1];
        } else {
            if (hdr < 192) {
                // accessory address
                return (msg[1] & 0x80) != 0 ? PacketType.STATE : PacketType.ASPECT;
            }
            if (hdr >= 232 || len <= 2) {
                return (hdr == 255) ? PacketType.IDLE : PacketType.UNKNOWN;
            }
            // long address
            next = msg[2];
        }
        return typeOfByte(next & 0xFF);
    }

    /**
     * Byte 0 holds address bits 2 to 7 under 0x80, and byte 1 holds bits 0 to 1 in bits 1 to 2
     * with bits 8 to 10 inverted into bits 4 to 6. Address 5 gives 0x81, 0x72, and getAddress
     * turns those back into 5.
     */
    private static void encodeAddress(byte[] msg, int address) {
        msg[0] = (byte) (0x80 | ((address >> 2) & 0x3F));
        msg[1] = (byte) (((address << 1) & 6) | (((address >> 4) & 0x70) ^ 0x70));
    }

    /**
     * Writes bytes 2 to 4 and returns 2 for either write or 3 for READ_BYTE. READ_BYTE leaves byte
     * 4 at the array's default 0, and any other operation returns 0.
     */
    private static int encodeCvBytes(byte[] msg, int cv, CvValue cval) {
        msg[2] = (byte) (0xE0 | ((cv >> 8) & 3));
        msg[3] = (byte) cv;
        int len = 0;
        switch (cval.getOperation()) {
            case WRITE_BIT:
                msg[2] |= 8;
                // bitwise operation
                msg[4] = (byte) (0xF0 | (cval.getBitValue() ? 8 : 0) | cval.getBitPosition());
                len = 2;
                break;
            case WRITE_BYTE:
                msg[2] |= 12;
                msg[4] = (byte) cval.getValue();
                len = 2;
                break;
            case READ_BYTE:
                msg[2] |= 4; // verify
                len = 3;
                break;
        }
        return len;
    }

    /**
     * Each int is narrowed to its low byte; len becomes packetLength.
     */
    private static DccPacket makeRaw(PacketType p, int len, int... data) {
        int num = data.length;
        byte[] obj = new byte[num];
        for (int n = 0; n < num; ++n) {
            obj[n] = (byte) data[n];
        }
        return new DccPacket(p, obj, len);
    }

    /**
     * The type comes from the bytes themselves, through typeOf, rather than from a factory.
     */
    public static DccPacket wrap(byte[] msg, int rep) {
        PacketType p = typeOf(msg);
        return new DccPacket(p, msg, rep);
    }

    @Override
    public int getAddress() {
        // Reverses the header layouts: below 128 the byte itself, 255 gives -1, 128 to 191 undoes
        // encodeAddress, 192 to 231 keeps the low 14 bits of the first two bytes, and anything
        // else gives -2.
        int b1 = unsignedByte(0);
        if (b1 < 128) {
            return b1;
        } else if (b1 == 255) {
            return -1;
        } else if (b1 < 192) {
            int b2 = unsignedByte(1);
            return (b1 & 0x3F) << 2
                    | ((b2 & 0x70) ^ 0x70) << 4
                    | (b2 & 0x06) >> 1;
        } else if (b1 < 232) {
            // Shifting keeps the 0xC0 flag bits, and the 0x3FFF mask removes them, so 0xC3, 0xE8
            // yields 1000.
            int address = b1 << 8 | unsignedByte(1);
            return address & 0x3FFF;
        }
        return -2;
    }

    @Override
    public int getDuration() {
        // Uses a 16-bit preamble; PacketGenerator sleeps for this many microseconds, minus send
        // time, after each packet.
        return estimateDuration(16);
    }

    @Override
    public final void fillPayload(byte[] dst, int start, int len) {
        copyTo(0, dst, start, len);
    }

    /**
     * Computes DCC checksum
     *
     */
    public int checksum() {
        // XOR of every byte, with 0 for an empty packet; 0x03, 0x3F, 0xB3 gives 0x8F.
        int len = getSize();
        if (len == 0)
            return 0;
        int sum = unsignedByte(0);
        for (int n = 1; n < len; ++n) {
            sum ^= unsignedByte(n);
        }
        return sum;
    }

    public int repeatCount() {
        // Short-address and idle packets report 1 and every other packet 2; toString uses this
        // value.
        return isShortAddress() ? 1 : 2;
    }

    /**
     * Prices every bit at 232 µs, over len + 1 bytes of nine bits each (the checksum byte
     * included). The preamble and end bit are added at 116 each, and 116 is taken off for each one
     * bit in the data and checksum. With preamble 16 and bytes 0xFF, 0x00, that is 3 * 9 * 232 +
     * (17 - 8 - 8) * 116 = 6380.
     */
    public int estimateDuration(int preamble) {
        int len = getSize();
        if (len == 0)
            return (preamble + 1) * 116 + 2088;
        int cur = unsignedByte(0);
        int dur = BitCounts.bitCount(cur);
        for (int n = 1; n < len; ++n) {
            dur += BitCounts.bitCount(unsignedByte(n));
            cur ^= unsignedByte(n);
        }
        return (len + 1) * 9 * 232 + (preamble + 1 - dur - BitCounts.bitCount(cur)) * 116;
    }

    /**
     * Returns the factory count, not the byte size; PacketGenerator uses it to enqueue CV packets,
     * and function packets outside the speed range, more than once.
     */
    public int getPacketLength() {
        return packetLength;
    }

    @Override
    public PacketType getHeader() {
        return type;
    }

    public boolean isAccessoryPacket() {
        int b1 = unsignedByte(0);
        return b1 >= 128 && b1 < 192;
    }

    public boolean isShortAddress() {
        // The idle header 255 counts as short here.
        int b1 = unsignedByte(0);
        return (b1 < 128) || (b1 == 255);
    }

    @Override
    public Protocol getBody() {
        return Protocol.DCC;
    }

    @Override
    public String toString() {
        // Shows the type name, packetLength and repeatCount.
        return describe("DCC " + type.name() + " #" + packetLength, repeatCount());
    }
}
