/*
 * Stand-in DSI 2 server (XML lines over TCP, default port 51400) with one system that has a
 * feedback bus of 16 inputs and power control: it answers what driver.v4.ControlDriver sends,
 * written from that driver's request and parse code. No bus stands behind it: the inputs are a
 * table that a caller (a test, or lines "address 0|1" on standard input) changes, and each change
 * is sent as an Event line, as is a power change (reportPower).
 *   <Query><Version/></Query>                 -> <Response><Version>...</Version></Response>
 *   <Query><System/></Query> (or System="1")  -> the SystemList (or the System)
 *   <Query System="1"><FeedbackBus Bus="S88"/> -> the bus's Feedback states
 *   anything else (Set, ...)                  -> <Response System="1"/>
 * It serves until killed. Usage: java standin.dsi.DsiServer [-port 51400]
 */
package standin.dsi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public final class DsiServer {

    private static final Logger LOG = Logger.getLogger(DsiServer.class.getName());

    private static final String SYSTEM = "<System Id=\"1\" Type=\"1\" Name=\"Stand-in\" Port=\"-\" Active=\"true\">"
        + "<Version Text=\"0.1\"/><FunctionGroups><FunctionGroup Name=\"Feedback\">"
        + "<FeedbackBus Bus=\"S88\" MinAddress=\"1\" MaxAddress=\"16\"/></FunctionGroup>"
        + "<FunctionGroup Name=\"Power\"/></FunctionGroups></System>";

    private final boolean[] inputs = new boolean[17];

    /** Every request line received, for tests. */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    private OutputStream client;

    public static void main(String[] args) throws IOException {
        int port = args.length == 2 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 51400;
        DsiServer server = new DsiServer();
        ServerSocket socket = new ServerSocket(port);
        // not a daemon: it serves on until killed, also once standard input has ended
        new Thread(() -> {
            try {
                server.serve(socket);
            } catch (IOException e) {
                LOG.info("Stopped: " + e.getMessage());
            }
        }).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) {
                server.setInput(Integer.parseInt(parts[0]), "1".equals(parts[1]));
            }
        }
    }

    /** Serves one driver after the other until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                synchronized (this) {
                    client = socket.getOutputStream();
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) {
                        received.add(line);
                        send(answer(line));
                    }
                }
            } catch (IOException e) {
                LOG.info("Driver gone: " + e.getMessage());
            } finally {
                synchronized (this) {
                    client = null;
                }
            }
        }
    }

    public List<String> received() {
        return received;
    }

    /** Sets an input (1 to 16) and reports it as an event. */
    public synchronized void setInput(int address, boolean on) throws IOException {
        inputs[address] = on;
        send("<Event System=\"1\"><Feedback Bus=\"S88\" Address=\"" + address + "\">" + (on ? 1 : 0) + "</Feedback></Event>");
    }

    /** Reports the track power on or off as an event. */
    public synchronized void reportPower(boolean on) throws IOException {
        send("<Event System=\"1\"><Power>" + (on ? 1 : 0) + "</Power></Event>");
    }

    private synchronized String answer(String request) {
        if (request.contains("<Version/>")) {
            return "<Response><Version>DSI 2 stand-in</Version></Response>";
        }
        if (request.startsWith("<Query>") && request.contains("<System")) {
            return request.contains("<System/>") ? "<Response><SystemList>" + SYSTEM + "</SystemList></Response>"
                : "<Response>" + SYSTEM + "</Response>";
        }
        if (request.contains("<FeedbackBus")) {
            StringBuilder sb = new StringBuilder("<Response System=\"1\"><FeedbackBus Bus=\"S88\">");
            for (int i = 1; i < inputs.length; i++) {
                sb.append("<Feedback Address=\"").append(i).append("\">").append(inputs[i] ? 1 : 0).append("</Feedback>");
            }
            return sb.append("</FeedbackBus></Response>").toString();
        }
        return "<Response System=\"1\"/>";
    }

    private void send(String line) throws IOException {
        if (client != null) {
            client.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
            client.flush();
        }
    }
}
