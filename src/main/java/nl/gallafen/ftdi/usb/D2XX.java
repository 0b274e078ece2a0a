/*
 * Binds the native d2xx library. A static initializer tries to load it once and records the
 * result. The constructor then registers vendor/product ID pairs with the driver, chosen by the
 * d2xx.name system property. Every other member is a native entry point taking a device handle or
 * driver arguments; FtdiDevice creates one shared instance and checks the values these calls
 * return.
 */
package nl.gallafen.ftdi.usb;

import app.collect.immutable.PlatformInfo;

/**
 * Interface to the FTDI driver library (D2XX).
 */
final class D2XX {

    /*
     * Whether the d2xx native library could be loaded.
     */
    private static final boolean LOADED;

    static  {
        // The load result is cached here; isLoaded and the constructor read it instead of
        // retrying.
        LOADED = PlatformInfo.loadNative("d2xx");
    }

    /** Constructs a new <code>D2XX</code> and registers the known VID/PID pairs. */
    public D2XX() {
        // Without the native library no native call is attempted, so the object can still be
        // constructed.
        if (!isLoaded()) {
            return;
        }
        // When the property is set, its lowercased value is matched against the substrings in
        // order and only the first match registers a pair; an unmatched value registers none. For
        // example, a value containing "OpenDCC" registers 0x403/0xBFD8. With the property unset,
        // all six pairs are registered.
        final String name = System.getProperty("d2xx.name");
        if (name != null) {
            final String N = name.toLowerCase();
            if (N.contains("rmx")) {
                D2XX.this.setVIDPID(0x403, 0x91D0);
            } else if (N.contains("calnevan")) {
                setVIDPID(0x403, 0xBFDD);
            } else if (N.contains("opendcc")) {
                setVIDPID(0x403, 0xBFD8);
            } else if (N.contains("mobasbs")) {
                setVIDPID(0x403, 0xCB20);
            } else if (N.contains("16xn")) {
                setVIDPID(0x403, 0x9838);
            } else if (N.contains("tams88")) {
                setVIDPID(0x403, 0x7908);
            }
        } else {
            setVIDPID(0x403, 0x91D0);
            setVIDPID(0x403, 0xBFDD);
            setVIDPID(0x403, 0xBFD8);
            setVIDPID(0x403, 0xCB20);
            setVIDPID(0x403, 0x9838);
            setVIDPID(0x403, 0x7908);
        }
    }

    /** Indicates whether the D2XX native library has been loaded. */
    public static boolean isLoaded() {
        return LOADED;
    }

    native int close(long handle);

    native DeviceInfo[] createDeviceInfoList();

    native int getComPortNumber(long handle);

    native int getDriverVersion(long handle);

    native int getLibraryVersion();

    native int getModemStatus(long handle);

    native int getQueueStatus(long handle);

    native long openByLocationId(int locationId);

    native int purge(long handle, int flags);

    native int read(final long handle, final byte[] bytes, final int offset, final int length);

    native int setBaudrate(long handle, int baudrate);

    native int setChars(long handle, byte eventChar, boolean eventEnable, byte errorChar, boolean errorEnable);

    native int setDataCharacteristics(long handle, int wordLength, int stopBits, int parity);

    native int setFlowControl(long handle, int xonxoffOrRtsCts);

    native int setLatencyTimer(long handle, int timer);

    native int setRTS(long handle, boolean enable);

    native int setTimeouts(long handle, int readTimeout,final int writeTimeout);

    native int setUSBParameters(long handle, int inTransferSize,final int outTransferSize);

    native int setVIDPID(int vendorId, int productId);

    native int write(final long handle, final byte[] bytes, final int offset, final int length);
}
