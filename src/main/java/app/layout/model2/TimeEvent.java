package app.layout.model2;

/**
 * A 'time' instruction for the layout clock
 */
public final class TimeEvent extends IdentifiedElement {
    private final LayoutClock decoder;

    private final Address2 time;

    /**
     * Create instruction
     *
     * @param decoder clock to control
     * @param time    time to set
     * @param id      instruction id
     */
    public TimeEvent(LayoutClock decoder, Address2 time, int id) {
        super(id);
        this.decoder = decoder;
        this.time = time;
    }

    @Override
    public final ActionType createState() {
        return ActionType.TIME;
    }

    public final Address2 getTime() {
        return time;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (TimeEvent.class != o.getClass())) return false;
        TimeEvent state = (TimeEvent) o;
        // Equality uses only the id and the time; the clock is ignored.
        return sameId(state) && time.sameAddress(state.time);
    }

    /**
     * Apply the time to the clock
     */
    public void applyTime() {
        // A valid time is pushed to the clock and the clock resumed; an invalid one only pauses
        // the clock and leaves its time alone.
        if (time.isValid()) {
            decoder.setTime(time.getIndex());
            decoder.setHostPaused(false);
        } else
            decoder.setHostPaused(true);
    }

    @Override
    public final int hashCode() {
        // Hashes the same fields that equality compares.
        return super.hashCode() ^ time.hashCode();
    }

    @Override
    public final String toString() {
        return "Time: " + time;
    }
}
