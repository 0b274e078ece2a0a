/*
 * Stand-in command station for app.protocol.s5.ProtocolChannel (the MX10N interface type, UDP,
 * default port 14520), written from that driver's frame format (Frame, SignalStyle): data length
 * (2 bytes, little-endian), group, command code << 2 | mode (0 request, 1 command, 2 event,
 * 3 acknowledgement), 16-bit address, data; multi-byte values little-endian. No track stands behind
 * it. What it does:
 * - the first datagram of a client is answered with a session event (group 0x0a, code 0) naming
 *   session address 0x8001, and the track state (system control event, group 0, code 0: track 1,
 *   command 1 GO / 4 STOP), before anything else;
 * - every request or command is acknowledged with its group and code, echoing its data, except
 *   these, answered from the state earlier commands set:
 *   system control (group 0, code 0: boosters, command) -> ack, then the new track state as an event;
 *   feedback reads (group 7, code 0: number) -> number, value as setFeedback left it (0 at first);
 *   network values (group 0x0a, code 10: option) -> option, 0, value as the driver last set it;
 *   vehicle functions (group 2, code 3, request) -> address, the 32 function bits of code-4 commands;
 *   CV read (group 9, code 8: address, CV) -> address of the request, address, CV, value as written
 *   with code 9 (0 if never written);
 *   power info (group 0x16, code 0: 22 bytes) -> track voltage 16 V while on, 0 while off, current
 *   100 mA per loco whose last speed command is not a stop;
 *   module info (group 8, code 8: 8 bytes of the stand-in's fixed dates) and vehicle address
 *   checks (group 2, code 16: address, status 0);
 * - a speed command (group 2, code 2) and an accessory command (group 1, code 4) are also reported
 *   back as events, as another controller's change would be, so they reach the model.
 * - event(...) sends a frame of the station's own (e.g. a track stop) to every client; every
 *   received frame is kept for tests.
 * serve(ServerSocket) takes the same frames over TCP, one byte stream per client: the USB link
 * (MX10S), reached through the stand-in serial server. main() serves both, UDP and TCP on the
 * same port number of the loopback address.
 * Usage: java standin.mx10.Mx10Station [-port 14520]
 */
package standin.mx10;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;
import standin.StandardInput;

public final class Mx10Station {

    private static final Logger LOG = Logger.getLogger(Mx10Station.class.getName());

    static final int REQ = 0, CMD = 1, EVT = 2, ACK = 3;
    static final int ACCESSORY = 0x01, VEHICLE = 0x02, DATA = 0x07, INFO = 0x08, TRACK_CONFIG = 0x09, NETWORK = 0x0a, LONG_INFO = 0x16;
    static final int SESSION = 0x8001;

    private final Set<SocketAddress> clients = new CopyOnWriteArraySet<SocketAddress>();

    /** Every frame received (length, group, code/mode, address, data), for tests. */
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();

    /** The byte streams of the USB-link clients. */
    private final Set<OutputStream> streams = new CopyOnWriteArraySet<OutputStream>();

    private volatile DatagramSocket socket;

