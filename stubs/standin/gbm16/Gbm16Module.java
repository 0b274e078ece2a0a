/*
 * Stand-in GBM16XN occupancy/current module (BL_GBM16XN; a serial type, reached through
 * standin.serial.SerialServer NAME=host:port). Written from the driver's own message code
 * (app.elvabex.Packet, Command, ElvaBex, net.talvora.frame.FrameReader/FrameWriter): a frame is
 * 7E, the escaped packet (7D x^20 for 7D/7E), 7E; a packet is 02 01, ID, payload length, command
 * (each two bytes, high first; command bit 8000 = acknowledgement, 4000 = no answer wanted), the
 * payload and the CRC-32 of all that (four bytes, high first). Answers each request with an
 * acknowledgement of the same ID and command:
 *   01 IDENTIFY      -> 00 00 00 00, then vendor, product, serial, version (zero-terminated)
 *   0D CONF_GET      -> 00 00 00 (no limits: the driver keeps its default)
 *   0C CONF_SET      -> 00 00 00 (accepted)
 *   10 FAST_STAT_GET -> the fast status (43 bytes; occupancy word at 6, all channels free)
 *   others           -> no payload
 * setOccupancy(bits) sends a FAST_STAT_NFC event with that occupancy word (bit 0 = section 1); a
 * line "section 0|1" (1-16) on standard input sets one section.
 * Every request's command is kept for tests.
 *   java standin.gbm16.Gbm16Module [-port 9006]
 */
package standin.gbm16;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import standin.StandardInput;

public final class Gbm16Module implements Closeable {

    private final ServerSocket server;
    private final List<Integer> received = new CopyOnWriteArrayList<Integer>();
    private volatile OutputStream out;
    private volatile int occupancy;
    private int eventId = 0x8000;

    public Gbm16Module(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "GBM16 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Gbm16Module module = new Gbm16Module(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9006);
        System.out.println("GBM16 stand-in listening");
        StandardInput.read(n -> module.setOccupancy(n[1] != 0 ? module.occupancy | 1 << n[0] - 1 : module.occupancy & ~(1 << n[0] - 1)));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The commands of the requests received so far. */
    public List<Integer> received() {
        return received;
    }

    /** Changes the occupied sections and reports them. */
    public void setOccupancy(int bits) throws IOException {
        occupancy = bits;
        send(eventId++ & 0xffff, 0x11, fastStat());
    }

    private byte[] fastStat() {
        byte[] p = new byte[43];
        p[6] = (byte) (occupancy >> 8);
        p[7] = (byte) occupancy;
        return p;
    }

    private static byte[] identity() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[4]);
        for (String s : new String[] {"Stand-in", "GBM16XN", "42", "1.2.3"}) {
            b.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
            b.write(0);
        }
        return b.toByteArray();
    }

    private synchronized void send(int id, int command, byte[] payload) throws IOException {
        OutputStream o = out;
        if (o == null) return;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        int[] head = {0x02, 0x01, id >> 8, id, payload.length >> 8, payload.length, command >> 8, command};
        for (int h : head) p.write(h);
        p.writeBytes(payload);
        CRC32 crc = new CRC32();
        crc.update(p.toByteArray());
        long c = crc.getValue();
        for (int s = 24; s >= 0; s -= 8) p.write((int) (c >> s));
        o.write(0x7e);
        for (byte v : p.toByteArray()) {
            int x = v & 0xff;
            if (x == 0x7e || x == 0x7d) {
                o.write(0x7d);
                x ^= 0x20;
            }
            o.write(x);
        }
        o.write(0x7e);
        o.flush();
    }

    private void handle(byte[] packet) throws IOException {
        if (packet.length < 12) return;
        int id = (packet[2] & 0xff) << 8 | packet[3] & 0xff;
        int command = (packet[6] & 0xff) << 8 | packet[7] & 0xff;
        if ((command & 0xc000) != 0) return; // acknowledgement or no-answer command
        received.add(command);
        byte[] payload;
        switch (command) {
            case 0x01: payload = identity(); break;
            case 0x0c: case 0x0d: payload = new byte[3]; break;
            case 0x10: payload = fastStat(); break;
            default: payload = new byte[0]; break;
        }
        send(id, command | 0x8000, payload);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (b == 0x7e) {
                        if (frame.size() > 0) handle(frame.toByteArray());
                        frame.reset();
                    } else {
                        frame.write(b == 0x7d ? in.read() ^ 0x20 : b);
                    }
                }
            } catch (IOException e) {
                // client gone; wait for the next
            } finally {
                out = null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
