/*
 * Stand-in XpressNet command station for the XpressNet drivers in app.loco (LENZ_IP over TCP,
 * port 5550 by default; LENZ, LENZ_USB, HORNBY etc. reach it through standin.serial.SerialServer
 * NAME=host:port). Written from the driver's own message code (XpressNetOpcode, MessageReader,
 * LanConnection, LocoController): a frame is a header byte whose low nibble is the number of data
 * bytes, the data, and an XOR of all of them; on the LAN link the driver sends FF FE before each
 * frame and reads two prefix bytes before each reply: FF FE for an answer, FF FD for an event
 * (LanConnection.isIntermediate takes FF FD frames as events). Answers:
 *   21 21      -> 62 21 36        (station version 3.6, LocoController.handleSystemMessage)
 *   F0         -> 02 30 01        (interface version, handleInterfaceMessage)
 *   F1 02      -> F2 02 01        (LAN protocol version, IdleStation)
 *   F1 01      -> F2 01 01        (interface alive)
 *   21 80/81   -> 61 00/01, then 01 04 (track off/on broadcast, then "command sent")
 *   E4 1x AH AL speed, E4 20/21/22/23/28 AH AL f (loco speed, function groups) -> 01 04, kept
 *   E3 00 AH AL -> E4 id speed F0-F4 F5-F12 (id: 0/1/2/4 for 14/27/28/128 steps, as last set)
 *   E3 09 AH AL -> E3 52 F13-F20 F21-F28
 *   52 dev 0000DBBP (switch output P of turnout BB) -> 01 04, kept
 *   42 dev 8n  -> 42 dev ITTNZZZZ for nibble n: a feedback module address (TT 10, its inputs as
 *                 setContact, or a line "module contact 0|1" on standard input, left them) or
 *                 else a turnout decoder (TT 00, two bits a turnout:
 *                 01 output 0, 10 output 1, 00 never switched); setContact also broadcasts it
 *   E3 D8 FF FF -> the loco database (MOBASBS, LocDatabaseSync): per loco six ED frames E0-E5 AH AL
 *                 and 10 bytes (E0: decoder type from the steps kept (128 until a speed command
 *                 sets them), speed byte, F0-F4, F5-F12,
 *                 momentary flags, engine type; E1/E2 the name; E3/E4 the function types), then
 *                 ED E0 FF FF; its locos are those addLoco (or -loco ADDRESS,NAME) added and those
 *                 the driver wrote: EC DA (decoder type, momentary flags, engine type), ED DB/DC
 *                 (name), ED DD/DE (function types), each kept and answered 01 04
 *   anything else -> 01 04 ("command sent", the only RESULT checkResult accepts)
 * With -roco (a serial link, the ROCO type; its driver's code: ProgrammingTrack, DecoderSession)
 * the driver sends a timeout byte before each request and 10 after each message it read; the
 * device puts a result byte before each message (0 answer, 20 feedback event, 40 CV answer) and
 * acknowledges each request first with 0: 01 00 01, then sends its answer, if any (no 01 04);
 * F0/F1/F2 (interface set-up) are acknowledged only (F1, the polling rate, also starts reporting:
 * the inputs of all modules), F4 7C cv value (CV write) is kept and F4 78
 * cv E8 (CV read) answered 40: F2 cv value; inputs go as 20: F(2n+2) num and n modules (16
 * inputs, low byte first) from module 1 (num 00) or 6 (num 10) up to the changed one, and a 0.
 * Every frame received is kept (without prefix and XOR) for tests; send() pushes an event.
 *   java standin.xpressnet.XpressNetDevice [-port 5550] [-serial | -roco] [-loco ADDRESS,NAME]...
 */
