/*
 * Stand-in OC32 module bus for the OC32 type (accessory.pm32.ModuleController / ModuleSet, polled
 * modules without a channel address; serial, so reached through standin.serial.SerialServer
 * NAME=host:port), written from that driver's frame code (accessory.pm32.Message, Oc32Reader). No
 * hardware stands behind it: modules 0 .. n-1 answer, others stay silent.
 * A frame is: header (module << 2 | 3, 0x40 when timed, bit 7 clear), size byte (0xE0 | count),
 * count data bytes with bit 7 set, checksum (bit 7 set; the low 7 bits of the sum of all bytes
 * are 0). The driver polls every module; a module answers every frame with one frame:
 * - system query 70 0A / 04 / 01 / 00 -> 70 0A "OC<n>" / 70 04 n / 70 01 hardware 1 1 1 1 / 70 00 version 1 0 0 0;
 * - otherwise the oldest queued input change (aspect event 00 01 pin aspect), else an empty frame.
 * Every non-empty frame's data is kept for the caller (received()); input(module, pin, on), or a
 * line "module pin 0|1" on standard input, queues a change.
 * Usage: java standin.oc32.Oc32Bus [-port 9099] [-modules 1]
 */
package standin.oc32;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class Oc32Bus implements Closeable {

    private final ServerSocket server;

    private final int modules;

    private final List<int[]> received = new CopyOnWriteArrayList<>();

    private final Deque<int[]> inputs = new ArrayDeque<>();

    public Oc32Bus(int port, int modules) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.modules = modules;
        Thread t = new Thread(this::serve, "OC32 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 9099;
        int modules = 1;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("-modules".equals(args[i])) {
                modules = Integer.parseInt(args[++i]);
            }
        }
        Oc32Bus bus = new Oc32Bus(port, modules);
        StandardInput.read(n -> bus.input(n[0], n[1], n[2] != 0));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                run(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // driver gone
            }
        }
    }

    private void run(InputStream in, OutputStream out) throws IOException {
        int header;
        while ((header = in.read()) >= 0) {
            if ((header & 0x80) != 0) {
                continue;
            }
            int size = next(in);
            int length = (size & 0x0f) + ((size & 0x10) != 0 ? 1 : 0);
            int[] data = new int[length];
            for (int i = 0; i < length; i++) {
                data[i] = next(in) & 0x7f;
            }
            next(in); // checksum
            int module = header >>> 2 & 0x0f;
            if ((size & 0x10) != 0 || module >= modules) {
                continue;
            }
            if (length > 0) {
                received.add(data);
            }
            int[] answer;
            if (length >= 2 && data[0] == 0x70) {
                switch (data[1]) {
                    case 0x0A: answer = new int[] {0x70, 0x0A, 'O', 'C', '0' + module}; break;
                    case 0x04: answer = new int[] {0x70, 0x04, module}; break;
                    case 0x01: answer = new int[] {0x70, 0x01, 1, 1, 1, 1}; break;
                    default: answer = new int[] {0x70, 0x00, 1, 0, 0, 0}; break;
                }
            } else {
                synchronized (inputs) {
                    answer = inputs.isEmpty() || inputs.peek()[0] != module ? new int[0]
                            : Arrays.copyOfRange(inputs.poll(), 1, 5);
                }
            }
            send(out, module, answer);
        }
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Stream ended inside a frame");
        }
        return b;
    }

    private static void send(OutputStream out, int module, int[] data) throws IOException {
        byte[] frame = new byte[data.length + 3];
        frame[0] = (byte) (module << 2 | 3);
        frame[1] = (byte) (0xE0 | data.length);
        int sum = frame[0] + frame[1];
        for (int i = 0; i < data.length; i++) {
            frame[2 + i] = (byte) (data[i] | 0x80);
            sum += frame[2 + i];
        }
        frame[frame.length - 1] = (byte) (-sum | 0x80);
        out.write(frame);
        out.flush();
    }

    /** The data of every non-empty frame received so far (bit 7 cleared). */
    public List<int[]> received() {
        return received;
    }

    /** Queues an input change of a module, reported as an aspect event at the module's next poll. */
    public void input(int module, int pin, boolean on) {
        synchronized (inputs) {
            inputs.add(new int[] {module, 0, 1, pin, on ? 1 : 0});
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
