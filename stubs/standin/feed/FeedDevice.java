/*
 * Stand-in position-feedback server for feed.reader.FeedSensor (the GOT interface type, TCP,
 * default port 29910), written from that driver's line format: a "version ..." line, then one
 * line a report, "place,id,secondary,state;" ("#n" as id addresses local feedback n; an empty id
 * or "-1,-1" names the feedback by its place). No positioning system stands behind it: reports
 * come from a caller (a test, or lines "feedback 0|1 [state]" on standard input, sent as
 * ",#feedback,0|1,state;") and go to every connected driver; it serves until killed.
 * Usage: java standin.feed.FeedDevice [-port 29910]
 */
package standin.feed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import standin.StandardInput;

public final class FeedDevice {

    private static final Logger LOG = Logger.getLogger(FeedDevice.class.getName());

    static final String VERSION = "stand-in 1.0";

    private final List<OutputStream> clients = new ArrayList<OutputStream>();

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 29910;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            }
        }
        FeedDevice device = new FeedDevice();
        ServerSocket server = new ServerSocket(port);
        StandardInput.serve(() -> device.serve(server));
        StandardInput.read(n -> device.report("", "#" + n[0], n[1] != 0, n.length > 2 ? n[2] : 0));
    }

    /** Accepts drivers until the server socket is closed; each first gets the version line. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("Feedback stand-in on port " + server.getLocalPort());
        while (!server.isClosed()) {
            Socket socket = server.accept();
            OutputStream out = socket.getOutputStream();
            out.write(("version " + VERSION + "\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            synchronized (clients) {
                clients.add(out);
            }
        }
    }

    /** Reports a feedback: secondary is the occupied flag, state the value it carries. */
    public void report(String place, String id, boolean secondary, int state) {
        send(place + "," + id + "," + (secondary ? 1 : 0) + "," + state + ";");
    }

    private void send(String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.ISO_8859_1);
        synchronized (clients) {
            clients.removeIf(out -> {
                try {
                    out.write(bytes);
                    out.flush();
                    return false;
                } catch (IOException e) {
                    return true;
                }
            });
        }
    }
}
