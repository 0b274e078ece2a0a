/*
 * Stand-in MX1 command station (serial binary protocol): a small TCP program that answers what
 * app.protocol.s5.MxConnection sends, written from that driver's message code (Mx1Writer,
 * Mx1Reader, Mx1Message, Mx1Command). No track stands behind it: the answers come from the state
 * earlier commands set, and a caller (a test) sets feedback inputs or reports track stop or go.
 * Serial interface types reach it through the stand-in serial server, e.g.
 *   java standin.mx1.Mx1Station -port 9401
 *   java standin.serial.SerialServer MX1=localhost:9401
 * Frames: SOH SOH, bytes (DLE before SOH, EOT or DLE), EOT. A message is sequence, header,
 * command, data, CRC-8 (0x31 reflected, seed 0xFF). Every request (reply bits 0x40 clear in the
 * header) gets a reply: sequence, 0x50 and the request's device bits, command, the request's
 * sequence, then (padded with zeros to 21 bytes):
 *   TRACK 1/2/3 (stop, go, ask)   -> the track bits (0x02 = stopped)
 *   LOC addr speed control f f     -> status 0, kept; FUNCTIONS addr class change -> 0, toggles them
 *   LOC_QUERY addr                 -> 0, addr, speed, control, functions (2 bytes), as last set
 *   ACCESSORY module bits          -> 0, kept: output (bits 1-2) red or green (bit 0)
 *   ACCESORY_QUERY module          -> 0, module, 0, the outputs' bits (01 red, 10 green per output)
 *   READ_COMMAND_STATION           -> 0, current (0.10 A per loco whose speed is above 0), volts*10
 *                                     (16.0 V while the track runs, 0 while stopped)
 *   EQUIPMENT_QUERY                -> 0, the stand-in's identity (MX1 HS, software 1.2)
 *   DECODER_CV addr cv [value]     -> addr, cv, the value written (0 if never written)
 *   MX9 module 3 (feedback query)  -> 0, module, its 8 inputs (0x80 | state << 3, state 1 = occupied)
 *   others (RESET, SERIAL_INFO, DISPLAY, ADDRESS_CONTROL, MX9 view on/off) -> status 0.
 * setContact(module, input, on), or a line "module input 0|1" on standard input, sets an input of
 * an MX9 module and sends its MX9 event once the driver switched the module's view on. Messages with bit 0x40 (the driver's acknowledgements of
 * events) are only recorded.
 */
package standin.mx1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import standin.StandardInput;

public final class Mx1Station {

    private static final Logger LOG = Logger.getLogger(Mx1Station.class.getName());

    private static final int SOH = 0x01, EOT = 0x17, DLE = 0x10, TRACK = 0x02;

    /** Every message received (without framing), for tests. */
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();