    /** The track state: 1 GO, 4 STOP (system control command). */
    private volatile int track = 1;
    /** Per loco: the last speed word; its function bits; feedback values; network values; CVs. */
    private final Map<Integer, Integer> speeds = new ConcurrentHashMap<Integer, Integer>();
    private final Map<Integer, Integer> functions = new ConcurrentHashMap<Integer, Integer>();
    private final Map<Integer, Integer> feedbacks = new ConcurrentHashMap<Integer, Integer>();
    private final Map<Integer, Integer> options = new ConcurrentHashMap<Integer, Integer>();
    private final Map<Long, Integer> cvs = new ConcurrentHashMap<Long, Integer>();

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 14520;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            }
        }
        Mx10Station station = new Mx10Station();
        DatagramSocket udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        ServerSocket tcp = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        StandardInput.serve(() -> station.serve(udp));
        StandardInput.serve(() -> station.serve(tcp));
        StandardInput.read(n -> station.setFeedback(n[0], n[1]));
    }

    /** Answers datagrams until the socket is closed; one datagram may hold several frames. */
    public void serve(DatagramSocket socket) throws IOException {
        LOG.info("MX10 stand-in on UDP port " + socket.getLocalPort());
        this.socket = socket;
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            socket.receive(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (clients.add(in.getSocketAddress())) {
                frame(out, NETWORK, 0, EVT, SESSION, new byte[] {0, 0, 0, 0, 0x00, 0x10, 1, 0});
                frame(out, 0, 0, EVT, 0, new byte[] {0, 0, 1, (byte) track});
            }
            int pos = 0;
            while (pos + 6 <= in.getLength()) {
                int length = (buffer[pos] & 0xFF) | (buffer[pos + 1] & 0xFF) << 8;
                if (pos + 6 + length > in.getLength()) {
                    break;
                }
                byte[] frame = new byte[6 + length];
                System.arraycopy(buffer, pos, frame, 0, frame.length);
                received.add(frame);
                synchronized (this) {
                    handle(out, buffer, pos, length);
                }
                pos += 6 + length;
            }
            byte[] reply = out.toByteArray();
            if (reply.length > 0) {
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            }
        }
    }

    /** Serves USB-link clients until the server socket is closed; each runs on its own thread. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("MX10 stand-in on TCP port " + server.getLocalPort());
        while (!server.isClosed()) {
            Socket client = server.accept();
            Thread t = new Thread(() -> run(client), "MX10 stand-in client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void run(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream o = s.getOutputStream();
            boolean first = true;
            try {
                while (true) {
                    byte[] frame = new byte[6];
                    in.readFully(frame);
                    int length = (frame[0] & 0xFF) | (frame[1] & 0xFF) << 8;
                    byte[] whole = new byte[6 + length];
                    System.arraycopy(frame, 0, whole, 0, 6);
                    in.readFully(whole, 6, length);
                    received.add(whole);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (first) {
                        frame(out, NETWORK, 0, EVT, SESSION, new byte[] {0, 0, 0, 0, 0x00, 0x10, 1, 0});
                        frame(out, 0, 0, EVT, 0, new byte[] {0, 0, 1, (byte) track});
                        streams.add(o);
                        first = false;
                    }
                    synchronized (this) {
                        handle(out, whole, 0, length);
                        o.write(out.toByteArray());
                        o.flush();
                    }
                }
            } finally {
                streams.remove(o);
            }
        } catch (IOException e) {
            LOG.info("Client gone: " + e.getMessage());
        }
    }

    /** The value the station reports for a feedback number (group 7 read; a line "number value" on standard input). */
    public void setFeedback(int number, int value) {
        feedbacks.put(number, value);
    }

    /** The frames received so far. */
    public List<byte[]> received() {
        return received;
    }

    /** Sends one event frame to every client, as the station does on a change of its own. */
    public synchronized void event(int group, int code, int address, byte... data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame(out, group, code, EVT, address, data);
        byte[] bytes = out.toByteArray();
        for (SocketAddress client : clients) {
            socket.send(new DatagramPacket(bytes, bytes.length, client));
        }
        for (OutputStream o : streams) {
            o.write(bytes);
            o.flush();
        }
    }

    private void handle(ByteArrayOutputStream out, byte[] b, int pos, int length) {
        int group = b[pos + 2] & 0xFF;
        int code = (b[pos + 3] & 0xFF) >> 2;
        int mode = b[pos + 3] & 3;
        int address = (b[pos + 4] & 0xFF) | (b[pos + 5] & 0xFF) << 8;
        byte[] data = new byte[length];
        System.arraycopy(b, pos + 6, data, 0, length);
        if (mode != REQ && mode != CMD) {
            return;
        }
        byte[] reply = data;
        if (group == DATA && code == 0 && length >= 2) {
            int value = feedbacks.getOrDefault(getShort(data, 0), 0);
            reply = new byte[] {data[0], data[1], (byte) value, (byte) (value >> 8)};
        } else if (group == NETWORK && code == 10 && length >= 2) {
            if (mode == CMD && length >= 6) {
                options.put(getShort(data, 0), getShort(data, 2) | getShort(data, 4) << 16);
            } else {
                int value = options.getOrDefault(getShort(data, 0), 0);
                reply = new byte[] {data[0], data[1], 0, 0, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
            }
        } else if (group == 0 && code == 0 && mode == CMD && length >= 2) {
            track = data[1] & 0xFF;
        } else if (group == VEHICLE && code == 2 && mode == CMD && length >= 2) {
            speeds.put(address, getShort(data, 0));
        } else if (group == VEHICLE && code == 4 && length >= 4) {
            int bit = 1 << getShort(data, 0);
            functions.merge(address, getShort(data, 2) != 0 ? bit : 0, (old, now) -> now != 0 ? old | bit : old & ~bit);
        } else if (group == VEHICLE && code == 3 && mode == REQ) {
            int f = functions.getOrDefault(address, 0);
            reply = new byte[] {(byte) address, (byte) (address >> 8), (byte) f, (byte) (f >> 8), (byte) (f >> 16), (byte) (f >> 24)};
        } else if (group == TRACK_CONFIG && code == 9 && length >= 8) {
            cvs.put((long) getShort(data, 0) << 32 | getShort(data, 2) | (long) getShort(data, 4) << 16, getShort(data, 6));
        } else if (group == TRACK_CONFIG && code == 8 && length >= 6) {
            int value = cvs.getOrDefault((long) getShort(data, 0) << 32 | getShort(data, 2) | (long) getShort(data, 4) << 16, 0);
            reply = new byte[] {(byte) address, (byte) (address >> 8), data[0], data[1], data[2], data[3], data[4], data[5],
                (byte) value, (byte) (value >> 8)};
        } else if (group == INFO && code == 8 && length >= 2) {
            // Module info of the asked type (1 hardware, 2 software: year, month, day; 3 build
            // date: day, month, year; 4 build time: 0, sec, min, hour).
            int type = data[0] & 0xFF;
            reply = new byte[] {0, 0, data[0], data[1], 0, 0, 0, 0};
            if (type == 3) {
                reply[4] = 1;
                reply[5] = 6;
                putShort(reply, 6, 2024);
            } else if (type == 4) {
                reply[7] = 12;
            } else {
                putShort(reply, 4, 2024);
                reply[6] = (byte) type;
                reply[7] = 1;
            }
        } else if (group == VEHICLE && code == 16) {
            // Vehicle address check: the address and status 0 (unchanged).
            reply = new byte[] {(byte) address, (byte) (address >> 8), 0, 0};
        } else if (group == LONG_INFO && code == 0) {
            reply = new byte[22];
            int volt = track == 1 ? 16000 : 0;
            int amp = track == 1 ? 100 * (int) speeds.values().stream().filter(v -> (v & 0x8000) == 0 && (v & 0x3ff) > 0).count() : 0;
            putShort(reply, 4, volt);   // track 1: voltage mV, current mA
            putShort(reply, 6, amp);
            putShort(reply, 10, volt);  // track 2
            putShort(reply, 18, 16000); // supply
            putShort(reply, 20, 35);    // temperature
        }
        frame(out, group, code, ACK, address, reply);
        if (group == 0 && code == 0 && mode == CMD) {
            frame(out, 0, 0, EVT, 0, new byte[] {0, 0, 1, (byte) track});
        }
        if (group == VEHICLE && code == 2 && length >= 2) {
            // Loco address, then the speed and direction word as sent.
            frame(out, VEHICLE, 2, EVT, 0, new byte[] {(byte) address, (byte) (address >> 8), data[0], data[1], 0, 0});
        } else if (group == ACCESSORY && code == 4 && length >= 2) {
            // Address, port, value: the accessory as the driver reads it back.
            frame(out, ACCESSORY, 4, EVT, 0, new byte[] {(byte) address, (byte) (address >> 8), data[0], data[1]});
        }
    }

    private static int getShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    private static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    private static void frame(ByteArrayOutputStream out, int group, int code, int mode, int address, byte[] data) {
        out.write(data.length);
        out.write(data.length >> 8);
        out.write(group);
        out.write(code << 2 | mode);
        out.write(address);
        out.write(address >> 8);
        out.write(data, 0, data.length);
    }
}
