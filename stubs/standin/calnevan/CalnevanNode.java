/*
 * Stand-in CalneVan interface node: a small TCP program that answers what calnevan.protocol's
 * controller and Node send, written from that driver's message code (MessageWriter,
 * CalnevanMessageReader, CalnevanMessage, MessageType, Node). It is one root node with the
 * command-station and occupancy class bits, 16 occupancy ports (feature BM_SIZE) and no sub-nodes;
 * no track stands behind it: the ports are contacts a caller (a test) sets with setContact, or
 * lines "port 0|1" (port 0-15) on standard input, each change sent as a BM_OCC or BM_FREE event.
 * It serves until killed.
 * Serial interface types reach it through the stand-in serial server, e.g.
 *   java standin.calnevan.CalnevanNode -port 9062
 *   java standin.serial.SerialServer CALNEVAN=localhost:9062
 * Frames: 0xFE, messages (length, node address up to a 0, sequence, type, data), CRC-8 (0x31
 * reflected, seed 0), 0xFE; 0xFE and 0xFD inside are sent as 0xFD, byte ^ 0x20.
 */
package standin.calnevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import standin.StandardInput;

public final class CalnevanNode {

    private static final Logger LOG = Logger.getLogger(CalnevanNode.class.getName());

    /** Unique id: class (DCC main 0x10, occupancy 0x40), extended class, vendor 13, product, serial. */
    private static final int[] UNIQUE_ID = {0x50, 0, 13, 0x78, 0, 0x12, 0x34};

    /** Every message received as {type, data...}, for tests. */
    private final List<int[]> received = new CopyOnWriteArrayList<int[]>();

    /** The occupancy ports 0 to 15, bit n for port n. */
    private int contacts;

    private OutputStream client;
    private int seq;
    private int state = 1;
    private int booster = 0x80;
    private boolean featureSent;

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length == 2 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9062;
        CalnevanNode node = new CalnevanNode();
        ServerSocket server = new ServerSocket(port);
        StandardInput.serve(() -> node.serve(server));
        StandardInput.read(n -> node.setContact(n[0], n[1] != 0));
    }

    /** Serves one driver connection after the other until the server socket is closed. */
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

    public List<int[]> received() {
        return received;
    }

    private void run(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 0xFE) {
                byte[] bytes = frame.toByteArray();
                frame.reset();
                if (bytes.length > 1 && crc(bytes, bytes.length) == 0) {
                    for (int i = 0; i < bytes.length - 1; ) {
                        int size = bytes[i++] & 0xFF;
                        if ((size & 0x80) != 0) {
                            size = (size & 0x7F) << 7 | bytes[i++] & 0x7F;
                        }
                        handle(bytes, i, size);
                        i += size;
                    }
                }
            } else {
                frame.write(b == 0xFD ? in.read() ^ 0x20 : b);
            }
        }
    }

    /** Answers one message addressed to the root node; messages to sub-nodes are not answered. */
    private synchronized void handle(byte[] bytes, int offset, int size) throws IOException {
        if (size < 3 || bytes[offset] != 0) {
            return;
        }
        int[] msg = new int[size - 2];
        for (int i = 0; i < msg.length; i++) {
            msg[i] = bytes[offset + 2 + i] & 0xFF;
        }
        received.add(msg);
        switch (msg[0]) {
            case 0x01: send(0x81, 0xFE, 0xAF); break;                    // magic 0xAFFE
            case 0x02: send(0x83, 7, 0); break;                          // protocol version 0.7
            case 0x05: send(0x84, UNIQUE_ID); break;
            case 0x06: send(0x85, 1, 0, 0); break;                       // software version
            case 0x0B: send(0x88, 0); break;                             // no sub-nodes
            case 0x10: featureSent = false; send(0x92, 1); break;        // one feature,
            case 0x11: send(featureSent ? 0x91 : 0x90, 0, 16); featureSent = true; break; // BM_SIZE 16
            case 0x62: if (msg[1] != 255) state = msg[1]; send(0xE1, state); break; // query keeps the state
            case 0x64: send(0xE2, msg[1], msg[2], 1); break;             // drive acknowledged
            case 0x65: send(0xE3, msg[1], msg[2], 1); break;             // accessory acknowledged
            case 0x30: booster = 0; send(0xB0, booster); break;          // booster off
            case 0x31: booster = 0x80; send(0xB0, booster); break;       // booster on
            case 0x32: send(0xB0, booster); break;                       // booster as last set
            case 0x20: send(0xA2, 0, 16, contacts & 0xFF, contacts >> 8); break; // ports 0-15
            default: break;
        }
    }

    /** Reports a new command-station state (0 off, 1 stop, 3 go) as a CS_STATE event. */
    public synchronized void reportState(int newState) throws IOException {
        state = newState;
        send(0xE1, newState);
    }

    /** Sets an occupancy port (0 to 15) and reports it as a BM_OCC or BM_FREE event. */
    public synchronized void setContact(int port, boolean occupied) throws IOException {
        contacts = occupied ? contacts | 1 << port : contacts & ~(1 << port);
        send(occupied ? 0xA0 : 0xA1, port);
    }

    /** Sends one message from the root node: address 0, sequence, type, data. */
    private void send(int type, int... data) throws IOException {
        if (client == null) {
            return;
        }
        seq = seq % 255 + 1;
        byte[] body = new byte[data.length + 4];
        body[0] = (byte) (data.length + 3);
        body[2] = (byte) seq;
        body[3] = (byte) type;
        for (int i = 0; i < data.length; i++) {
            body[4 + i] = (byte) data[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFE);
        for (byte b : body) {
            escape(out, b & 0xFF);
        }
        escape(out, crc(body, body.length));
        out.write(0xFE);
        client.write(out.toByteArray());
        client.flush();
    }

    private static void escape(ByteArrayOutputStream out, int b) {
        if (b == 0xFE || b == 0xFD) {
            out.write(0xFD);
            out.write(b ^ 0x20);
        } else {
            out.write(b);
        }
    }

    /** CRC-8 with the reflected polynomial 0x8C, seed 0; 0 over a frame that ends in its CRC. */
    private static int crc(byte[] bytes, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
