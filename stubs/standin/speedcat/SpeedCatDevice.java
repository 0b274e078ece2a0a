/*
 * Stand-in speed sensor for sensor.speed.ZellerSpeedSensor, written from that driver's sentence
 * format: '*', the speed count in decimal, then ";V" with major.minor version, e.g. "*42;V1.3".
 * No wheel stands behind it: the count is a number a caller (a test, or lines with a number on
 * standard input) sets, and it is sent to the connected driver every interval milliseconds, one
 * sentence a write; it serves until killed. Serial types reach it through the stand-in serial server, e.g.
 *   java standin.speedcat.SpeedCatDevice -port 9095 -interval 500
 *   java standin.serial.SerialServer SPEEDCAT=localhost:9095
 */
package standin.speedcat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import standin.StandardInput;

public final class SpeedCatDevice {

    private static final Logger LOG = Logger.getLogger(SpeedCatDevice.class.getName());

    static final String VERSION = "1.3";

    private final int interval;

    private volatile int count;

    public SpeedCatDevice(int interval) {
        this.interval = interval;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 9095;
        int interval = 500;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("-interval".equals(args[i])) {
                interval = Integer.parseInt(args[++i]);
            }
        }
        SpeedCatDevice device = new SpeedCatDevice(interval);
        ServerSocket server = new ServerSocket(port);
        StandardInput.serve(() -> device.serve(server));
        StandardInput.read(n -> device.setCount(n[0]));
    }

    /** The count the next sentences report (wheel pulses per measuring period). */
    public void setCount(int count) {
        this.count = count;
    }

    /** Serves one driver after the other until the server socket is closed. */
    public void serve(ServerSocket server) throws IOException {
        LOG.info("Speed sensor stand-in on port " + server.getLocalPort());
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                while (true) {
                    out.write(("*" + count + ";V" + VERSION).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(interval);
                }
            } catch (IOException e) {
                LOG.info("Driver gone: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
