/*
 * Stand-in P50X command station (Intellibox family: INTELLIBOX, TWINCENTER, RAPTOR, MRDIRECT,
 * TAMS, OPEN_DCC; serial types, reached through standin.serial.SerialServer NAME=host:port).
 * Written from the driver's own message code (app.p50x.P50XProtocol, OpCode, StationSession).
 * It answers in "P50X only" mode: NOP (C4) gets 00, so the driver sends commands without the
 * 'x' prefix. Each command is the opcode, its argument bytes (16-bit values low byte first),
 * and the answer is a status byte (00 = OK) followed by the command's data:
 *   A0 VER           -> one version line (length byte, text), then 00
 *   A2 STATUS        -> 08 while the track is powered, else 00 (one byte, no status byte)
 *   C8 EVENT         -> event flags: 04 while sensor modules changed, 08 once after powerOff()
 *   A7 PWRON / A6 PWROFF / A5 HALT -> 00 (and the track state changes)
 *   80 LOK addr speed info -> 00, kept; 84 LOKSTS addr -> 00, speed, info bits 0-5 (dir, F0, F1-4), 00
 *   88/89 FUNC(X) addr f, 8A FUNC34 addr f f -> 00, kept; 8C/8D FUNC(X)STS, 8E FUNC34STS -> 00 and them
 *   90 TRNT value (address in bits 0-10, 8000 green, 2000 reserved) -> 00, kept;
 *   94 TRNTSTS addr -> 00, status (04 green, 02 reserved); 91 TRNTX addr aspect -> 00; 93 TRNTFREE -> 00
 *   98 SENSOR n -> 00 and module n's 16 contacts (contact 1 = bit 7 of the first byte), set by setContact
 *                  or a line "module contact 0|1" on standard input;
 *   CB EVTSEN -> each changed module (n, its two bytes), then 00; 99 SENSOFF -> 00
 *   C9 EVTLOK -> 80 (no loco changed elsewhere); CA EVTTRN -> 00 (none); CE EVTPT -> F5
 * Every command is kept (opcode and arguments) for tests.
 *   java standin.p50x.P50xDevice [-port 9001]
 */
