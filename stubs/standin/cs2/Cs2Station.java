/*
 * Stand-in central station for the CAN-frame driver in app.central (type CS2, TCP port 15731; the
 * serial CAN-Schnitte type CDB_CC sends the same frames and reaches it through
 * standin.serial.SerialServer NAME=host:port).
 * Written from the driver's own message code (CanMessage, CanCommand, CanConnection,
 * CentralStation): each frame is 13 bytes, a 32-bit big-endian id (priority, command << 1 with
 * the response bit 0, 16-bit hash), a length byte and 8 data bytes. Answers:
 *   PING (0x18)      -> a ping response: UID 43 53 00 01, version 4.1, device type FF FF
 *   every other command -> the same frame echoed with the response bit set (the station's acknowledge)
 * Every frame received is kept (13 bytes) for tests; send() pushes a frame to the driver.
 *   java standin.cs2.Cs2Station [-port 15731]
 */
package standin.cs2;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Cs2Station implements Closeable {

    private static final int PING = 0x18;

    private final ServerSocket server;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile OutputStream out;

    public Cs2Station(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "CS2 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new Cs2Station(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 15731);
        System.out.println("CS2 stand-in listening");
        Thread.currentThread().join(); // serves on its own thread until killed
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
        byte[] f = new byte[13];
        f[1] = (byte) (command << 1 | 1);
        f[2] = 0x47;
        f[3] = 0x11;
        f[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            f[5 + i] = (byte) data[i];
        }
        write(f);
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
                    if (command == PING) {
                        send(PING, 0x43, 0x53, 0x00, 0x01, 0x04, 0x01, 0xff, 0xff);
                    } else {
                        byte[] echo = f.clone();
                        echo[1] |= 1;
                        write(echo);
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
