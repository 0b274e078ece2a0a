package nl.gallafen.ftdi.usb;

import java.io.EOFException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An <code>OutputStream</code> that writes data bytes to an FTDI device.
 */
public final class FtdiOutputStream extends OutputStream {

    private static final Logger LOG= Logger.getLogger(FtdiOutputStream.class.getName());

    private final byte[] singleByte;
    private final FtdiDevice device;

    /**
     * Constructs a new <code>FtdiOutputStream</code>.
     * @param device the FTDI device.
     */
    public FtdiOutputStream(final FtdiDevice device) {
        this.singleByte = new byte[1];
        this.device = device;
    }

    /** See {@link OutputStream#close()} */
    @Override
    public void close() throws FtdiException {
        device.close();
    }

    /** See {@link OutputStream#flush()} */
    @Override
    public void flush() {
    }

    /** See {@link OutputStream#write(int)} */
    @Override
    public void write(final int b) throws EOFException,FtdiException {
        // The shared one-byte buffer avoids allocating on every single-byte write.
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    /** See {@link OutputStream#write(byte[], int, int)} */
    @Override
    public void write(final byte[] buffer, final int offset, final int len) throws EOFException,FtdiException {
        // Loops until len bytes are written. A short write is logged, then the remainder is
        // retried from offset + n. A write that makes no progress, or a device that closes, ends
        // the loop with an EOFException.
        int n = 0;
        while (n < len) {
            final int rest = len - n;
            final int i = device.write(buffer,offset+n,rest);
            if (i != rest) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("Not all " + rest
                        + " bytes written for FTDI device stream: " + i);
                }
                if (i <= 0) {
                    throw new EOFException("No bytes written for FTDI device stream");
                }
            }
            n+=i;
        }
    }
}
