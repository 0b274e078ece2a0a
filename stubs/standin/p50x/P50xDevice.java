/*
 * Stand-in P50X command station (Intellibox family: INTELLIBOX, TWINCENTER, RAPTOR, MRDIRECT,
 * TAMS, OPEN_DCC; serial types, reached through standin.serial.SerialServer NAME=host:port).
 * Written from the driver's own message code (app.p50x.P50XProtocol, OpCode, StationSession).
 * It answers in "P50X only" mode: NOP (C4) gets 00, so the driver sends commands without the
 * 'x' prefix. Each command is the opcode, its argument bytes (16-bit values low byte first),
 * and the answer is a status byte (00 = OK) followed by the command's data:
 *   A0 VER           -> one version line (length byte, text), then 00
 *   A2 STATUS        -> 08 while the track is powered, else 00 (one byte, no status byte)
 *   C8 EVENT         -> 00; after powerOff() once 08 (event bit 3: power off)
 *   A7 PWRON / A6 PWROFF / A5 HALT -> 00 (and the track state changes)
 *   80 LOK addr speed mode -> 00; 88/89 FUNC(X) addr f -> 00; 8A FUNC34 addr f f -> 00
 *   8C/8D FUNC(X)STS addr -> 00 00; 8E FUNC34STS addr -> 00 00 00; 84 LOKSTS addr -> 00 00 00 00
 *   90 TRNT addr -> 00; 91 TRNTX addr aspect -> 00; 94 TRNTSTS addr -> 00 00; 93 TRNTFREE -> 00
 *   98 SENSOR n -> 00 00 00; 99 SENSOFF -> 00; C9/CA/CB event lists -> 00 (none); CE EVTPT -> F5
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
import java.util.concurrent.CopyOnWriteArrayList;

public final class P50xDevice implements Closeable {

    private final ServerSocket server;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile boolean power = true;
    private volatile boolean powerOffEvent;

    public P50xDevice(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "P50X stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new P50xDevice(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9001);
        System.out.println("P50X stand-in listening");
        Thread.currentThread().join(); // serves on its own thread until killed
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

    /** Argument byte count of each opcode (-1: unknown to this stand-in). */
    private static int argCount(int op) {
        switch (op) {
            case 0x80: return 4;
            case 0x88: case 0x89: return 3;
            case 0x8a: return 4;
            case 0x91: case 0x9d: case 0x8c: case 0x8d: case 0x8e: case 0x84: case 0x90: case 0x94: return 2;
            case 0x98: return 1;
            default: return 0;
        }
    }

    private byte[] answer(int op) {
        switch (op) {
            case 0xc4: return new byte[] {0};
            case 0xa0: return new byte[] {4, 'V', '2', '.', '0', 0};
            case 0xa2: return new byte[] {(byte) (power ? 8 : 0)};
            case 0xc8:
                if (powerOffEvent) {
                    powerOffEvent = false;
                    return new byte[] {8};
                }
                return new byte[] {0};
            case 0xa7: power = true; return new byte[] {0};
            case 0xa6: case 0xa5: power = false; return new byte[] {0};
            case 0x8c: case 0x8d: case 0x94: return new byte[] {0, 0};
            case 0x8e: case 0x98: return new byte[] {0, 0, 0};
            case 0x84: return new byte[] {0, 0, 0, 0};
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
                    out.write(answer(op));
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
