package nl.gallafen.communication.serial.serialio;

import Serialio.SerialPort;

import app.collect.immutable.Sleeper;

import java.io.OutputStream;

/**
 * An <code>{@link java.io.OutputStream}</code> that writes data bytes to a
 * serial port.
 */
public final class SerialOutputStream extends OutputStream {

    private final SerialPort port;
    /**
     * Chosen by the creator. When false, flush() polls the transmit buffer instead of calling
     * txDrain().
     */
    private final boolean drainOnFlush;
    private volatile boolean closed;

    /**
     * Constructs a new <code>SerialOutputStream</code> from the given local
     * serial port and drain setting.
     *
     * @param sp the serial port.
     * @param donf <code>true</code> if drain must be performed when flushing
     *   this stream.
     */
    public SerialOutputStream(final SerialPort sp,final boolean donf) {
        port = sp;
        drainOnFlush = donf;
    }

    /** See {@link java.io.OutputStream#close()} */
    @Override
    public void close() {
        // Idempotent: the port is closed only on the first call.
        if (!closed) {
            closed = true;
            port.close();
        }
    }

    /** See {@link java.io.OutputStream#flush()} */
    @Override
    public void flush() {
        if (closed) {
            return;
        }
        if (drainOnFlush) {
            port.txDrain();
        } else
            while (!closed && port.txBufCount() > 0) {
                Sleeper.sleepMillis(1);
            }
    }

    /** See {@link java.io.OutputStream#write(int)} */
    @Override
    public void write(final int b) {
        // Writes after close() are silently dropped rather than throwing.
        if (!closed) {
            port.putByte((byte) b);
        }
    }

    /** See {@link java.io.OutputStream#write(byte[])} */
    @Override
    public void write(final byte[] b) {
        if (!closed) {
            port.putData(b, 0, b.length);
        }
    }

    /** See {@link java.io.OutputStream#write(byte[],int,int)} */
    @Override
    public void write(final byte[] b, final int ofs, final int len) {
        if (!closed) {
            port.putData(b, ofs, len);
        }
    }
}
