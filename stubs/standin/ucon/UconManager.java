/*
 * Stand-in uCon manager (UCON_MANAGER, UDP, port 11082 by default) for the driver in app.cache2
 * (BoosterManager over UconChannel). Written from the driver's own message code (Packet, Opcode,
 * BaseUconConnection, BoosterManager): a datagram holds one packet, the opcode byte and its data.
 * A request is answered with ACK (21), the request's opcode and the data:
 *   0F INFO                -> 21 0F, device type 3, version 4.0.0 (loco and accessory commands
 *                             go as SET_SPEED / SET_FUNCTION / SET_STATE, no track packets)
 *   90 BOOSTER_ON ch a b   -> 21 90; outputs a and b of channel ch (FF: every channel) go on (1) or off (0)
 *   91 BOOSTER_STATUS FF 1 -> 21 91 01, channel 1 with its two outputs as BOOSTER_ON left them
 *                             (both on at first): one booster
 *   91 BOOSTER_STATUS FF 2 -> 21 91 02, then id, 0, 0 for each rail-speed sensor (2 and 3)
 *   92 BOOSTER_DIAGNOSTICS -> 21 92 00 (no records)
 *   others (9A SET_WATCHDOG, CE INIT_PROTOCOLS, C1 SET_SPEED, ...) -> 21 and the opcode
 * measure(sensor, mmPerS), or a line "sensor mm/s" on standard input, sends the event
 * 9D EVENT_RAILSPEED: sensor, type 1 (a speed), the model speed in mm/s (2 bytes, high first),
 * timeout 0, update 1 (the reading is complete), 0, 0.
 * Answers and events go to the sender of the last datagram. Every packet received is kept for tests.
 *   java standin.ucon.UconManager [-port 11082]
 */
package standin.ucon;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class UconManager implements Closeable {

    private final DatagramSocket socket;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile SocketAddress client;
    /** The two outputs of the one booster channel (1 on, 0 off). */
    private volatile int output1 = 1;
    private volatile int output2 = 1;

    public UconManager(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "uCon manager stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        UconManager manager = new UconManager(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 11082);
        System.out.println("uCon manager stand-in listening");
        StandardInput.read(n -> manager.measure(n[0], n[1]));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The packets received so far (opcode and data). */
    public List<byte[]> received() {
        return received;
    }

    /** Reports a complete reading of a rail-speed sensor: the model speed in mm/s. */
    public void measure(int sensor, int mmPerS) throws IOException {
        send(0x9d, sensor, 1, mmPerS >> 8, mmPerS & 0xff, 0, 1, 0, 0);
    }

    private synchronized void send(int... packet) throws IOException {
        SocketAddress to = client;
        if (to == null) return;
        byte[] b = new byte[packet.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) packet[i];
        socket.send(new DatagramPacket(b, b.length, to));
    }

    private void answer(byte[] packet) throws IOException {
        int op = packet[0] & 0xff;
        switch (op) {
            case 0x0f: send(0x21, 0x0f, 3, 4, 0, 0); break;
            case 0x90:
                if (packet.length > 3 && (packet[1] == 1 || packet[1] == -1)) {
                    output1 = packet[2];
                    output2 = packet[3];
                }
                send(0x21, op);
                break;
            case 0x91:
                if (packet.length > 2 && packet[2] == 1) send(0x21, op, 1, 1, output1, output2);
                else if (packet.length > 2 && packet[2] == 2) send(0x21, op, 2, 2, 0, 0, 3, 0, 0);
                else send(0x21, op, 0);
                break;
            case 0x92: send(0x21, op, 0); break;
            default: send(0x21, op); break;
        }
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                socket.receive(p);
                if (p.getLength() == 0) continue;
                client = p.getSocketAddress();
                byte[] packet = Arrays.copyOf(p.getData(), p.getLength());
                received.add(packet);
                answer(packet);
            } catch (IOException e) {
                // socket closed
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
