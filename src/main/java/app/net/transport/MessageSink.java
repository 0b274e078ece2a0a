/*
 * Takes one message; BroadcastPeer passes each to its dispatcher.
 */
package app.net.transport;

import app.packet.Packet;

public interface MessageSink<M extends Packet>  {
    void accept(M message);
}
