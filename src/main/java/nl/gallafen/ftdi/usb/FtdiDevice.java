/*
 * Wraps one open device handle from the native D2XX library. Static methods list devices, read the
 * library version and open a device by location ID, returning an instance only once checkHandle
 * accepts the handle. Instance methods pass the stored handle to the native call and turn negative
 * status values into FtdiException through checkStatus. A closed flag, set once by close, makes
 * the read, write, queue-status and most configuration calls fail with EOFException before
 * reaching native code.
 */
package nl.gallafen.ftdi.usb;

import app.archive.Version;
import app.collect.immutable.ByteCodec;

import java.io.EOFException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.StopBits;

/**
 * USB to serial device driver based on a native implementation.
 */
public final class FtdiDevice {

    private static final Logger LOG= Logger.getLogger(FtdiDevice.class.getName());

    /**
     * Initializing this field runs D2XX's constructor, so the VID/PID pairs are registered before
     * the first listing or open.
     */
    private static final D2XX D2XX_LIB = new D2XX();

    private final AtomicBoolean closed;
    /**
     * After close the flag blocks further native close calls on this handle.
     */
    private final long handle; // the native device handle

    /*
     * Creates a new <code>FtdiDevice</code> for the given native device
     * handle.
     */
    private FtdiDevice(final long handle) {
        closed = new AtomicBoolean();
        this.handle = handle;
    }

    private void checkOpen() throws EOFException {
        if (isClosed()) {
            throw new EOFException("FTDI device already closed");
        }
    }

    private static void checkHandle(final long handle) throws FtdiException {
        // A handle from -1 to -19 is a negated status code: -2 becomes FtdiException(2), that is
        // DEVICE_NOT_FOUND. Every other value, including -20 and below, is accepted as a handle.
        if (handle>=0L || handle<=-20L) return;
        throw new FtdiException((int)-handle);
    }

    /**
     * Zero and above pass, so a zero-byte read or write is not treated as an error here.
     */
    private static void checkStatus(final int status) throws FtdiException {
        // values from -19 to -1 are negated D2XX status codes
        if (status >= 0 || status <= -20) return;
        throw new FtdiException(-status);
    }

    /**
     * Returns the device information list for all FTDI devices.
     */
    public static DeviceInfo[] listDevices() {
        // The two branches return the same list; the first also logs how long the native call
        // took.
        if (LOG.isLoggable(Level.FINE)) {
            final long t0 = System.currentTimeMillis();
            final DeviceInfo[] info = D2XX_LIB.createDeviceInfoList();
            final long t = System.currentTimeMillis() - t0;
            LOG.fine(t + " ms to retrieve info list.");
            return info;
        } else {
            return D2XX_LIB.createDeviceInfoList();
        }
    }

    /**
     * Returns the version of the FTDI library.
     *
     * @throws FtdiException
     */
    public static Version getLibraryVersion() throws FtdiException {
        final int status = D2XX_LIB.getLibraryVersion();
        checkStatus(status);
        return toVersion(status);
    }

    private static int decodeVersion(final int v) {
        // Reads one byte as two decimal digits, one per nibble: 0x21 gives 21. Higher bits are
        // masked off.
        return 10 * ((v >> 4) & 0x0f) + (v & 0x0f);
    }

    private static Version toVersion(final int status) {
        // Bytes 2, 1 and 0 give major, minor and patch: 0x00021210 gives 2.12.10. checkStatus has
        // already accepted the value, because a packed version is non-negative.
        return Version.ofMajorMinorPatch(decodeVersion(status >> 16), decodeVersion(status
            >> 8), decodeVersion(status));
    }

    /**
     * Indicates whether the FTDI libraries are available.
     */
    public static boolean isAvailable() {
        return D2XX.isLoaded();
    }

    /**
     * Creates a new FTDI device (port) for the given <code>DeviceInfo</code>.
     * <code>DeviceInfo</code> instances are created using
     * {@link #listDevices()}.
     *
     * @param pi device info.
     * @return new FTDI device.
     * @throws FtdiException
     */
    public static FtdiDevice open(final DeviceInfo pi) throws FtdiException {
        // Only the location ID of the info is used.
        return openByLocationId(pi.getLocationId());
    }

    /**
     * Creates a new FTDI device (port) for the given USB location ID.
     *
     * @param locationId the USB location id.
     * @return new FTDI device.
     * @throws FtdiException
     */
    public static FtdiDevice openByLocationId(final int locationId) throws FtdiException {
        final long handle = D2XX_LIB.openByLocationId(locationId);
        // The instance is created only after the check, so a failed open never yields an
        // FtdiDevice.
        checkHandle(handle);
        return new FtdiDevice(handle);
    }

