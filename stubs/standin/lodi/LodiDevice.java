/*
 * Stand-in LoDi device (LoDi-Rektor, Shift-Commander, S88-Commander: the LODI_RE, LODI_SC and
 * LODI_S88 types, UDP), written from the drivers' message code (app.control.accessory.Message,
 * ProtocolSession, LodiDevice). No hardware stands behind it. A message is kind (20 request,
 * 21 ack, 22 event), opcode, id, data; each datagram holds one message.
 * - every request is kept (received()) and answered with an ack of the same opcode and id: INFO
 *   (0F) with the device type and version 2.7.0, other opcodes with what answer(...) set, else
 *   as below from the state earlier requests and setContact set, else one status byte 00 (OK);
 * - SPEED_VEHICLE (C1) protocol, address (2 bytes), direction, step: kept; with protocol and
 *   address only: answered with them and the direction and step kept (0 at first);
 * - FUNCTION_VEHICLE (C2) protocol, address, group, value (DCC: 129 F0 in bit 4 and F1-F4,
 *   130 F5-F8, 131 F9-F12, 132.. eight functions each, below 128 the function itself on or off):
 *   kept; with group 223 (read): protocol, address, 4, then F0-F4 (F0 in bit 4), F5-F12, F13-F20,
 *   F21-F28;
 * - LISTEN (01) 1/0 switches feedback events on or off; GET_FEEDBACKS (30): the count of modules,
 *   then module, high and low byte of its 16 inputs (input 1 in bit 0), as setContact left them;
 *   setContact (or a line "module input 0|1" on standard input) sends the change as a feedback
 *   event (31: count 1, module, input, value) while on;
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
import standin.StandardInput;

public final class LodiDevice implements Closeable {

    private final DatagramSocket socket;

    private final int type;

    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final Map<Integer, int[]> answers = new ConcurrentHashMap<>();

    private volatile SocketAddress driver;

    private int eventId;

    private volatile boolean listening;
    /** Per loco (protocol, address low, high): direction and step; its functions (bit n = Fn). */
    private final Map<Integer, int[]> speeds = new ConcurrentHashMap<>();
    private final Map<Integer, Long> functions = new ConcurrentHashMap<>();
    /** Per feedback module: its 16 inputs (input 1 in bit 0). */
    private final Map<Integer, Integer> inputs = new java.util.TreeMap<>();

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
        LodiDevice device = new LodiDevice(port, type);
        StandardInput.read(n -> device.setContact(n[0], n[1], n[2] != 0));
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
                int[] data = opcode == 0x0F ? new int[] {type, 2, 7, 0}
                        : answers.containsKey(opcode) ? answers.get(opcode) : answer(opcode, message);
                send(0x21, opcode, message[2] & 0xFF, data);
            }
        } catch (IOException e) {
            // socket closed
        }
    }

    /** The ack data of a request, from the state earlier requests set. */
    private synchronized int[] answer(int opcode, byte[] m) {
        int[] d = new int[m.length - 3];
        for (int i = 0; i < d.length; i++) {
            d[i] = m[3 + i] & 0xFF;
        }
        int loco = d.length >= 3 ? d[0] << 16 | d[1] | d[2] << 8 : 0;
        if (opcode == 0x01 && d.length > 0) {
            listening = d[0] != 0;
        } else if (opcode == 0x30) {
            int[] data = new int[1 + 3 * inputs.size()];
            int pos = 0;
            data[pos++] = inputs.size();
            for (Map.Entry<Integer, Integer> e : inputs.entrySet()) {
                data[pos++] = e.getKey();
                data[pos++] = e.getValue() >> 8;
                data[pos++] = e.getValue() & 0xFF;
            }
            return data;
        } else if (opcode == 0xC1 && d.length == 5) {
            speeds.put(loco, new int[] {d[3], d[4]});
        } else if (opcode == 0xC1 && d.length == 3) {
            int[] speed = speeds.getOrDefault(loco, new int[2]);
            return new int[] {d[0], d[1], d[2], speed[0], speed[1]};
        } else if (opcode == 0xC2 && d.length == 4 && d[3] == 223) {
            long f = functions.getOrDefault(loco, 0L);
            return new int[] {d[0], d[1], d[2], 4, (int) (f >> 1 & 15 | (f & 1) << 4), (int) (f >> 5 & 255),
                (int) (f >> 13 & 255), (int) (f >> 21 & 255)};
        } else if (opcode == 0xC2 && d.length == 5) {
            int group = d[3];
            // the group's first function and its bits, F0 to F4 as the station has them (F0 in bit 4)
            int first = group < 128 ? group : group == 129 ? 0 : group == 130 ? 5 : group == 131 ? 9 : 13 + 8 * (group - 132);
            int count = group < 128 ? 1 : group == 129 ? 5 : group < 132 ? 4 : 8;
            long bits = group == 129 ? (d[4] & 15) << 1 | d[4] >> 4 & 1 : d[4] & ((1 << count) - 1);
            long mask = ((1L << count) - 1) << first;
            functions.merge(loco, bits << first, (old, now) -> old & ~mask | now);
        }
        return new int[] {0};
    }

    /** Input 1-16 of feedback module {@code module} goes on or off; a feedback event tells the driver while it listens. */
    public void setContact(int module, int input, boolean on) throws IOException {
        synchronized (this) {
            int bit = 1 << (input - 1);
            inputs.merge(module, on ? bit : 0, (old, now) -> on ? old | bit : old & ~bit);
        }
        if (listening) {
            event(0x31, 1, module, input - 1, on ? 1 : 0);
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
