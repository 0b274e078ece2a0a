/*
 * Stand-in NCE command station (NCE; a serial type, reached through standin.serial.SerialServer
 * NAME=host:port). Written from the driver's own message code (app.nce.link.NceCommand,
 * NceTransport, NceSession): each command is an opcode byte and a fixed number of argument bytes,
 * and the answer has a fixed length. Answers:
 *   AA VERSION        -> 3 bytes: major, minor, patch (7.3.0)
 *   9B AIU_STATUS n   -> 2 bytes: inputs 1-8 and 9-14 of AIU n (bit 0 = first), as setContact (or a
 *                        line "aiu input 0|1" on standard input) left them
 *   B1 USB_CAB_ADDR   -> '0' (not supported: a serial station, so the driver polls the AIUs)
 *   8C DUMMY          -> 3 bytes; 8F BYTES_READ -> 16 bytes; 82 CLOCK_READ -> 2 bytes
 *   A1/A7/A9 program-track reads -> value 0, then '!'
 *   anything else     -> '!' (OK)
 * Every command is kept (opcode and arguments) for tests.
 *   java standin.nce.NceStation [-port 9002]
 */
package standin.nce;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class NceStation implements Closeable {

    private final ServerSocket server;
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    /** Per AIU (cab address): its 14 inputs, bit 0 = input 1. */
    private final Map<Integer, Integer> aius = new ConcurrentHashMap<Integer, Integer>();

    public NceStation(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "NCE stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        NceStation station = new NceStation(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9002);
        System.out.println("NCE stand-in listening");
        StandardInput.read(n -> station.setContact(n[0], n[1], n[2] != 0));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The commands received so far: opcode and argument bytes. */
    public List<byte[]> received() {
        return received;
    }

    /** Input 1-14 of the AIU at cab address {@code aiu} goes on or off. */
    public void setContact(int aiu, int input, boolean on) {
        int bit = 1 << (input - 1);
        aius.merge(aiu, on ? bit : 0, (a, b) -> on ? a | bit : a & ~bit);
    }

    /** Argument byte count of each opcode. */
    private static int argCount(int op) {
        switch (op) {
            case 0xa2: case 0xad: return 4;
            case 0x81: case 0x8d: case 0xa0: case 0xa8: return 3;
            case 0x85: case 0x88: case 0x8f: case 0x9d: case 0xa1: case 0xa6: case 0xa9: return 2;
            case 0x86: case 0x87: case 0x8a: case 0x9b: case 0x9c: case 0xa7: case 0xb1: case 0xb2: return 1;
            case 0x8e: return 19;
            case 0xae: case 0xaf: return 5;
            default: return 0;
        }
    }

    private byte[] answer(byte[] cmd) {
        int op = cmd[0] & 0xff;
        switch (op) {
            case 0xaa: return new byte[] {7, 3, 0};
            case 0x9b: {
                int inputs = aius.getOrDefault(cmd[1] & 0xff, 0);
                return new byte[] {(byte) inputs, (byte) (inputs >> 8)};
            }
            case 0xb1: return new byte[] {'0'};
            case 0x82: return new byte[] {0, 0};
            case 0x8c: return new byte[3];
            case 0x8a: return new byte[4];
            case 0x8f: return new byte[16];
            case 0xa1: case 0xa7: case 0xa9: return new byte[] {0, '!'};
            case 0xab: case 0xac: return new byte[0];
            default: return new byte[] {'!'};
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                int op;
                while ((op = in.read()) >= 0) {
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
