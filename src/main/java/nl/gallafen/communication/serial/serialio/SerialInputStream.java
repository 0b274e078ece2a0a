package nl.gallafen.communication.serial.serialio;

import Serialio.SerialPort;

import java.io.InputStream;

/**
 * A <code>{@link java.io.InputStream}</code> that reads data bytes from a local
 * serial port.
 */
public final class SerialInputStream extends InputStream {

    /**
     * Every method below polls this port; this stream never opens it.
     */
    private final SerialPort port;
    private volatile boolean closed;

    /**
     * Constructs a new <code>SerialInputStream</code> from the given local
     * serial port.
     *
     * @param sp the local serial port.
     */
    public SerialInputStream(final SerialPort sp) {
        port = sp;
        // A receive timeout of 0 is set here. Reads only fetch bytes after waitForData() has seen
        // at least one, so they are not expected to block.
        port.setTimeoutRx(0);
    }

    /*
     * Value returned when no bytes could be read: -1 once the stream has been
     * closed, 0 otherwise.
     */
    private int eofValue() {
        return closed ? -1 : 0;
    }

    /*
     * Waits until data is ready to be read from the serial port (a non-zero
     * number of bytes can be read). Returns the number of bytes ready in the
     * buffer, or -1 if the stream has been closed or the thread was
     * interrupted.
     */
    private synchronized int waitForData() {
        // The flag is volatile, so a close() from another thread ends this loop within one poll.
        while (!closed) {
            final int n = port.rxReadyCount();
            if (n > 0) {
                return n;
            }
            // poll again after a short wait
            try {
                // The timeout is 100000 ns, or 0.1 ms. wait() releases this monitor meanwhile, so
                // available() can still enter. close() is not synchronized.
                wait(0, 100000);
            } catch (final InterruptedException ie) {
                // Restores the interrupt flag so callers can see it. The read then reports end of
                // stream.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return -1;
    }

    /** See {@link java.io.InputStream#available()} */
    @Override
    public synchronized int available() {
        return port.rxReadyCount();
    }

    /** See {@link java.io.InputStream#close()} */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            port.close();
        }
    }

    /** See {@link java.io.InputStream#read()} */
    @Override
    public synchronized int read() {
        final int ready = waitForData();
        return ready < 0 ? -1 : port.getByte();
    }

    /** See {@link java.io.InputStream#read(byte[], int, int)} */
    @Override
    public synchronized int read(final byte[] buf, final int ofs, final int max) {
        // A zero-length read returns 0 while open, matching the InputStream contract, and -1 once
        // closed.
        if (max == 0) {
            return closed ? -1 : 0;
        }
        final int avail = waitForData();
        if (avail < 0) {
            return -1;
        }
        // Caps the request at what is already buffered. Example: 5 ready and max 64 fetches 5.
        final int n = Math.min(avail, max);
        final int got = port.getData(buf, ofs, n);
        return got <= 0 ? eofValue() : got;
    }
}
