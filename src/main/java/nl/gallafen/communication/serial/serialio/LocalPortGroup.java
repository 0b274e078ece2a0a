/*
 * Lists and opens RS232 ports through the local Serialio library. listPorts turns the library's
 * port names into PortInfo entries. openPort builds a SerialPortLocal for a path and wraps it,
 * with the caller's timeout, in a LocalSerialConnection that does the actual configuring and
 * opening.
 */
package nl.gallafen.communication.serial.serialio;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.PlatformInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.AbstractPortGroup;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialConnection;

/**
 * Port group which provides RS232 connections through the local Serialio
 * API.
 */
public final class LocalPortGroup extends AbstractPortGroup {

    private static final Logger LOG= Logger.getLogger(LocalPortGroup.class.getName());

    public LocalPortGroup() {
        super(PortType.RS232);
    }

    /** See {@link AbstractPortGroup#listPorts()}. */
    @Override
    public ImmutableList<PortInfo> listPorts() {
        try {
            // Each port name reported by the library becomes an RS232 PortInfo.
            return ImmutableList.mapArrayNonNull(
                SerialPortLocal.getPortList(), s -> PortInfo.of(PortType.RS232, s));
        } catch (final Throwable e) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning(e.getMessage());
            }
        }
        return ImmutableList.empty();
    }

    /** See {@link AbstractPortGroup#openPort(String,PortType,String,int)}. */
    @Override
    public SerialConnection openPort(final String path, final PortType type, final String name, final int timeout) {
        // An unsupported type yields null rather than an exception, so callers must check the
        // result.
        if (!supports(type)) {
            return null;
        }
        final String portName;
        // On macOS a path such as "/dev/tty.usbserial" loses its 9-character "/dev/tty." prefix
        // and becomes "usbserial"; every other path is used unchanged.
        if (PlatformInfo.getCurrent().getOsType().isMacOs() && path.startsWith("/dev/tty.")) {
            portName = path.substring(9);
        } else {
            portName = path;
        }
        final SerialConfig config = new SerialConfig(portName);
        final SerialPortLocal sp = new SerialPortLocal(config);
        if (name != null) {
            sp.setName(name);
        }
        // Only reports whether the port has transmit-timeout calls; the answer does not change how
        // the connection is built.
        if (LOG.isLoggable(Level.CONFIG)) {
            LOG.config("setTimeoutTx=" + sp.isSupported("setTimeoutTx"));
            LOG.config("getTimeoutTx=" + sp.isSupported("getTimeoutTx"));
        }
        return new LocalSerialConnection(sp, timeout);
    }
}
