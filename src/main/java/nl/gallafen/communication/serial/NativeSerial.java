package nl.gallafen.communication.serial;

import app.collect.immutable.PlatformInfo;

import java.io.EOFException;

import nl.gallafen.communication.serial.port.AvailableDataException;
import nl.gallafen.communication.serial.port.CloseException;
import nl.gallafen.communication.serial.port.FlushException;
import nl.gallafen.communication.serial.port.InUseException;
import nl.gallafen.communication.serial.port.NotFoundException;
import nl.gallafen.communication.serial.port.SerialPortException;

/**
 * Represents a serial port with native implementation.
 *
 */
public final class NativeSerial {

    private static final boolean nativeAvailable;

    //Load the correct native library.
    static {
        // The library is loaded only on Linux and macOS. Elsewhere isSupported() is false without
        // any load attempt.
        final PlatformInfo.OsType osType = PlatformInfo.getCurrent().getOsType();

        nativeAvailable = osType.isLinux() || osType.isMacOs() ? PlatformInfo.loadNative("serial") : false;
    }

    /**
     * Value returned by open(). Every native call on this port gets it.
     */
    private final long handle;

    private final String portName;


    private NativeSerial(String portName, long handle) {
        this.portName = portName;
        this.handle = handle;
    }

    /**
     * Opens the given serial port.
     *
     * @param portName the name of the port to open, as used by the native library.
     * @return an instance of this class referring to the given serial port.
     * @throws InUseException if the given port is busy.
     * @throws NotFoundException if the given port is not found at all.
     */
    public static NativeSerial openPort(final String portName) throws InUseException, NotFoundException {

        final long handle = open(portName);

        // -1 means busy and -2 means not found. Any other value, including other negatives, is
        // kept as the handle.
        if (handle == -1) {
            throw new InUseException(portName);
        }

        if (handle == -2) {
            throw new NotFoundException(portName);
        }

        return new NativeSerial(portName, handle);
    }

    public static boolean isSupported() {
        return nativeAvailable;
    }

    static native long open(String portName);

    /**
     * @return the number of bytes that this serial port currently has available
     * @throws AvailableDataException in case this information cannot be retrieved from the serial port
     */
    public int bytesAvailable() throws AvailableDataException {

        // A negative count is an error. Zero is a valid answer.
        final int likelyPortBufferLimit = available(handle);

        if (likelyPortBufferLimit < 0) {
            throw new AvailableDataException(portName);
        }

        return likelyPortBufferLimit;
    }

    native int available(long handle);

    /**
     * Closes this port from further writing and reading.
     *
     * @throws CloseException if the port could not be closed.
     */
    public void closePort() throws CloseException {

        final int result = close(handle);

        // Only 0 counts as success. Any other value, positive or negative, throws.
        if (result != 0) {
            throw new CloseException(portName);
        }
    }

    native int close(long handle);

    /**
     * Drains the serial port to write any pending data that did not yet leave the serial port's drivers.
     *
     * @throws FlushException in case the port could not be drained.
     */
    public void drainPort() throws FlushException {

        final int result = drain(handle);

        if (result != 0) {
            throw new FlushException(portName);
        }
    }

    native int drain(long handle);

    /**
     * Reads data from the serial port.
     *
     * @param dst the buffer to read into.
     * @param offset the offset to start writing into.
     * @param length how many bytes are to be read.
     * @return the number of bytes read.
     * @throws EOFException if the native read reports an error.
     */
    public int readBytes(byte dst[], int offset, int length) throws EOFException {

        final int result = read(handle, dst, offset, length);

        // Any negative native result becomes EOFException. Zero is returned as is, meaning no
        // bytes, not end of stream.
        if (result < 0) {
            throw new EOFException();
        }

        return result;
    }

    native int read(long handle, byte buffer[], int offset, int length);

    /**
     *
     * @param baudRate the new baudRate
     * @throws SerialPortException in case setting the baudrate fails
     */
    public void applyBaudRate(final BaudRate baudRate) throws SerialPortException {

        final int result = setBaudrate(handle, baudRate.getValue());

        if (result != 0) {
            throw new SerialPortException(portName, "Could not set baudrate");
        }
    }

    native int setBaudrate(long handle, int value);

    public void applyDtr(boolean dtr) throws SerialPortException {

        final int result = setDtr(handle, dtr);

        // Unlike close, drain and the parameter setters, only a negative result fails here. Any
        // non-negative value is success.
        if (result < 0) {
            throw new SerialPortException(portName, "DTR status could not be set");
        }
    }

    native int setDtr(long handle, boolean dtr);

    /**
     * Apply the serial port parameters.
     *
     * @throws SerialPortException in case the parameters could not be set
     */
    public void applyParams(final DataBits dataBits, final StopBits stopBits, final Parity parity,
                                               final FlowControl flowControl) throws SerialPortException {

        // The int codes of each enum are passed to native code unchanged.
        final int result = setParams(handle, dataBits.getValue(), stopBits.getValue(), parity.getValue(),
                flowControl.getValue());

        if (result != 0) {
            throw new SerialPortException(portName, "Could not set parameters");
        }
    }

    native int setParams(long handle, int dataBits, int stopBits, int parity, int flowControl);

    public void applyRts(boolean rts) throws SerialPortException {

        final int result = setRts(handle, rts);

        if (result < 0) {
            throw new SerialPortException(portName, "RTS status could not be set");
        }
    }

    native int setRts(long handle, boolean rts);

    /**
     * Writes data to the serial port.
     *
     * @param src the buffer to read from.
     * @param offset the offset to start reading from.
     * @param length how many bytes are to be written.
     * @return the number of bytes written.
     * @throws EOFException if the native write reports an error.
     */
    public int writeBytes(byte src[], int offset, int length) throws EOFException {

        final int result = write(handle, src, offset, length);

        // A short write is not retried. The caller gets the count and must send the rest.
        if (result < 0) {
            throw new EOFException();
        }

        return result;
    }

    native int write(long handle, byte buffer[], int offset, int length);
}
