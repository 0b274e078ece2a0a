/*
 * Stand-in for the two-byte serial computer interface of type MARKLIN (reached through
 * standin.serial.SerialServer NAME=host:port). Written from the driver's own message code
 * (app.central.CanSettings / CanController): the driver writes single command bytes (0x60 go,
 * 0x61 stop) and byte pairs (a speed/function value 0-31, then the loco or solenoid address). The
 * interface answers only feedback reads, as the driver's PacedConnection reads them: 0x80 + n reads
 * modules 1 to n (2 bytes each), 0xC0 + n reads module n (2 bytes); the first byte's top bit is
 * input 1. The inputs are those setContact (or a line "module input 0|1" on standard input)
 * sets. Every byte received is kept for tests.
 *   java standin.m6051.Interface6051 [-port 9003]
 */
package standin.m6051;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import standin.StandardInput;

public final class Interface6051 implements Closeable {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final int[] inputs = new int[32]; // per module 1-31: bit 15 = input 1

    public Interface6051(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "6051 stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Interface6051 device = new Interface6051(args.length > 1 && "-port".equals(args[0]) ? Integer.parseInt(args[1]) : 9003);
        System.out.println("6051 stand-in listening");
        StandardInput.read(n -> device.setContact(n[0], n[1], n[2] != 0));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** All bytes received so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Sets input 1-16 of module 1-31. */
    public synchronized void setContact(int module, int input, boolean on) {
        int bit = 0x8000 >> (input - 1);
        inputs[module] = on ? inputs[module] | bit : inputs[module] & ~bit;
    }

    private synchronized void writeModule(OutputStream out, int module) throws IOException {
        out.write(inputs[module] >> 8);
        out.write(inputs[module]);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    synchronized (this) {
                        received.write(b);
                    }
                    if (b > 0x80 && b < 0xa0) {
                        for (int m = 1; m <= b - 0x80; m++) writeModule(out, m);
                    } else if (b > 0xc0 && b < 0xe0) {
                        writeModule(out, b - 0xc0);
                    }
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
