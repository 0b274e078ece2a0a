/*
 * Stand-in turntable controller for privolin.turntable.TurntableDevice (the DTC type; serial, so
 * reached through standin.serial.SerialServer NAME=host:port), written from that driver's message
 * format (DinaMessage, MessageReader, Opcode): a start byte with bit 7 set, opcode, parameter
 * count, 7-bit parameters, and a checksum that makes the XOR of the message zero in its low
 * 7 bits. No motor stands behind it: a turn moves the position at once.
 * - every request is answered with a message of the same opcode;
 * - VERSION (20) answers 1.0.0 and the sensor count; STATUS (3) answers status 0 and the position;
 * - TURN (5) direction, position: the position is taken and, while events are on (EVENTS_ON 1),
 *   reported as CHANGE (10) events, first moving (status = direction) and then reached (status 0);
 * - POLARITY, RELAY, RESET, STOP and the others echo their parameters.
 * Usage: java standin.dtc.DtcTurntable [-port 9097] [-sensors 48]
 */
package standin.dtc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public final class DtcTurntable {

    private static final Logger LOG = Logger.getLogger(DtcTurntable.class.getName());

    static final int EVENTS_ON = 1, EVENTS_OFF = 2, STATUS = 3, TURN = 5, CHANGE = 10, VERSION = 20;

    private final int sensors;

    /** Every request received: opcode, then its parameters (for tests). */
    private final List<int[]> received = new CopyOnWriteArrayList<int[]>();

    private int position = 1;

    private boolean events;

    public DtcTurntable(int sensors) {
        this.sensors = sensors;
    }

    public static void main(String[] args) throws IOException {
        int port = 9097;
        int sensors = 48;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("-sensors".equals(args[i])) {
                sensors = Integer.parseInt(args[++i]);
            }
        }
        new DtcTurntable(sensors).serve(new ServerSocket(port));
    }

    /** Serves one driver after the other until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("Turntable stand-in on port " + server.getLocalPort());
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                run(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                LOG.info("Driver gone: " + e.getMessage());
            }
            events = false;
        }
    }

    /** The requests received so far: opcode, then parameters. */
    public List<int[]> received() {
        return received;
    }

    /** The current position, 1 to the sensor count. */
    public synchronized int getPosition() {
        return position;
    }

    private void run(InputStream in, OutputStream out) throws IOException {
        int start;
        while ((start = in.read()) >= 0) {
            if ((start & 0x80) == 0) {
                continue;
            }
            int opcode = next(in);
            int size = next(in);
            int[] params = new int[size];
            int xor = start ^ opcode ^ size;
            for (int i = 0; i < size; i++) {
                params[i] = next(in);
                xor ^= params[i];
            }
            xor ^= next(in);
            if ((xor & 0x7F) != 0) {
                LOG.warning("Checksum error, opcode " + opcode);
                continue;
            }
            handle(out, start, opcode, params);
        }
    }

    private synchronized void handle(OutputStream out, int start, int opcode, int[] params) throws IOException {
        int[] request = new int[params.length + 1];
        request[0] = opcode;
        System.arraycopy(params, 0, request, 1, params.length);
        received.add(request);
        switch (opcode) {
            case VERSION:
                send(out, start, VERSION, 1, 0, 0, sensors);
                break;
            case STATUS:
                send(out, start, STATUS, 0, position);
                break;
            case TURN: {
                send(out, start, TURN, params);
                int direction = params.length > 0 ? params[0] : 1;
                int target = params.length > 1 ? params[1] : position;
                if (target >= 1 && target <= sensors) {
                    position = target;
                    if (events) {
                        send(out, start, CHANGE, direction, target);
                        send(out, start, CHANGE, 0, target);
                    }
                }
                break;
            }
            case EVENTS_ON:
            case EVENTS_OFF:
                events = opcode == EVENTS_ON;
                send(out, start, opcode, params);
                break;
            default:
                send(out, start, opcode, params);
                break;
        }
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Stream ended inside a message");
        }
        return b;
    }

    private static void send(OutputStream out, int start, int opcode, int... params) throws IOException {
        byte[] msg = new byte[params.length + 4];
        msg[0] = (byte) (0x80 | start);
        msg[1] = (byte) opcode;
        msg[2] = (byte) params.length;
        int xor = msg[0] ^ msg[1] ^ msg[2];
        for (int i = 0; i < params.length; i++) {
            msg[3 + i] = (byte) (params[i] & 0x7F);
            xor ^= msg[3 + i];
        }
        msg[msg.length - 1] = (byte) (xor & 0x7F);
        out.write(msg);
        out.flush();
    }
}