    private OutputStream client;
    private int sequence;
    private int trackBits;
    /** Per loco (encoded address): speed, control, functions low, high; per accessory module: outputs. */
    private final Map<Integer, int[]> locos = new HashMap<Integer, int[]>();
    private final Map<Integer, Integer> accessories = new HashMap<Integer, Integer>();
    /** Per MX9 module: 8 inputs (bit i = input i+1 occupied); the modules whose view is on; CVs. */
    private final Map<Integer, Integer> inputs = new HashMap<Integer, Integer>();
    private final Set<Integer> viewed = new HashSet<Integer>();
    private final Map<Long, Integer> cvs = new HashMap<Long, Integer>();

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length == 2 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9401;
        Mx1Station station = new Mx1Station();
        ServerSocket server = new ServerSocket(port);
        StandardInput.serve(() -> station.serve(server));
        StandardInput.read(n -> station.setContact(n[0], n[1], n[2] != 0));
    }

    /** Serves one driver after the other until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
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

    public List<byte[]> received() {
        return received;
    }

    private void run(InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int previous = -1;
        boolean started = false;
        int b;
        while ((b = in.read()) >= 0) {
            if (!started || b == SOH) {
                started = previous == SOH && b == SOH;
                previous = b;
                message.reset();
            } else if (b == EOT) {
                handle(message.toByteArray());
                started = false;
                previous = -1;
            } else {
                message.write(b == DLE ? in.read() : b);
            }
        }
    }

    private synchronized void handle(byte[] m) throws IOException {
        if (m.length < 3) {
            return;
        }
        received.add(m);
        if ((m[1] & 0x40) != 0) {
            return;
        }
        int command = m[2] & 0xFF;
        int[] d = new int[m.length - 4]; // the request's data (without the CRC)
        for (int i = 0; i < d.length; i++) {
            d[i] = m[3 + i] & 0xFF;
        }
        int key = d.length > 1 ? d[0] << 8 | d[1] : 0;
        int[] reply = {0};
        if ((m[1] & 0x0F) == 2) { // MX9 feedback module: command byte 1 view on, 2 off, 3 query
            if (command == 1 || command == 2) {
                if (command == 1) viewed.add(d[0]); else viewed.remove(d[0]);
            } else if (command == 3) {
                reply = new int[10];
                reply[1] = d[0];
                for (int i = 0; i < 8; i++) {
                    reply[2 + i] = 0x80 | (inputs.getOrDefault(d[0], 0) >> i & 1) << 3;
                }
            }
        } else if (command == TRACK && d.length > 0) {
            // 1 stops, 2 goes, 3 only asks
            trackBits = d[0] == 1 ? 0x02 : d[0] == 2 ? 0 : trackBits;
            reply = new int[] {trackBits};
        } else if (command == 0x03 && d.length >= 6) {
            locos.put(key, new int[] {d[2], d[3], d[4], d[5]});
        } else if (command == 0x04 && d.length >= 5) {
            int[] l = locos.computeIfAbsent(key, a -> new int[4]);
            l[1] ^= d[2] & 0x10;
            l[2] ^= d[3];
            l[3] ^= d[4];
        } else if (command == 0x08) {
            int[] l = locos.getOrDefault(key, new int[4]);
            reply = new int[] {0, d[0], d[1], l[0], l[1], l[2], l[3]};
        } else if (command == 0x07 && d.length >= 3) {
            int shift = d[2] & 6; // output (bits 1-2) takes bits 2*output and the next
            accessories.merge(key, ((d[2] & 1) + 1) << shift, (old, now) -> old & ~(3 << shift) | now);
        } else if (command == 0x09) {
            reply = new int[] {0, d[0], d[1], 0, accessories.getOrDefault(key, 0)};
        } else if (command == 0x0b) {
            int amps = 10 * (int) locos.values().stream().filter(l -> (l[0] & 0x7F) > 0).count();
            reply = new int[] {0, amps >> 8, amps & 0xFF, trackBits == 0 ? 160 : 0};
        } else if (command == 0x0d) {
            reply = new int[] {0, 0, 0, 1, 4, 2, 1, 0, 1, 2, 15, 6, 20, 24, 0, 0, 1, 0};
        } else if (command == 0x13 && d.length >= 4) {
            long cv = (long) key << 16 | d[2] << 8 | d[3];
            if (d.length > 4) {
                cvs.put(cv, d[4]);
            }
            reply = new int[] {d[0], d[1], d[2], d[3], cvs.getOrDefault(cv, 0)};
        }
        int[] data = java.util.Arrays.copyOf(reply, Math.max(21, reply.length));
        send(0x50 | (m[1] & 0x0F), command, m[0] & 0xFF, data);
    }

    /** Input 1-8 of MX9 module {@code module} goes on (occupied) or off; an MX9 event tells the driver. */
    public synchronized void setContact(int module, int input, boolean on) throws IOException {
        int bit = 1 << (input - 1);
        int bits = inputs.merge(module, on ? bit : 0, (old, now) -> on ? old | bit : old & ~bit);
        if (viewed.contains(module)) {
            // MX9 event: class 3, module, detector, 0x80 | 0x40 | state << 3
            send(0x12, 3, 0, new int[] {module, input - 1, 0xC0 | (bits >> (input - 1) & 1) << 3});
        }
    }

    /** Reports the track stopped (true) or running as a TRACK event. */
    public synchronized void reportStop(boolean stop) throws IOException {
        trackBits = stop ? 0x02 : 0;
        send(0x10, TRACK, trackBits, new int[0]);
    }

    private void send(int header, int command, int first, int[] data) throws IOException {
        if (client == null) {
            return;
        }
        byte[] m = new byte[data.length + 5];
        m[0] = (byte) sequence++;
        m[1] = (byte) header;
        m[2] = (byte) command;
        m[3] = (byte) first;
        for (int i = 0; i < data.length; i++) {
            m[4 + i] = (byte) data[i];
        }
        m[m.length - 1] = (byte) crc(m, m.length - 1);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(SOH);
        frame.write(SOH);
        for (byte x : m) {
            int v = x & 0xFF;
            if (v == SOH || v == EOT || v == DLE) {
                frame.write(DLE);
            }
            frame.write(v);
        }
        frame.write(EOT);
        client.write(frame.toByteArray());
        client.flush();
    }

    private static int crc(byte[] bytes, int length) {
        int crc = 0xFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
