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
 *   40 E4 1x AH AL speed, 40 E4 F8 AH AL 0TNNNNNN (loco drive, function N on/off): kept, no answer
 *   40 E3 F0 AH AL       -> 40 EF AH AL type speed F0-F4 F5-F12 F13-F20 F21-F28 (as last set)
 *   40 53 AH AL 1000A00P (turnout output P): kept, no answer
 *   40 43 AH AL          -> 40 43 AH AL ZZ (00 never switched, 01 output 0, 10 output 1)
 *   81 group             -> 80 group and the 10 bytes of its 10 R-bus modules (inputs set by setContact,
 *                           or a line "module input 0|1" on standard input)
 *   50 flags             -> no answer; with flag 02 setContact broadcasts 80 as well
 *   others (61 loco mode, 30 logoff): no answer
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class Z21Station implements Closeable {

    private final DatagramSocket socket;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile SocketAddress client;
    private volatile int broadcastFlags;
    /** Per loco address: step code, speed byte, functions F0-F31 (bit n = Fn). */
    private final Map<Integer, int[]> locos = new ConcurrentHashMap<Integer, int[]>();
    /** Per turnout address: ZZ of the turnout information. */
    private final Map<Integer, Integer> turnouts = new ConcurrentHashMap<Integer, Integer>();
    /** The 20 R-bus modules of 8 inputs (groups 0 and 1). */
    private final int[] rbus = new int[20];

    public Z21Station(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "Z21 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Z21Station station = new Z21Station(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 21105);
        System.out.println("Z21 stand-in listening");
        StandardInput.read(n -> station.setContact(n[0], n[1], n[2] != 0));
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

    /** Input 1-8 of R-bus module 1-20 goes on or off (broadcast when the client asked for R-bus events). */
    public void setContact(int module, int input, boolean on) throws IOException {
        int group;
        synchronized (rbus) {
            rbus[module - 1] = on ? rbus[module - 1] | 1 << (input - 1) : rbus[module - 1] & ~(1 << (input - 1));
            group = (module - 1) / 10;
        }
        if ((broadcastFlags & 2) != 0 && client != null) {
            sendGroup(group);
        }
    }

    private void sendGroup(int group) throws IOException {
        int[] data = new int[11];
        data[0] = group;
        synchronized (rbus) {
            for (int i = 0; i < 10; i++) {
                data[1 + i] = rbus[group * 10 + i];
            }
        }
        send(0x80, data);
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
        int address = f.length > 5 ? (f[4] & 0x3f) << 8 | f[5] & 0xff : -1;
        if (code == 0x10) {
            send(0x10, 0x39, 0x30, 0, 0);
        } else if (code == 0x40 && x0 == 0xf1 && x1 == 0x0a) {
            send(0x40, 0xf3, 0x0a, 0x01, 0x30);
        } else if (code == 0x40 && x0 == 0x21 && (x1 == 0x80 || x1 == 0x81)) {
            send(0x40, 0x61, x1 & 1);
        } else if (code == 0x85) {
            send(0x84, new int[16]);
        } else if (code == 0x81) {
            sendGroup(x0 & 1);
        } else if (code == 0x50) {
            broadcastFlags = x0 | x1 << 8;
        } else if (code == 0x40 && x0 == 0xe4 && f.length > 6) {
            int[] l = locos.computeIfAbsent(address, a -> new int[3]);
            int value = f[6] & 0xff;
            if (x1 == 0xf8) {
                l[2] = (value & 0x40) != 0 ? l[2] | 1 << (value & 31) : l[2] & ~(1 << (value & 31));
            } else if (x1 >> 4 == 1) {
                l[0] = x1 & 7;
                l[1] = value;
            }
        } else if (code == 0x40 && x0 == 0xe3 && x1 == 0xf0) {
            int[] l = locos.getOrDefault(address, new int[3]);
            int fn = l[2];
            send(0x40, 0xef, address >> 8, address & 0xff, l[0] == 3 ? 4 : l[0], l[1],
                (fn & 1) << 4 | (fn >> 1) & 15, (fn >> 5) & 0xff, (fn >> 13) & 0xff, (fn >> 21) & 0xff);
        } else if (code == 0x40 && x0 == 0x53) {
            turnouts.put((f[3] & 0xff) << 8 | f[4] & 0xff, 1 + (f[5] & 1));
        } else if (code == 0x40 && x0 == 0x43) {
            int a = (f[3] & 0xff) << 8 | f[4] & 0xff;
            send(0x40, 0x43, a >> 8, a & 0xff, turnouts.getOrDefault(a, 0));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
