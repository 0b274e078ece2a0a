/*
 * Stand-in lighting node for dradanix.DradaNixNode (the DRADANIX interface type, UDP, default
 * port 6454), written from that driver's packet layout (DradaNixPacket, DradaNixNode.
 * handlePollReply): every packet starts with "Art-Net" and 0, the opcode in byte 9. A poll
 * (opcode 32) gets a poll reply (opcode 33) that offers output ports; a DMX packet (opcode 80)
 * stores its channel values per port address. No lights stand behind it: a caller (a test) reads
 * the stored values with channels(portAddress).
 * Usage: java standin.artnet.ArtNetNode [-port 6454] [-ports 2]
 */
package standin.artnet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class ArtNetNode {

    private static final Logger LOG = Logger.getLogger(ArtNetNode.class.getName());

    private static final byte[] HEADER = "Art-Net\0".getBytes(StandardCharsets.US_ASCII);

    static final int POLL = 32, POLL_REPLY = 33, DMX = 80;

    /** The reader drops replies under 194 bytes; the ports' switch bytes end at 0xbe + 4. */
    static final int REPLY_SIZE = 239;

    private final int portCount;

    /** Port address to the last DMX data received for it. */
    private final Map<Integer, byte[]> universes = new HashMap<Integer, byte[]>();

    public ArtNetNode(int portCount) {
        this.portCount = Math.max(1, Math.min(portCount, 4));
    }

    public static void main(String[] args) throws IOException {
        int port = 6454;
        int ports = 2;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("-ports".equals(args[i])) {
                ports = Integer.parseInt(args[++i]);
            }
        }
        new ArtNetNode(ports).serve(new DatagramSocket(port));
    }

    /** Answers packets until the socket is closed. */
    public void serve(DatagramSocket socket) throws IOException {
        LOG.info("Lighting node stand-in on UDP port " + socket.getLocalPort());
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            socket.receive(in);
            int len = in.getLength();
            if (len < 12 || !hasHeader(buffer)) {
                continue;
            }
            switch (buffer[9] & 0xFF) {
                case POLL: {
                    byte[] reply = pollReply();
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                    break;
                }
                case DMX:
                    if (len >= 18) {
                        int portAddress = (buffer[14] & 0xFF) | (buffer[15] & 0xFF) << 8;
                        int count = Math.min((buffer[16] & 0xFF) << 8 | (buffer[17] & 0xFF), len - 18);
                        byte[] data = new byte[count];
                        System.arraycopy(buffer, 18, data, 0, count);
                        synchronized (universes) {
                            universes.put(portAddress, data);
                        }
                    }
                    break;
                default:
                    LOG.fine("Opcode " + (buffer[9] & 0xFF) + " ignored");
                    break;
            }
        }
    }

    /** The channel values last sent to a port address, null when none came. */
    public byte[] channels(int portAddress) {
        synchronized (universes) {
            return universes.get(portAddress);
        }
    }

    private static boolean hasHeader(byte[] buffer) {
        for (int i = 0; i < HEADER.length; i++) {
            if (buffer[i] != HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Version 1.0 at 16/17, net 0 and subnet 0 at 18/19, the vendor code at 20 (big-endian) and
     * 24 (little-endian high word), short name at 0x1a, long name at 0x2c, the port count at
     * 0xad, one port-type byte at 0xae + i (bit 7: output, DMX) and one switch byte at 0xbe + i.
     */
    byte[] pollReply() {
        byte[] reply = new byte[REPLY_SIZE];
        System.arraycopy(HEADER, 0, reply, 0, HEADER.length);
        reply[9] = (byte) POLL_REPLY;
        reply[16] = 1;
        reply[17] = 0;
        reply[20] = 0x7f;
        reply[21] = (byte) 0xf0;
        put(reply, 0x1a, "stand-in node", 18);
        put(reply, 0x2c, "stand-in lighting node", 64);
        reply[0xad] = (byte) portCount;
        for (int i = 0; i < portCount; i++) {
            reply[0xae + i] = (byte) 0x80;
            reply[0xbe + i] = (byte) i;
        }
        return reply;
    }

    private static void put(byte[] reply, int offset, String text, int size) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, reply, offset, Math.min(bytes.length, size - 1));
    }
}
