/*
 * Serves network clients of the board controller. start launches an accept thread, plus an info
 * thread when there is a datagram socket, then observes the model. Each accepted socket gets a
 * ClientHandler in connections, and the responder writes Packets that broadcast passes to every
 * handler. The volatile running flag ends both loops; shutdown clears it before closing the
 * sockets so that the resulting exceptions end the loops quietly.
 */
package app.signal;

import app.board.item.Model;
import app.cache.ImageCodec;
import app.collect.immutable.ConcurrentList;
import app.concurrent.Threads;
import app.io.BinaryReader;
import app.io.ByteSliceInputStream;
import app.io2.Packet;
import app.io2.ProtocolWriter;
import app.net.Addressable;
import app.net.BroadcastProbe;
import app.net.BuildInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accepts connections on a {@link ServerSocket}, answers info requests on a {@link DatagramSocket} and broadcasts
 * {@link Packet}s to all connected {@link ClientHandler}s.
 */
public final class InfoServer extends StateObserver {
    private static final Logger log = Logger.getLogger(InfoServer.class.getName());
    private final SwitchBoardStreamer responder;
    private final ServerSocket serverSocket;
    private final ConcurrentList<ClientHandler> connections = new ConcurrentList<>();
    private final BuildInfo info;
    private final DatagramSocket infoSocket;
    private final Addressable config;
    private final ProtocolWriter bufferPool;
    /**
     * Read by the accept and info threads. shutdown() clears it before closing the sockets.
     */
    private volatile boolean running = true;
    public InfoServer(BaseController owner, ListenerPair pair) {
        super(owner);
        this.bufferPool = new ProtocolWriter(1024, ImageCodec.getInstance(), true);
        // The responder shares bufferPool and sends everything it writes through broadcast.
        this.responder = new SwitchBoardStreamer(owner, bufferPool, this::broadcast);
        this.config = pair.getPeer();
        this.info = BuildInfo.named(pair.getHost());
        this.serverSocket = pair.getServerSocket();
        this.infoSocket = pair.getDatagramSocket();
        if (log.isLoggable(Level.CONFIG)) {
            log.config("Server listening on port " + pair.getPort());
        }
    }
    void refresh() {
        getOwner().scheduleRefreshRoutes();
    }
    private void acceptConnections() {
        String text;
        try {
            while (running) {
                // accept blocks until a client connects. The handler is added to connections
                // before it starts, so broadcasts reach it from the outset.
                Socket sock = serverSocket.accept();
                ClientHandler worker = new ClientHandler(this, sock);
                connections.add(worker);
                worker.start();
            }
            return;
        }
        catch (SocketException se) {
            // Closing the socket in shutdown() makes accept() throw SocketException. Once running is
            // false, that is a normal shutdown and is not logged.
            if (!running) {
                return;
            }
            text = "Not listening anymore on connections.";
        }
        catch (IOException e) {
            text = "Error in accepting connections: " + e;
        }
        logWarning(text);
    }
    /**
     * Stops serving: no more connections are accepted and the open ones are closed.
     */
    public void shutdown() {
        // Stops model observation first, then clears running before any socket is closed. Handlers
        // are closed, then the server socket, then the list is emptied and a route refresh
        // scheduled.
        super.detach();
        running = false;
        if (infoSocket != null) {
            infoSocket.close();
        }
        connections.forEach(ClientHandler::close);
        try {
            serverSocket.close();
        } 
        catch (IOException e) {
            logError("Could not close server socket! " + e);
        }
        connections.clear();
        refresh();
    }
    private void broadcast(Packet data) {
        // Every connected handler is sent the same Packet instance.
        connections.forEach(worker -> worker.send(data));
    }
    private BuildInfo parseInfoRequest(DatagramPacket packet) {
        int length = packet.getLength();
        // An empty datagram is not parsed and counts as no request.
        if (length == 0) {
            return null;
        }
        ByteSliceInputStream in = ByteSliceInputStream.wrap(packet.getData(), packet.getOffset(), length);
        return new BinaryReader(in).readRecord();
    }
    /**
     * Starts serving: the info and accept threads, and the observation of the board model.
     */
    public void start() {
        if (infoSocket != null) {
            Threads.newThread("Server Info", this::serveInfoRequests).start();
        }
        Threads.newThread("Server Accept", this::acceptConnections).start();
        super.attach();
        refresh();
    }
    public void logError(String message) {
        log.severe(message);
    }
    @Override
    protected void onChange(Model panel) {
        // Nothing is written while no client is connected.
        if (hasConnections()) {
            getResponder().sendImagesAndBoards(panel);
        }
    }
    public ProtocolWriter getBufferPool() {
        return bufferPool;
    }
    public SwitchBoardStreamer getResponder() {
        return responder;
    }
    public BuildInfo getInfo() {
        return info;
    }
    public boolean hasConnections() {
        return !connections.isEmpty();
    }
    void serveInfoRequests() {
        String text;
        byte[] data = new byte[1024];
        DatagramPacket recPack = new DatagramPacket(data, data.length);
        // The reply is built once from info; only its destination changes from one request to the
        // next.
        DatagramPacket response = BroadcastProbe.toPacket(info);
        while (running) {
            try {
                infoSocket.receive(recPack);
                BuildInfo request = parseInfoRequest(recPack);
                if (request != null) {
                    if (log.isLoggable(Level.FINE)) {
                        log.info("Info request from " + request);
                    }
                    // The reply goes back to the address the request came from.
                    response.setSocketAddress(recPack.getSocketAddress());
                    infoSocket.send(response);
                }
                // receive shrinks the packet length to the last datagram; restoring it keeps
                // later, longer datagrams from being cut short.
                recPack.setLength(data.length);
                continue;
            }
            catch (SocketException se) {
                if (!running) {
                    return;
                }
                text = "Not listening anymore on connections.";
            }
            catch (IOException e) {
                text = "Error while handling info request: " + e;
            }
            logWarning(text);
            // The length is restored after an error too, before the loop checks running again.
            recPack.setLength(data.length);
        }
    }
    public void logWarning(String message) {
        log.warning(message);
    }
    public void removeConnection(ClientHandler worker) {
        // When the last connection goes, the responder's image cache is cleared; a route refresh
        // is scheduled either way.
        if (connections.removeAndGetSize(worker) == 0) {
            // all clients disconnected
            responder.clearImageCache();
        }
        refresh();
    }
}
