/*
 * Stand-in ZALSARA DCC packet generator (ZALSARA; a serial type, reached through
 * standin.serial.SerialServer NAME=host:port). Written from the driver's own message code
 * (app.zalsara.ZalsaRaChannel, ZalsaRaSession): text lines ended by '\r'; an answer is the
 * reply text followed by the prompt "P> ". Answers:
 *   ?              -> the version line
 *   O hh hh ..     -> OK (a DCC packet to put on the track)
 *   + / -          -> OK (programming mode on / off)
 *   C n v          -> OK, and CV n of the decoder on the programming track is v
 *   C n            -> "= v" (CV read: the value last written), or "NO ACK" for a CV never written
 *   M h....        -> nothing (interface set-up; the driver reads no answer)
 * Every line received is kept for tests.
 *   java standin.zalsara.ZalsaRaStation [-port 9004]
 */
package standin.zalsara;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ZalsaRaStation implements Closeable {

    private final ServerSocket server;
    private final List<String> received = new CopyOnWriteArrayList<String>();
    /** The CVs of the decoder on the programming track, as written. */
    private final Map<String, String> cvs = new ConcurrentHashMap<String, String>();
    /** The answer to '?'. */
    private final String version;

    public ZalsaRaStation(int port) throws IOException {
        this(port, "ZALSARA stand-in 1.0");
    }

    public ZalsaRaStation(int port, String version) throws IOException {
        this.version = version;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "ZALSARA stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new ZalsaRaStation(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9004);
        System.out.println("ZALSARA stand-in listening");
        Thread.currentThread().join(); // serves on its own thread until killed
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The lines received so far (without the '\r'). */
    public List<String> received() {
        return received;
    }

    private String answer(String line) {
        if (line.equals("?")) return version;
        if (line.startsWith("M")) return null;
        String[] cv = line.split(" ");
        if (cv[0].equals("C") && cv.length == 2) return cvs.containsKey(cv[1]) ? "= " + cvs.get(cv[1]) : "NO ACK";
        if (cv[0].equals("C") && cv.length == 3) cvs.put(cv[1], cv[2]);
        return "OK";
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (b != '\r') {
                        line.write(b);
                        continue;
                    }
                    String request = new String(line.toByteArray(), StandardCharsets.US_ASCII);
                    line.reset();
                    received.add(request);
                    String reply = answer(request);
                    if (reply != null) {
                        out.write(("\r\n" + reply + "\r\nP> ").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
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
