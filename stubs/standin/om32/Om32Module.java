/*
 * Stand-in OM32 output modules (interface type OM32, serial; reached through
 * standin.serial.SerialServer NAME=host:port). Written from the driver's own message code
 * (accessory.pm32.Om32Message.encode, Om32Protocol): the modules never answer, they take 5-byte
 * commands
 *   header   0x03 | module (low 4 bits) << 2 | 0x40 on a repeat   (bit 7 clear)
 *   command  level code | 0x80
 *   output   channel | 0x80
 *   param    parameter | 0x80
 *   checksum negated sum of the four bytes | 0x80 (the low 7 bits of all five add up to 0)
 * Each command with a correct checksum is kept as {module, command, output, param, repeat 0/1}.
 *   java standin.om32.Om32Module [-port 9032]
 */
package standin.om32;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public final class Om32Module implements Closeable {

    private static final Logger LOG = Logger.getLogger(Om32Module.class.getName());

    private final ServerSocket server;
    private final List<int[]> received = new CopyOnWriteArrayList<int[]>();

    public Om32Module(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "OM32 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new Om32Module(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9032);
        System.out.println("OM32 stand-in listening");
        Thread.currentThread().join(); // serves on its own thread until killed
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The commands received so far: module, command, output, param, repeat. */
    public List<int[]> received() {
        return received;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                read(socket.getInputStream());
            } catch (IOException e) {
                LOG.fine("Driver gone: " + e.getMessage());
            }
        }
    }

    private void read(InputStream in) throws IOException {
        int[] frame = new int[5];
        int count = 0;
        int b;
        while ((b = in.read()) >= 0) {
            if ((b & 0x80) == 0) {
                count = 0; // a header starts a new command
            } else if (count == 0) {
                continue; // data byte without a header
            }
            frame[count++] = b;
            if (count == 5) {
                count = 0;
                int sum = 0;
                for (int v : frame) {
                    sum += v;
                }
                if ((sum & 0x7F) != 0) {
                    LOG.warning("Checksum not correct");
                    continue;
                }
                received.add(new int[] {(frame[0] >> 2) & 0x0F, frame[1] & 0x7F, frame[2] & 0x7F, frame[3] & 0x7F,
                    (frame[0] & 0x40) != 0 ? 1 : 0});
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
