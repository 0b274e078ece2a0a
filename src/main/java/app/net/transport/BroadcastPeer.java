/*
 * A UDP peer that hands each incoming message to its server's dispatcher with itself as the
 * target, so replies go through its send and its own per-id sequence counters.
 */
package app.net.transport;

import app.packet.Packet;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BroadcastPeer<M extends Packet> extends RemotePeer<BroadcastServer<M>>  implements SequencedTarget<M>, MessageSink<M> {

    private final SequenceCounter index;
    private final MessageDispatcher<M> handler;

    protected BroadcastPeer(BroadcastServer<M> server, InetAddress address, int port, int bufferSize) {
        super(server, address, port, bufferSize);
        index = new SequenceCounter();
        handler = server.getHandler();
    }

    @Override
    public final void accept(M message) {
        handler.dispatch(this, message);
    }

    @Override
    public final SequenceCounter getIndex() {
        return index;
    }

    /**
     * Unlike getIndex, this counter belongs to the server and is shared by every peer that server
     * created.
     */
    protected final AtomicInteger getCounter(){
        return server.getCounter();
    }
}
