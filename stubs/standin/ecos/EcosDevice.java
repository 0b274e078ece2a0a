/*
 * Stand-in for the text-protocol command station that app.decoder.convert.EcosController talks to
 * over TCP (default port 15471), written from that driver's message format (Command.toString,
 * MessageReader, TypeMappings.parseProperties/parseEndMessage). No track stands behind it: objects
 * are kept in memory as property maps.
 *   request line  name(id,arg,...)                       e.g. set(1000,speed[50])
 *   reply         <REPLY request> / "id key[value] ..." lines / <END 0 (OK)>
 *   event         <EVENT id> / "id key[value]" / <END 0 (OK)>, sent to every client that asked
 *                 request(id,view) when a set(...) changes that object.
 * Object 1 is the station (get(1,info), set(1,go|stop), reported to its viewers as status[GO|STOP]);
 * managers 10 (vehicles), 11 (accessories) and 26 (feedback modules) answer queryObjects with
 * their objects and create(mgr) hands out a new id (create(mgr,append) keeps it,
 * create(mgr,discard) drops it; create(11,append) with nothing pending makes an accessory at once,
 * ids from 20000). set(11,switch[5r+]) is taken and reported to the viewers of 11 as it came; an
 * accessory's set(id,state[n]) is reported as state[n] and switching[0] (switching done).
 * A vehicle keeps each function as func[n,state] and funcdesc[n,d] (get(id,func[n]) and
 * get(id,funcexists[n]) answer them, off and 0 while unset); set(id,stop) sets its speedstep to 0.
 * A vehicle made with create(10,...) starts at speedstep[0], dir[0] (forward).
 * Feedback module 100 (ports[16]) answers get(100,state) with state[0x...] of its inputs, set by
 * setContact or a line "port 0|1" (1-16) on standard input.
 * CV objects 5 (programming track) and 7 (on main, by addr): set(5,mode[..],cv[n,v]) writes and
 * set(5,mode[..],cv[n]) reads; both are answered to the object's viewers as cv[n,v,ok] (0 while
 * unwritten).
 * A caller (a test) reads the request lines with received(), changes an object on the station
 * side with report(id, "key[value]"...), which its viewers get as an EVENT, and sets a feedback
 * input with setContact(port, on).
 * Usage: java standin.ecos.EcosDevice [-port 15471]
 */
package standin.ecos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import standin.StandardInput;

public final class EcosDevice {

    private static final Logger LOG = Logger.getLogger(EcosDevice.class.getName());

    /** Object id to its properties; the manager of an object is kept under "manager". */
    private final Map<Integer, Map<String, String>> objects = new LinkedHashMap<Integer, Map<String, String>>();

    /** Client output to the object ids it views. */
    private final Map<OutputStream, Set<Integer>> views = new LinkedHashMap<OutputStream, Set<Integer>>();

    /** Every request line received, in order (for tests). */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    private int nextId = 1000;

    private int nextAccessoryId = 20000;

    /** The CV values written, by CV number (object 5) or "addr,cv" (object 7). */
    private final Map<String, Integer> cvs = new LinkedHashMap<String, Integer>();

