/*
 * A datagram server whose peers share one dispatcher and one AtomicInteger counter; broadcast
 * passes a message to each peer's send.
 */
package app.net.transport;

import app.layout.model2.LayoutEditor;
import app.packet.Packet;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BroadcastServer<M extends Packet> extends DatagramServer<BroadcastPeer<M>> {

    private final MessageDispatcher<M> handler;
    private final AtomicInteger counter;

    protected BroadcastServer(LayoutEditor service, int port, int bufferSize, MessageDispatcher<M> handler) {
        super(service, port,bufferSize);
        this.handler = handler;
        counter = new AtomicInteger();
    }

    protected final MessageDispatcher<M> getHandler() {
        return handler;
    }

    protected final AtomicInteger getCounter(){
        return counter;
    }

    /**
     * Holding the server lock, which handlePacket and close also take, keeps the client list from
     * changing during the loop.
     */
    public final synchronized void broadcast(M message) {
        if(clients.isEmpty()) return;
        clients.forEach(client -> client.send(message));
    }
}
