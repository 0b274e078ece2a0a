/*
 * Stand-in DSI 2 server (XML lines over TCP, default port 51400) with one system that has loco
 * control, switches, a feedback bus of 16 inputs and power control: it answers what
 * driver.v4.ControlDriver sends, written from that driver's request and parse code. No track
 * stands behind it: the inputs are a table that a caller (a test, or lines "address 0|1" on
 * standard input) changes, and each change is sent as an Event line, as is a power change
 * (reportPower); locos, switch decoders and power keep what the Set lines set.
 *   <Query><Version/></Query>                 -> <Response><Version>...</Version></Response>
 *   <Query><System/></Query> (or System="1")  -> the SystemList (or the System)
 *   <Query System="1"><FeedbackBus Bus="S88"/> -> the bus's Feedback states
 *   <Set System="1"><Loco Address=.. Protocol=..> Speed (Direction), Function (Id) children,
 *   <Decoder Address=.. Protocol=.. Port=..>0|1, <Power>0|1 -> kept; <Response System="1"/>
 *   <Query System="1"><Loco ../>, <Decoder ../>, <Power/> -> the Loco with its Speed and
 *                                                Functions, the Decoder with its Port and coil
 *                                                state, the Power, as last set
 *   anything else                             -> <Response System="1"/>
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.StandardInput;

public final class DsiServer {

    private static final Logger LOG = Logger.getLogger(DsiServer.class.getName());

    private static final String SYSTEM = "<System Id=\"1\" Type=\"1\" Name=\"Stand-in\" Port=\"-\" Active=\"true\">"
        + "<Version Text=\"0.1\"/><FunctionGroups><FunctionGroup Name=\"Feedback\">"
        + "<FeedbackBus Bus=\"S88\" MinAddress=\"1\" MaxAddress=\"16\"/></FunctionGroup>"
        + "<FunctionGroup Name=\"Power\"/><FunctionGroup Name=\"Control\"/><FunctionGroup Name=\"Switch\"/>"
        + "</FunctionGroups></System>";

    private static final Pattern ADDRESS = Pattern.compile("<(Loco|Decoder) Address=\"(\\d+)\"((?: Protocol=\"[^\"]*\")?)( Port=\"(\\d+)\")?>?(\\d*)");
    private static final Pattern SPEED = Pattern.compile("<Speed Direction=\"(\\w+)\">(\\d+)<");
    private static final Pattern FUNCTION = Pattern.compile("<Function Id=\"(\\d+)\">(\\d+)<");
    private static final Pattern POWER = Pattern.compile("<Power>(\\d)<");

    private final boolean[] inputs = new boolean[17];

    /** Per loco address: "Direction=\"..\">speed" and the functions (Function lines); per decoder: port and coil; power. */
    private final Map<Integer, String> speeds = new HashMap<Integer, String>();
    private final Map<Integer, Map<Integer, String>> functions = new HashMap<Integer, Map<Integer, String>>();
    private final Map<Integer, String> decoders = new HashMap<Integer, String>();
    private String power = "0";

    /** Every request line received, for tests. */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    private OutputStream client;

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length == 2 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 51400;
        DsiServer server = new DsiServer();
        ServerSocket socket = new ServerSocket(port);
        StandardInput.serve(() -> server.serve(socket));
        StandardInput.read(n -> server.setInput(n[0], n[1] != 0));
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
        power = on ? "1" : "0";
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
        Matcher item = ADDRESS.matcher(request);
        Matcher power = POWER.matcher(request);
        boolean set = request.startsWith("<Set");
        if (item.find()) {
            int address = Integer.parseInt(item.group(2));
            String head = "<Response System=\"1\"><" + item.group(1) + " Address=\"" + address + "\"" + item.group(3);
            if ("Decoder".equals(item.group(1))) {
                if (set) {
                    decoders.put(address, " Port=\"" + item.group(5) + "\">" + item.group(6));
                    return "<Response System=\"1\"/>";
                }
                return head + decoders.getOrDefault(address, " Port=\"0\">0") + "</Decoder></Response>";
            }
            Map<Integer, String> f = functions.computeIfAbsent(address, a -> new TreeMap<Integer, String>());
            if (set) {
                Matcher speed = SPEED.matcher(request);
                if (speed.find()) {
                    speeds.put(address, "Direction=\"" + speed.group(1) + "\">" + speed.group(2));
                }
                for (Matcher m = FUNCTION.matcher(request); m.find();) {
                    f.put(Integer.parseInt(m.group(1)), "<Function Id=\"" + m.group(1) + "\">" + m.group(2) + "</Function>");
                }
                return "<Response System=\"1\"/>";
            }
            return head + "><Speed " + speeds.getOrDefault(address, "Direction=\"forwards\">0") + "</Speed>"
                + String.join("", f.values()) + "</Loco></Response>";
        }
        if (power.find()) {
            this.power = power.group(1);
        } else if (request.contains("<Power/>")) {
            return "<Response System=\"1\"><Power>" + this.power + "</Power></Response>";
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
