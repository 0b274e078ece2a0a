/*
 * Adapts a NativeSerialPort to the InputStream contract by passing availability, closing and bulk
 * reads straight to the port.
 */
package nl.gallafen.communication.serial.port;

import java.io.EOFException;
import java.io.InputStream;

/**
 * An {@link java.io.InputStream} for reading data from a serial port.
 *
 * @see NativeOutputStream
 */
public final class NativeInputStream extends InputStream {

    private final NativeSerialPort port;
    private final byte[] singleByte = new byte[1];


    public NativeInputStream(NativeSerialPort port) {
        this.port = port;
    }

    @Override
    public int available() throws AvailableDataException {
        return port.available();
    }

    @Override
    public void close() throws CloseException {
        port.close();
    }

    @Override
    public int read() throws EOFException {
        int count = read(this.singleByte, 0, 1);
        // The mask keeps a read byte of 0xFF as 255 instead of -1, so it is not mistaken for end
        // of stream; the port's -1 (closed or native error) becomes end of stream.
        return (count > 0) ? (this.singleByte[0] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws EOFException {
        // Blocks until at least one byte arrives, and returns -1 once the port is closed or the
        // native read fails.
        return port.readBytes(buffer, offset, count);
    }
}
