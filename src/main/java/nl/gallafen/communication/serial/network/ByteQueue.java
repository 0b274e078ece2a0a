package nl.gallafen.communication.serial.network;

/**
 * A dynamic resizable byte queue for asynchronously reading and writing.
 */
public final class ByteQueue {

    private volatile boolean closed;
    /**
     * Queued bytes are data[head, tail); head moves on read, tail on append.
     */
    private byte[] data;

    private int head;
    private int tail;

    public ByteQueue(final int size) {
        data = new byte[size];
        head = 0;
        tail = 0;
    }

    /**
     * Ensures that the queue has at least the requested remaining capacity.
     * <p>
     * The queue may be resized in order to meet the capacity.
     */
    private synchronized void ensureCapacity(final int count) {
        final byte[] bytes = data;
        final int length = bytes.length;
        final int remaining = length - tail;

        // Simply return if within current capacity
        if (remaining >= count) {
            return;
        }

        // If we have enough space after compacting, compact
        final int gap = head;
        // Compacts when moving the bytes to the front frees enough room: length 512, head 300,
        // tail 500 and count 100 move 200 bytes to index 0, leaving 312 free.
        if (gap > 0 && remaining + gap >= count) {
            System.arraycopy(bytes, gap, bytes, 0, tail - gap);
            head = 0;
            tail -= gap;
            return;
        }

        // Otherwise, we resize the buffer and preserve the data
        final int entryCount = tail - gap;
        // Otherwise the array at least doubles: length 512, 500 queued bytes and count 1000 give
        // max(1024, 1500) = 1500. The array never shrinks.
        final byte[] resized = new byte[Math.max(length * 2, count + entryCount)];
        System.arraycopy(data, gap, resized, 0, entryCount);
        data = resized;
        head = 0;
        tail = entryCount;
    }

    /**
     * Returns the number of queued bytes.
     */
    public synchronized int size() {
        return tail - head;
    }

    /**
     * Closes the queue.
     */
    public void close() {
        // Queued bytes are discarded; waiting readers wake and return -1, and later appends are
        // ignored.
        this.closed = true;
        synchronized (this) {
            this.tail = 0;
            this.head = 0;
            notifyAll();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Reads data from this queue.
     */
    public synchronized int read(final byte[] out, final int off, final int len) {
        // A zero-length read returns 0 at once, even when closed.
        if (len == 0) {
            return 0;
        }

        // Await next data packet
        while (true) {

            // If closed, return end of stream
            if (isClosed()) {
                return -1;
            }

            // Copy data if present
            final int avail = size();
            if (avail > 0) {
                final int copy = Math.min(avail, len);
                final int gap = head;

                System.arraycopy(data, gap, out, off, copy);

                // Convert to valid head offset
                final int next = gap + copy;
                // Resetting both to 0 when empty lets later appends start at the front without
                // compacting.
                if (next == tail) {
                    // If we reached the tail of the queue, we reset (and align) the cursor
                    head = 0;
                    tail = 0;
                } else {
                    head = next;
                }

                // Return amount of copied data
                return copy;
            }

            // Otherwise, wait for data
            try {
                // The timed wait rechecks close even if a notify was missed. An interrupt restores
                // the flag; only data or close ends the loop.
                wait(500);
            } catch (final InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Drains the queued buffer data into the needed message.
     */
    public synchronized SerialPacket drain(final Command command, final int connectionIndex) {
        final int gap = head;
        final int count = tail - gap;
        // ofRange copies the bytes, so resetting the cursors afterwards does not touch the packet.
        final SerialPacket packet = SerialPacket.ofRange(command, connectionIndex, data, gap, count);
        tail = 0;
        head = 0;
        return packet;
    }

    /**
     * Appends the specified packet to this queue.
     */
    public synchronized void appendPacket(final SerialPacket packet) {
        if (isClosed()) {
            return;
        }

        // Append all data from packet to queue
        final int count = packet.getPayloadLength();
        ensureCapacity(count);
        packet.copyArg(0, data, tail, count);
        tail += count;

        // Notify potential readers
        notifyAll();
    }

    /**
     * Appends the specified arguments to this queue.
     */
    public synchronized void append(final byte[] b, final int off, final int len) {
        if (isClosed()) {
            return;
        }

        // Append all data to queue
        ensureCapacity(len);
        System.arraycopy(b, off, data, tail, len);
        tail += len;

        // Notify potential readers
        notifyAll();
    }

}
