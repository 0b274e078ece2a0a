/*
 * Stand-in SX2 central unit (ZS2; a serial type, reached through standin.serial.SerialServer
 * NAME=host:port). Written from the driver's own message code (app.brarevan.driver.Sx2Driver and
 * app.station.slx.FeedbackBus, ExtendedSlxPort, BusMessage, BusMessageReader): no bus stands behind
 * it, each of the four buses is a table of 128 channel bytes in memory.
 *   FE n            -> selects bus n (no answer)
 *   address|80, v   -> writes channel address of the selected bus (channel 125 of bus 0: 80 =
 *                      auto feedback on, 40 = off); while auto feedback is on, the write is
 *                      answered with bus, address, value
 *   address         -> reads the channel: answer bus, address, value
 * Channel 127 of bus 0 holds the track power (80 = on). setChannel(bus, address, value), or a line
 * "bus address value" on standard input, changes a channel as the bus would and, with auto
 * feedback on, reports it (bus, address, value).
 * Every write is kept (bus, address, value) for tests.
 *   java standin.sx2.Sx2Station [-port 9008]
 */
package standin.sx2;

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

public final class Sx2Station implements Closeable {

    private final ServerSocket server;
    private final int[][] channels = new int[4][128];
    private final List<int[]> written = new CopyOnWriteArrayList<int[]>();
    private volatile OutputStream out;
    private volatile boolean autoFeedback;

    public Sx2Station(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        channels[0][127] = 0x80;
        Thread t = new Thread(this::serve, "SX2 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Sx2Station station = new Sx2Station(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9008);
        System.out.println("SX2 stand-in listening");
        StandardInput.read(n -> station.setChannel(n[0], n[1], n[2]));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The writes received so far: bus, address, value. */
    public List<int[]> written() {
        return written;
    }

    /** Changes a channel from the bus side. */
    public void setChannel(int bus, int address, int value) throws IOException {
        channels[bus][address] = value;
        if (autoFeedback) report(bus, address);
    }

    private synchronized void report(int bus, int address) throws IOException {
        OutputStream o = out;
        if (o != null) {
            o.write(new byte[] {(byte) bus, (byte) address, (byte) channels[bus][address]});
            o.flush();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                int bus = 0;
                int b;
                while ((b = in.read()) >= 0) {
                    if (b == 0xfe) {
                        bus = in.read() & 3;
                    } else if ((b & 0x80) != 0) {
                        int address = b & 0x7f;
                        int value = in.read() & 0xff;
                        written.add(new int[] {bus, address, value});
                        channels[bus][address] = value;
                        if (bus == 0 && address == 125) autoFeedback = (value & 0x80) != 0;
                        if (autoFeedback) report(bus, address);
                    } else {
                        report(bus, b);
                    }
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