package standin.p50x;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class P50xDevice implements Closeable {

    private final ServerSocket server;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile boolean power = true;
    private volatile boolean powerOffEvent;
    /** Per loco address: speed and info of the last LOK, then the bytes of FUNC, FUNCX and FUNC34. */
    private final Map<Integer, byte[]> locos = new ConcurrentHashMap<Integer, byte[]>();
    /** Per turnout address: the TRNTSTS status byte. */
    private final Map<Integer, Integer> turnouts = new ConcurrentHashMap<Integer, Integer>();
    /** Per sensor module (1-based): contacts 1-16 in bits 0-15; and the modules changed since EVTSEN. */
    private final Map<Integer, Integer> sensors = new ConcurrentHashMap<Integer, Integer>();
    private final Set<Integer> changed = new TreeSet<Integer>();

    public P50xDevice(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "P50X stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        P50xDevice device = new P50xDevice(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9001);
        System.out.println("P50X stand-in listening");
        StandardInput.read(n -> device.setContact(n[0], n[1], n[2] != 0));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The commands received so far: opcode and argument bytes. */
    public List<byte[]> received() {
        return received;
    }

    /** The track loses power (as after a short circuit); the next EVENT reports it. */
    public void powerOff() {
        power = false;
        powerOffEvent = true;
    }

    /** Contact 1-16 of sensor module {@code module} (1-based) goes on or off; the next EVENT reports it. */
    public synchronized void setContact(int module, int contact, boolean on) {
        int bit = 1 << (contact - 1);
        sensors.merge(module, on ? bit : 0, (a, b) -> on ? a | bit : a & ~bit);
        changed.add(module);
    }

    /** Module n's contacts as the two bytes of SENSOR and EVTSEN: contact 1 is bit 7 of the first. */
    private byte[] sensorBytes(int module) {
        int word = Integer.reverse(sensors.getOrDefault(module, 0)) >>> 16;
        return new byte[] {(byte) (word >> 8), (byte) word};
    }

    private static int word(byte[] cmd) {
        return (cmd[1] & 0xff) | (cmd[2] & 0xff) << 8;
    }

    /** Argument byte count of each opcode (-1: unknown to this stand-in). */
    private static int argCount(int op) {
        switch (op) {
            case 0x80: return 4;
            case 0x88: case 0x89: return 3;
            case 0x86: case 0x8a: return 4;
            case 0x91: case 0x9d: case 0x8c: case 0x8d: case 0x8e: case 0x84: case 0x90: case 0x94: return 2;
            case 0x98: return 1;
            default: return 0;
        }
    }

    private synchronized byte[] answer(byte[] cmd) {
        int op = cmd[0] & 0xff;
        switch (op) {
            case 0xc4: return new byte[] {0};
            case 0xa0: return new byte[] {4, 'V', '2', '.', '0', 0};
            case 0xa2: return new byte[] {(byte) (power ? 8 : 0)};
            case 0xc8: {
                int flags = (changed.isEmpty() ? 0 : 4) | (powerOffEvent ? 8 : 0);
                powerOffEvent = false;
                return new byte[] {(byte) flags};
            }
            case 0xa7: power = true; return new byte[] {0};
            case 0xa6: case 0xa5: power = false; return new byte[] {0};
            case 0x80: case 0x88: case 0x89: case 0x8a: {
                byte[] loco = locos.computeIfAbsent(word(cmd), a -> new byte[6]);
                int at = op == 0x80 ? 0 : op - 0x88 + 2; // LOK: speed, info; FUNC; FUNCX; FUNC34: two
                System.arraycopy(cmd, 3, loco, at, cmd.length - 3);
                return new byte[] {0};
            }
            case 0x84: {
                byte[] loco = locos.getOrDefault(word(cmd), new byte[6]);
                return new byte[] {0, loco[0], (byte) (loco[1] & 0x3f), 0};
            }
            case 0x8c: case 0x8d: return new byte[] {0, locos.getOrDefault(word(cmd), new byte[6])[op - 0x8c + 2]};
            case 0x8e: {
                byte[] loco = locos.getOrDefault(word(cmd), new byte[6]);
                return new byte[] {0, loco[4], loco[5]};
            }
            case 0x90: {
                int value = word(cmd);
                turnouts.put(value & 2047, ((value & 0x8000) != 0 ? 4 : 0) | ((value & 0x2000) != 0 ? 2 : 0));
                return new byte[] {0};
            }
            case 0x94: return new byte[] {0, (byte) (int) turnouts.getOrDefault(word(cmd) & 2047, 0)};
            case 0x98: {
                byte[] b = sensorBytes(cmd[1] & 0xff);
                return new byte[] {0, b[0], b[1]};
            }
            case 0xcb: {
                byte[] out = new byte[changed.size() * 3 + 1];
                int i = 0;
                for (int module : changed) {
                    byte[] b = sensorBytes(module);
                    out[i++] = (byte) module;
                    out[i++] = b[0];
                    out[i++] = b[1];
                }
                changed.clear();
                return out;
            }
            case 0xc9: return new byte[] {(byte) 0x80};
            case 0xce: return new byte[] {(byte) 0xf5};
            default: return new byte[] {0};
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                int op;
                while ((op = in.read()) >= 0) {
                    if (op == 'x') {
                        continue; // P50X prefix of the combined mode
                    }
                    byte[] cmd = new byte[1 + argCount(op)];
                    cmd[0] = (byte) op;
                    for (int i = 1; i < cmd.length; i++) {
                        cmd[i] = (byte) in.read();
                    }
                    received.add(cmd);
                    out.write(answer(cmd));
                    out.flush();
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
