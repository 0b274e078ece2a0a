/*
 * Frames serial packets onto an output stream and owns a high-priority thread that takes packets
 * from a queue and writes them. write sends each packet's size as four big-endian bytes, then the
 * packet, then flushes, matching the four-byte header the stream reader expects. A write failure
 * closes the supplied closeable, which tears down the enclosing connection. stop ends the thread
 * and discards queued packets.
 */
package nl.gallafen.communication.serial.network;

import app.collect.immutable.ListDeque;
import app.concurrent.ThreadPriority;
import app.concurrent.Threads;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;

/**
 * Writes packet messages to a stream.
 */
public final class StreamPacketWriter {

    private final OutputStream output;
    private final Queue<SerialPacket> queue;
    private final Thread thread;
    private final Closeable closeable;
    private volatile boolean stopped;

    public StreamPacketWriter(final OutputStream output, final int bufferSize, final Closeable closeable) {
        this.output = new BufferedOutputStream(output, bufferSize);
        this.queue = ListDeque.withCapacity(16);
        this.thread = Threads.newPrioritizedThread("Serial packet writer", ThreadPriority.HIGH, this::writeLoop);
        this.closeable = closeable;
    }

    public StreamPacketWriter(final OutputStream output, final Closeable closeable) {
        this(output, 4096, closeable);
    }

    /**
     * Waits at most 500 ms per round so a stop is noticed even without a notify, and returns null
     * once stopped.
     */
    private synchronized SerialPacket take() {
        while (!isStopped()) {

            // Take next packet
            final SerialPacket packet = this.queue.poll();
            if (packet != null) {
                return packet;
            }

            // Await packets to send
            try {
                wait(500L);
            } catch (final InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    private void writeLoop() {
        while (!isStopped()) {
            final SerialPacket packet = take();
            if (packet != null) {
                write(packet);
            }
        }
    }

    public void stop() {
        this.stopped = true;
        // The interrupt wakes the thread out of its wait so the loop can see the stopped flag.
        this.thread.interrupt();
        this.queue.clear();
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void start() {
        this.thread.start();
    }

    /**
     * Writes a single message to this writer.
     *
     * @param packet The message to send.
     */
    void write(final SerialPacket packet) {
        try {
            final int length = packet.getSize();
            // OutputStream.write keeps only the low eight bits, so the shifts emit the length
            // big-endian: a size of 300 becomes 0, 0, 1, 44.
            this.output.write(length >>> 24);
            this.output.write(length >>> 16);
            this.output.write(length >>> 8);
            this.output.write(length);
            packet.writeTo(this.output);
            this.output.flush();
        } catch (final IOException ex) {
            try {
                closeable.close();
            } catch (final IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }

}
