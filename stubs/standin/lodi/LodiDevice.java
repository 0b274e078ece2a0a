/*
 * Stand-in LoDi device (LoDi-Rektor, Shift-Commander, S88-Commander: the LODI_RE, LODI_SC and
 * LODI_S88 types, UDP), written from the drivers' message code (app.control.accessory.Message,
 * ProtocolSession, LodiDevice). No hardware stands behind it. A message is kind (20 request,
 * 21 ack, 22 event), opcode, id, data; each datagram holds one message.
 * - every request is kept (received()) and answered with an ack of the same opcode and id: INFO
 *   (0F) with the device type and version 1.0.0, other opcodes with what answer(...) set, else
 *   one status byte 00;
 * - event(opcode, data...) sends an event, its id counting up from 0.
 * Usage: java standin.lodi.LodiDevice [-port 11092] [-type 3|9|10]
 */
package standin.lodi;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LodiDevice implements Closeable {

    private final DatagramSocket socket;

    private final int type;

    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final Map<Integer, int[]> answers = new ConcurrentHashMap<>();

    private volatile SocketAddress driver;

    private int eventId;

    /** Opens the device on the loopback port (0: any free port) for the given device type. */
    public LodiDevice(int port, int type) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.type = type;
        Thread t = new Thread(this::run, "LoDi stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 11092;
        int type = 3;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("-type".equals(args[i])) {
                type = Integer.parseInt(args[++i]);
            }
        }
        new LodiDevice(port, type);
        Thread.currentThread().join(); // serves on its own thread until killed
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void run() {
        byte[] buffer = new byte[1500];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] message = java.util.Arrays.copyOf(buffer, packet.getLength());
                if (message.length < 3 || message[0] != 0x20) {
                    continue;
                }
                driver = packet.getSocketAddress();
                received.add(message);
                int opcode = message[1] & 0xFF;
                int[] data = opcode == 0x0F ? new int[] {type, 1, 0, 0}
                        : answers.getOrDefault(opcode, new int[] {0});
                send(0x21, opcode, message[2] & 0xFF, data);
            }
        } catch (IOException e) {
            // socket closed
        }
    }

    private void send(int kind, int opcode, int id, int... data) throws IOException {
        SocketAddress to = driver;
        if (to == null) {
            return;
        }
        byte[] bytes = new byte[3 + data.length];
        bytes[0] = (byte) kind;
        bytes[1] = (byte) opcode;
        bytes[2] = (byte) id;
        for (int i = 0; i < data.length; i++) {
            bytes[3 + i] = (byte) data[i];
        }
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    /** The requests received so far (kind, opcode, id, data). */
    public List<byte[]> received() {
        return received;
    }

    /** Sets the data of the ack to the given opcode. */
    public void answer(int opcode, int... data) {
        answers.put(opcode, data);
    }

    /** Sends an event to the driver that last sent a request. */
    public synchronized void event(int opcode, int... data) throws IOException {
        send(0x22, opcode, eventId++ & 0xFF, data);
    }

    @Override
    public void close() {
        socket.close();
    }
}
