/*
 * Stand-in SX bus interface for the BRAREVAN type (app.control.feedback.BrarevanBus) and, in
 * extended mode, for RSLX and ZS1 (app.station.slx.ExtendedSlxPort, 2-byte frames). Serial, so
 * reached through standin.serial.SerialServer NAME=host:port. Written from those drivers' byte
 * formats; no bus stands behind it: one table of 128 channel bytes per bus (channel 127 holds the
 * power bit, 0x80 = on).
 * - channel | 0x80, value writes a channel; channel, 0 reads it: the answer is the value byte, or
 *   in extended mode (bus << 7 | channel), value;
 * - extended mode only: 0xFE, n (a write of channel 0x7E) selects bus n & 1, and the values
 *   0xA0 / 0x50 switch auto feedback on / off; while it is on, every write is echoed and every change made by the caller
 *   (setChannel, or a line "bus channel value" on standard input) is reported as
 *   (bus << 7 | channel), value.
 * It listens on the loopback address.
 * Usage: java standin.sx.SxInterface [-port 9097] [-extended]
 */
package standin.sx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;
import standin.StandardInput;

public final class SxInterface {

    private static final Logger LOG = Logger.getLogger(SxInterface.class.getName());

    private final boolean extended;

    private final int[][] channels = new int[2][128];

    private int currentBus;

    private boolean autoFeedback;

    private OutputStream client;

    public SxInterface(boolean extended) {
        this.extended = extended;
        for (int[] bus : channels) {
            bus[127] = 0x80;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 9097;
        boolean extended = false;
        for (int i = 0; i < args.length; i++) {
            if ("-port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("-extended".equals(args[i])) {
                extended = true;
            }
        }
        SxInterface device = new SxInterface(extended);
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        StandardInput.serve(() -> device.serve(server));
        StandardInput.read(n -> device.setChannel(n[0], n[1], n[2]));
    }

    /** Serves one driver after the other until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("SX interface stand-in on port " + server.getLocalPort());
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
                    autoFeedback = false;
                }
            }
        }
    }

    private void run(InputStream in) throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            int value = next(in);
            synchronized (this) {
                if (extended && b == 0xFE) {
                    currentBus = value & 1;
                    autoFeedback = value == 0xA0 || (value != 0x50 && autoFeedback);
                } else if ((b & 0x80) == 0) {
                    int v = channels[currentBus][b];
                    if (extended) {
                        send(currentBus << 7 | b, v);
                    } else {
                        send(v);
                    }
                } else {
                    channels[currentBus][b & 0x7F] = value;
                    if (autoFeedback) {
                        send(currentBus << 7 | (b & 0x7F), value);
                    }
                }
            }
        }
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Stream ended inside a command");
        }
        return b;
    }

    /** Whether the driver has switched auto feedback on (extended mode's start-up). */
    public synchronized boolean isAutoFeedback() {
        return autoFeedback;
    }

    /** The current value of a channel. */
    public synchronized int getChannel(int bus, int channel) {
        return channels[bus][channel];
    }

    /** Sets a channel as a device on the bus would, reported while auto feedback is on. */
    public synchronized void setChannel(int bus, int channel, int value) throws IOException {
        channels[bus][channel] = value & 0xFF;
        if (autoFeedback) {
            send(bus << 7 | channel, value & 0xFF);
        }
    }

    private void send(int... bytes) throws IOException {
        if (client == null) {
            return;
        }
        for (int b : bytes) {
            client.write(b);
        }
        client.flush();
    }
}
