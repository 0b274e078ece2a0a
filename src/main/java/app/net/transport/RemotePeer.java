package app.net.transport;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * Base implementation for all remote peer connections.
 *
 * <p>A {@code RemotePeer} is an abstraction for any remote client (device, application, service)
 * that communicates with the application model. This class encapsulates the common infrastructure:
 *
 * <p><b>Responsibilities:</b>
 * <ul>
 *   <li><b>Parent Relationship:</b> Maintains reference to a link to the parent server/peer</li>
 *   <li><b>Network State:</b> Maintain network address/port information</li>
 * </ul>
 *
 * <p><b>Subclass Responsibilities:</b>
 * Subclasses must implement {@link #handle(byte[], int)} to process incoming packets
 * according to their protocol, and may override {@link #onClosed()} to perform cleanup.
 *
 * <p>The UDP packet template is initialized once in the constructor and reused by subclasses
 * via {@link #sendBuffer(int)} to avoid allocating new packets for each send.
 *
 * @param <R> the type of the parent server/router managing this peer
 */
public abstract class RemotePeer<R extends DatagramServer<?>> {

    protected static final Logger logger = Logger.getLogger(RemotePeer.class.getName());

    protected final R server;

    private final DatagramPacket packet;

    /**
     * Constructs a new {@code RemotePeer} with the specified parent and destination.
     *
     * @param server the parent server/router managing this peer
     * @param address the IP address of the remote peer
     * @param port the UDP port on which the peer is listening
     * @param packetSize the size of the packet template buffer
     */
    protected RemotePeer(R server, InetAddress address, int port, int packetSize) {
        this.server = server;
        byte[] content = new byte[packetSize];
        // The template packet carries the remote address and port. DatagramServer matches incoming
        // datagrams against them, and every send reuses its buffer of packetSize bytes.
        packet = new DatagramPacket(content, packetSize, address, port);
    }

    /**
     * Called when this peer is removed from the active client pool.
     *
     * <p>This callback is invoked when:
     * <ul>
     *   <li>{@link #handle(byte[], int)} returns {@code false} for a new peer</li>
     *   <li>The parent router is closed via {@link DatagramServer#close()}</li>
     * </ul>
     *
     * <p>Subclasses should override this method to perform cleanup such as:
     * <ul>
     *   <li>Closing Streams</li>
     *   <li>Canceling scheduled tasks</li>
     * </ul>
     *
     * <p>The default implementation does nothing.
     */
    public void onClosed() {
    }

    /**
     * Returns the remote address for this peer.
     * @return the remote address
     */
    public final InetAddress getAddress(){
        return packet.getAddress();
    }

    /**
     * Returns the data template buffer for this peer.
     *
     * <p>This buffer is filled with protocol-specific data in subclasses and then passed
     * to {@link #sendBuffer(int)} for transmission.
     *
     * @return the packet template buffer
     */
    protected final byte[] getData(){
        // Returns the template's live buffer, shared by every send from this peer. Fill it and
        // call sendBuffer before filling it again.
        return packet.getData();
    }

    /**
     * Returns the UDP port on which the remote peer is listening.
     *
     * @return the remote port number
     */
    public final int getPort(){
        return packet.getPort();
    }

    /**
     * Handles an incoming packet from this peer.
     *
     * <p>This method is called by the parent router when a datagram arrives from this peer.
     * The subclass should:
     * <ul>
     *   <li>Process the packet data according to its protocol</li>
     *   <li>Return {@code true} to keep this peer active in the client pool</li>
     *   <li>Return {@code false} to indicate this peer should be closed/removed</li>
     * </ul>
     *
     * <p>The return value protocol:
     * <ul>
     *   <li>{@code true}: Continue tracking this peer (it is active and may send more data)</li>
     *   <li>{@code false}: Close this peer (it is inactive/terminated)</li>
     * </ul>
     *
     * @param datagram the raw packet data
     * @param length Length of the data in the datagram
     * @return {@code true} to keep this peer in the active pool, {@code false} to indicate it should be closed
     */
    public abstract boolean handle(byte[] datagram, int length);

    /**
     * Sends a packet from this peer's data template to the remote peer.
     *
     * <p>Subclasses use this method to transmit responses to the remote peer.
     * The data buffer should be filled via {@link #getData()} before calling this method.
     *
     * <p>The packet is sent through the parent server.
     *
     * @param length the number of bytes to send from the data buffer
     */
    protected final void sendBuffer(int length){
        // Only the byte count changes, and the buffer stays packetSize long. A length larger than
        // the buffer makes DatagramPacket throw IllegalArgumentException.
        packet.setLength(length);
        // The packet is dropped without error when the server is not open.
        server.sendPacket(packet);
    }

    /**
     * Returns a string representation of this peer.
     * @return the remote peer's address
     */
    @Override
    public String toString(){
        // Shows only the address, so peers that differ only by port look the same.
        return getAddress().getHostAddress();
    }
}
