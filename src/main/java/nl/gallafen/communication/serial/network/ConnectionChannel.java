/*
 * Carries one remote serial port over a shared server connection, identified in every packet by
 * its index byte. The server hands received data packets to deliver, which queues them inbound for
 * read. Written bytes are buffered outbound and sent as DATA or FLUSH packets. Replies to CONNECT
 * arrive in the packet slot, where the server's request waits for them.
 */
package nl.gallafen.communication.serial.network;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.StopBits;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a single connection channel.
 */
public final class ConnectionChannel {

    private final ServerConnection server;
    private final int index;
    private final String name;
    private final ByteQueue inbound;
    private final ByteQueue outbound;
    private final PacketSlot slot;
    private volatile AtomicBoolean closed = new AtomicBoolean();

    public ConnectionChannel(final ServerConnection server, final int index, final String name) {
        this.index = index;
        this.name = name;
        this.server = server;
        this.inbound = new ByteQueue(512);
        this.outbound = new ByteQueue(512);
        this.slot = new PacketSlot();
    }

    /**
     * Returns the number of available bytes.
     */
    public int available() {
        return inbound.size();
    }

    /**
     * Closes the connection.
     */
    public void close() {
        // getAndSet makes the close sequence run only for the first caller, even when the server
        // and the user both close the channel.
        if (!closed.getAndSet(true)) {

            // Send connection close command
            final SerialPacket message = SerialPacket.ofCommand(Command.CLOSE, index);
            server.send(message);

            // Clear data
            inbound.close();
            outbound.close();
            // Closing the queues makes blocked readers return -1 and drops later deliveries, and
            // clearing the slot drops any unclaimed reply.
            slot.clear();

            // Remove from server
            server.release(this);
        }
    }

    public void connect(final BaudRate baudRate, final DataBits dataBits, final StopBits stopBits, final Parity parity,
            final FlowControl flowControl) throws IOException {
        if (isClosed()) {
            return;
        }

        // Prepare message
        SerialPacket message;

        // Compile port configuration command
        final int rate = baudRate.getValue() / 100;
        // The baud rate is sent in hundreds as two bytes, high byte first: 115200 gives 1152, sent
        // as 4 and 128.
        message = SerialPacket.ofArgs(
                Command.CONNECT, this.index, (rate >> 8), (rate & 0xFF), dataBits.getValue(), stopBits.getValue(), parity.getValue(), flowControl.getValue());

        // Transmit message and read response
        final SerialPacket response = server.request(message);

        // Check response
        if (response == null) {
            throw new IOException("No reaction on connect from serial server");
        }

        // Parse response
        server.checkResponse(response);
    }

    /**
     * Drains the outbound buffer to the server.
     */
    public void flush() {
        if (!isClosed()) {
            // Sends whatever is queued, even an empty payload, tagged FLUSH rather than DATA.
            final SerialPacket packet = outbound.drain(Command.FLUSH, index);
            server.send(packet);
        }
    }

    public int getIndex() {
        return index;
    }

    public PacketSlot slot() {
        return slot;
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Delivers a message to this connection.
     */
    public void deliver(final SerialPacket packet) {
        inbound.appendPacket(packet);
    }

    public int read(final byte[] b, final int off, final int len) {
        // Blocks until inbound bytes arrive, or returns -1 once the channel is closed.
        return inbound.read(b, off, len);
    }

    public void write(final byte[] b, final int off, final int len) {
        // The size is checked before appending, so the new bytes stay queued until a later write
        // or flush sends them.
        if (outbound.size() > 1024) {
            server.send(outbound.drain(Command.DATA, index));
        }
        outbound.append(b, off, len);
    }

}
