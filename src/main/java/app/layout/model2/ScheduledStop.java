package app.layout.model2;

import app.collect.immutable.NumberHashes;

/**
 * An object containing a wait object and the current elapsed value.
 */
public class ScheduledStop<T extends SortableObject> {
    protected final long duration;
    protected final long elapsed;
    protected final T item;
    protected final WaitPosition period;

    public final T getItem() {
        return this.item;
    }

    /**
     * Returns the total waiting time.
     *
     * @return The wait time in milliseconds
     */
    public final long getDuration() {
        return this.duration;
    }

    /**
     * Returns the relative waiting period.
     *
     * @return The relative waiting time as a percentage [0~1]
     */
    public final float getProgress() {
        // A zero duration returns 0 instead of dividing by zero. For example, 1500 of 6000 ms
        // gives 0.25.
        return this.isEmpty() ? 0.0f : (float) elapsed / (float) duration;
    }

    /**
     * Returns the remaining waiting time.
     *
     * @return The time left in milliseconds
     */
    public final long getRemaining() {
        // The result is not clamped, so it goes negative once elapsed exceeds duration.
        return this.duration - elapsed;
    }

    /**
     * Returns the elapsed waiting time.
     *
     * @return The elapsed waiting time in milliseconds
     */
    public final long getElapsed() {
        return this.elapsed;
    }

    @Override
    public final boolean equals(Object ref) {
        // getClass equality means a subclass instance never equals a base instance.
        if (this == ref) {
            return true;
        } else if (ref == null || this.getClass() != ref.getClass()) {
            return false;
        }
        ScheduledStop scheduledStop = (ScheduledStop) ref;
        // The item is compared by identity. The period is compared by equals, so it must be
        // non-null.
        return this.duration == scheduledStop.duration && this.elapsed == scheduledStop.elapsed && this.item == scheduledStop.item && this.period.equals(scheduledStop.period);
    }

    public WaitPosition getPeriod() {
        return this.period;
    }

    /**
     * Returns whether this wait is irrelevant.
     *
     * @return <code>true</code> if the total wait time is zero, <code>false</code> otherwise
     */
    public final boolean isEmpty() {
        return this.duration == 0;
    }

    /**
     * Returns whether this wait period has started.
     *
     * @return <code>true</code> if the elapsed time has been set, <code>false</code> otherwise
     */
    public final boolean isStarted() {
        // An elapsed value of 0 counts as not started.
        return this.elapsed > 0;
    }

    @Override
    public final int hashCode() {
        int value = NumberHashes.hashLong(this.duration);
        // The period is left out of the hash. This stays consistent with equals, because the
        // period only narrows equality.
        value = 31 * (value + 31) + NumberHashes.hashLong(this.elapsed);
        value = 31 * value;
        return value + (this.item == null ? 0 : this.item.hashCode());
    }

    @Override
    public String toString() {
        // For example, 6000 ms with 1500 ms elapsed prints "Waiting period: 6000 ms, (25%)".
        return "Waiting period: " + this.duration + " ms, (" + Math.round(this.getProgress() * 100.0f) + "%)";
    }

    protected ScheduledStop(long duration, long elapsed, T item, WaitPosition period) {
        this.duration = duration;
        this.elapsed = elapsed;
        this.item = item;
        this.period = period;
    }
}
