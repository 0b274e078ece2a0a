/*
 * Stand-in Z21 command station (type Z21, UDP, port 21105 by default) for the driver in app.loco
 * (CommandStationChannel over XBusConnection). Written from the driver's own message code
 * (Command, XBusConnection, CommandStationChannel): every datagram holds frames of a 16-bit
 * little-endian length (counting itself), a 16-bit little-endian code (Command) and data; code
 * 0x40 (XBUS) carries an XpressNet message with its XOR byte. Answers go to the sender:
 *   10 GET_SERIAL        -> 10 + serial number (4 bytes)
 *   40 F1 0A (firmware)  -> 40 F3 0A 01 30 (version 1.30)
 *   40 21 81 / 21 80     -> 40 61 01 / 61 00 (track power on/off broadcast)
 *   85 SYSTEM_DATA       -> 84 SYSTEM_EVENT with 16 zero bytes (no currents, state flags 0)
 *   others (50 broadcast flags, 61 loco mode, 40 E4 loco drive, 40 53 turnout, 30 logoff): no answer
 * Every frame received is kept (code and data, without length) for tests; send() pushes a frame.
 *   java standin.z21.Z21Station [-port 21105]
 */
package standin.z21;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Z21Station implements Closeable {

    private final DatagramSocket socket;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile SocketAddress client;

    public Z21Station(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "Z21 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new Z21Station(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 21105);
        System.out.println("Z21 stand-in listening");
        Thread.currentThread().join(); // serves on its own thread until killed
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The frames received so far: the 16-bit code (little endian) and the data. */
    public List<byte[]> received() {
        return received;
    }

    /** Sends one frame with the given code to the last client; an XBUS frame gets its XOR byte. */
    public void send(int code, int... data) throws IOException {
        boolean xbus = code == 0x40;
        byte[] b = new byte[4 + data.length + (xbus ? 1 : 0)];
        b[0] = (byte) b.length;
        b[2] = (byte) code;
        b[3] = (byte) (code >>> 8);
        int x = 0;
        for (int i = 0; i < data.length; i++) {
            b[4 + i] = (byte) data[i];
            x ^= data[i];
        }
        if (xbus) {
            b[b.length - 1] = (byte) x;
        }
        SocketAddress to = client;
        if (to == null) {
            throw new IOException("no client");
        }
        socket.send(new DatagramPacket(b, b.length, to));
    }

    private void serve() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                client = p.getSocketAddress();
                int pos = 0;
                while (pos + 4 <= p.getLength()) {
                    int len = (buf[pos] & 0xff) | (buf[pos + 1] & 0xff) << 8;
                    if (len < 4 || pos + len > p.getLength()) {
                        break;
                    }
                    byte[] frame = Arrays.copyOfRange(buf, pos + 2, pos + len);
                    received.add(frame);
                    answer(frame);
                    pos += len;
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void answer(byte[] f) throws IOException {
        int code = (f[0] & 0xff) | (f[1] & 0xff) << 8;
        int x0 = f.length > 2 ? f[2] & 0xff : -1;
        int x1 = f.length > 3 ? f[3] & 0xff : -1;
        if (code == 0x10) {
            send(0x10, 0x39, 0x30, 0, 0);
        } else if (code == 0x40 && x0 == 0xf1 && x1 == 0x0a) {
            send(0x40, 0xf3, 0x0a, 0x01, 0x30);
        } else if (code == 0x40 && x0 == 0x21 && (x1 == 0x80 || x1 == 0x81)) {
            send(0x40, 0x61, x1 & 1);
        } else if (code == 0x85) {
            send(0x84, new int[16]);
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
