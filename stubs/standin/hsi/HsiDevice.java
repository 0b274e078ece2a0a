/*
 * Stand-in HSI-88 feedback interface: a small TCP program that answers what driver.v4.HsiSession
 * sends, written from that driver's message format (HsiMessage, HsiMessageReader). No real S88
 * bus stands behind it: the inputs are a table of 16-bit vectors that a caller (a test, or lines
 * "module vector" on standard input) changes, and each change is reported as an 'i' message.
 * Serial interface types reach it through the stand-in serial server, e.g.
 *   java standin.hsi.HsiDevice -port 9088
 *   java standin.serial.SerialServer HSI=localhost:9088
 * Commands end with a CR; a lone CR is ignored.
 *   'v'          -> "V" + version text + CR
 *   's' g1 g2 g3 -> 's' + (g1 + g2 + g3) + CR, then 'i' with every configured module
 *   't' x        -> 't' + x + CR (terminal mode answered, nothing else changes)
 * Every command is kept (without its CR) for tests: received().
 */
package standin.hsi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import standin.StandardInput;

public final class HsiDevice {

    private static final Logger LOG = Logger.getLogger(HsiDevice.class.getName());

    static final String VERSION = "Ver. 0.1 / stand-in HSI-88";

    /** The 16-bit input vector of each module, indexed by module number - 1. */
    private final int[] vectors = new int[31];

    /** The number of modules the last 's' command configured. */
    private int moduleCount;

    /** Every command received (without its CR), for tests. */
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();

    /** The connected driver, null while none is connected. */
    private OutputStream client;

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 9088;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            }
        }
        HsiDevice device = new HsiDevice();
        ServerSocket server = new ServerSocket(port);
        StandardInput.serve(() -> device.serve(server));
        StandardInput.read(n -> device.setInputs(n[0], n[1]));
    }

    /** Serves one driver connection after the other until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("HSI stand-in on port " + server.getLocalPort());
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

    /**
     * Reads commands: 's' takes three value bytes and 't' one, which may be any byte, CR
     * included; every other command runs up to the CR.
     */
    private void run(InputStream in) throws IOException {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0) {
            if (command.size() == 0 && ch != '\r') {
                command.write(ch);
                int values = Character.toLowerCase((char) ch) == 's' ? 3 : Character.toLowerCase((char) ch) == 't' ? 1 : 0;
                for (int i = 0; i < values && (ch = in.read()) >= 0; i++) {
                    command.write(ch);
                }
            } else if (ch == '\r') {
                handle(command.toByteArray());
                command.reset();
            } else {
                command.write(ch);
            }
        }
    }

    /** The commands received so far. */
    public List<byte[]> received() {
        return received;
    }

    private synchronized void handle(byte[] command) throws IOException {
        if (command.length == 0) {
            return;
        }
        received.add(command);
        switch (Character.toLowerCase((char) command[0])) {
            case 'v':
                send(("V" + VERSION).getBytes(StandardCharsets.ISO_8859_1));
                break;
            case 's': {
                int count = 0;
                for (int i = 1; i < command.length && i <= 3; i++) {
                    count += command[i] & 0xFF;
                }
                moduleCount = Math.min(count, vectors.length);
                send(new byte[] {'s', (byte) moduleCount});
                sendInputs(1, moduleCount);
                break;
            }
            case 't':
                send(new byte[] {'t', command.length > 1 ? command[1] : 0});
                break;
            default:
                LOG.info("Unknown command: " + (char) command[0]);
                break;
        }
    }

    /**
     * Sets the input vector of a module (1 to 31) and reports it with an 'i' message when the
     * module is configured and a driver is connected.
     */
    public synchronized void setInputs(int module, int vector) throws IOException {
        vectors[module - 1] = vector & 0xFFFF;
        if (module <= moduleCount) {
            sendInputs(module, 1);
        }
    }

    /** Sends an 'i' message for count modules from first on: module number, high byte, low byte. */
    private void sendInputs(int first, int count) throws IOException {
        if (count <= 0) {
            return;
        }
        byte[] msg = new byte[2 + 3 * count];
        msg[0] = 'i';
        msg[1] = (byte) count;
        for (int m = 0; m < count; m++) {
            int vector = vectors[first - 1 + m];
            msg[2 + 3 * m] = (byte) (first + m);
            msg[3 + 3 * m] = (byte) (vector >> 8);
            msg[4 + 3 * m] = (byte) vector;
        }
        send(msg);
    }

    private void send(byte[] msg) throws IOException {
        if (client == null) {
            return;
        }
        client.write(msg);
        client.write('\r');
        client.flush();
    }
}
