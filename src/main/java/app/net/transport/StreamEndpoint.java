/*
 * Ties an accepted socket to its server; closing closes the socket, and isClosed reports the
 * socket's state.
 */
package app.net.transport;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Base implementation for all remote connections.
 */
public abstract class StreamEndpoint<R extends StreamServer<?>> {

    protected static final Logger logger = Logger.getLogger(StreamEndpoint.class.getName());

    protected final R server;

    private final Socket socket;

    public StreamEndpoint(R server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void close() throws IOException {
        socket.close();
    }

    public void start() throws IOException {
        // StreamConnection overrides this; the base version opens the server.
        server.open();
    }

    public final boolean isClosed(){
        return socket.isClosed();
    }
}
