/*
 * Adapts a connection channel to the serial port abstraction, forwarding open, close and the
 * usability check to it.
 */
package nl.gallafen.communication.serial.network;

import nl.gallafen.communication.serial.AbstractSerialPort;

import java.io.IOException;

/**
 * A serial port implementation for a network device.
 */
public final class NetworkSerialPort extends AbstractSerialPort {

    private final ConnectionChannel channel;

    /**
     * Creates a new serial port on the specified channel.
     */
    public NetworkSerialPort(final ConnectionChannel channel, final String name, final int baudRate) {
        super(name, baudRate);
        this.channel = channel;
    }

    @Override
    public void open() throws IOException {
        // Sends the port's current line settings, and throws if the server gives no reply or
        // reports a non-zero status.
        channel.connect(getBaudRate(), getDataBits(), getStopBits(), getParity(), getFlowControl());
    }

    @Override
    public void close() {
        channel.close();
    }

    @Override
    public NetworkInputStream getInputStream() {
        // Each call returns a new stream over the same channel, so all streams share its queued
        // bytes.
        return new NetworkInputStream(this.channel);
    }

    @Override
    public NetworkOutputStream getOutputStream() {
        return new NetworkOutputStream(this.channel);
    }

    @Override
    public boolean isUsable() {
        return !channel.isClosed();
    }

}