package standin.xpressnet;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class XpressNetDevice implements Closeable {

    private final ServerSocket server;
    private final boolean lan;
    private final boolean roco;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile OutputStream out;
    /** Per loco address: speed-step code, speed byte, F0-F4, F5-F8, F9-F12, F13-F20, F21-F28. */
    private final Map<Integer, int[]> locos = new ConcurrentHashMap<Integer, int[]>();
    /** The loco addresses whose speed steps a command set. */
    private final Set<Integer> stepsSet = ConcurrentHashMap.newKeySet();
    /** Per accessory/feedback address: turnout bits (2 a turnout) or the 8 inputs of a feedback address. */
    private final Map<Integer, Integer> turnouts = new ConcurrentHashMap<Integer, Integer>();
    private final Map<Integer, Integer> inputs = new ConcurrentHashMap<Integer, Integer>();
    /**
     * The loco database per address: name (20 bytes), function types (16), decoder type (0: from
     * the steps kept), engine type, momentary flags (2).
     */
    private final Map<Integer, byte[]> database = new ConcurrentHashMap<Integer, byte[]>();
    /** The CVs written on the programming track (ROCO), by CV number - 1. */
    private final Map<Integer, Integer> cvs = new ConcurrentHashMap<Integer, Integer>();

    /** Listens on the given port of the loopback address (0: any free port). */
    public XpressNetDevice(int port, boolean lan) throws IOException {
        this(port, lan, false);
    }

    /** As above; roco: the ROCO framing (a serial link). */
    public XpressNetDevice(int port, boolean lan, boolean roco) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.lan = lan && !roco;
        this.roco = roco;
        Thread t = new Thread(this::serve, "XpressNet stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 5550;
        boolean lan = true;
        boolean roco = false;
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("-serial".equals(args[i])) {
                lan = false;
            } else if ("-roco".equals(args[i])) {
                roco = true;
            } else if ("-loco".equals(args[i])) {
                names.add(args[++i]);
            }
        }
        XpressNetDevice device = new XpressNetDevice(port, lan, roco);
        for (String loco : names) {
            device.addLoco(Integer.parseInt(loco.substring(0, loco.indexOf(','))), loco.substring(loco.indexOf(',') + 1));
        }
        System.out.println("XpressNet stand-in listening");
        StandardInput.read(n -> device.setContact(n[0], n[1], n[2] != 0));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The frames received so far: header and data, without prefix and XOR byte. */
    public List<byte[]> received() {
        return received;
    }

    /** Sends one event frame (header and data); the XOR byte and the LAN prefix FF FD are added. */
    public void send(int... frame) throws IOException {
        write(0xfd, frame);
    }

    /**
     * Input 1-16 of feedback module {@code module} (1-based; addresses 2(module-1) and the next,
     * 8 inputs each) goes on or off; the new state of its nibble is broadcast.
     */
    public void setContact(int module, int contact, boolean on) throws IOException {
        int address = 2 * (module - 1) + (contact - 1) / 8;
        int bit = 1 << ((contact - 1) % 8);
        inputs.merge(address, on ? bit : 0, (a, b) -> on ? a | bit : a & ~bit);
        if (out != null && roco) {
            sendInputs(module);
        } else if (out != null) {
            send(0x42, address, info(address, bit >= 16 ? 1 : 0));
        }
    }

    /** Adds a loco (address 1-9999) with its name to the station's loco database. */
    public void addLoco(int address, String name) {
        byte[] entry = database.computeIfAbsent(address, a -> new byte[40]);
        byte[] text = String.format("%-20.20s", name).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(text, 0, entry, 0, 20);
    }

    /** Sends the loco database: six frames a loco, then the end frame. */
    private void sendDatabase() throws IOException {
        for (Map.Entry<Integer, byte[]> e : database.entrySet()) {
            int a = e.getKey();
            int ah = a >> 8 | (a > 99 ? 0xc0 : 0);
            int al = a & 0xff;
            byte[] d = e.getValue();
            int[] l = locos.getOrDefault(a, new int[7]);
            int type = d[36] != 0 ? d[36] : new int[] {0x08, 0x09, 0x0a, 0x0c}[stepsSet.contains(a) ? l[0] & 3 : 3];
            write(0xfe, 0xed, 0xe0, ah, al, 0, type, 0, l[1], l[2], l[3] | l[4] << 4, d[38] & 0xff, d[39] & 0xff, 0, d[37] & 0xff);
            for (int m = 0; m < 5; m++) {
                int[] frame = {0xed, 0xe1 + m, ah, al, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                for (int i = 0; i < 10 && m < 4 && 10 * m + i < 36; i++) {
                    frame[4 + i] = d[10 * m + i] & 0xff;
                }
                write(0xfe, frame);
            }
        }
        write(0xfe, 0xed, 0xe0, 0xff, 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** ROCO: sends the inputs of the modules from 1 (or 6) up to the given one as a feedback event. */
    private void sendInputs(int module) throws IOException {
        int base = module <= 6 ? 1 : 6, count = module - base + 1;
        int[] f = new int[2 * count + 3];
        f[0] = 0xf0 | 2 * count + 2;
        f[1] = base == 1 ? 0 : 0x10;
        for (int m = 0; m < 2 * count; m++) {
            f[2 + m] = inputs.getOrDefault(2 * (base - 1) + m, 0);
        }
        write(0x20, f);
    }

    /** The ITTNZZZZ byte of an accessory information answer. */
    private int info(int address, int nibble) {
        Integer bits = inputs.get(address);
        int type = bits != null ? 0x40 : 0;
        int state = bits != null ? bits : turnouts.getOrDefault(address, 0);
        return type | nibble << 4 | (state >> (4 * nibble)) & 15;
    }

    private synchronized void write(int prefix, int... frame) throws IOException {
        OutputStream o = out;
        if (o == null) {
            throw new IOException("no client");
        }
        byte[] b = new byte[frame.length + 1 + (lan ? 2 : roco ? 1 : 0)];
        int p = 0;
        if (lan) {
            b[p++] = (byte) 0xff;
            b[p++] = (byte) prefix;
        } else if (roco) {
            b[p++] = (byte) (prefix >= 0xfd ? 0 : prefix); // the result byte
        }
        int x = 0;
        for (int v : frame) {
            b[p++] = (byte) v;
            x ^= v;
        }
        b[p] = (byte) x;
        o.write(b);
        o.flush();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                out = s.getOutputStream();
                InputStream in = s.getInputStream();
                while (true) {
                    int h = in.read();
                    while (roco && h == 0x10) {
                        h = in.read(); // the driver's mark after each message it read
                    }
                    if (roco && h >= 0) {
                        h = in.read(); // after the timeout byte
                    }
                    if (h < 0) {
                        break;
                    }
                    if (lan && h == 0xff) {
                        in.read(); // FE
                        h = in.read();
                    }
                    byte[] frame = new byte[(h & 15) + 1];
                    frame[0] = (byte) h;
                    for (int i = 1; i < frame.length; i++) {
                        frame[i] = (byte) in.read();
                    }
                    in.read(); // XOR
                    received.add(frame);
                    answer(frame);
                }
            } catch (IOException e) {
                // client gone; wait for the next
            }
        }
    }

    private void answer(byte[] f) throws IOException {
        int h = f[0] & 0xff;
        int d1 = f.length > 1 ? f[1] & 0xff : -1;
        if (roco) {
            write(0xfe, 0x01, 0x00); // the acknowledgement, before any answer
        }
        if (roco && h >> 4 == 0xf) {
            if (h == 0xf1) {
                sendInputs(6); // reporting starts: the inputs of modules 1-6 and 6-11
                sendInputs(11);
            } else if (h == 0xf4 && d1 == 0x7c) {
                cvs.put(f[2] & 0xff, f[3] & 0xff);
            } else if (h == 0xf4) {
                write(0x40, 0xf2, f[2] & 0xff, cvs.getOrDefault(f[2] & 0xff, 0));
            }
        } else if (h == 0x21 && d1 == 0x21) {
            write(0xfe, 0x62, 0x21, 0x36);
        } else if (h == 0xf0) {
            write(0xfe, 0x02, 0x30, 0x01);
        } else if (h == 0xf1) {
            write(0xfe, 0xf2, d1, 0x01);
        } else if (h == 0x21 && (d1 == 0x80 || d1 == 0x81)) {
            send(0x61, d1 & 1);
            if (!roco) {
                write(0xfe, 0x01, 0x04);
            }
        } else if (h == 0xe3 && d1 == 0xd8) {
            sendDatabase();
        } else if (h == 0xe3) {
            int[] l = locos.getOrDefault((f[2] & 0x3f) << 8 | f[3] & 0xff, new int[7]);
            if (d1 == 0x09) {
                write(0xfe, 0xe3, 0x52, l[5], l[6]);
            } else {
                write(0xfe, 0xe4, l[0] == 3 ? 4 : l[0], l[1], l[2], l[3] | l[4] << 4);
            }
        } else if (h == 0x42) {
            write(0xfe, 0x42, d1, info(d1, f[2] & 1));
        } else {
            if (h == 0xe4) {
                int[] l = locos.computeIfAbsent((f[2] & 0x3f) << 8 | f[3] & 0xff, a -> new int[7]);
                if (d1 >> 4 == 1) {
                    l[0] = d1 & 7;
                    stepsSet.add((f[2] & 0x3f) << 8 | f[3] & 0xff);
                    l[1] = f[4] & 0xff;
                } else if (d1 >= 0x20 && d1 <= 0x23 || d1 == 0x28) {
                    l[d1 == 0x28 ? 6 : d1 - 0x20 + 2] = f[4] & 0xff;
                }
            } else if (h == 0xec && d1 == 0xda || h == 0xed && d1 >= 0xdb && d1 <= 0xde) {
                byte[] d = database.computeIfAbsent((f[2] & 0x3f) << 8 | f[3] & 0xff, a -> new byte[40]);
                if (h == 0xec) {
                    d[36] = f[4];
                    d[37] = f[12];
                    d[38] = f[9];
                    d[39] = f[10];
                } else {
                    System.arraycopy(f, 4, d, 10 * (d1 - 0xdb), d1 == 0xde ? 6 : 10);
                }
            } else if (h == 0x52) {
                int shift = f[2] & 6; // turnout BB of the decoder: bits 2*BB and 2*BB+1
                turnouts.merge(d1, (1 + (f[2] & 1)) << shift, (a, b) -> a & ~(3 << shift) | b);
            }
            if (!roco) {
                write(0xfe, 0x01, 0x04);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
