/*
 * Stand-in FCC central (two SX buses with a DCC/Motorola/SX loco channel table): a small TCP
 * program that answers what app.protocol.fcc.ChannelController and FccClient send, written from
 * that driver's request code. No track stands behind it: bus channels are a table (setChannel,
 * or lines "bus channel value" on standard input, change them as a device on the bus would), loco
 * slots are handed out and keep what their commands set. It listens on the loopback address.
 * Serial interface types reach it through the stand-in serial server, e.g.
 *   java standin.fcc.FccStation -port 9230
 *   java standin.serial.SerialServer FCC=localhost:9230
 * Requests (each answered with one byte unless noted):
 *   bus(0/1) channel value -> channel < 0x80: its value; 0x80|channel: written, 0; 0xFF: go flag, 0
 *   121 1 hi lo type        -> the slot of that address word (address << 2), else a free one (32: none)
 *   121 cmd slot lo hi      -> 0; kept for the slot: 2 release, 3/19 speed byte, 5 flags (word
 *                              bits 0-1: long, F0), 22 F1-F16, 24 F17-F32
 *   122/123/124 five bytes  -> a free slot, held until released (programming on the main track)
 *   129                     -> 7 bytes, minor version at 4, major at 5 (1.12: no extended blocks)
 *   120 195                 -> the slot table, slots 0-15 then 16-31, 96 bytes each: 16 type
 *                              codes, 16 word high and 16 low bytes, 16 speed bytes, 16 F1-F8,
 *                              16 F9-F16; then both bus rows
 *   120 3                   -> both bus rows: 112 channel values and a flag byte (bit 0: go)
 */
package standin.fcc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import standin.StandardInput;

public final class FccStation {

    private static final Logger LOG = Logger.getLogger(FccStation.class.getName());

    /** Two bus rows of 113 bytes: 112 channels, then the flag byte. */
    private final int[][] rows = new int[2][113];

    /** Every request received (command byte, then parameters), for tests. */
    private final List<int[]> received = new CopyOnWriteArrayList<int[]>();

    /** The 32 loco slots, null while free: type code, address word, speed byte, F1-F32. */
    private final int[][] slots = new int[32][];

    public FccStation() {
        // channel 110 of bus 0: protocol set 0x0B (SX1, SX2, DCC, Motorola)
        rows[0][110] = 0x0B;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length == 2 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9230;
        FccStation station = new FccStation();
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        StandardInput.serve(() -> station.serve(server));
        StandardInput.read(n -> station.setChannel(n[0], n[1], n[2]));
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

    /** Channel (0-111) of bus 0 or 1 takes the value, as a device on the bus would set it. */
    public synchronized void setChannel(int bus, int channel, int value) {
        rows[bus][channel] = value & 0xFF;
    }

    /** The slot holding the address word, else a free one, taken with the type (32: none free). */
    private int slot(int word, int type) {
        int free = 32;
        for (int i = 31; i >= 0; i--) {
            if (slots[i] == null) {
                free = i;
            } else if (word != 0 && slots[i][1] >> 2 == word >> 2) {
                return i;
            }
        }
        if (free < 32) {
            slots[free] = new int[] {type, word, 0, 0};
        }
        return free;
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
            case 121: {
                int[] slot = r[2] < 32 ? slots[r[2]] : null;
                int value = r[4] << 8 | r[3];
                if (r[1] == 1) {
                    return new byte[] {(byte) slot(r[2] << 8 | r[3], r[4])};
                } else if (r[1] == 2) {
                    slots[r[2] & 31] = null;
                } else if (slot != null && (r[1] == 3 || r[1] == 19)) {
                    slot[2] = r[3];
                } else if (slot != null && r[1] == 5) {
                    slot[1] = slot[1] & ~3 | r[3] & 3;
                } else if (slot != null && (r[1] == 22 || r[1] == 24)) {
                    int shift = r[1] == 22 ? 0 : 16;
                    slot[3] = slot[3] & ~(0xFFFF << shift) | value << shift;
                }
                return new byte[] {0};
            }
            case 122:
            case 123:
            case 124:
                return new byte[] {(byte) slot(0, 0)};
            case 129:
                return new byte[] {0, 0, 0, 0, 12, 1, 0};
            case 120: {
                int table = r[1] == 195 ? 192 : 0;
                byte[] reply = new byte[table + 226];
                for (int i = 0; i < 32 && table > 0; i++) {
                    int[] s = slots[i] != null ? slots[i] : new int[4];
                    int at = i / 16 * 96 + i % 16;
                    int[] fields = {s[0], s[1] >> 8, s[1], s[2], s[3], s[3] >> 8};
                    for (int f = 0; f < 6; f++) {
                        reply[at + 16 * f] = (byte) fields[f];
                    }
                }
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
