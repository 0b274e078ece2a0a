package motorola;

import app.layout.model2.AccessoryState3;
import app.layout.model2.Direction;
import app.packet.Packet;
import app.station.MessageInfo;
import app.station.Packet2;
import app.station.Protocol;

/**
 * A Motorola packet: four address trits, the function trit and four data trits, with the number
 * of times the generator sends it.
 * <p>
 * The payload has three bytes: the address code from {@link MotorolaCodeTable}, the function trit
 * as a bit pair (0x03 on, 0x00 off), and the data nibble in the high half with its extension
 * nibble in the low half. The extension repeats the data for the old format (accessories and
 * function decoders), holds direction (bit 0) and half step (bit 1) in a speed packet, and
 * function number and state in a function packet.
 */
public final class MotorolaPacket extends Packet implements Packet2 {

    /**
     * The packet types. Speeds replace each other per address, functions F1 to F4 keep a slot
     * each, and accessory packets are the ones the generators refresh a few times.
     */
    public enum Type implements MessageInfo {
        SPEED(-1), F1(0), F2(1), F3(2), F4(3), F1234(0), ACCESSORY(-1);

        private final int index;

        private Type(int index) {
            this.index = index;
        }

        @Override
        public boolean isValid() {
            return this == ACCESSORY;
        }

        @Override
        public boolean isBroadcast() {
            return this == SPEED;
        }

        @Override
        public int getIndex() {
            return index;
        }
    }

    /** A new packet is sent this often; a refreshed one as often as withAddress says. */
    private static final int DEFAULT_REPEAT = 4;

    private final Type type;
    private final int address;
    private final int repeat;

    private MotorolaPacket(Type type, int address, int repeat, byte[] payload) {
        super(payload);
        this.type = type;
        this.address = address;
        this.repeat = repeat;
    }

    private static MotorolaPacket create(Type type, int address, boolean function, int data, int extension) {
        byte[] payload = new byte[3];
        payload[0] = (byte) MotorolaCodeTable.encode(address);
        payload[1] = (byte) (function ? 0x03 : 0x00);
        payload[2] = (byte) ((data & 0x0F) << 4 | (extension & 0x0F));
        return new MotorolaPacket(type, address, DEFAULT_REPEAT, payload);
    }

    /**
     * Switches one output of an accessory decoder. Accessory numbers count from 1, four to a
     * decoder: number 6 is the second pair of decoder 2. The data holds the output (pair times two,
     * plus one for green) in bits 0 to 2 and the on state in bit 3.
     */
    public static MotorolaPacket forAccessory(int number, boolean on, AccessoryState3 direction) {
        int decoder = (number - 1) / 4 + 1;
        int output = ((number - 1) % 4) << 1 | (direction.isGreen() ? 1 : 0);
        int data = output | (on ? 0x08 : 0);
        return create(Type.ACCESSORY, decoder, false, data, data);
    }

    /**
     * A speed packet. Bit 0x10 of the speed marks the half step of 27 and 28 step decoders.
     */
    public static MotorolaPacket forSpeed(int address, boolean f0, int speed, Direction direction) {
        int extension = (direction.isForward() ? 0x01 : 0) | ((speed & 0x10) != 0 ? 0x02 : 0);
        return create(Type.SPEED, address, f0, speed, extension);
    }

    /**
     * The functions F1 to F4 of an old format function decoder, one bit each from bit 0.
     */
    public static MotorolaPacket forF1234(int address, int code) {
        return create(Type.F1234, address, false, code, code);
    }

    /**
     * Function 1 to 4 of a new format decoder, sent with its current speed.
     */
    public static MotorolaPacket forFunction(int address, boolean f0, int speed, int function, boolean on) {
        int extension = 0x08 | (function - 1) << 1 | (on ? 0x01 : 0);
        return create(Type.values()[function], address, f0, speed, extension);
    }

    /**
     * The same packet, sent the given number of times.
     */
    public MotorolaPacket withAddress(int repeat) {
        return new MotorolaPacket(type, address, repeat, toBytes());
    }

    private byte[] toBytes() {
        byte[] payload = new byte[getSize()];
        copyTo(0, payload, 0, payload.length);
        return payload;
    }

    @Override
    public Type getHeader() {
        return type;
    }

    @Override
    public Protocol getBody() {
        return Protocol.MOTOROLA;
    }

    @Override
    public int getAddress() {
        return address;
    }

    /**
     * The time in microseconds the packets take on the track: 18 bits each, 208 µs per bit for
     * locomotives and 104 µs for accessories, and a gap of six bits after each packet.
     */
    @Override
    public int getDuration() {
        int bitTime = type == Type.ACCESSORY ? 104 : 208;
        return repeat * 24 * bitTime;
    }

    @Override
    public void fillPayload(byte[] dst, int start, int len) {
        copyTo(0, dst, start, len);
    }

    @Override
    public String toString() {
        return describe("MM " + type.name() + " " + address + " #" + repeat, 0);
    }
}