    public EcosDevice() {
        Map<String, String> station = new LinkedHashMap<String, String>();
        station.put("status", "STOP");
        objects.put(1, station);
        for (int manager : new int[] {5, 7, 10, 11, 26}) {
            objects.put(manager, new LinkedHashMap<String, String>());
        }
        Map<String, String> module = new LinkedHashMap<String, String>();
        module.put("manager", "26");
        module.put("ports", "16");
        module.put("state", "0x0");
        objects.put(100, module);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 15471;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            }
        }
        EcosDevice device = new EcosDevice();
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        StandardInput.serve(() -> device.serve(server));
        StandardInput.read(n -> device.setContact(n[0], n[1] != 0));
    }

    /** Accepts clients until the server socket is closed; each runs on its own thread. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("Command station stand-in on port " + server.getLocalPort());
        while (!server.isClosed()) {
            Socket client = server.accept();
            Thread t = new Thread(() -> run(client), "stand-in client " + client.getRemoteSocketAddress());
            t.setDaemon(true);
            t.start();
        }
    }

    private void run(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            out = s.getOutputStream();
            synchronized (this) {
                views.put(out, new HashSet<Integer>());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    handle(out, line.trim());
                }
            }
        } catch (IOException e) {
            LOG.info("Client gone: " + e.getMessage());
        } finally {
            synchronized (this) {
                views.remove(out);
            }
        }
    }

    /** The request lines received so far. */
    public List<String> received() {
        return received;
    }

    /**
     * The object's properties change on the station side ("key[value]"); viewers get the event. A
     * new id makes a new object (e.g. a loco entered on the station: manager[10], name, addr, ...).
     */
    public synchronized void report(int id, String... properties) {
        List<String> params = new ArrayList<String>();
        for (String p : properties) {
            putProperty(objects.computeIfAbsent(id, k -> new LinkedHashMap<String, String>()), p);
            params.add(p);
        }
        notifyViewers(id, params);
    }

    /** Sets input port (1 to 16) of feedback module 100; its viewers get the new state. */
    public synchronized void setContact(int port, boolean on) {
        Map<String, String> module = objects.get(100);
        int state = Integer.decode(module.get("state"));
        state = on ? state | 1 << (port - 1) : state & ~(1 << (port - 1));
        report(100, "state[0x" + Integer.toHexString(state) + "]");
    }

    private synchronized void handle(OutputStream out, String request) throws IOException {
        received.add(request);
        int open = request.indexOf('(');
        if (open <= 0 || !request.endsWith(")")) {
            send(out, "<REPLY " + request + ">", new ArrayList<String>(), 1, "UNKNOWN COMMAND");
            return;
        }
        String name = request.substring(0, open);
        List<String> args = splitArgs(request.substring(open + 1, request.length() - 1));
        int id = args.isEmpty() ? -1 : parseInt(args.get(0));
        List<String> body = new ArrayList<String>();
        List<String> params = args.size() > 1 ? args.subList(1, args.size()) : new ArrayList<String>();
        Map<String, String> object = objects.get(id);
        switch (name) {
            case "get":
                if (id == 1 && params.contains("info")) {
                    body.add("1 name[\"stand-in\"] ProtocolVersion[0.5] ApplicationVersion[4.2.0] HardwareVersion[2.0]");
                } else if (object != null) {
                    StringBuilder line = new StringBuilder().append(id);
                    for (String p : params) {
                        // func[n], funcdesc[n], funcsymbol[n]: kept per number; funcexists[n] answers funcdesc[n]
                        boolean function = p.startsWith("func") && p.endsWith("]");
                        String key = function ? p.substring(0, p.indexOf('[')) : p;
                        String value = object.get("funcexists".equals(key) ? "funcdesc" + p.substring(key.length()) : p);
                        if (value == null && function) {
                            value = p.substring(key.length() + 1, p.length() - 1) + ",0";
                        }
                        if (value != null) {
                            line.append(' ').append(key).append('[').append(value).append(']');
                        }
                    }
                    body.add(line.toString());
                }
                break;
            case "set":
                if (object == null) {
                    send(out, "<REPLY " + request + ">", body, 15, "UNKNOWN OBJECT");
                    return;
                }
                List<String> changed = new ArrayList<String>();
                for (String p : params) {
                    if (id == 1 && ("go".equals(p) || "stop".equals(p))) {
                        object.put("status", p.toUpperCase());
                        changed.add("status[" + p.toUpperCase() + "]");
                    } else if ("stop".equals(p)) {
                        object.put("speedstep", "0");
                        changed.add("speedstep[0]");
                    } else if ((id == 5 || id == 7) && p.startsWith("cv[")) {
                        String[] cv = p.substring(3, p.length() - 1).split(",");
                        String key = id == 7 ? object.get("addr") + "," + cv[0] : cv[0];
                        if (cv.length > 1) {
                            cvs.put(key, parseInt(cv[1]));
                        }
                        changed.add("cv[" + cv[0] + "," + cvs.getOrDefault(key, 0) + ",ok]");
                    } else {
                        putProperty(object, p);
                        changed.add(p);
                        if (p.startsWith("state[") && "11".equals(object.get("manager"))) {
                            changed.add("switching[0]"); // an accessory reports its switching done
                        }
                    }
                }
                send(out, "<REPLY " + request + ">", body, 0, "OK");
                notifyViewers(id, changed);
                return;
            case "create":
                if (params.contains("discard")) {
                    objects.values().removeIf(o -> "new".equals(o.get("pending")));
                } else if (params.contains("append") && objects.values().stream().anyMatch(o -> "new".equals(o.get("pending")))) {
                    objects.values().forEach(o -> o.remove("pending"));
                } else {
                    // create(11,append) with nothing pending makes an accessory at once (ids from 20000)
                    boolean append = params.contains("append");
                    int created = append && id == 11 ? nextAccessoryId++ : nextId++;
                    Map<String, String> made = new LinkedHashMap<String, String>();
                    made.put("manager", Integer.toString(id));
                    if (id == 10) {
                        made.put("speedstep", "0");
                        made.put("dir", "0");
                    }
                    if (!append) {
                        made.put("pending", "new");
                    }
                    for (String p : params) {
                        if (!"append".equals(p)) {
                            putProperty(made, p);
                        }
                    }
                    objects.put(created, made);
                    body.add(id + " id[" + created + "]");
                }
                break;
            case "queryObjects":
                for (Map.Entry<Integer, Map<String, String>> e : objects.entrySet()) {
                    if (Integer.toString(id).equals(e.getValue().get("manager"))) {
                        StringBuilder line = new StringBuilder().append(e.getKey());
                        for (String p : params) {
                            String value = e.getValue().get(p);
                            if (value != null) {
                                line.append(' ').append(p).append('[').append(value).append(']');
                            }
                        }
                        body.add(line.toString());
                    }
                }
                break;
            case "request":
                if (params.contains("view")) {
                    views.get(out).add(id);
                }
                break;
            case "release":
                if (params.contains("view")) {
                    views.get(out).remove(id);
                }
                break;
            case "delete":
                objects.remove(id);
                break;
            default:
                send(out, "<REPLY " + request + ">", body, 11, "UNKNOWN COMMAND");
                return;
        }
        send(out, "<REPLY " + request + ">", body, 0, "OK");
    }

    /**
     * Stores "key[value]" (a quoted value keeps its quotes) or a bare option with an empty value; a
     * function's state func[n,state] and description funcdesc[n,d(,moment)] (funcsymbol alike) are
     * kept per number, under func[n] and funcdesc[n].
     */
    private static void putProperty(Map<String, String> object, String p) {
        int b = p.indexOf('[');
        if (p.startsWith("func") && b > 0 && p.indexOf(',') > 0) {
            object.put(p.substring(0, p.indexOf(',')) + "]", p.substring(b + 1, p.length() - 1));
        } else if (b > 0 && p.endsWith("]")) {
            object.put(p.substring(0, b), p.substring(b + 1, p.length() - 1));
        } else {
            object.put(p, "");
        }
    }

    /** Sends every changed property to the clients that view the object. */
    private void notifyViewers(int id, List<String> params) {
        List<String> body = new ArrayList<String>();
        for (String p : params) {
            body.add(id + " " + p);
        }
        for (Map.Entry<OutputStream, Set<Integer>> e : views.entrySet()) {
            if (e.getValue().contains(id)) {
                try {
                    send(e.getKey(), "<EVENT " + id + ">", body, 0, "OK");
                } catch (IOException ex) {
                    LOG.info("Event not sent: " + ex.getMessage());
                }
            }
        }
    }

    private static void send(OutputStream out, String header, List<String> body, int code, String text) throws IOException {
        StringBuilder b = new StringBuilder(header).append('\n');
        for (String line : body) {
            b.append(line).append('\n');
        }
        b.append("<END ").append(code).append(" (").append(text).append(")>\n");
        out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Splits at commas outside brackets and quotes, trimming each argument. */
    static List<String> splitArgs(String text) {
        List<String> args = new ArrayList<String>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') {
                quote = !quote;
            } else if (!quote && ch == '[') {
                depth++;
            } else if (!quote && ch == ']') {
                depth--;
            } else if (!quote && depth == 0 && ch == ',') {
                args.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (start < text.length()) {
            args.add(text.substring(start).trim());
        }
        return args;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
