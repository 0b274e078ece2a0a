/*
 * Base for socket connections that records the socket, the remote address text and the creation
 * time.
 */
package app.net;

import java.net.Socket;
import java.time.Instant;

public abstract class BaseConnection {

    protected final Socket socket;
    private final Instant startedAt = Instant.now();
    private final String hostAddress;

    public BaseConnection(Socket socket) {
        // Needs a connected socket, since getInetAddress returns null for an unconnected one.
        this.hostAddress = socket.getInetAddress().getHostAddress();
        this.socket = socket;
    }

}
