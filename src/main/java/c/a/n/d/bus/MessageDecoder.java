/*
 * Turns bytes from a prefetching input stream into BusMessages. A first byte from 0x80 to 0x9F
 * carries the bus number and is followed by address and value. Any other first byte is followed by
 * one more byte. After 0x72, some sub-commands bring one or two further bytes. The bus passed by
 * the caller is used for messages that do not carry one, and read passes -1.
 */
package c.a.n.d.bus;

import app.station.StreamReader;
import app.io.PrefetchInputStream;

import java.io.IOException;

public final class MessageDecoder extends StreamReader<BusMessage> {
    public MessageDecoder(PrefetchInputStream in) {
        super(in);
    }


    @Override
    public BusMessage read() throws IOException {
        return decodeMessage(-1);
    }


    public BusMessage decodeMessage(int bus) throws IOException {
        final int flags = readByte();
        if (flags >= 0x80 && flags < 0xA0) {
            //Bus number in the low bits, followed by address and value.
            return BusMessage.newWithOpcode(flags - 0x80, readByte(), readByte());
        }
        else {
            //Load address and command into data.
            final int op2 = readByte();
            if (flags == 0x72) {
                //Number of bytes following the command.
                final int extra;
                // Example: 0x72 0x04 x gives a three-byte message, 0x72 0x03 x y a four-byte one;
                // any other sub-command stays a two-byte message.
                if (op2 == 3 || op2 == 5 || op2 == 9) {
                    extra = 2;
                } else if (op2 == 4 || op2 == 6) {
                    extra = 1;
                } else {
                    extra = 0;
                }

                if (extra > 0) {
                    final byte[] data = new byte[2 + extra];
                    data[0] = (byte) flags;
                    data[1] = (byte) op2;
                    readFully(data, 2, extra);
                    return new BusMessage(bus, data);
                }
            }

            // Headers 0xA0 and above are kept as raw two-byte messages; lower ones go through
            // newWithValue, whose seven-bit mask leaves them unchanged.
            if (flags >= 0xA0) {
                return new BusMessage(bus, new byte[] {(byte) flags, (byte) op2});
            }
            return BusMessage.newWithValue(bus, flags, op2);
        }
    }
}
