package nl.gallafen.communication.serial.network;

/**
 * A slot for a single serial message.
 */
public final class PacketSlot {

    /**
     * Holds at most one packet; a put overwrites any packet not yet taken.
     */
    private SerialPacket packet;

    /**
     * Clears the slot.
     */
    public synchronized void clear() {
        packet = null;
        notifyAll();
    }

    /**
     * Waits for a message from the specified command type.
     */
    public synchronized SerialPacket take(final Command command, final int timeout) {
        final long start = System.currentTimeMillis();

        // Await next packet
        while (true) {

            // Extract packet
            if (packet != null && packet.getCommand() == command) {
                final SerialPacket next = packet;
                packet = null;
                return next;
            }

            // Otherwise, wait until timeout reached
            final long delta = (start + timeout) - System.currentTimeMillis();
            if (delta <= 0L) {
                break;
            }

            // Await notification or timeout
            try {
                wait(delta);
            } catch (final InterruptedException ex) {
                // Unlike ByteQueue.read, an interrupt ends the wait and yields null.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Reached timeout, return null
        return null;
    }

    /**
     * Puts a packet in the slot.
     */
    public synchronized void put(final SerialPacket packet) {
        this.packet = packet;
        notifyAll();
    }

}
