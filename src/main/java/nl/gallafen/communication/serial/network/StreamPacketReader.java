package nl.gallafen.communication.serial.network;

import app.concurrent.ThreadPriority;
import app.concurrent.Threads;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Reads serial packets from a stream.
 */
public abstract class StreamPacketReader {

    private static final Logger LOGGER = Logger.getLogger(StreamPacketReader.class.getName());

    /**
     * Reused for every frame; only the reader thread touches it.
     */
    private final byte[] header = new byte[4];
    private final InputStream input;
    private final Thread thread;
    private final Closeable closeable;
    private volatile boolean stopped;

    public StreamPacketReader(final InputStream input, final int bufferSize, final Closeable closeable) {
        this.input = new BufferedInputStream(input, bufferSize);
        this.thread = Threads.newPrioritizedThread("Serial packet reader", ThreadPriority.HIGH, this::readLoop);
        this.closeable = closeable;
    }

    public StreamPacketReader(final InputStream in, final Closeable closeable) {
        this(in, 4096, closeable);
    }

    /**
     * Reads the complete data for the specified buffer.
     *
     * @param buffer The reference buffer.
     * @param off    The offset in the buffer.
     * @param len    The length of data to read.
     * @return The number of read bytes.
     * @throws IOException
     */
    private int readFully(final byte[] buffer, final int off, final int len) throws IOException {
        int total = 0;
        // Loops because one read may return fewer bytes than asked; end of stream before len bytes
        // is an error.
        while (total < len) {
            final int read = this.input.read(buffer, off + total, len - total);
            if (read < 0) {
                throw new EOFException("Reader input ended");
            } else {
                total += read;
            }
        }
        return total;
    }

    /**
     * Reads a packet.
     */
    private SerialPacket readPacket() throws IOException {

        // Read packet length
        final byte[] header = this.header;
        int length = header.length;
        readFully(header, 0, length);

        // Big-endian: header 00 00 01 02 gives 258. Skipping the shift while value is still 0
        // gives the same result.
        int value = 0;
        for (int i = 0; i < length; ++i) {
            if (value > 0) {
                value <<= 8;
            }
            value |= (this.header[i] & 0xFF);
        }

        // Read packet, growing the buffer only as data actually arrives
        if (value < 2) {
            // A frame needs at least the command and index bytes. A set top bit in the header
            // makes the value negative, and that also ends here.
            throw new IOException("Invalid packet length: " + value);
        }
        final byte[] packet = this.input.readNBytes(value);
        // readNBytes returns fewer bytes only when the stream ended.
        if (packet.length < value) {
            throw new EOFException("Reader input ended");
        }

        // Parse packet
        return new SerialPacket(packet);
    }

    /**
     * Repeatedly reads packets from the reader.
     */
    private void readLoop() {
        while (!isStopped()) {
            try {
                // onPacket runs on this thread, so a slow handler delays all incoming packets.
                onPacket(readPacket());
            } catch (final IOException ex) {
                LOGGER.warning("Stop reading messages");
                try {
                    // Any read failure closes the owner and ends this thread.
                    closeable.close();
                } catch (final IOException ex2) {
                    ex2.printStackTrace();
                }
                break;
            }
        }
    }

    public final void stop() {
        this.stopped = true;
        // An interrupt does not end a blocked socket read; closing the stream does.
        this.thread.interrupt();
    }

    public final boolean isStopped() {
        return this.stopped;
    }

    /**
     * Callback for a packet.
     *
     * @param packet The packet to process.
     */
    protected abstract void onPacket(SerialPacket packet);

    public final void start() {
        this.thread.start();
    }

}
