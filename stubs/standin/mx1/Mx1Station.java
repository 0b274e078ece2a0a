/*
 * Stand-in MX1 command station (serial binary protocol): a small TCP program that answers what
 * app.protocol.s5.MxConnection sends, written from that driver's message code (Mx1Writer,
 * Mx1Reader, Mx1Message, Mx1Command). No track stands behind it: requests are recorded and
 * acknowledged, and a caller (a test) reports track stop or go as an event.
 * Serial interface types reach it through the stand-in serial server, e.g.
 *   java standin.mx1.Mx1Station -port 9401
 *   java standin.serial.SerialServer MX1=localhost:9401
 * Frames: SOH SOH, bytes (DLE before SOH, EOT or DLE), EOT. A message is sequence, header,
 * command, data, CRC-8 (0x31 reflected, seed 0xFF). Every request (reply bits 0x40 clear in the
 * header) gets a reply: sequence, 0x50, command, the request's sequence, status 0 (for TRACK the
 * track bits, 0x02 = stopped), 20 zero data bytes, CRC-8. Messages with bit 0x40 (the driver's
 * acknowledgements of events) are only recorded.
 */
package standin.mx1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public final class Mx1Station {

    private static final Logger LOG = Logger.getLogger(Mx1Station.class.getName());

    private static final int SOH = 0x01, EOT = 0x17, DLE = 0x10, TRACK = 0x02;

    /** Every message received (without framing), for tests. */
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();

    private OutputStream client;
    private int sequence;
    private int trackBits;

    public static void main(String[] args) throws IOException {
        int port = args.length == 2 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9401;
        new Mx1Station().serve(new ServerSocket(port));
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
        if (command == TRACK && m.length > 3) {
            // 1 stops, 2 goes, 3 only asks
            int wanted = m[3] & 0xFF;
            trackBits = wanted == 1 ? 0x02 : wanted == 2 ? 0 : trackBits;
        }
        int[] data = new int[21];
        data[0] = command == TRACK ? trackBits : 0;
        send(0x50, command, m[0] & 0xFF, data);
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
