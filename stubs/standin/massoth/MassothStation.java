/*
 * Stand-in command station for the MASSOTH type (c.a.n.d.station.CommandStationDriver; serial, so
 * reached through standin.serial.SerialServer NAME=host:port), written from that driver's message
 * format (MassothMessage, MassothReader). No track stands behind it. A message is either short
 * (count << 5 | code, xor, data) or, for codes with zero low five bits, long (code, xor, count,
 * data); the xor of all bytes is 0.
 * - vehicle announce (0x04) is answered "unknown vehicle" (0x40, result 1);
 * - emergency stop set / reset (0x11 / 0x10) is echoed as the station's event;
 * - every message is kept for the caller (received()); status(flags) sends a system status event.
 * Usage: java standin.massoth.MassothStation [-port 9098]
 */
package standin.massoth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class MassothStation {

    private static final Logger LOG = Logger.getLogger(MassothStation.class.getName());

    private final List<int[]> received = new ArrayList<>();

    private OutputStream client;

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9098;
        new MassothStation().serve(new ServerSocket(port));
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
                if (message[0] == 0x04) {
                    send(0x40, 1);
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

    /** Sends a system status event with the given flags (low two bits: 0 go, 1 stop). */
    public synchronized void status(int flags) throws IOException {
        send(0x00, 0x80 | flags & 0x1f);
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
