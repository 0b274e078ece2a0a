/*
 * Stand-in central station for the CAN-frame driver in app.central (type CS2, TCP port 15731; the
 * serial CAN-Schnitte type CDB_CC sends the same frames and reaches it through
 * standin.serial.SerialServer NAME=host:port).
 * Written from the driver's own message code (CanMessage, CanCommand, CanConnection,
 * CentralStation): each frame is 13 bytes, a 32-bit big-endian id (priority, command << 1 with
 * the response bit 0, 16-bit hash), a length byte and 8 data bytes. Answers:
 *   PING (0x18)      -> a ping response: UID 43 53 00 01, version 4.1, device type FF FF
 *   INIT (0x1B, the track processor's start) -> echoed, then the track state (a SYSTEM response
 *                       to every device: sub-command 1 go, 0 stop)
 *   SYSTEM uid 00/01 (stop, go) -> echoed; to uid 0 (all) or the station's own uid it sets the
 *                       track state (other SYSTEM frames, e.g. the loco protocol, leave it)
 *   LOC_SPEED/LOC_DIRECTION uid [value], LOC_FUNCTION uid f [value] (04, 05, 06): with the value
 *                       echoed and kept; without it answered with the value kept (0 at first)
 *   FEEDBACK_EVENT (0x11) id contact -> id, contact, old and new state, time 0 (as setContact left it);
 *                       setContact (or a line "contact 0|1" on standard input) also sends this
 *                       event when a contact changes
 *   CONFIG_REQUEST (0x20) "loks" -> echoed, then its locos (addLoco, or -loco on the command line)
 *                       as a CONFIG_STREAM (0x21) in the form CentralStation.decompressLocs reads:
 *                       a 7-byte header (byte count in data 0-3, CRC-16 of the zero-padded data
 *                       in data 4-5), then 8-byte frames of the data: the text's length (4 bytes)
 *                       and the deflated text (lokomotive records: name, uid, richtung from the
 *                       LOC_DIRECTION kept, funktionen nr/typ)
 *   every other command -> the same frame echoed with the response bit set (the station's acknowledge)
 * Every frame received is kept (13 bytes) for tests; send() pushes a frame to the driver.
 *   java standin.cs2.Cs2Station [-port 15731] [-loco UID,NAME[,TYP0,TYP1...]]...
 */
package standin.cs2;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;
import standin.StandardInput;

public final class Cs2Station implements Closeable {

    private static final int SYSTEM = 0x00, PING = 0x18, FEEDBACK = 0x11, INIT = 0x1b, CONFIG = 0x20;
    private static final int UID = 0x43530001; // its own uid, as the ping answers it

    private final ServerSocket server;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile OutputStream out;
    private volatile boolean go = true;
    /** Loco values by command and data before the value (uid, or uid and function); contacts (0/1). */
    private final Map<String, Integer> values = new ConcurrentHashMap<String, Integer>();
    private final Map<Integer, Integer> contacts = new ConcurrentHashMap<Integer, Integer>();
    /** The station's locos: uid to name and function types (by function number). */
    private final Map<Integer, String> locoNames = new LinkedHashMap<Integer, String>();
    private final Map<Integer, int[]> locoFunctions = new ConcurrentHashMap<Integer, int[]>();

