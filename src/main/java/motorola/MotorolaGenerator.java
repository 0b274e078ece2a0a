/*
 * Sends Motorola packets to a sink from one high-priority thread. Each round takes one packet in
 * strict priority order: urgent queue, then normal queue, then repeat queue, then the pending slot
 * table. An urgent packet, once sent, is also stored in the pending table; a normal packet is also
 * offered to the repeat queue; both keep a copy made with withAddress(2). Each send is followed by
 * a sleep that stretches the round to the packet's duration. enqueue, cancel and nextMessage share
 * the object lock, so queue changes never interleave with a selection.
 */
package motorola;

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
 * The Motorola packet generator.
 *
 */
public final class MotorolaGenerator {

    private static final Logger logger = Logger.getLogger(MotorolaGenerator.class.getName());

    private final ErrorHandler errors;
    private final MotorolaSink sink;
    private final Thread thread;

    /**
     * Sized for 80 slots; cancel clears one slot by address.
     */
    private final SlotQueue<MotorolaPacket> pendingQueue;
    private final RefreshQueue<MotorolaPacket> repeatQueue;
    private final PacketQueue<MotorolaPacket> urgentQueue;
    private final PacketQueue<MotorolaPacket> normalQueue;

    /**
     * Volatile because setRunning is called from other threads while the generator thread reads
     * the flag.
     */
    private volatile boolean running;

    public MotorolaGenerator(MotorolaSink sink, ErrorHandler errorHandler) {
        this.errors = errorHandler;
        this.sink = sink;
        this.pendingQueue = new MotorolaSlotTable(80, true);
        this.repeatQueue = RefreshQueue.create();
        this.urgentQueue = PacketQueue.create();
        this.normalQueue = PacketQueue.create();

        MotorolaGenerator ref = this;
        // The thread is only created here; start must be called exactly once to run it.
        this.thread = Threads.newPrioritizedThread("Motorola generator thread", ThreadPriority.HIGH,
                () -> ref.runLoop());
    }

    private void runLoop() {
        // Loops until stop interrupts the thread; each round either sends one packet or sleeps 5
        // ms.
        while (!thread.isInterrupted()) {
            sendNext();
        }
    }

    // ---------------------------------------------------------
    //  Getting next message
    // ---------------------------------------------------------

    private synchronized MotorolaPacket nextMessage() {
        MotorolaPacket message = urgentQueue.dequeue();
        if (message != null) {
            // The pending table gets the withAddress(2) copy, while the urgent packet itself is
            // sent this round.
            pendingQueue.add(message.withAddress(2));
            return message;
        }
        message = normalQueue.dequeue();
        if (message != null) {
            // The repeat queue likewise gets the withAddress(2) copy, not the packet being sent.
            repeatQueue.offer(message.withAddress(2));
            return message;
        }
        // Repeat and pending packets are reached only when both fresh queues are empty.
        message = repeatQueue.poll();
        if (message != null) {
            return message;
        }
        // May return null, in which case sendNext sleeps 5 ms.
        return pendingQueue.take();
    }

    private void sendNext() {
        // While power is off, queued packets stay where they are and the thread polls every 5 ms.
        if (!running)
            Sleeper.sleepMillis(5L);
        else {
            MotorolaPacket message = nextMessage();
            if (message == null) {
                Sleeper.sleepMillis(5L);
            } else {
                long start = System.nanoTime();
                try {
                    // A refused packet is only logged and is not queued again; an IOException goes
                    // to the error handler, and the loop keeps running.
                    if (!sink.accepts(message))
                        logger.warning("Generator message could not be queued");
                } catch (IOException e) {
                    errors.onError(e);
                }

                // The elapsed time in microseconds is subtracted so each packet takes getDuration()
                // microseconds in total: length 2000 with 300 passed sleeps 1700.
                int passed = (int) (System.nanoTime() - start) / 1000;
                Sleeper.sleepMicros(message.getDuration() - passed);
            }
        }
    }

    // ---------------------------------------------------------
    //  Controlling the generator
    // ---------------------------------------------------------

    public void stop() {
        // Interrupting ends runLoop at its next check; queued packets are left as they are.
        thread.interrupt();
    }

    public void start() {
        thread.start();
    }

    /**
     * Only the urgent queue and the pending table are cleared; packets already in the normal or
     * repeat queues are left alone.
     */
    public synchronized void cancel(int address) {
        urgentQueue.removeByAddress(address);
        pendingQueue.clearSlot(address);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Accessory packets (a valid header) go to the normal queue, and then into the repeat queue when
     * sent; all others go to the urgent queue.
     */
    public synchronized void enqueue(MotorolaPacket message) {
        (message.getHeader().isValid() ? normalQueue : urgentQueue).enqueue(message);
    }

}
