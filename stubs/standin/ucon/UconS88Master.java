/*
 * Stand-in S88 feedback master of the uCon family (UCON_S88, UDP, port 11082 by default) for the
 * driver in app.cache2 (S88Connection over UconChannel). Written from the driver's own message
 * code (Packet, Opcode, BaseUconConnection, S88Connection): a datagram holds one packet, the opcode
 * byte and its data. A request is answered with ACK (21), the request's opcode and the data:
 *   0F INFO              -> 21 0F, device type 6, version 2.1.0
 *   32 GET_CONFIG_MASTER -> 21 32, modules on bus I, II, III (2, 0, 0)
 *   30 GET_FEEDBACKS     -> 21 30, count, then module, state high, state low for each module
 *   others (00 LISTEN, 34 SET_CONFIG_MASTER) -> 21 and the opcode
 * setInput(module, port, on), or a line "module port 0|1" on standard input, sends the event
 * 31 EVENT_FEEDBACKS: count 1, module, port, state,
 * and the event counter (loseEvent() skips one counter value, as an event lost on the way would).
 * Answers and events go to the sender of the last datagram.
 * Every packet received is kept for tests.
 *   java standin.ucon.UconS88Master [-port 11082]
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

public final class UconS88Master implements Closeable {

    private static final int MODULES = 2;

    private final DatagramSocket socket;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private final int[] inputs = new int[MODULES + 1];
    private volatile SocketAddress client;
    private int counter;

    public UconS88Master(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "uCon S88 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        UconS88Master master = new UconS88Master(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 11082);
        System.out.println("uCon S88 stand-in listening");
        StandardInput.read(n -> master.setInput(n[0], n[1], n[2] != 0));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The packets received so far (opcode and data). */
    public List<byte[]> received() {
        return received;
    }

    /** Changes one input (port 1..16 of module 1..2) and reports it. */
    public synchronized void setInput(int module, int port, boolean on) throws IOException {
        int bit = 1 << (port - 1);
        inputs[module] = on ? inputs[module] | bit : inputs[module] & ~bit;
        send(0x31, 1, module, port, on ? 1 : 0, counter++ & 0xff);
    }

    /** An event is lost: the next event's counter skips one value. */
    public synchronized void loseEvent() {
        counter++;
    }

    private synchronized void send(int... packet) throws IOException {
        SocketAddress to = client;
        if (to == null) return;
        byte[] b = new byte[packet.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) packet[i];
        socket.send(new DatagramPacket(b, b.length, to));
    }

    private synchronized void answer(int op) throws IOException {
        switch (op) {
            case 0x0f: send(0x21, 0x0f, 6, 2, 1, 0); break;
            case 0x32: send(0x21, 0x32, MODULES, 0, 0); break;
            case 0x30: {
                int[] p = new int[3 + 3 * MODULES];
                p[0] = 0x21;
                p[1] = 0x30;
                p[2] = MODULES;
                for (int m = 1; m <= MODULES; m++) {
                    p[3 * m] = m;
                    p[3 * m + 1] = inputs[m] >> 8;
                    p[3 * m + 2] = inputs[m] & 0xff;
                }
                send(p);
                break;
            }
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
                received.add(Arrays.copyOf(p.getData(), p.getLength()));
                answer(buffer[0] & 0xff);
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
