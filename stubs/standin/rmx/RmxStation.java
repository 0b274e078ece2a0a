/*
 * Stand-in RMX central unit for the driver in app.net.framing (RMX_NET over TCP, the plain
 * framing). Written from the driver's own message code (RmxOpcode, RmxCommandChannel,
 * DeviceController, RmxPollingSession): a frame is 7C, its total length, the opcode and the
 * arguments. Answers:
 *   00 ACK (hello)         -> 00 00 (ACK)
 *   03 CONTROL flags ..     -> 04 STATUS with the power state (80 = track on; CONTROL with bit 80
 *                              switches it on, with bit 40 off); CONTROL 02 (the start-up handshake
 *                              of RmxPollingSession) first gets the CONTROL frame echoed ("control OK")
 *   05 WRITE bus index value -> 00 00 (ACK); the channel keeps the value
 *   06 READ bus index       -> 06 bus index and the value the channel keeps (0 at first)
 *   08 LOC_DATABASE bus     -> 00 01 (ACK 1: the listing starts), no entries, 00 00 (ACK: its end)
 *   24 LOC_SPEED / 28 LOC_FUNCTIONS / 08 LOC_DATABASE entry -> the same frame echoed (the unit's confirmation)
 *   anything else           -> 00 00 (ACK)
 * Every frame received is kept (opcode and arguments) for tests; send() pushes an event;
 * setChannel, or a line "bus index value" on standard input, sets a channel, reported as 06 READ.
 *   java standin.rmx.RmxStation [-port 950]
 */
package standin.rmx;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class RmxStation implements Closeable {

    private final ServerSocket server;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile OutputStream out;
    private volatile int power;
    /** The SX channel values WRITE set, by bus << 8 | index. */
    private final Map<Integer, Integer> channels = new ConcurrentHashMap<Integer, Integer>();

    public RmxStation(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "RMX stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        RmxStation station = new RmxStation(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 950);
        System.out.println("RMX stand-in listening");
        StandardInput.read(n -> station.setChannel(n[0], n[1], n[2]));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The frames received so far: opcode and arguments. */
    public List<byte[]> received() {
        return received;
    }

    /** Sends a frame with the given opcode and arguments. */
    public synchronized void send(int... frame) throws IOException {
        OutputStream o = out;
        if (o == null) {
            throw new IOException("no client");
        }
        byte[] b = new byte[frame.length + 2];
        b[0] = 0x7c;
        b[1] = (byte) b.length;
        for (int i = 0; i < frame.length; i++) {
            b[2 + i] = (byte) frame[i];
        }
        o.write(b);
        o.flush();
    }

    /** SX channel {@code index} of bus {@code bus} takes the value (e.g. a contact); the unit reports it as a READ frame. */
    public void setChannel(int bus, int index, int value) throws IOException {
        channels.put(bus << 8 | index, value);
        if (out != null) {
            send(0x06, bus, index, value);
        }
    }

    /** The track loses power; the unit reports its new status. */
    public void powerOff() throws IOException {
        power = 0;
        send(0x04, power);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    if (in.readUnsignedByte() != 0x7c) {
                        continue;
                    }
                    byte[] frame = new byte[in.readUnsignedByte() - 2];
                    in.readFully(frame);
                    received.add(frame);
                    int op = frame[0] & 0xff;
                    int[] echo = new int[frame.length];
                    for (int i = 0; i < frame.length; i++) {
                        echo[i] = frame[i] & 0xff;
                    }
                    if (op == 0x03) {
                        if ((frame[1] & 0x80) != 0) {
                            power = 0x80;
                        }
                        if ((frame[1] & 0x40) != 0) {
                            power = 0;
                        }
                        if ((frame[1] & 0x02) != 0) {
                            send(echo);
                        }
                        send(0x04, power);
                    } else if (op == 0x06 && frame.length == 3) {
                        send(0x06, echo[1], echo[2], channels.getOrDefault(echo[1] << 8 | echo[2], 0));
                    } else if (op == 0x08 && frame.length == 2) {
                        send(0x00, 0x01);
                        send(0x00, 0x00);
                    } else if (op == 0x24 || op == 0x28 || op == 0x08) {
                        send(echo);
                    } else {
                        if (op == 0x05 && frame.length == 4) {
                            channels.put(echo[1] << 8 | echo[2], echo[3]);
                        }
                        send(0x00, 0x00);
                    }
                }
            } catch (IOException e) {
                // client gone; wait for the next
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
