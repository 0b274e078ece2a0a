/*
 * Adapts a Serialio local port to SerialConnection. configure writes baud rate, framing and a
 * handshake bit mask into the port's SerialConfig, and getHandshake2 decodes that same mask back
 * into a FlowControl. open applies the config, raises DTR and, when the mask selects RTS/CTS,
 * raises RTS, requires CTS, sets the timeouts and schedules a CtsTimer that calls onPoll. open
 * reads the handshake from the config, so configure is called first for RTS/CTS to be used.
 * isUsable combines the live CTS line with what the poller recorded.
 */
package nl.gallafen.communication.serial.serialio;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import app.collect.immutable.PlatformInfo;
import app.collect.immutable.Sleeper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.CtsTimer;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialConnection;
import nl.gallafen.communication.serial.StopBits;

/**
 * A serial connection based on the local Serialio API.
 */
public final class LocalSerialConnection implements SerialConnection {

    private final SerialPortLocal port;
    private final int timeoutMs;
    /**
     * Shared by open, onPoll, close and isUsable; it is only scheduled when the port uses RTS/CTS.
     */
    private final CtsTimer poller;

    /**
     * Constructs a new <code>LocalSerialConnection</code> implemented
     * by the given <code>{@link Serialio.SerialPortLocal}</code>.
     *
     * @param sp the serial port.
     * @param timeoutMs the timeout time in milliseconds.
     */
    public LocalSerialConnection(final SerialPortLocal sp, final int timeoutMs) {
        this.port = sp;
        this.timeoutMs = timeoutMs;
        this.poller = new CtsTimer(20);
    }

    private SerialConfig getConfig() {
        return port.getConfig();
    }

    private boolean isClearToSend() {
        return port.sigCTS();
    }

    private boolean usesHandshake() {
        return getHandshake2().usesRtsCts();
    }

    /** See {@link SerialConnection#open()} */
    @Override
    @SneakyThrows
    public void open() {
        // The port config, including the handshake mask written by configure, is applied before
        // any line is driven.
        port.configure();
        port.setDTR(true);
        Sleeper.sleepMillis(20);
        final boolean handshake= usesHandshake();
        if (handshake) {
            port.setRTS(true);
            Sleeper.sleepMillis(50);
            // When CTS is still low 50 ms after raising RTS, the port is closed before throwing,
            // so a failed open does not leave it held. @SneakyThrows lets the checked IOException
            // escape although open declares none.
            if (!isClearToSend()) {
                close();
                throw new IOException("Not clear to send");
            }
        }
        if (handshake) {
            port.setTimeoutRx(timeoutMs);
            port.setTimeoutTx(timeoutMs);
            poller.schedule(this::onPoll);
        } else {
            // Without RTS/CTS both timeouts are 0 and no polling is scheduled.
            port.setTimeoutRx(0);
            port.setTimeoutTx(0);
        }
    }


    /** See {@link SerialConnection#getOutputStream()} */
    @Override
    public OutputStream getOutputStream() {
        // no drain on flush for Windows NT/2000/XP without RTS/CTS flow control
        final boolean flush=
            !PlatformInfo.getCurrent().getOsType().isWindows() || getHandshake2().usesRtsCts()
            || !PlatformInfo.getCurrent().getName().equals("Windows NT")
                && !PlatformInfo.getCurrent().getName().equals("Windows 2000")
                && !PlatformInfo.getCurrent().getName().equals("Windows XP");
        // With the flag false (Windows NT, 2000 or XP without RTS/CTS), flush does not call
        // txDrain but sleeps 1 ms at a time until the transmit buffer count reaches zero.
        return new SerialOutputStream(port,flush);
    }

    /** See {@link SerialConnection#getInputStream()} */
    @Override
    public InputStream getInputStream() {
        // Creating this stream sets the port's receive timeout to 0, replacing the value open set.
        return new SerialInputStream(port);
    }

    @Override
    public void writeByte(final Byte b) {
        // intentionally ignored
    }

