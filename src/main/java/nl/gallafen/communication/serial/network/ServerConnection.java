package nl.gallafen.communication.serial.network;

import app.collect.immutable.ImmutableList;
import app.net.BuildInfo;
import app.net.NamedHost;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the connection to a remote serial server.
 */
public final class ServerConnection implements Closeable {

    /**
     * Field use only; nothing to add here.
     */
    private static final Logger LOGGER = Logger.getLogger(ServerConnection.class.getName());

    private final NamedHost host;
    private final Socket socket;
    private final StreamPacketWriter writer;
    private final StreamPacketReader reader;
    private final String hostTag;
    private final String hostLabel;

    /**
     * Indexed by connection index; 256 slots because the index travels as one unsigned byte, 0 to
     * 255.
     */
    private final ConnectionChannel[] channels;
    /**
     * Holds the reply to a PORTS request, which carries no channel of its own.
     */
    private final PacketSlot pending;

    /**
     * Where the next free-slot search starts; it moves past each slot that is handed out.
     */
    private int nextIndex;

    /**
     * Creates a new connection to a remote serial server.
     *
     * @param host The host on which the server is running.
     * @throws IOException
     */
    public ServerConnection(final NamedHost host, final int port, final int timeout) throws IOException {
        final InetSocketAddress address = new InetSocketAddress(host.getAddress(), port);
        this.host = host;
        this.socket = new Socket();
        this.socket.connect(address, timeout);
        // Reader and writer get this connection as their Closeable, so a stream failure on either
        // side closes the whole connection.
        this.writer = new StreamPacketWriter(this.socket.getOutputStream(), this);
        this.reader = new StreamPacketReader(this.socket.getInputStream(), this) {
            @Override
            protected void onPacket(final SerialPacket packet) {
                // Runs on the reader thread.
                dispatch(packet);
            }
        };

        final String name = host.getName();
        this.hostTag = "@" + name + ":";
        this.hostLabel = name + " \u2192";
        this.channels = new ConnectionChannel[256];
        this.pending = new PacketSlot();

        // Started last: the reader thread calls dispatch, which needs channels and pending to be
        // set.
        reader.start();
        writer.start();
    }

    /**
     * Allocates a new connection on this server.
     */
    private synchronized ConnectionChannel allocate(final String portName, final int baudRate) {
        final int index = nextFreeIndex();
        // All 256 slots in use; open then returns this null without sending anything.
        if (index < 0) {
            return null;
        }
        final ConnectionChannel channel = new ConnectionChannel(this, index, portName);
        channels[index] = channel;
        return channel;
    }

    /**
     * Reads the available ports on this server.
     */
    private ImmutableList<PortInfo> readPorts(final PacketReader reader) {
        // The first argument byte is the port count, so at most 255 ports; each port then follows
        // as parsed by parsePort.
        return ImmutableList.generateFailable(reader.nextArg(), () -> readPort(reader));
    }

    /**
     * Returns the connection channel for the specified connection index.
     *
     * @param index The index to retrieve.
     * @return The requested channel, or null if none.
     */
    private synchronized ConnectionChannel channelAt(final int index) {
        return index >= 0 && index < channels.length ? channels[index] : null;
    }

    /**
     * Returns the next free connection channel index, or -1 if none exists.
     */
    private synchronized int nextFreeIndex() {
        final int length = this.channels.length;
        for (int i = 0; i < length; ++i) {
            // Round-robin from the last allocation, so a released index is handed out again only
            // after the others were tried. With nextIndex 255 and slot 255 free, 255 is returned
            // and the next search starts at 0.
            final int slot = (this.nextIndex + i) % length;
            if (this.channels[slot] == null) {
                this.nextIndex = (slot + 1) % length; // update trial offset
                return slot;
            }
        }
        return -1;
    }

    /**
     * Strips the host name portion from this portName.
     *
     * @param portName The portName to strip.
     * @return The stripped name.
     */
    private String stripPrefix(String portName) {
        // Undoes the hostTag prefix: "@lab:COM3" becomes "COM3". Names without "@" or without ':'
        // are passed on unchanged.
        if (portName.startsWith("@")) {
            final int hostLimit = portName.indexOf(':');
            if (hostLimit > 0) {
                portName = portName.substring(hostLimit + 1);
            }
        }
        return portName;
    }

    /**
     * Reads a port description.
     */
    private PortInfo readPort(final PacketReader reader) {
        return parsePort(reader);
    }

    /**
     * Handles a ports packet.
     */
    private void handlePorts(final SerialPacket packet) {
        pending.put(packet);
    }

    /**
     * Handles a close packet.
     */
    private void handleClose(final int connectionIndex) {
        final ConnectionChannel channel = channelAt(connectionIndex);
        if (channel != null) {
            // A CLOSE from the server goes through the same close path, which sends CLOSE back and
            // frees the slot.
            channel.close();
        } else if (LOGGER.isLoggable(Level.WARNING)) {
            LOGGER.warning("Connection '" + connectionIndex + "' has already been closed");
        }
    }

    /**
     * Handles a connection packet.
     */
    private void handleOpen(final SerialPacket packet) {
        final int connectionIndex = packet.connectionId();
        final ConnectionChannel channel = channelAt(connectionIndex);
        if (channel != null) {
            // OPEN and CONNECT replies share the channel's slot; take returns only the one
            // matching the command it waits for.
            channel.slot().put(packet);
        } else if (LOGGER.isLoggable(Level.WARNING)) {
            LOGGER.warning("Connection '" + connectionIndex + "' has already been closed");
        }
    }

