/*
 * Frames each packet as a type byte, a length byte, the payload and, when checksummed, an XOR
 * byte, flushing after each packet.
 */
package app.net.framing;

import app.packet.Packet;
import app.station.MessageSink;

import java.io.IOException;
import java.io.OutputStream;

public final class PacketWriter implements MessageSink {
    private final int type;
    private final OutputStream output;
    private final boolean checksummed;

    /**
     * Writes framed packets to a stream.
     *
     * @param checksummed when {@code true}, append XOR checksum after the payload.
     */
    public PacketWriter(OutputStream output, int id, boolean checksummed) {
        this.output = output;
        this.type = id;
        this.checksummed = checksummed;
    }

    @Override
    public void write(Packet packet) throws IOException {
        int payloadLen = packet.getSize();
        // Length counts the header and checksum bytes as well as the payload: a 4-byte payload
        // gives 6, or 7 with a checksum.
        int length = payloadLen + (checksummed ? 3 : 2);
        output.write(type);
        output.write(length);
        packet.writeTo(output);
        if(checksummed){

            // The checksum is the XOR of every byte written before it: length, type and each
            // payload byte.
            int xor = length ^ type;
            for(int index=0; index < payloadLen; index++){
                xor ^= packet.unsignedByte(index);
            }
            output.write(xor);
        }
        output.flush();
    }
}
