/*
 * Stand-in CAN-PC interface for feedback modules (CDB_PC; a serial type, reached through
 * standin.serial.SerialServer NAME=host:port). Written from the driver's own message code
 * (app.can.schnitte.MessageType, MessageReader, ProtocolSession, FeedbackHandler): every message
 * is a type letter and its data, ended by '\r'. Answers:
 *   w (register) -> "OK"
 *   v (version)  -> "v" and the version text
 *   s (config)   -> 's' and the module count (one byte)
 *   e (end)      -> nothing
 * setInputs(module, bits), or a line "module bits" on standard input, sends an input event: 'i',
 * count 1, module number, high and low byte.
 * Every request is kept for tests.
 *   java standin.cdb.CanPcInterface [-port 9003] [-modules 2]
 */
package standin.cdb;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class CanPcInterface implements Closeable {

    private final ServerSocket server;
    private final int modules;
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private volatile OutputStream out;

    public CanPcInterface(int port, int modules) throws IOException {
        this.modules = modules;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "CAN-PC stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 9003, modules = 2;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("-port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
            if ("-modules".equals(args[i])) modules = Integer.parseInt(args[i + 1]);
        }
        CanPcInterface device = new CanPcInterface(port, modules);
        System.out.println("CAN-PC stand-in listening");
        StandardInput.read(n -> device.setInputs(n[0], n[1]));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The requests received so far (without the '\r'). */
    public List<String> received() {
        return received;
    }

    /** Reports the 16 inputs of a module (bit 0 = input 1). */
    public void setInputs(int module, int bits) throws IOException {
        send(new byte[] {'i', 1, (byte) module, (byte) (bits >> 8), (byte) bits});
    }

    private synchronized void send(byte[] message) throws IOException {
        OutputStream o = out;
        if (o != null) {
            o.write(message);
            o.write('\r');
            o.flush();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (b != '\r') {
                        line.write(b);
                        continue;
                    }
                    String request = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                    line.reset();
                    received.add(request);
                    if (request.equals("w")) send("OK".getBytes(StandardCharsets.ISO_8859_1));
                    else if (request.equals("v")) send("vCAN-PC stand-in 1.0".getBytes(StandardCharsets.ISO_8859_1));
                    else if (request.equals("s")) send(new byte[] {'s', (byte) modules});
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
