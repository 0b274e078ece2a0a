/*
 * Stand-in Dinamo system (RM-C/RM-U bus master) for the DINAMO type (accessory.pm32.DinamoDriver
 * under ModuleController2; serial, so reached through standin.serial.SerialServer NAME=host:port),
 * written from that driver's frame code (Om32Message3, Om32Reader). No hardware stands behind it.
 * A frame is: header (bit 7 clear; under 8 arguments 0x08 | count, else count & 7 with the upper
 * size bits in bits 4-5; 0x40 = toggle), the arguments with bit 7 set, checksum (bit 7 set; the
 * low 7 bits of the sum of all bytes are 0). The driver polls; every frame it sends is answered by
 * one frame: the oldest queued event, else an empty frame.
 * Every non-empty request's arguments are kept for the caller (received()); event(args...) queues one,
 * a line "output 0|1" (1-2048) on standard input queues that output's event (40|high, low bits).
 * An accessory output request (code 16-23: word 2048 | red 512 | output - 1) queues the event of
 * the same word, as the system reports an output it has set.
 * Usage: java standin.dinamo.DinamoSystem [-port 9100]
 */
package standin.dinamo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.StandardInput;

public final class DinamoSystem implements Closeable {

    private final ServerSocket server;

    private final List<int[]> received = new CopyOnWriteArrayList<>();

    private final Queue<int[]> events = new ConcurrentLinkedQueue<>();

    public DinamoSystem(int port) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "Dinamo stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        DinamoSystem system = new DinamoSystem(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9100);
        StandardInput.read(n -> {
            int value = (n[1] != 0 ? 0x800 : 0) | (n[0] - 1); // an output event: bit 11 the state
            system.event(0x40 | value >> 7, value & 0x7f);
        });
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
            int length = header & 7;
            if ((header & 8) == 0) {
                length += ((header & 0x30) >>> 1) + 8;
            }
            int[] args = new int[length];
            for (int i = 0; i < length; i++) {
                args[i] = next(in) & 0x7f;
            }
            next(in); // checksum
            if (length > 0) {
                received.add(args);
            }
            if (length >= 2 && (args[0] & 0x78) == 0x10) {
                event(args[0], args[1]); // an accessory output set: reported as its event (code 16-23, same word)
            }
            int[] event = events.poll();
            send(out, event != null ? event : new int[0]);
        }
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Stream ended inside a frame");
        }
        return b;
    }

    private static void send(OutputStream out, int[] args) throws IOException {
        byte[] frame = new byte[args.length + 2];
        frame[0] = (byte) (args.length < 8 ? 0x08 | args.length
                : (args.length & 7) | ((args.length - 8) & 0x18) << 1);
        int sum = frame[0];
        for (int i = 0; i < args.length; i++) {
            frame[1 + i] = (byte) (args[i] | 0x80);
            sum += frame[1 + i];
        }
        frame[frame.length - 1] = (byte) (-sum | 0x80);
        out.write(frame);
        out.flush();
    }

    /** The arguments of every non-empty request so far. */
    public List<int[]> received() {
        return received;
    }

    /** Queues an event frame, sent as the answer to the next request. */
    public void event(int... args) {
        events.add(args);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
