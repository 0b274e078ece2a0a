/*
 * Stand-in LoDi-Rektor command station (UDP, default port 11092), written from the message code of
 * app.control.accessory (Message, MessageReader, ProtocolSession, LodiDevice, RektorSession).
 * Each datagram is one message: kind (REQ 0x20, ACK 0x21, EVT 0x22), opcode, id and arguments
 * (the driver's transport adds the length prefix its reader expects). No track or booster stands behind it: every request is answered with
 * an ACK of the same opcode and id that echoes the arguments, except INFO (device type 3, version
 * 1.0.0) and GET_MODULES (no modules). A caller (a test) sends station power events with
 * reportPower (BOOSTER_ON for module 255).
 * Usage: java standin.lodi.LodiStation [-port 11092]
 */
package standin.lodi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LodiStation {

    static final int REQ = 0x20, ACK = 0x21, EVT = 0x22;
    static final int INFO = 0x0F, GET_MODULES = 0xA0, BOOSTER_ON = 0x90;

    /** Every request received as {opcode, arguments...}, for tests. */
    private final List<int[]> received = new CopyOnWriteArrayList<int[]>();

    private DatagramSocket socket;
    private SocketAddress driver;
    private int eventId;

    public static void main(String[] args) throws IOException {
        int port = args.length == 2 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 11092;
        new LodiStation().serve(new DatagramSocket(port));
    }

    /** Answers requests until the socket is closed. */
    public void serve(DatagramSocket socket) throws IOException {
        this.socket = socket;
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            socket.receive(in);
            int length = in.getLength();
            if (length < 3 || (buffer[0] & 0xFF) != REQ) {
                continue;
            }
            int opcode = buffer[1] & 0xFF;
            int[] request = new int[length - 2];
            request[0] = opcode;
            for (int i = 1; i < request.length; i++) {
                request[i] = buffer[2 + i] & 0xFF;
            }
            received.add(request);
            int[] answer = opcode == INFO ? new int[] {3, 1, 0, 0}
                : opcode == GET_MODULES ? new int[] {0}
                : java.util.Arrays.copyOfRange(request, 1, request.length);
            synchronized (this) {
                driver = in.getSocketAddress();
                send(ACK, opcode, buffer[2] & 0xFF, answer);
            }
        }
    }

    public List<int[]> received() {
        return received;
    }

    /** Reports the station's power switched on or off (BOOSTER_ON event, module 255). */
    public synchronized void reportPower(boolean on) throws IOException {
        send(EVT, BOOSTER_ON, ++eventId & 0xFF, new int[] {255, on ? 1 : 0, 0});
    }

    private void send(int kind, int opcode, int id, int[] args) throws IOException {
        if (driver == null) {
            return;
        }
        byte[] out = new byte[3 + args.length];
        out[0] = (byte) kind;
        out[1] = (byte) opcode;
        out[2] = (byte) id;
        for (int i = 0; i < args.length; i++) {
            out[3 + i] = (byte) args[i];
        }
        socket.send(new DatagramPacket(out, out.length, driver));
    }
}
