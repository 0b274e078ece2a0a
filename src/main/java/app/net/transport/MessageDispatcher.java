/*
 * Handles one received message, given the target it came from.
 */
package app.net.transport;

import app.packet.Packet;

public interface MessageDispatcher<M extends Packet> {

    void dispatch(SequencedTarget<M> target, M msg);
}
