/*
 * A TCP server whose connections share one dispatcher; broadcast writes a message to every
 * connection while holding the server lock, the same lock accept and onDisconnect take before
 * changing the list.
 */
package app.net.transport;

import app.layout.model2.LayoutEditor;
import app.packet.Packet;

public abstract class MessageStreamServer<M extends Packet> extends StreamServer<StreamConnection<M>> {

    private final MessageDispatcher<M> handler;

    protected MessageStreamServer(LayoutEditor service, int port, MessageDispatcher<M> handler) {
        super(service, port);
        this.handler = handler;
    }

    protected final MessageDispatcher<M> getHandler() {
        return handler;
    }

    public final synchronized void broadcast(M message) {
        if(connections.isEmpty()) return;
        for(StreamConnection<M> connection : connections) {
            connection.send(message);
        }
    }
}
