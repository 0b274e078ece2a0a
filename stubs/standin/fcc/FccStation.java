/*
 * Stand-in FCC central (two SX buses with a DCC/Motorola/SX loco channel table): a small TCP
 * program that answers what app.protocol.fcc.ChannelController and FccClient send, written from
 * that driver's request code. No track stands behind it: bus channels are a table, loco slots
 * are handed out and their commands recorded. Serial interface types reach it through the
 * stand-in serial server, e.g.
 *   java standin.fcc.FccStation -port 9230
 *   java standin.serial.SerialServer FCC=localhost:9230
 * Requests (each answered with one byte unless noted):
 *   bus(0/1) channel value -> channel < 0x80: its value; 0x80|channel: written, 0; 0xFF: go flag, 0
 *   121 cmd a b c           -> cmd 1 (a, b: encoded address): a new slot number; others 0
 *   122/123/124 five bytes  -> slot 0 (programming on the main track)
 *   129                     -> 7 bytes, minor version at 4, major at 5 (1.12: no extended blocks)
 *   120 195                 -> 96 + 96 bytes of (empty) slot table, then both bus rows
 *   120 3                   -> both bus rows: 112 channel values and a flag byte (bit 0: go)
 */
package standin.fcc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public final class FccStation {

    private static final Logger LOG = Logger.getLogger(FccStation.class.getName());

    /** Two bus rows of 113 bytes: 112 channels, then the flag byte. */
    private final int[][] rows = new int[2][113];

    /** Every request received (command byte, then parameters), for tests. */
    private final List<int[]> received = new CopyOnWriteArrayList<int[]>();

    private int slots;

    public FccStation() {
        // channel 110 of bus 0: protocol set 0x0B (SX1, SX2, DCC, Motorola)
        rows[0][110] = 0x0B;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length == 2 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9230;
        new FccStation().serve(new ServerSocket(port));
    }

    /** Serves one driver after the other until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                run(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                LOG.info("Driver gone: " + e.getMessage());
            }
        }
    }

    public List<int[]> received() {
        return received;
    }

    /** Sets the go flag of both buses, as the central's own stop/go key would. */
    public synchronized void setGo(boolean go) {
        rows[0][112] = go ? 1 : 0;
        rows[1][112] = go ? 1 : 0;
    }

    private void run(InputStream in, OutputStream out) throws IOException {
        int cmd;
        while ((cmd = in.read()) >= 0) {
            int count = cmd < 2 || cmd == 119 ? 2 : cmd == 120 ? 1 : cmd == 121 ? 4 : cmd >= 122 && cmd <= 124 ? 5 : 0;
            int[] request = new int[count + 1];
            request[0] = cmd;
            for (int i = 1; i <= count; i++) {
                request[i] = in.read();
            }
            received.add(request);
            out.write(answer(request));
            out.flush();
        }
    }

    private synchronized byte[] answer(int[] r) {
        switch (r[0]) {
            case 0:
            case 1: {
                int[] row = rows[r[0]];
                if (r[1] == 0xFF) {
                    row[112] = r[2] & 1;
                    return new byte[] {0};
                }
                if ((r[1] & 0x80) != 0) {
                    row[r[1] & 0x7F] = r[2];
                    return new byte[] {0};
                }
                return new byte[] {(byte) row[r[1]]};
            }
            case 121:
                return new byte[] {(byte) (r[1] == 1 ? slots++ % 32 : 0)};
            case 122:
            case 123:
            case 124:
                return new byte[] {0};
            case 129:
                return new byte[] {0, 0, 0, 0, 12, 1, 0};
            case 120: {
                int table = r[1] == 195 ? 192 : 0;
                byte[] reply = new byte[table + 226];
                for (int b = 0; b < 2; b++) {
                    for (int i = 0; i < 113; i++) {
                        reply[table + b * 113 + i] = (byte) rows[b][i];
                    }
                }
                return reply;
            }
            default:
                LOG.info("Unknown request " + r[0]);
                return new byte[0];
        }
    }
}