    @Override
    public void configure(final BaudRate baud,final DataBits databits,final StopBits stopbits, final Parity parity, final FlowControl flowControl) {
        final SerialConfig config = getConfig();
        // A rate the config has an index for is stored as that index; when the lookup returns -1
        // the raw rate is stored instead.
        final int bitRateCode = config.getBitRateIndex(baud.getValue());
        config.setBitRate(bitRateCode == -1 ? baud.getValue() : bitRateCode);

        // Data bits are stored as an offset from 5, so 8 becomes 3. Stop bits become value minus
        // one, capped at 1, so 1 gives 0 and 2 gives 1.
        config.setDataBits(databits.getValue() - 5);
        config.setStopBits(Math.min(stopbits.getValue() - 1, 1));
        config.setParity(parity.getValue());

        final int handshake;
        // Mask bits: 0x02 RTS/CTS with 0x10 for input and 0x20 for output; 0x01 XON/XOFF with 0x40
        // and 0x80. For example, RTS/CTS in both directions gives 0x32.
        if (flowControl.usesRtsCts()) {
            int rtscts= 0x02;
            if (flowControl.usesRtsCtsIn()) {
                rtscts|= 0x10;
            }
            if (flowControl.usesRtsCtsOut()) {
                rtscts|= 0x20;
            }
            handshake= rtscts;
        } else if (flowControl.usesXonXoff()) {
            int xonxoff= 0x01;
            if (flowControl.usesXonIn()) {
                xonxoff|= 0x40;
            }
            if (flowControl.usesXonOutput()) {
                xonxoff|= 0x80;
            }
            config.setHandshake(xonxoff);
            return;
        } else {
            handshake= 0;
        }
        config.setHandshake(handshake);
    }

    /**
     * Records the CTS signal while the port is open; shuts the poller down
     * once the port has been closed.
     */
    void onPoll() {
        if (port.isOpen()) {
            try {
                // keeps the IOException handler valid for the compiler
                if (false) {
                    throw (IOException) null;
                }
                poller.recordSignal(isClearToSend());
            } catch (final IOException ioe) {
                poller.stopTimer();
            }
        } else {
            poller.shutdown();
        }
    }

    public FlowControl getHandshake2() {
        final SerialConfig config = getConfig();
        final int handshake = config.getHandshake();
        final FlowControl flow;
        // XON/XOFF is tested first, so a mask carrying both 0x01 and 0x02 reads as XON/XOFF. A
        // single direction bit picks the _IN or _OUT value, and both or neither pick the two-way
        // value: 0x41 gives XONXOFF_IN, 0x01 gives XONXOFF.
        if ((handshake & 0x01) != 0) {
            final boolean xonIn = (handshake & 0x40) != 0;
            final boolean xonOut = (handshake & 0x80) != 0;
            flow = xonIn && !xonOut ? FlowControl.XONXOFF_IN : //
                xonOut && !xonIn ? FlowControl.XONXOFF_OUT : //
                    FlowControl.XONXOFF;
        } else if ((handshake & 0x02) != 0) {
            final boolean rtsIn = (handshake & 0x10) != 0;
            final boolean rtsOut = (handshake & 0x20) != 0;
            flow = rtsIn && !rtsOut ? FlowControl.RTSCTS_IN : //
                rtsOut && !rtsIn ? FlowControl.RTSCTS_OUT : //
                    FlowControl.RTSCTS;
        } else {
            flow = FlowControl.NONE;
        }
        return flow;
    }

    /** See {@link SerialConnection#close()} */
    @Override
    public void close() {
        // The poller is reset before the port is closed.
        poller.reset();
        port.close();
    }

    /** See {@link SerialConnection#isUsable()} */
    @Override
    public boolean isUsable() {
        // A closed port is never reported as usable. With RTS/CTS and CTS low, the poller's
        // recorded state decides. In every other case the result is true.
        return !port.isOpen() ? false : //
            usesHandshake() && !isClearToSend() ? poller.isAsserted() : //
                true;
    }

}
