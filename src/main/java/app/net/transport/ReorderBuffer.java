/*
 * Delivers numbered message batches to a sink in sequence order, with numbers wrapping at
 * capacity. A batch matching the expected number is delivered at once; a later one is held in a
 * run of consecutive pending numbers, which is delivered whole when the gap closes, when the run
 * reaches maxPending, or when a number beyond it arrives. Numbers at or behind the expected one
 * are dropped.
 */
package app.net.transport;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.packet.Packet;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ReorderBuffer<M extends Packet>  {

    private static final Logger logger = Logger.getLogger(ReorderBuffer.class.getName());

    private final MessageSink<M> handler;
    private final ListDeque<Sequence<M>> pending;
    private final int capacity;
    private final int maxPending;
    /**
     * next is the number expected; base is the first pending number, and the -1 set by reset stops
     * all delivery until resetTo.
     */
    private int next;
    private int base;

    public ReorderBuffer(int capacity, int maxPending, MessageSink<M> handler) {
        this.handler = handler;
        this.capacity = capacity;
        this.maxPending = maxPending;
        pending = ListDeque.withCapacity(maxPending);
    }

    private void flushIfFull() {
        if (pending.size() >= maxPending) {
            flushPending();
        }
    }

    // Circular comparison: s1 lies less than half the sequence range after s2
    private final boolean isAfter(int s1, int s2) {
        // With capacity 256, isAfter(2, 250) gives floorMod(-248, 256) = 8, so true; isAfter(250,
        // 2) gives 248, so false.
        int diff = Math.floorMod(s1 - s2, capacity);
        return diff > 0 && diff < (capacity >> 1);
    }

    private void deliver(Sequence<M> sequence) {
        deliverAll(sequence.messages());
    }

    private void deliverAll(ImmutableList<M> datagrams){
        datagrams.forEach(handler::accept);
    }

    private void flushPending(){

        pending.forEach(this::deliver);
        next = (base + pending.size()) % capacity;
        pending.clear();
    }

    public synchronized void offer(int sequence, ImmutableList<M> messages) {

        if(base < 0) return;

        int current = next;

        if(sequence == current){

            next = (current + 1) % capacity;

            deliverAll(messages);

            // For example, with next 5 and pending holding 7 and 8: offer 5 sets next to 6, offer
            // 6 sets next to 7, which equals base, so 7 and 8 are delivered and next becomes 9.
            if(pending.size() > 0 && next == base){
                flushPending();
            }
            return;
        }

        if(!isAfter(sequence, current)) {
            if(logger.isLoggable(Level.CONFIG)) {
                logger.config("Old datagram discarded: " + sequence);
            }
            return;
        }

        int queued = pending.size() ;
        if (queued == 0) {
            base = sequence;
            pending.add(Sequence.of(sequence, messages));
            return;
        }

        if (isAfter(base, sequence)) {
            int after = (sequence + 1) % capacity;
            if (after == base) {
                pending.addFirst(Sequence.of(sequence, messages));
                base = sequence;
                flushIfFull();
            }
            else {
                // A batch before the run but not adjacent to it is delivered at once, and next
                // jumps past it.
                deliverAll(messages);
                next = after;
            }
            return;
        }

        int end = (base + queued) % capacity;
        if (sequence == end) {
            pending.add(Sequence.of(sequence, messages));
            flushIfFull();
            return;
        }

        if (isAfter(sequence, end)) {
            // A number beyond the run end delivers the whole run, then starts a new run at this
            // number.
            flushPending();
            base = sequence;
            pending.add(Sequence.of(sequence, messages));
            return;
        }

        if(logger.isLoggable(Level.CONFIG)) {
            logger.config("Datagramn already in queue: " + sequence);
        }
    }

    public synchronized void reset(){
        pending.clear();
        base = -1;
    }

    /**
     * Resets the buffer and sets a new starting sequence.
     * @param nextSequence the sequence number expected next
     */
    public synchronized void resetTo(int nextSequence){
        next = nextSequence;
        base = 0;
        pending.clear();
    }
}
