/*
 * Stand-in bus interface for c.a.n.d.bus.BusController (the MUET type; serial, so reached through
 * standin.serial.SerialServer NAME=host:port), written from that driver's byte format
 * (BusEventManager, BusMessage, MessageDecoder). No bus stands behind it: each bus is a table of
 * 128 channel bytes in memory.
 * - 240 + n (n < 10), or 0xFE n, selects bus n;
 * - address | 0x80, value writes a channel (addresses 112..125 are written without the flag;
 *   113 with 4 or 5 (auto feedback on / off) takes two more bytes);
 * - any other single address byte reads the channel: answer address, value;
 * - while auto feedback is on, every channel change is reported as 0x80 + bus, address, value.
 * A caller (a test) changes inputs with setChannel(bus, address, value), or lines "bus address
 * value" on standard input, and reads channels with getChannel(bus, address). Channel 127 holds
 * the power bit (0x80 = on). It listens on the loopback address.
 * Usage: java standin.slx.SlxBusDevice [-port 9096] [-buses 2]
 */
package standin.slx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;
import standin.StandardInput;

public final class SlxBusDevice {

    private static final Logger LOG = Logger.getLogger(SlxBusDevice.class.getName());

    private final int[][] channels;

    private int currentBus;

    private boolean autoFeedback;

    private OutputStream client;

    public SlxBusDevice(int buses) {
        channels = new int[Math.max(1, buses)][128];
        for (int[] bus : channels) {
            bus[127] = 0x80;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 9096;
        int buses = 2;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("-buses".equals(args[i])) {
                buses = Integer.parseInt(args[++i]);
            }
        }
        SlxBusDevice device = new SlxBusDevice(buses);
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        StandardInput.serve(() -> device.serve(server));
        StandardInput.read(n -> device.setChannel(n[0], n[1], n[2]));
    }

    /** Serves one driver after the other until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("Bus interface stand-in on port " + server.getLocalPort());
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
            if (b >= 240 && b < 250) {
                select(b - 240);
            } else if (b == 0xFE) {
                select(next(in));
            } else if ((b & 0x80) != 0) {
                setChannel(currentBus, b & 0x7F, next(in));
            } else if (b >= 112 && b <= 125) {
                int value = next(in);
                if (b == 113 && (value == 4 || value == 5)) {
                    next(in);
                    next(in);
                    synchronized (this) {
                        autoFeedback = value == 4;
                    }
                } else {
                    setChannel(currentBus, b, value);
                }
            } else {
                synchronized (this) {
                    send(b, channels[currentBus][b]);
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

    private synchronized void select(int bus) {
        currentBus = Math.min(bus, channels.length - 1);
    }

    /** Whether the driver has switched auto feedback on (the end of its start-up). */
    public synchronized boolean isAutoFeedback() {
        return autoFeedback;
    }

    /** The current value of a channel (for tests). */
    public synchronized int getChannel(int bus, int address) {
        return channels[Math.min(bus, channels.length - 1)][address];
    }

    /** Sets a channel and, while auto feedback is on, reports the change. */
    public synchronized void setChannel(int bus, int address, int value) throws IOException {
        int[] table = channels[Math.min(bus, channels.length - 1)];
        if (table[address] != (value & 0xFF)) {
            table[address] = value & 0xFF;
            if (autoFeedback) {
                send(0x80 + bus, address, value & 0xFF);
            }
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
