package app.net.transport;

import app.collect.immutable.ListDeque;
import app.concurrent.Threads;
import app.layout.model2.LayoutEditor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation for UDP datagram servers that manage a pool of remote clients.
 *
 * <p>This class provides common functionality for DatagramSocket-based protocols:
 * <ul>
 *   <li>Receiving datagrams on a UDP socket</li>
 *   <li>Managing a collection of connected clients (peers)</li>
 *   <li>Dispatching incoming datagrams to the appropriate peer</li>
 *   <li>Sending responses back to clients</li>
 * </ul>
 *
 * <p>Subclasses provide specific protocol and connection management by:
 * <ul>
 *   <li>Specifying the UDP port and buffer size</li>
 *   <li>Creating protocol-specific peer instances via {@link #createPeer(InetAddress, int)}</li>
 *   <li>Implementing protocol-specific peer types that extend {@link RemotePeer}</li>
 * </ul>
 *
 * <p>The contracts:
 * <ul>
 *   <li>When {@link RemotePeer#handle(byte[], int)} returns {@code false} for a new peer, the peer is not added and {@link RemotePeer#onClosed()} is called</li>
 *   <li>When {@link RemotePeer#handle(byte[], int)} returns {@code true} for a new peer, the peer is added to the pool</li>
 *   <li>Peers are identified by their network address and port combination</li>
 *   <li>Duplicate peer creation is prevented via synchronized peer lookup</li>
 * </ul>
 *
 * @param <C> the specific type of {@link RemotePeer} this server manages
 */
public abstract class DatagramServer<C extends RemotePeer<?>> extends ServiceBase {

    protected static final Logger logger = Logger.getLogger(DatagramServer.class.getName());

    private final int port;
    private final int bufferSize;
    /**
     * Null while the server is closed. It is assigned and cleared only under the server lock.
     */
    private DatagramServer<C>.Receiver receiver;

    /** Collection of connected remote peers managed by this server. */
    protected final ListDeque<C> clients;

    /**
     * Concrete implementation of the UDP datagram receiver.
     *
     * <p>Manages the lifecycle of the UDP socket including:
     * <ul>
     *   <li>Socket creation and termination</li>
     *   <li>Background receiver thread for incoming datagrams</li>
     *   <li>Graceful shutdown with proper resource cleanup</li>
     * </ul>
     */
    final class Receiver {
        private volatile boolean closed;
        private final Thread thread;
        private final DatagramSocket socket;
        private final byte[] buffer;
        private final DatagramPacket packet;

        /**
         * Constructs a new Receiver with the specified socket and buffer size.
         *
         * @param socket the datagram socket to receive from
         * @param bufferSize the size of the receive buffer
         */
        public Receiver(DatagramSocket socket, int bufferSize) {
            // The thread is created here but runs only after start(). Its name comes from the
            // server's describe().
            thread = Threads.newThread(describe() + " Receiver",this::receiveLoop);
            this.socket = socket;
            this.buffer = new byte[bufferSize];
            // One buffer and packet serve every receive. handlePacket runs before the next receive
            // on the same thread, so it must finish with the data before returning.
            this.packet = new DatagramPacket(buffer, buffer.length);
        }

        /**
         * Background receiver loop that continuously listens for datagrams.
         *
         * <p>For each received datagram:
         * <ol>
         *   <li>Receives the datagram from the socket</li>
         *   <li>Calls {@link DatagramServer#handlePacket(DatagramPacket)} to process it</li>
         * </ol>
         *
         * <p>The loop exits once {@link #stop()} has set the flag.
         *
         * <p>Note: {@link IOException} is only logged if not shutting down, as socket.close()
         * causes expected IOExceptions during normal shutdown.
         */
        private void receiveLoop() {
            // The flag is set only by stop(), so true means stopping. The loop ends once the
            // current receive returns or throws.
            while(!closed){
                try {
                    socket.receive(packet);
                    handlePacket(packet);
                }
                catch (IOException ex) {
                    // After stop(), closing the socket makes receive throw, and those exceptions
                    // are not printed.
                    if(!closed){
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Stops the receiver and cleanly shuts down the network socket.
         *
         * <p>This method:
         * <ol>
         *   <li>Sets the flag that ends the receive loop</li>
         *   <li>Interrupts the receiver thread to wake any blocking receive() call</li>
         *   <li>Closes the socket, releasing the port for reuse</li>
         * </ol>
         *
         * <p>After shutdown, no further datagrams will be processed until
         * {@link DatagramServer#open()} is called.
         */
        public void stop() {
            closed = true;
            thread.interrupt();
            // Closing the socket makes a blocked receive throw, which ends the loop because the
            // flag is already set.
            socket.close();
        }

        public void send(DatagramPacket datagram) throws IOException {
            socket.send(datagram);
        }

        public void start() {
            thread.start();
        }
    }

    /**
     * Constructs a new DatagramServer with the specified port and buffer size.
     *
     * @param port the UDP port to listen on
     * @param bufferSize the size of the receive buffer in bytes
     */
    public DatagramServer(LayoutEditor model, int port, int bufferSize) {
        super(model);
        this.port = port;
        this.bufferSize = bufferSize;
        clients = ListDeque.empty();
    }

    /**
     * Returns the current receiver, or {@code null} if not open.
     *
     * @return the Receiver or {@code null}
     */
    private synchronized Receiver getReceiver(){
        // Synchronized so sending threads see the receiver assigned by open() or cleared by
        // close().
        return receiver;
    }

    /**
     * Closes the server if open.
     */
    @Override
    public synchronized void close(){

        // The receiver is cleared before peers are notified, so a peer sending from onClosed finds
        // no receiver and its packet is dropped.
        if(receiver != null) {
            receiver.stop();
            receiver = null;
        }

        // Notify all peers of closure before clearing
        for(C peer : clients) {
            peer.onClosed();
        }
        // Listeners are not notified on close.
        clients.clear();
    }

    /**
     * Creates a protocol-specific peer instance for a newly discovered client.
     *
     * <p>This factory method is called by {@link #handlePacket(DatagramPacket)} when
     * an unknown client sends a datagram.
     *
     * @param address the IP address of the new client
     * @param port the UDP port of the new client
     * @return a new peer instance of type C
     */
    protected abstract C createPeer(InetAddress address, int port);

    /**
     * Starts the server by binding to the configured port and beginning datagram reception.
     *
     * @throws SocketException if the socket cannot be bound to the configured port
     */
    @Override
    public synchronized void open() throws SocketException {
        // If the port cannot be bound, this throws and no receiver is created.
        DatagramSocket socket = new DatagramSocket(port);
        receiver = new Receiver(socket, bufferSize);
        receiver.start();
    }

    /**
     * Processes an incoming datagram packet from a remote peer.
     *
     * <p>This method:
     * <ol>
     *   <li>Extracts the sender's address and port</li>
     *   <li>Searches for an existing peer with matching address/port</li>
     *   <li>If peer exists: returns the result of {@link RemotePeer#handle(byte[], int)}</li>
     *   <li>If peer doesn't exist: creates a new peer and calls handle() on it</li>
     *   <li>If handle() returns true: the new peer is added</li>
     *   <li>If handle() returns false: the new peer is closed and not added</li>
     * </ol>
     *
     * <p>Peer lookup and creation are synchronized on this server to prevent race conditions.
     *
     * @param datagram the packet received from the network
     * @return true if packet was handled. false if ignored
     */
    boolean handlePacket(DatagramPacket datagram) {

        boolean result;
        // Lookup, creation and insertion share one lock, so two datagrams from the same new sender
        // never create two peers.
        synchronized (this) {

            InetAddress address = datagram.getAddress();

            // Multicast addresses start with 224 to 239 e.g. 224.0.0.251 (used by mDNS)
            if(address.isMulticastAddress()) {
                // Returns before any peer is created or any listener is fired.
                return false;
            }

            int port = datagram.getPort();

            for(C peer : clients) {
                if(peer.getAddress().equals(address) && peer.getPort() == port) {
                    // For a known peer the result is only returned. False does not remove the
                    // peer, and listeners are not fired.
                    return peer.handle(datagram.getData(), datagram.getLength());
                }
            }

            C peer = createPeer(address, port);
            result = peer.handle(datagram.getData(), datagram.getLength());

            if(result) {
                clients.add(peer);

                if (logger.isLoggable(Level.CONFIG)) {
                    logger.config("Remote added: " + address + ":" + port);
                }
            }
            else {
                // A rejected new peer gets onClosed and is never stored.
                peer.onClosed();
            }
        }
        // Runs outside the lock, for every datagram from an unknown sender, whether or not its
        // peer was accepted.
        fireListeners();
        return result;
    }

    /**
     * Sends a datagram packet to its destination.
     *
     * <p>This method delegates to the receiver's send() method if available.
     * If the server is not open, the packet is silently dropped.
     *
     * @param datagram the packet to send
     */
    protected void sendPacket(DatagramPacket datagram) {

        // The receiver is read under the lock but the send runs without it. A concurrent close can
        // close the socket mid-send, and that IOException is only printed.
        Receiver receiver = getReceiver();
        if (receiver != null) {
            try {
                receiver.send(datagram);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
