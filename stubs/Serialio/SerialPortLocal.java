/*
 * Stand-in for the commercial Serialio library (class SerialPortLocal): only the members that
 * nl.gallafen.communication.serial.serialio calls. Written from those callers. It opens the port's
 * device file, sets the line with the system's stty command where there is one, and reads on its
 * own thread. A device file gives no access to the modem lines: DTR and RTS are only recorded, and
 * CTS reads as asserted while the port is open.
 */
package Serialio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class SerialPortLocal implements SerialPort {

    private static final Logger LOG = Logger.getLogger(SerialPortLocal.class.getName());

    private final SerialConfig config;
    private String name;
    private RandomAccessFile device;
    private Thread reader;
    private byte[] received = new byte[1024];
    private int count;
    private int timeoutRx;
    private int timeoutTx;
    private boolean dtr;
    private boolean rts;

    public SerialPortLocal(SerialConfig config) {
        this.config = config;
    }

    /** The serial devices of this machine: /dev/tty plus an upper-case letter (ttyS0, ttyUSB0, ...) and /dev/tty.* on macOS. */
    public static String[] getPortList() {
        final List<String> ports = new ArrayList<String>();
        final String[] entries = new File("/dev").list();
        if (entries != null) {
            Arrays.sort(entries);
            for (String entry : entries) {
                if (entry.startsWith("tty.") || entry.length() > 3 && entry.startsWith("tty")
                        && Character.isUpperCase(entry.charAt(3))) {
                    ports.add("/dev/" + entry);
                }
            }
        }
        return ports.toArray(new String[0]);
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Whether this class offers a public method of the given name. */
    public boolean isSupported(String method) {
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    public SerialConfig getConfig() {
        return config;
    }

    /** Opens the port with the settings of the configuration. */
    public synchronized void configure() throws IOException {
        if (device != null) {
            return;
        }
        final String path = config.getPortName().startsWith("/") ? config.getPortName() : "/dev/" + config.getPortName();
        applyLineSettings(path);
        device = new RandomAccessFile(path, "rw");
        final RandomAccessFile in = device;
        reader = new Thread(() -> readLoop(in), (name != null ? name : path) + " serial reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void applyLineSettings(String path) {
        final boolean mac = System.getProperty("os.name", "").toLowerCase().contains("mac");
        final List<String> cmd = new ArrayList<String>(Arrays.asList("stty", mac ? "-f" : "-F", path,
            Integer.toString(config.getBitRate()), "cs" + (config.getDataBits() + 5),
            config.getStopBits() > 0 ? "cstopb" : "-cstopb", config.getParity() == 0 ? "-parenb" : "parenb",
            config.getParity() == 1 ? "parodd" : "-parodd", (config.getHandshake() & 0x02) != 0 ? "crtscts" : "-crtscts",
            "raw", "-echo"));
        try {
            final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            if (p.waitFor() != 0) {
                LOG.config("stty could not set " + path);
            }
        } catch (IOException | InterruptedException e) {
            LOG.config("stty not available: " + e.getMessage());
        }
    }

    private void readLoop(RandomAccessFile in) {
        final byte[] chunk = new byte[256];
        try {
            int n;
            while ((n = in.read(chunk)) >= 0) {
                synchronized (this) {
                    if (count + n > received.length) {
                        received = Arrays.copyOf(received, Math.max(received.length * 2, count + n));
                    }
                    System.arraycopy(chunk, 0, received, count, n);
                    count += n;
                    notifyAll();
                }
            }
        } catch (IOException e) {
            LOG.fine("Serial read ended: " + e.getMessage());
        }
    }

    public synchronized boolean isOpen() {
        return device != null;
    }

    public synchronized void setDTR(boolean on) {
        dtr = on;
    }

    public synchronized void setRTS(boolean on) {
        rts = on;
    }

    public synchronized boolean sigCTS() {
        return device != null;
    }

    @Override
    public synchronized void setTimeoutRx(int millis) {
        timeoutRx = millis;
    }

    /**
     * In this class the value is only stored and no write waits on it, whereas the library's
     * transmit timeout limits how long a write may block.
     */
    public synchronized void setTimeoutTx(int millis) {
        timeoutTx = millis;
    }

    @Override
    public synchronized int rxReadyCount() {
        return count;
    }

    @Override
    public synchronized int getByte() {
        final long end = System.currentTimeMillis() + timeoutRx;
        while (count == 0 && device != null) {
            final long wait = end - System.currentTimeMillis();
            if (wait <= 0) {
                return -1;
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        if (count == 0) {
            return -1;
        }
        final int b = received[0] & 0xFF;
        take(1);
        return b;
    }

    @Override
    public synchronized int getData(byte[] buffer, int offset, int len) {
        if (device == null && count == 0) {
            return -1;
        }
        final int n = Math.min(len, count);
        System.arraycopy(received, 0, buffer, offset, n);
        take(n);
        return n;
    }

    private void take(int n) {
        System.arraycopy(received, n, received, 0, count - n);
        count -= n;
    }

    @Override
    public void putByte(byte b) {
        putData(new byte[] {b}, 0, 1);
    }

    @Override
    public synchronized void putData(byte[] data, int offset, int len) {
        if (device != null) {
            try {
                device.write(data, offset, len);
            } catch (IOException e) {
                LOG.warning("Serial write failed: " + e.getMessage());
            }
        }
    }

    /** Writes go straight to the device, so nothing waits in a buffer here. */
    @Override
    public void txDrain() {
    }

    @Override
    public int txBufCount() {
        // Always 0 here, because putData writes straight to the device file; the library reports
        // the bytes still waiting to be sent.
        return 0;
    }

    @Override
    public synchronized void close() {
        if (device != null) {
            try {
                device.close();
            } catch (IOException e) {
                LOG.fine("Serial close failed: " + e.getMessage());
            }
            device = null;
            notifyAll();
        }
    }
}
