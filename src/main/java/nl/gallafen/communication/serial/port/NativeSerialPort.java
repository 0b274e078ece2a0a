/*
 * Serial port backed by a NativeSerial handle that the constructor opens, open() configures, and
 * the streams it hands out share. The shared state is an atomic closed flag: close() releases the
 * native handle only on its first call, and the read and write loops keep polling only while the
 * flag is clear. Reads spin with Thread.yield until data arrives, and writes loop until the full
 * length is sent, so both streams depend on this port for blocking behaviour.
 */
package nl.gallafen.communication.serial.port;

import app.collect.immutable.Sleeper;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.gallafen.communication.serial.AbstractSerialPort;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.NativeSerial;

/**
 * Serial port that is accessed through {@link NativeSerial}.
 */
public final class NativeSerialPort extends AbstractSerialPort {

    private final NativeSerial nativeSerial;
    /**
     * Starts false; open() resets it to false and the first close() sets it to true.
     */
    private final AtomicBoolean closed = new AtomicBoolean();


    public NativeSerialPort(String portName, String type, int baudRate) throws InUseException, NotFoundException {
        super(type, baudRate);
        nativeSerial = NativeSerial.openPort(portName);
    }

    @Override
    public void open() throws SerialPortException {
        FlowControl flowControl = getFlowControl();
        nativeSerial.applyParams(getDataBits(), getStopBits(), getParity(), getFlowControl());
        nativeSerial.applyBaudRate(getBaudRate());
        nativeSerial.applyDtr(true);
        closed.set(false);
        // With RTS/CTS flow control, RTS is raised and the call pauses 50 ms before returning.
        if (flowControl.usesRtsCts()) {
            nativeSerial.applyRts(true);
            Sleeper.sleepMillis(50L);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        return new NativeOutputStream(this);
    }

    @Override
    public InputStream getInputStream() {
        return new NativeInputStream(this);
    }

    @Override
    public void close() throws CloseException {
        // compareAndSet lets both streams and the port call close repeatedly or concurrently while
        // the native port is closed only once.
        if (closed.compareAndSet(false, true)) {
            nativeSerial.closePort();
        }
    }

    public int available() throws AvailableDataException {
        return nativeSerial.bytesAvailable();
    }

    public void flush() throws FlushException {
        nativeSerial.drainPort();
    }

    public boolean isClosed() {
        return closed.get();
    }

    public int readBytes(byte[] buffer, int offset, int maxCount) throws EOFException {
        // Polls without blocking: a count of 0 yields the thread and retries, and a negative count
        // or a close from another thread ends the read with -1.
        while (isUsable()) {
            int count = nativeSerial.readBytes(buffer, offset, maxCount);
            if (count > 0) {
                return count;
            } else if (count < 0) {
                break;
            } else {
                Thread.yield();
            }
        }
        return -1;
    }

    public int writeBytes(byte[] buffer, int offset, int length) throws EOFException {
        // A zero length returns at once, so a closed port is not reported as a short write.
        if (length == 0) {
            return 0;
        }
        int remaining = length;
        // Partial writes advance offset and shrink remaining; e.g. length 10 sent as 4 then 6
        // returns 10, while a close after the first chunk returns 4.
        for (; remaining > 0 && isUsable(); ) {
            int count = nativeSerial.writeBytes(buffer, offset, remaining);
            if (count < 0) {
                return -1;
            } else {
                offset += count;
                remaining -= count;
                Thread.yield();
            }
        }
        return length - remaining;
    }

    @Override
    public boolean isUsable() {
        return !isClosed();
    }
}
