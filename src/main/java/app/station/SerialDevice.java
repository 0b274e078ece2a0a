/*
 * Opens and holds one serial connection through the port library looked up at construction. open
 * checks that the target is a serial PortSettings, then opens and configures the port, writes the
 * flags byte, opens the port and wraps it as a DuplexStream. If any of these steps fails, the port
 * is closed before the exception propagates, and only a fully set-up port is stored. close
 * detaches the stored port under the lock and closes it outside the lock.
 */
package app.station;

import app.net.Target;

import java.io.IOException;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.PortLibrary;
import nl.gallafen.communication.serial.PortLibraries;
import nl.gallafen.communication.serial.PortSettings;
import nl.gallafen.communication.serial.SerialConnection;
import nl.gallafen.communication.serial.port.CloseException;
import nl.gallafen.ftdi.usb.FtdiException;

public final class SerialDevice implements Transport {
	private static final Logger logger = Logger.getLogger(SerialDevice.class.getName());
	private SerialConnection port;
	private final PortLibrary serialExtension;

	public SerialDevice() {
		// A null library is accepted here and reported later, when open throws an IOException.
		this.serialExtension = PortLibraries.getLibrary();
	}

	private PortSettings requireSerialInfo(final Target address) throws IOException {
		if (address != null && address.getProtocol().isSerial()) {
			// The cast depends on targets whose protocol is serial being PortSettings. A null
			// target or a non-serial target is rejected with an IOException.
			return (PortSettings)address;
		} else {
			throw new IOException("No serial info specified");
		}
	}

	private synchronized SerialConnection getPort() {
		return this.port;
	}

	@Override
	public final boolean isOpen() {
		final SerialConnection localPort = getPort();
		// Counts as open only while a port is stored and it reports being usable.
		return localPort != null && localPort.isUsable();
	}

	@Override
	public final DuplexStream open(final ConnectionSettings config) throws IOException {
		if (this.serialExtension == null) {
			throw new IOException("No serial port extension for Java installed");
		}

		final PortSettings address = requireSerialInfo(config.getAddress());
		final SerialConnection localPort = this.serialExtension.openPort(
			address.getName(),
			address.getType(),
			config.getDisplayName(),
			config.getTimeout()
		);

		final DuplexStream stream;
		boolean ready = false;
		try {
			localPort.configure(
				address.getBaudRate(),
				address.getDataBits(),
				address.getStopBits(),
				address.getParity(),
				address.getFlowControl()
			);
			// The flags byte is written after configure and before open.
			localPort.writeByte(config.getFlags());
			localPort.open();
			stream = DuplexStream.ofSerialPort(localPort, config.getMaxPacketSize(), config.getBufferSize());
			ready = true;
		} finally {
			// ready becomes true only after the stream exists. A failure in configure, writeByte,
			// open or ofSerialPort therefore closes the port. A failure during that close is only
			// logged, so the original exception still propagates.
			if (!ready) {
				try {
					localPort.close();
				} catch (final Exception e) {
					logger.fine("Serial port close after failed setup did not succeed");
				}
			}
		}

		// Also stores port for later release
		synchronized (this) {
			// The port is stored under the same lock that getPort and close use.
			this.port = localPort;
			return stream;
		}
	}

	@Override
	public final void close() throws CloseException, FtdiException {
		final SerialConnection localPort;
		// Clearing the field under the lock means two concurrent close calls cannot both obtain
		// the same port. The slow close then runs without holding the lock.
		synchronized (this) {
			localPort = this.port;
			this.port = null;
		}
		if (localPort != null) {
			localPort.close();
			logger.fine("Serial port closed");
		}
	}
}
