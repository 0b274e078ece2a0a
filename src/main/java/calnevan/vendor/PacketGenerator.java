package calnevan.vendor;

import app.station.ErrorHandler;
import app.station.PacketQueue;
import app.station.RefreshQueue;
import app.station.SlotQueue;
import app.collect.immutable.Sleeper;
import app.concurrent.ThreadPriority;
import app.concurrent.Threads;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * One high-priority thread pulls packets in fixed priority order and paces output by each packet's
 * estimated duration.
 */
public final class PacketGenerator {

    private static final Logger log = Logger.getLogger(PacketGenerator.class.getName());

    private final ErrorHandler errors;
    private final PacketOutput channel;
    private final SlotQueue<DccPacket> repeatQueue;
    // queue to hold accessory packets for periodic refresh
    private final RefreshQueue<DccPacket> accessoryQueue;
    // queue to hold CV programming messages
    private final PacketQueue<DccPacket> cvQueue;
    // queue to hold speed messages arrived from the user
    private final PacketQueue<DccPacket> speedQueue;
    // queue to hold messages from the user to set individual function states
    private final PacketQueue<DccPacket> functionQueue;
    // queue to hold accessory state and aspect messages
    private final PacketQueue<DccPacket> stateQueue;
    // the current power condition of main track
    private volatile boolean enabled;
    // the thread which generates the actual output
    private final Thread thread;

    public PacketGenerator(
            PacketOutput packetChannel,
            ErrorHandler errorHandler) {
        errors = errorHandler;
        channel = packetChannel;
        // 64 slots with wraparound keep speed and speed-range function packets for periodic
        // refresh.
        repeatQueue = new PacketSlotPool(64, true);
        accessoryQueue = RefreshQueue.create();
        cvQueue = PacketQueue.create();
        speedQueue = PacketQueue.create();
        functionQueue = PacketQueue.create();
        stateQueue = PacketQueue.create();
        thread = Threads.newPrioritizedThread("DCC generator thread", ThreadPriority.HIGH, () -> runLoop());
    }

    private void runLoop() {
        // Runs until stop() interrupts the thread.
        while (!thread.isInterrupted()) {
            sendNext();
        }
    }

    /**
     * Priority order is CV, speed, accessory state, function, accessory refresh, then the repeat
     * buffer. This is synchronized with enqueue and purgeAddress so each queue move happens as one
     * step.
     */
    private synchronized DccPacket nextPacket() {
        // highest priority: CV programming
        DccPacket packet = cvQueue.dequeue();
        if (packet != null)
            return packet;
        // second priority: user actions (speed)
        packet = speedQueue.dequeue();
        if (packet != null) {
            // Speed packets are also stored for repeat, so the loco keeps getting its speed after
            // the queue drains.
            repeatQueue.add(packet);
            return packet;
        }
        // third priority: user actions (accessory states)
        packet = stateQueue.dequeue();
        if (packet != null) {
            accessoryQueue.offer(packet);
            return packet;
        }
        // fourth priority: user actions (function)
        packet = functionQueue.dequeue();
        if (packet != null) {
            // Only SPEED through F21_F28 types are refreshed. Higher groups and binary states go
            // out just the number of times they were queued.
            if (packet.getHeader().isSpeedRange())
                repeatQueue.add(packet);
            return packet;
        }
        // lowest priority: periodic updates
        // accessories by pulling from queue
        packet = accessoryQueue.poll();
        if (packet != null)
            return packet;
        // repeat speed packets from buffer
        return repeatQueue.take();
    }

    private void sendNext() {
        // only send while the track is enabled
        if (enabled) {
            DccPacket packet = nextPacket();
            if (packet != null) {
                long start = System.nanoTime();
                try {
                    // A false return is only logged; the packet is not retried.
                    if (!channel.accepts(packet))
                        log.warning("Generator message could not be queued");
                } catch (IOException ex) {
                    errors.onError(ex);
                }
                long elapsed = System.nanoTime() - start;
                // Sleeps for the rest of the packet's estimated duration, after subtracting the
                // microseconds already spent sending.
                Sleeper.sleepMicros(packet.getDuration() - (int) elapsed / 1000);
                return;
            }
        }
        // no message yet or track disabled
        Sleeper.sleepMillis(6L);
    }

    public void stop() {
        thread.interrupt();
    }

    public void start() {
        thread.start();
    }

    public synchronized void purgeAddress(int address) {
        speedQueue.removeByAddress(address);
        functionQueue.removeByAddress(address);
        repeatQueue.clearSlot(address);
    }

    public void setEnabled(boolean power) {
        enabled = power;
    }

    /**
     * SPEED and SPEED_FUNC go to the speed queue, STATE and ASPECT to the state queue, function
     * types to the function queue, and CV to the CV queue. IDLE, RESET and UNKNOWN are dropped
     * without notice.
     */
    public synchronized void enqueue(DccPacket message) {
        PacketQueue<DccPacket> target;
        PacketType type = message.getHeader();
        if (type.isBroadcast()) {
            target = speedQueue;
        } else if (type.isValid()) {
            target = stateQueue;
        } else {
            if (type.isFunctionRange()) {
                // functions outside the refreshed speed range are queued repeatedly
                functionQueue.enqueue(message);
                // These groups are never refreshed, so all copies are queued up front. With a
                // repeat count of 4, an F29_F36 packet is queued four times.
                if (!type.isSpeedRange()) {
                    int payLoad = message.getPacketLength();
                    for (int n = 1; n < payLoad; ++n) {
                        functionQueue.enqueue(message);
                    }
                }
            } else if (type.isCv()) {
                // insert it more than once
                int repeats = message.getPacketLength();
                // A repeat count of 0 queues nothing.
                for (int n = 0; n < repeats; ++n) {
                    cvQueue.enqueue(message);
                }
            }
            return;
        }
        target.enqueue(message);
    }
}
