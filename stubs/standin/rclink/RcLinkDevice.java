/*
 * Stand-in RailCom detector link (RC_LINK; a serial type, reached through
 * standin.serial.SerialServer NAME=host:port). Written from the driver's own message code
 * (app.core.control.station.rclink.RcLinkMessage, RcMessageReader, RcLinkHandler): the driver sends
 * single opcode bytes; the device's messages are an opcode and data bytes, ended by FF. Answers:
 *   60 (version)      -> FD serial(2, high first) software hardware FF (serial 1234, 2.3, 1.0)
 *   20 / 21 (start / stop reporting) -> nothing
 * detect(detector, status) sends FC detector status(2, high first) FF (0 = free, 7777 = unknown
 * loco, else the loco address, bit 15 = inverted); so does a line "detector status" on standard input.
 * Every byte received is kept for tests.
 *   java standin.rclink.RcLinkDevice [-port 9005]
 */
package standin.rclink;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class RcLinkDevice implements Closeable {

    private final ServerSocket server;
    private final List<Integer> received = new CopyOnWriteArrayList<Integer>();
    private volatile OutputStream out;

    public RcLinkDevice(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "RC-Link stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        RcLinkDevice device = new RcLinkDevice(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9005);
        System.out.println("RC-Link stand-in listening");
        StandardInput.read(n -> device.detect(n[0], n[1]));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The opcodes received so far. */
    public List<Integer> received() {
        return received;
    }

    /** Reports a detector's state. */
    public void detect(int detector, int status) throws IOException {
        send(0xfc, detector, status >> 8 & 0xff, status & 0xff);
    }

    private synchronized void send(int... message) throws IOException {
        OutputStream o = out;
        if (o != null) {
            for (int b : message) o.write(b);
            o.write(0xff);
            o.flush();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                int op;
                while ((op = in.read()) >= 0) {
                    received.add(op);
                    if (op == 0x60) send(0xfd, 1234 >> 8, 1234 & 0xff, 23, 10);
                }
            } catch (IOException e) {
                // client gone; wait for the next
            } finally {
                out = null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
