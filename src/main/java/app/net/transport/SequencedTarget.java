/*
 * Receives outgoing messages and keeps per-id sequence counters for them.
 */
package app.net.transport;

import app.packet.Packet;

public interface SequencedTarget<M extends Packet> {
    void send(M message);
    SequenceCounter getIndex();
}
