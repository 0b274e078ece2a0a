/*
 * Stand-in speed measuring box (RZTEC_SPEEDBOX; a serial type, reached through
 * standin.serial.SerialServer NAME=host:port). Written from the driver's own message code
 * (app.speedbox.SpeedboxLink, SpeedboxDevice): text lines ended by '\n'. Answers:
 *   Connect ...      -> Ok
 *   Version          -> the version text (it has a '.')
 *   Disconnect       -> Disconnect
 *   anything else (Set, Scale, Text, M...) -> Ok
 * measure(direction, metresPerSecond) reports a run: "Left" or "Right", the speed in m/s, "Wait";
 * so does a line "0|1 speed" (left|right, mm/s) on standard input.
 * Every line received is kept for tests.
 *   java standin.speedbox.SpeedboxUnit [-port 9007]
 */
package standin.speedbox;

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

public final class SpeedboxUnit implements Closeable {

    private final ServerSocket server;
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private volatile OutputStream out;

    public SpeedboxUnit(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "Speedbox stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SpeedboxUnit unit = new SpeedboxUnit(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9007);
        System.out.println("Speedbox stand-in listening");
        StandardInput.read(n -> unit.measure(n[0] != 0 ? "Right" : "Left", n[1] / 1000f));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The lines received so far (without the '\n'). */
    public List<String> received() {
        return received;
    }

    /** Reports one measured run. */
    public void measure(String direction, float metresPerSecond) throws IOException {
        send(direction);
        send(String.valueOf(metresPerSecond));
        send("Wait");
    }

    private synchronized void send(String line) throws IOException {
        OutputStream o = out;
        if (o != null) {
            o.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
            o.flush();
        }
    }

    private static String answer(String line) {
        if (line.equals("Version")) return "Speedbox stand-in 1.0";
        if (line.equals("Disconnect")) return "Disconnect";
        return "Ok";
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (b != '\n') {
                        line.write(b);
                        continue;
                    }
                    String request = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                    line.reset();
                    received.add(request);
                    send(answer(request));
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
