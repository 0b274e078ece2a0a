package app.sound;

import java.util.Arrays;

/** Sound envelope **/
public final class Envelope {
    /** Empty envelope */
    public static final Envelope EMPTY = new Envelope(0, new byte[0]);

    /** Level interval in milliseconds */
    private final int intervalMs;
    /** Level for each time interval */
    private final byte[] levels;

    private Envelope(int intervalMs, byte[] levels) {
        this.intervalMs = intervalMs;
        this.levels = levels;
    }

    /**
     * Create envelope
     *
     * @param intervalMs Interval in milliseconds
     * @param levels     Levels
     * @return New or shared immutable level data
     */
    public static Envelope create(int intervalMs, byte[] levels) {
        // Giving no interval and no levels returns the shared EMPTY instance, so those calls
        // allocate nothing.
        if (intervalMs == 0 && levels.length == 0)
            return EMPTY;
        return new Envelope(intervalMs, levels);
    }

    /** @return Levels */
    public byte[] getLevels() {
        return levels;
    }

    /** @return Interval in milliseconds */
    public int getIntervalMs() {
        return intervalMs;
    }

    /**
     * Get level 0->1.0
     *
     * @param ms Milliseconds
     * @return Level
     */
    public float levelAt(int ms) {
        // Time zero and a zero interval both read as silence; the interval check also keeps the
        // division below from dividing by zero.
        if (ms == 0 || intervalMs == 0)
            return 0;
        // Each level covers one interval, e.g. with a 10 ms interval, 25 ms reads index 2.
        int index = ms / intervalMs;
        if (index >= levels.length)
            return 0;
        // Bytes are read unsigned, so 255 gives 1.0 and 128 about 0.502.
        return (levels[index] & 255) / (float) 255;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Envelope other = (Envelope) obj;
        // Levels are compared by content, so envelopes built from equal arrays are equal.
        return intervalMs == other.intervalMs && Arrays.equals(levels, other.levels);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + intervalMs;
        result = prime * result + Arrays.hashCode(levels);
        return result;
    }

    @Override
    public String toString() {
        return "Interval " + intervalMs + "ms, levelCount=" + levels.length;
    }
}
