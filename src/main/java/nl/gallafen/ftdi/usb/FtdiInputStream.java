package nl.gallafen.ftdi.usb;

import java.io.EOFException;
import java.io.InputStream;

/**
 * An <code>InputStream</code> that reads data bytes from an FTDI device.
 */
public final class FtdiInputStream extends InputStream {

    private final FtdiDevice device;
    /**
     * A reused one-byte buffer for read(). It is guarded by this stream's monitor because read()
     * is synchronized.
     */
    private final byte[] singleByte;

    /**
     * Constructs a new <code>FtdiInputStream</code>.
     *
     * @param device the FTDI device.
     */
    public FtdiInputStream(final FtdiDevice device) {
        this.device = device;
        singleByte = new byte[1];
    }

    /*
     * Value returned when no bytes could be read: -1 once the device has been
     * closed, 0 otherwise. */
    private int eofValue() {
        // Mirrors the InputStream contract: 0 while the device is open, -1 after it closes.
        return isClosed() ? -1 : 0;
    }

    private boolean isClosed() {
        return device.isClosed();
    }

    /*
     * Waits until data is ready to be read from the device (a non-zero number
     * of bytes can be read). Returns the number of bytes ready in the buffer,
     * or -1 if the stream has been closed or the thread was interrupted.
     */
    private synchronized int waitForData() throws EOFException,FtdiException {
        // getQueueStatus() throws EOFException if the device closes between this check and the
        // call.
        while (!isClosed()) {
            final int n = device.getQueueStatus();
            if (n > 0) {
                return n;
            }
            /* poll again after a short wait */
            try {
                // A 100000 ns (0.1 ms) wait that releases this monitor between queue polls.
                wait(0, 100000);
            } catch (final InterruptedException ie) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return -1;
    }

    /** See {@link InputStream#available()} */
    @Override
    public synchronized int available() throws EOFException,FtdiException {
        // Returns 0 instead of throwing once the device is closed.
        return isClosed() ? 0 : device.getQueueStatus();
    }

    /** See {@link InputStream#close()} */
    @Override
    public void close() throws FtdiException {
        device.close();
    }

    /** See {@link InputStream#read()} */
    @Override
    public synchronized int read() throws EOFException,FtdiException {
        final int n = waitForData();
        if (n < 0) {
            return -1;
        }
        // Masking maps the signed byte to 0..255, so a 0xFF byte is not mistaken for end of
        // stream.
        return read(singleByte, 0, 1) <= 0 ? eofValue() : singleByte[0] & 0xFF;
    }

    /** See {@link InputStream#read(byte[], int, int)} */
    @Override
    public synchronized int read(final byte[] buffer, final int offset, final int requested) throws EOFException,FtdiException {
        // A zero-length request returns 0 while open and -1 once closed, without touching the
        // device.
        if (requested == 0) {
            return eofValue();
        }
        final int n = waitForData();
        if (n < 0) {
            return -1;
        }
        // Caps the read at what is queued. Example: 3 queued and 100 requested reads 3.
        final int maxRead = Math.min(n, requested);
        final int m = device.read(buffer, offset, maxRead);
        return m <= 0 ? eofValue() : m;
    }
}
