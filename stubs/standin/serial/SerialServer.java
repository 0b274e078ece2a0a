/*
 * Stand-in serial server: a small program that serves serial ports to the code's network
 * serial-port client (nl.gallafen.communication.serial.network, TCP 7127). Written from that
 * client's wire format. No real serial port stands behind a served port: each port is either
 * joined to a TCP endpoint where a stand-in device listens (NAME=host:port), or echoes what it is
 * sent (NAME=loop). Usage:
 *   java standin.serial.SerialServer [-port 7127] COM1=localhost:9001 TEST=loop
 * The client then opens "@localhost:COM1" (property serial.port.network=localhost).
 */
package standin.serial;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class SerialServer {

    private static final Logger LOG = Logger.getLogger(SerialServer.class.getName());

    /** Commands of the wire format: each frame is a 4-byte big-endian length, then command, channel, payload. */
    static final int PORTS = 1, OPEN = 2, CONNECT = 3, DATA = 6, FLUSH = 7, CLOSE = 8, INFO = 10;

    /** Port name to backend: "host:port" or "loop". */
    private final Map<String, String> ports;

    public SerialServer(Map<String, String> ports) {
        this.ports = ports;
    }

    public static void main(String[] args) throws IOException {
        int port = 7127;
        Map<String, String> ports = new LinkedHashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            if ("-port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].indexOf('=') > 0) {
                ports.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
        }
        new SerialServer(ports).serve(new ServerSocket(port));
    }

    /** Accepts clients until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("Serial server on port " + server.getLocalPort() + " with ports " + ports.keySet());
        while (!server.isClosed()) {
            Socket client = server.accept();
            Thread t = new Thread(() -> new Session(client).run(), "serial client " + client.getRemoteSocketAddress());
            t.setDaemon(true);
            t.start();
        }
    }

    /** One client connection with its open channels. */
    private final class Session {

        private final Socket socket;
        private final Map<Integer, Backend> channels = new LinkedHashMap<Integer, Backend>();
        private OutputStream out;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    handle(frame);
                }
            } catch (IOException e) {
                LOG.info("Client gone: " + e.getMessage());
            } finally {
                synchronized (this) {
                    channels.values().forEach(Backend::close);
                    channels.clear();
                }
            }
        }

        private void handle(byte[] frame) throws IOException {
            int command = frame[0] & 0xFF;
            int channel = frame[1] & 0xFF;
            switch (command) {
                case PORTS: {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.write(ports.size());
                    for (Map.Entry<String, String> p : ports.entrySet()) {
                        reply.write(0); // RS232
                        writeString(reply, p.getKey());
                        writeString(reply, p.getKey());
                        writeString(reply, "stand-in");
                        writeString(reply, p.getValue());
                    }
                    send(PORTS, 0, reply.toByteArray());
                    break;
                }
                case OPEN: {
                    int end = indexOfZero(frame, 2);
                    String name = new String(frame, 2, end - 2, StandardCharsets.UTF_8);
                    String target = ports.get(name);
                    if (target == null) {
                        sendStatus(OPEN, channel, "No such port: " + name);
                        break;
                    }
                    try {
                        Backend backend = new Backend(this, channel, target);
                        synchronized (this) {
                            Backend old = channels.put(channel, backend);
                            if (old != null) {
                                old.close();
                            }
                        }
                        sendStatus(OPEN, channel, null);
                        backend.start();
                    } catch (IOException e) {
                        sendStatus(OPEN, channel, "Cannot open " + name + ": " + e.getMessage());
                    }
                    break;
                }
                case CONNECT: {
                    // A TCP or loop backend has no line settings; they are only logged.
                    int rate = ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF)) * 100;
                    LOG.fine("Channel " + channel + " at " + rate + " baud");
                    sendStatus(CONNECT, channel, null);
                    break;
                }
                case DATA:
                case FLUSH: {
                    Backend backend;
                    synchronized (this) {
                        backend = channels.get(channel);
                    }
                    if (backend != null) {
                        backend.write(frame, 2, frame.length - 2);
                    }
                    break;
                }
                case CLOSE: {
                    Backend backend;
                    synchronized (this) {
                        backend = channels.remove(channel);
                    }
                    if (backend != null) {
                        backend.close();
                    }
                    break;
                }
                case INFO:
                    LOG.fine("Client info received");
                    break;
                default:
                    LOG.fine("Command " + command + " ignored");
            }
        }

        /** Status 0 for success, else 1 followed by the error text. */
        private void sendStatus(int command, int channel, String error) throws IOException {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (error == null) {
                reply.write(0);
            } else {
                reply.write(1);
                writeString(reply, error);
            }
            send(command, channel, reply.toByteArray());
        }

        synchronized void send(int command, int channel, byte[] payload) throws IOException {
            int length = payload.length + 2;
            out.write(new byte[] {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length,
                (byte) command, (byte) channel});
            out.write(payload);
            out.flush();
        }

        /** The device side closed: the client is told, and the channel is freed. */
        void closedByDevice(int channel, Backend backend) {
            synchronized (this) {
                if (channels.get(channel) != backend) {
                    return;
                }
                channels.remove(channel);
            }
            try {
                send(CLOSE, channel, new byte[0]);
            } catch (IOException e) {
                LOG.fine("Could not report close: " + e.getMessage());
            }
        }
    }

    /** What stands behind an open channel: a TCP connection to a stand-in device, or an echo. */
    private static final class Backend {

        private final Session session;
        private final int channel;
        private final Socket device;

        Backend(Session session, int channel, String target) throws IOException {
            this.session = session;
            this.channel = channel;
            if ("loop".equals(target)) {
                this.device = null;
            } else {
                int colon = target.lastIndexOf(':');
                this.device = new Socket();
                this.device.connect(new InetSocketAddress(target.substring(0, colon),
                    Integer.parseInt(target.substring(colon + 1))), 2000);
            }
        }

        void start() {
            if (device == null) {
                return;
            }
            Thread t = new Thread(this::relay, "serial device " + channel);
            t.setDaemon(true);
            t.start();
        }

        private void relay() {
            byte[] buffer = new byte[512];
            try {
                InputStream in = device.getInputStream();
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    session.send(DATA, channel, data);
                }
            } catch (IOException e) {
                LOG.fine("Device " + channel + " ended: " + e.getMessage());
            }
            session.closedByDevice(channel, this);
        }

        void write(byte[] data, int off, int len) throws IOException {
            if (len == 0) {
                return;
            }
            if (device == null) {
                byte[] echo = new byte[len];
                System.arraycopy(data, off, echo, 0, len);
                session.send(DATA, channel, echo);
            } else {
                device.getOutputStream().write(data, off, len);
                device.getOutputStream().flush();
            }
        }

        void close() {
            if (device != null) {
                try {
                    device.close();
                } catch (IOException e) {
                    LOG.fine("Device close failed: " + e.getMessage());
                }
            }
        }
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
        out.write(0);
    }

    private static int indexOfZero(byte[] frame, int from) {
        int i = from;
        while (i < frame.length && frame[i] != 0) {
            i++;
        }
        return i;
    }
}