    public Cs2Station(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "CS2 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Cs2Station station = new Cs2Station(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 15731);
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-loco".equals(args[i])) {
                String[] loco = args[++i].split(",");
                station.addLoco(Integer.decode(loco[0]), loco[1],
                        Arrays.stream(loco, 2, loco.length).mapToInt(Integer::parseInt).toArray());
            }
        }
        System.out.println("CS2 stand-in listening");
        StandardInput.read(n -> station.setContact(n[0], n[1] != 0));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The frames received so far (13 bytes each). */
    public List<byte[]> received() {
        return received;
    }

    /** Sends a response frame of the given command with the given data bytes. */
    public void send(int command, int... data) throws IOException {
        byte[] f = frame(command, data.length);
        for (int i = 0; i < data.length; i++) {
            f[5 + i] = (byte) data[i];
        }
        write(f);
    }

    private static byte[] frame(int command, int length) {
        return new byte[] {0, (byte) (command << 1 | 1), 0x47, 0x11, (byte) length, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /** Contact {@code contact} of the station's S88 bus goes on or off; the change is sent as an event. */
    public void setContact(int contact, boolean on) throws IOException {
        int old = contacts.getOrDefault(contact, 0);
        contacts.put(contact, on ? 1 : 0);
        if (out != null) {
            send(FEEDBACK, 0, 0, contact >> 8, contact & 0xff, old, on ? 1 : 0, 0, 0);
        }
    }

    /** Adds a loco to the station's list (uid as the driver addresses it, e.g. 0xc003 for DCC 3). */
    public synchronized void addLoco(int uid, String name, int... functionTypes) {
        locoNames.put(uid, name);
        locoFunctions.put(uid, functionTypes);
    }

    /** Sends the "loks" config stream of the station's locos. */
    private synchronized void sendLocos() throws IOException {
        StringBuilder text = new StringBuilder("[lokomotive]\n");
        for (Map.Entry<Integer, String> loco : locoNames.entrySet()) {
            byte[] f = new byte[13];
            f[1] = 0x05 << 1;
            ByteBuffer.wrap(f, 5, 4).putInt(loco.getKey());
            text.append("lokomotive\n .name=").append(loco.getValue())
                    .append("\n .uid=0x").append(Integer.toHexString(loco.getKey()))
                    .append("\n .richtung=").append(values.getOrDefault(key(f, 4), 1)).append('\n');
            int[] types = locoFunctions.get(loco.getKey());
            for (int nr = 0; nr < types.length; nr++) {
                text.append(" .funktionen\n ..nr=").append(nr).append("\n ..typ=").append(types[nr]).append('\n');
            }
        }
        byte[] plain = text.toString().getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] packed = new byte[plain.length + 64];
        int size = 4 + deflater.deflate(packed, 4, packed.length - 4);
        deflater.end();
        ByteBuffer.wrap(packed).putInt(plain.length);
        byte[] data = Arrays.copyOf(packed, (size + 7) / 8 * 8);
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        byte[] header = frame(CONFIG + 1, 7);
        header[7] = (byte) (size >> 8);
        header[8] = (byte) size;
        header[9] = (byte) (crc >> 8);
        header[10] = (byte) crc;
        write(header);
        for (int at = 0; at < data.length; at += 8) {
            byte[] f = frame(CONFIG + 1, 8);
            System.arraycopy(data, at, f, 5, 8);
            write(f);
        }
    }

    private static String key(byte[] f, int length) {
        return f[1] + ":" + java.util.Arrays.toString(java.util.Arrays.copyOfRange(f, 5, 5 + length));
    }

    private synchronized void write(byte[] f) throws IOException {
        OutputStream o = out;
        if (o == null) {
            throw new IOException("no client");
        }
        o.write(f);
        o.flush();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] f = new byte[13];
                    in.readFully(f);
                    received.add(f);
                    int command = ((f[0] & 0x01) << 7) | ((f[1] & 0xff) >>> 1);
                    if ((f[1] & 1) != 0) {
                        continue; // a response, not a request
                    }
                    int length = f[4];
                    int valueAt = command == 0x04 ? 4 : command == 0x05 ? 4 : command == 0x06 ? 5 : -1;
                    if (command == PING) {
                        send(PING, 0x43, 0x53, 0x00, 0x01, 0x04, 0x01, 0xff, 0xff);
                    } else if (valueAt > 0 && length == valueAt) {
                        int value = values.getOrDefault(key(f, length), 0);
                        int[] data = new int[length + (command == 0x04 ? 2 : 1)];
                        for (int i = 0; i < length; i++) {
                            data[i] = f[5 + i] & 0xff;
                        }
                        if (command == 0x04) {
                            data[length] = value >> 8;
                        }
                        data[data.length - 1] = value & 0xff;
                        send(command, data);
                    } else if (command == FEEDBACK && length == 4) {
                        int contact = (f[7] & 0xff) << 8 | f[8] & 0xff;
                        int state = contacts.getOrDefault(contact, 0);
                        send(FEEDBACK, f[5] & 0xff, f[6] & 0xff, f[7] & 0xff, f[8] & 0xff, state, state, 0, 0);
                    } else {
                        int uid = ByteBuffer.wrap(f, 5, 4).getInt();
                        if (command == SYSTEM && length == 5 && (f[9] == 0 || f[9] == 1) && (uid == 0 || uid == UID)) {
                            go = f[9] == 1;
                        } else if (valueAt > 0 && length > valueAt) {
                            values.put(key(f, valueAt), command == 0x04 ? (f[9] & 0xff) << 8 | f[10] & 0xff : f[5 + valueAt] & 0xff);
                        }
                        byte[] echo = f.clone();
                        echo[1] |= 1;
                        write(echo);
                        if (command == CONFIG && "loks".equals(new String(f, 5, 4, StandardCharsets.ISO_8859_1))) {
                            sendLocos();
                        }
                        if (command == INIT) {
                            send(SYSTEM, 0, 0, 0, 0, go ? 1 : 0); // the track processor's state
                        }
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