    /**
     * Writes up to <code>length</code> bytes from <code>bytes[offset]</code>
     * to the device.
     *
     * @param bytes input buffer.
     * @param offset array offset.
     * @param length number of bytes.
     * @return the number of bytes written.
     * @throws FtdiException
     */
    public int write(final byte[] bytes, final int offset, final int length) throws EOFException,FtdiException {
        // A closed device fails with EOFException before the native write.
        checkOpen();
        final int l = D2XX_LIB.write(handle,bytes,offset,length);
        checkStatus(l);
        return l;
    }

    public void close() throws FtdiException {
        // compareAndSet lets only the first of repeated or concurrent calls reach the native
        // close. The flag is set before the status check, so even a failing close leaves the
        // device marked closed.
        if (closed.compareAndSet(false,true)) {
            checkStatus(D2XX_LIB.close(handle));
        }
    }

    public int getComPortNumber() throws FtdiException {
        final int n= D2XX_LIB.getComPortNumber(handle);
        checkStatus(n);
        return n;
    }

    public Version getDriverVersion() throws FtdiException {
        final int status= D2XX_LIB.getDriverVersion(handle);
        checkStatus(status);
        return toVersion(status);
    }

    public ModemStatus getModemStatus() throws FtdiException {
        final int status= D2XX_LIB.getModemStatus(handle);
        checkStatus(status);
        // ModemStatus keeps only bits 4 to 7 of the returned value.
        return ModemStatus.fromBits(status);
    }

    public int getQueueStatus() throws EOFException,FtdiException {
        checkOpen();
        final int n= D2XX_LIB.getQueueStatus(handle);
        checkStatus(n);
        return n;
    }

    public boolean isClosed() {
        return closed.get();
    }

    public void purge(final boolean rx, final boolean tx) throws FtdiException {
        // rx gives 1, tx gives 2, both give 3; with neither, no native call is made.
        final int flags=
            (rx ? 1 : 0) |
            (tx ? 2 : 0);
        if (flags!=0) {
            checkStatus(D2XX_LIB.purge(handle, flags));
        }
    }

    public int read(final byte[] bytes, final int offset, final int length) throws EOFException,FtdiException {
        checkOpen();
        final int l= D2XX_LIB.read(handle,bytes,offset,length);
        checkStatus(l);
        return l;
    }

    public void setDataCharacteristics(final DataBits dataBits,final StopBits stopBits,final Parity parity)
        throws EOFException,FtdiException {
        checkOpen();
        // Only S2 maps to 2 and every other StopBits value sends 0; data bits and parity pass
        // their getValue unchanged.
        final int stopBitsCode=
            stopBits==StopBits.S2?2:0;
        final int status= D2XX_LIB.setDataCharacteristics(
            handle,
            dataBits.getValue(),
            stopBitsCode,
            parity.getValue());
        checkStatus(status);
    }

    public void setBaudrate(final BaudRate baudRate) throws EOFException,FtdiException {
        checkOpen();
        final int status= D2XX_LIB.setBaudrate(handle,baudRate.getValue());
        checkStatus(status);
    }

    @Override
    public String toString() {
        // The native handle is printed in hex.
        return ByteCodec.hexString(handle, 8, "Device : handle=0x");
    }

    public void setChars(final byte eventChar,final boolean eventCharEnabled,final byte errorChar,final boolean errorCharEnabled) throws FtdiException{
        final int status= D2XX_LIB.setChars(handle,eventChar,eventCharEnabled,errorChar,errorCharEnabled);
        checkStatus(status);
    }

    public void setFlowControl(final FlowControl fc) throws EOFException,FtdiException {
        checkOpen();
        // RTS/CTS is tested first, so it takes precedence over XON/XOFF. Direction-only variants
        // send the same code as their two-way mode.
        final int code= fc.usesRtsCts() ? 0x100 :
            fc.usesXonXoff() ? 0x400 : 0x0;
        final int status= D2XX_LIB.setFlowControl(handle,code);
        checkStatus(status);
    }

    public void setLatencyTimer(final int latencyMillis) throws FtdiException {
        final int status= D2XX_LIB.setLatencyTimer(handle,latencyMillis);
        checkStatus(status);
    }

    public void setRts(final boolean high) throws EOFException,FtdiException {
        checkOpen();
        final int status= D2XX_LIB.setRTS(handle,high);
        checkStatus(status);
    }

    public void setTimeouts(final int readMillis,final int writeMillis) throws EOFException,FtdiException {
        checkOpen();
        final int status= D2XX_LIB.setTimeouts(handle,readMillis,writeMillis);
        checkStatus(status);
    }

    public void setUsbParameters(final int readBufferSize,final int writeBufferSize) throws FtdiException {
        final int status= D2XX_LIB.setUSBParameters(handle,readBufferSize,writeBufferSize);
        checkStatus(status);
    }
}
