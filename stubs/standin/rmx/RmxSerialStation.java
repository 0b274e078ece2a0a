/*
 * Stand-in RMX central unit on its serial interface (RMX; reached through
 * standin.serial.SerialServer NAME=host:port) for the driver in app.net.framing
 * (RmxWatchdogSession). Written from the driver's own message code (RmxOpcode, RmxCommandChannel,
 * PacketWriter, RmxMessageReader, DeviceController, RmxWatchdogSession): a frame is 7D, its total
 * length, the opcode, the arguments and an XOR checksum that makes the XOR of the whole frame 0.
 * Answers:
 *   00 ACK                     -> 00 00
 *   03 CONTROL port status     -> 04 STATUS: 80 while the track is on (status 80 switches it on,
 *                                 40 off), 10 while the watchdog is on (status 04 on, 02 off)
 *   20 MULTIPLEX_CHANNEL hi lo -> 20 hi lo, the loco's channel (1, 2, ... in the order the
 *                                 addresses are first asked for), mode 1, 28 steps
 *   05 WRITE bus index value   -> 00 00; the channel keeps the value
 *   06 READ bus index          -> 06 bus index and the value the channel keeps (0 at first)
 *   08 LOC_DATABASE bus        -> 00 01 (ACK 1: the listing starts), no entries, 00 00 (its end)
 *   24 LOC_SPEED / 28 LOC_FUNCTIONS / 08 LOC_DATABASE entry -> the same frame echoed (the unit's confirmation)
 *   anything else              -> 00 00
 * Every frame received is kept (opcode and arguments) for tests; powerOff() reports STATUS 00;
 * setChannel, or a line "bus index value" on standard input, sets a channel, reported as 06 READ.
 *   java standin.rmx.RmxSerialStation [-port 9009]
 */
package standin.rmx;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class RmxSerialStation implements Closeable {

    private final ServerSocket server;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile OutputStream out;
    private volatile int power;
    private volatile int watchdog;
    /** The SX channel values WRITE set, by bus << 8 | index. */
    private final Map<Integer, Integer> channels = new ConcurrentHashMap<Integer, Integer>();
    /** The multiplex channel of each loco address asked for. */
    private final Map<Integer, Integer> locoChannels = new ConcurrentHashMap<Integer, Integer>();

    public RmxSerialStation(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "RMX serial stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        RmxSerialStation station = new RmxSerialStation(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9009);
        System.out.println("RMX serial stand-in listening");
        StandardInput.read(n -> station.setChannel(n[0], n[1], n[2]));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The frames received so far: opcode and arguments. */
    public List<byte[]> received() {
        return received;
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
        send(0x04, power | watchdog);
    }

    private synchronized void send(int... frame) throws IOException {
        OutputStream o = out;
        if (o == null) return;
        byte[] b = new byte[frame.length + 3];
        b[0] = 0x7d;
        b[1] = (byte) b.length;
        int xor = b[0] ^ b[1];
        for (int i = 0; i < frame.length; i++) {
            b[2 + i] = (byte) frame[i];
            xor ^= frame[i];
        }
        b[b.length - 1] = (byte) xor;
        o.write(b);
        o.flush();
    }

    private void answer(byte[] frame) throws IOException {
        int op = frame[0] & 0xff;
        int[] echo = new int[frame.length];
        for (int i = 0; i < frame.length; i++) echo[i] = frame[i] & 0xff;
        switch (op) {
            case 0x03: {
                int status = echo.length > 2 ? echo[2] : 0;
                if ((status & 0x80) != 0) power = 0x80;
                if ((status & 0x40) != 0) power = 0;
                if ((status & 0x04) != 0) watchdog = 0x10;
                if ((status & 0x02) != 0) watchdog = 0;
                send(0x04, power | watchdog);
                break;
            }
            case 0x20: {
                int channel = locoChannels.computeIfAbsent(echo[1] << 8 | echo[2], a -> locoChannels.size() + 1);
                send(0x20, echo[1], echo[2], channel, 1, 28);
                break;
            }
            case 0x05:
                if (echo.length == 4) channels.put(echo[1] << 8 | echo[2], echo[3]);
                send(0x00, 0x00);
                break;
            case 0x06: send(0x06, echo[1], echo[2], channels.getOrDefault(echo[1] << 8 | echo[2], 0)); break;
            case 0x08:
                if (echo.length == 2) {
                    send(0x00, 0x01);
                    send(0x00, 0x00);
                } else {
                    send(echo);
                }
                break;
            case 0x24: case 0x28: send(echo); break;
            default: send(0x00, 0x00); break;
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    if (in.readUnsignedByte() != 0x7d) {
                        continue;
                    }
                    byte[] frame = new byte[in.readUnsignedByte() - 3];
                    in.readFully(frame);
                    in.readUnsignedByte(); // checksum
                    received.add(frame);
                    answer(frame);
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
