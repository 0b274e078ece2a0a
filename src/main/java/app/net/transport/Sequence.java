/*
 * Pairs a sequence number with the batch of messages that arrived under it, for ReorderBuffer's
 * pending run. Equality and hash use only the number, so two instances with the same number but
 * different messages are equal.
 */
package app.net.transport;

import app.collect.immutable.ImmutableList;
import app.packet.Packet;

public final class Sequence<M extends Packet> {
    private final int sequence;
    private final ImmutableList<M> messages;

    private Sequence(int sequence, ImmutableList<M> messages) {
        this.sequence = sequence;
        this.messages = messages;
    }

    public static <T extends Packet> Sequence<T> of(int sequence, ImmutableList<T> messages) {
        return new Sequence<T>(sequence, messages);
    }

    public ImmutableList<M> messages() {
        return messages;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null) return false;
        if (getClass() != object.getClass()) return false;
        Sequence other = (Sequence) object;
        return sequence == other.sequence;   // identity by sequence number
    }

    @Override
    public int hashCode() {
        // The number itself serves as the hash, matching equals.
        return sequence;
    }

    @Override
    public String toString() {
        return "Sequence=" + sequence + ", count=" + messages.size() ;
    }
}
