package nl.gallafen.communication.serial.port;

import java.io.EOFException;
import java.io.OutputStream;

/**
 * An {@link java.io.OutputStream} that is used to send data to a serial port.
 *
 * @see NativeInputStream
 */
public final class NativeOutputStream extends OutputStream {

    private final NativeSerialPort port;
    /**
     * Reused by every write(int), so one stream must not serve concurrent single-byte writes.
     */
    private final byte[] singleByte = new byte[1];


    public NativeOutputStream(NativeSerialPort port) {
        this.port = port;
    }

    @Override
    public void close() throws CloseException {
        // Closing the stream closes the whole port, including its input stream.
        port.close();
    }

    @Override
    public void flush() throws FlushException {
        port.flush();
    }

    @Override
    public void write(int symbol) throws EOFException {
        // Only the low 8 bits of symbol are sent.
        this.singleByte[0] = (byte) symbol;
        write(this.singleByte, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws EOFException {
        // writeBytes already retries a short write while the port is open, so a count below
        // length means the port was closed, and -1 a native error.
        if (port.writeBytes(buffer, offset, length) < length) {
            throw new EOFException();
        }
    }
}
