/*
 * Stand-in command station for the MASSOTH type (c.a.n.d.station.CommandStationDriver; serial, so
 * reached through standin.serial.SerialServer NAME=host:port), written from that driver's message
 * format (MassothMessage, MassothReader). No track stands behind it. A message is either short
 * (count << 5 | code, xor, data) or, for codes with zero low five bits, long (code, xor, count,
 * data); the xor of all bytes is 0.
 * - vehicle config (0x05: address high, low, config, function bits) makes the vehicle known; drive
 *   (0x01: address, speed byte) and function (0x02: address, number in the low five bits, on in
 *   bit 7 for F0, bit 5 for the others) are kept for it;
 * - vehicle announce (0x04) is answered, for a known vehicle, with its report (0x40: address,
 *   config with F0 in bit 7, function bits, speed byte, F1-F16 word, 0), else "unknown vehicle"
 *   (0x40, result 1), and for an address set with setInUse, "in use" (0x40, result 2);
 * - CV read (0x16: CV - 1 high, low) is answered 0x80: result 4 with the CV's high bits, low byte,
 *   value, 0; CV write on the programming track (0x15: CV - 1 high, low, value) keeps the value and
 *   is answered 0x80: result 4 with the CV's high bits, low byte (a CV never written reads 0);
 * - emergency stop set / reset (0x11 / 0x10) is echoed as the station's event;
 * - every message is kept for the caller (received()); status(flags) sends a system status event;
 *   setContact, or a line "feedback 0|1" on standard input, a feedback event (0x0B).
 * Usage: java standin.massoth.MassothStation [-port 9098]
 */
package standin.massoth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import standin.StandardInput;

public final class MassothStation {

    private static final Logger LOG = Logger.getLogger(MassothStation.class.getName());

    private final List<int[]> received = new ArrayList<>();

    private OutputStream client;

    /** Per known vehicle address: config, function bits, speed byte, functions (bit n = Fn). */
    private final Map<Integer, int[]> vehicles = new HashMap<>();

    /** The programming track's CV values, by CV - 1. */
    private final Map<Integer, Integer> cvs = new HashMap<>();

    /** Vehicle addresses held by another throttle: their announce is answered "in use". */
    private final Set<Integer> inUse = new HashSet<>();

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9098;
        MassothStation station = new MassothStation();
        ServerSocket server = new ServerSocket(port);
        StandardInput.serve(() -> station.serve(server));
        StandardInput.read(n -> station.setContact(n[0], n[1] != 0));
    }

    /** Serves one driver after the other until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("Massoth stand-in on port " + server.getLocalPort());
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                synchronized (this) {
                    client = socket.getOutputStream();
                }
                run(socket.getInputStream());
            } catch (IOException e) {
                LOG.info("Driver gone: " + e.getMessage());
            } finally {
                synchronized (this) {
                    client = null;
                }
            }
        }
    }

    private void run(InputStream in) throws IOException {
        int c0;
        while ((c0 = in.read()) >= 0) {
            next(in);
            boolean longForm = (c0 & 0x1f) == 0;
            int[] message = new int[(longForm ? next(in) : c0 >>> 5) + 1];
            message[0] = longForm ? c0 : c0 & 0x1f;
            for (int i = 1; i < message.length; i++) {
                message[i] = next(in);
            }
            synchronized (this) {
                received.add(message);
                int address = message.length > 2 ? (message[1] & 63) << 8 | message[2] : 0;
                int[] vehicle = vehicles.get(address);
                if (message[0] == 0x05 && message.length == 5) {
                    vehicles.put(address, new int[] {message[3], message[4], 0, 0});
                } else if (message[0] == 0x01 && message.length == 4 && vehicle != null) {
                    vehicle[2] = message[3];
                } else if (message[0] == 0x02 && message.length == 4 && vehicle != null) {
                    int bit = 1 << (message[3] & 31);
                    boolean on = (message[3] & (bit == 1 ? 0x80 : 0x20)) != 0;
                    vehicle[3] = on ? vehicle[3] | bit : vehicle[3] & ~bit;
                } else if (message[0] == 0x04 && inUse.contains(address)) {
                    send(0x40, 2);
                } else if (message[0] == 0x04 && vehicle != null) {
                    send(0x40, message[1], message[2], vehicle[0] & 0x7f | (vehicle[3] & 1) << 7, vehicle[1],
                        vehicle[2], vehicle[3] >> 9 & 0xff, vehicle[3] >> 1 & 0xff, 0);
                } else if (message[0] == 0x04) {
                    send(0x40, 1);
                } else if (message[0] == 0x16 && message.length == 3) {
                    send(0x80, 0x10 | message[1] & 3, message[2], cvs.getOrDefault(message[1] << 8 | message[2], 0), 0);
                } else if (message[0] == 0x15 && message.length == 4) {
                    cvs.put(message[1] << 8 | message[2], message[3]);
                    send(0x80, 0x10 | message[1] & 3, message[2]);
                } else if (message[0] == 0x10 || message[0] == 0x11) {
                    send(message[0]);
                }
            }
        }
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Stream ended inside a message");
        }
        return b;
    }

    /** The messages received so far: code, then the data bytes. */
    public synchronized List<int[]> received() {
        return new ArrayList<>(received);
    }

    /** From now on, announces of the vehicle address are answered "in use" (held by another throttle). */
    public synchronized void setInUse(int address) {
        inUse.add(address);
    }

    /** Sends a system status event with the given flags (low two bits: 0 go, 1 stop). */
    public synchronized void status(int flags) throws IOException {
        send(0x00, 0x80 | flags & 0x1f);
    }

    /** Feedback address (0-4095) becomes occupied or free: a feedback event (0x0B: address << 2, bit 0 set when free). */
    public synchronized void setContact(int address, boolean on) throws IOException {
        int word = address << 2 | (on ? 0 : 1);
        send(0x0B, word >> 8, word & 0xff);
    }

    /** Sends a message of the given code and data, short or long form as the code asks. */
    private void send(int code, int... data) throws IOException {
        if (client == null) {
            return;
        }
        boolean longForm = (code & 0x1f) == 0;
        byte[] bytes = new byte[data.length + (longForm ? 3 : 2)];
        int offset = longForm ? 3 : 2;
        bytes[0] = (byte) (longForm ? code : data.length << 5 | code);
        if (longForm) {
            bytes[2] = (byte) data.length;
        }
        for (int i = 0; i < data.length; i++) {
            bytes[offset + i] = (byte) data[i];
        }
        int xor = 0;
        for (byte b : bytes) {
            xor ^= b;
        }
        bytes[1] = (byte) xor;
        client.write(bytes);
        client.flush();
    }
}