    /**
     * Handles a data packet.
     */
    private void handleData(final SerialPacket packet) {
        final ConnectionChannel Connection = channelAt(packet.connectionId());
        if (Connection != null) {
            Connection.deliver(packet);
        } else if (LOGGER.isLoggable(Level.WARNING)) {
            LOGGER.warning("Connection '" + packet.connectionId() + "' has been closed");
        }
    }

    /**
     * Parses a port description.
     */
    private PortInfo parsePort(final PacketReader reader) {
        // Field order must match the server: type byte, then id, name, driver and details, each
        // NUL-terminated.
        final PortType type = PortType.fromCode(reader.nextArg());
        final String id = reader.nextString();
        String name = reader.nextString();
        final String driver = reader.nextString();
        final String details = reader.nextString();

        // An empty name falls back to the id. With host name "lab" and id "ttyUSB0", the id
        // becomes "@lab:ttyUSB0" and the label "lab → ttyUSB0".
        if (name.isEmpty()) {
            name = id;
        }
        return PortInfo.usbOf(type, hostTag + id, hostLabel + name, details, driver);
    }

    /**
     * Parses a packet response.
     */
    public void checkResponse(final SerialPacket packet) throws IOException {
        // Status 0 means success, and an empty payload counts as success. On failure the error
        // text starts at payload byte 1.
        final int status = packet.getPayloadLength() != 0 ? packet.argByte(0) : 0;
        if (status != 0) {
            throw new IOException(packet.readString(1));
        }
    }

    @Override
    public void close() throws IOException {

        // Clear resources
        pending.clear();
        // This may also run from the reader or writer thread when its stream fails, so every step
        // has to tolerate running twice. Closing the socket last ends a reader blocked in a socket
        // read, which an interrupt alone does not.
        writer.stop();
        reader.stop();
        socket.close();
    }

    /**
     * Removes a channel from this server.
     */
    public synchronized void release(final ConnectionChannel channel) {
        final int index = channel.getIndex();
        // Only clears the slot if it still holds this channel, so a stale channel cannot evict a
        // newer one that reused its index.
        if (channels[index] == channel) {
            channels[index] = null;
        }
    }

    /**
     * Opens a serial port on this server.
     *
     * @param portName The name of the port to open.
     * @param type     The remote port type.
     * @param attach   Additional data to send with the open request.
     * @return The resulting connection.
     * @throws IOException
     */
    public ConnectionChannel open(final String portName, final PortType type, final String attach, final int baudRate) throws IOException {

        // Reserve a channel
        ConnectionChannel channel = allocate(portName, baudRate);
        // The channel is registered before the request is sent, because request finds the reply
        // slot through channelAt.
        if (channel != null) {
            final int index = channel.getIndex();
            final PacketBuilder builder = PacketBuilder.create(80);

            // Compose open request
            final String name = stripPrefix(portName);
            builder.begin(Command.OPEN, index);
            builder.writeString(name);
            builder.writeByte(type.getValue());
            builder.writeString(attach);

            // Send packet
            final SerialPacket packet = request(builder.build());
            if (packet == null) {
                release(channel);
                throw new IOException("No reaction on open from serial server");
            }

            // Parse response
            try {
                checkResponse(packet);
            } catch (final IOException e) {
                release(channel);
                throw e;
            }

        }
        return channel;
    }

    /**
     * Queries the available ports on this server.
     *
     * @return A list of available ports.
     */
    public ImmutableList<PortInfo> listPorts() {
        final SerialPacket send = SerialPacket.ofCommand(Command.PORTS, 0);
        final SerialPacket response = request(send);
        // A timeout yields an empty list rather than an error.
        if (response == null) {
            LOGGER.warning("No port identifiers received.");
            return ImmutableList.empty();
        } else {
            return readPorts(new PacketReader(response));
        }
    }

    /**
     * Returns true if the server connection is closed.
     */
    public boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * Dispatches a message.
     */
    protected void dispatch(final SerialPacket packet) {
        // Commands not listed here are dropped.
        switch (packet.getCommand()) {
            case PORTS -> handlePorts(packet);
            case CONNECT, OPEN -> handleOpen(packet);
            case DATA -> handleData(packet);
            case CLOSE -> handleClose(packet.connectionId());
        }
    }

    /**
     * Sends a packet and returns the response.
     */
    protected SerialPacket request(final SerialPacket packet) {
        send(packet);

        // Select connection
        final Command command = packet.getCommand();
        // PORTS and OPEN wait up to 8 seconds, other requests 2 seconds.
        final int timeout = command.isPortsOrOpen() ? 8000 : 2000;
        // PORTS replies land in the shared pending slot, everything else in the slot of the
        // packet's channel. A reply that arrives before take starts is kept by the slot.
        if (command == Command.PORTS) {
            return pending.take(command, timeout);
        } else {
            final ConnectionChannel channel = channelAt(packet.connectionId());
            if (channel == null) {
                LOGGER.warning("Cannot find connection for " + packet.connectionId());
                return null;
            }
            return channel.slot().take(command, timeout);
        }
    }

    /**
     * Sends a packet to the server.
     */
    protected void send(final SerialPacket packet) {
        writer.write(packet);
    }

    public void sendBuildInfo(final BuildInfo info) {
        final PacketBuilder builder = PacketBuilder.create(80);
        // No reply is awaited for INFO.
        builder.begin(Command.INFO, 0);
        builder.writeBuildInfo(info);
        send(builder.build());
    }

}
