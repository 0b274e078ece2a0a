package app.net.transport;

import app.collect.immutable.ListDeque;
import app.concurrent.Threads;
import app.layout.model2.LayoutEditor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

public abstract class StreamServer<C extends StreamEndpoint<?>> extends ServiceBase {

    protected static final Logger logger = Logger.getLogger(StreamServer.class.getName());

    private StreamServer<C>.Acceptor acceptor;

    private final int port;

    /** Collection of connected remote peers managed by this server. */
    protected final ListDeque<C> connections;

    final class Acceptor {
        /**
         * Set only by stop(). The loop exits once accept throws after the socket is closed.
         */
        private volatile boolean closed;
        private final Thread thread;
        private final ServerSocket socket;

        public Acceptor(ServerSocket connector) {
            thread = Threads.newThread(describe() + " Receiver",this::acceptLoop);
            this.socket = connector;
        }

        private void acceptLoop() {

            while(!closed){

                try {
                    Socket client = socket.accept();
                    accept(client);
                }
                catch (IOException e) {
                    // Exceptions caused by closing the socket during stop() are not printed.
                    if(!closed){
                        e.printStackTrace();
                    }
                }
            }
        }

        public void stop() throws IOException {
            closed = true;
            thread.interrupt();
            socket.close();
        }

        public void start() {
            thread.start();
        }
    }

    protected StreamServer(LayoutEditor service, int port) {
        super(service);
        this.port = port;
        connections = ListDeque.empty();
    }

    @Override
    public synchronized void close() throws IOException {

        // The acceptor is stopped before the existing connections are closed.
        if(acceptor != null) {
            acceptor.stop();
            acceptor = null;
        }
        for(C client : connections) {
            client.close();
        }
        connections.clear();
    }

    /**
     * Creates a protocol-specific remote connection peer instance for a newly accepted tcp client.
     *
     * <p>This factory method is called by {@link #accept(Socket )} when
     * a client connects.
     *
     * @param socket the socket of the new client connection.
     * @return a new connection instance of type C
     */
    protected abstract C createConnection(Socket socket) throws IOException;

    @Override
    public synchronized void open() throws IOException {
        // If the port cannot be bound, this throws and the acceptor is left unchanged.
        ServerSocket connector = new ServerSocket(port);
        acceptor = new Acceptor(connector);
        acceptor.start();
    }

    final void accept(Socket socket) {

        C connection = null;
        try {
            connection = createConnection(socket);
            // The connection joins connections before its read thread starts. A connection that
            // fails to build or start is logged and not kept.
            synchronized (this){
                connections.add(connection);
            }
            connection.start();
        }
        catch (IOException e) {
            logger.warning(e.getMessage());
            if(connection != null) {
                synchronized (this){
                    connections.remove(connection);
                }
            }
            return;
        }

        // Listeners are notified outside the lock.
        fireListeners();
    }

    protected final void onDisconnect(StreamEndpoint<?> connection){
        boolean closed;
        synchronized (this){
            closed = connections.remove(connection);
        }
        // Listeners fire only if the connection was still listed, so repeated disconnects notify
        // once.
        if(closed) fireListeners();
    }
}
