package app.signal;

/**
 * Marker object placed along a path.
 *
 * Markers can be used to trigger action at specific places in the layout.
 * Markers are ordered by their {@linkplain #position}, ascending for {@linkplain #forward} markers and
 * descending otherwise.
 */
public final class TrackMarker implements Comparable<TrackMarker> {
    /**
     * The name of the marker.
     */
    private final String name;

    /**
     * The position of the marker in meter.
     */
    private final double position;

    /**
     * Whether the marker is relative to forwards or backwards driving.
     */
    private final boolean forward;

    /**
     * The action of the marker.
     */
    private final Runnable action;

    /**
     * {@code TrackMarker} constructor.
     *
     * @param name    The name of the marker.
     * @param position    The position of the marker in meter.
     * @param forward True as marker for forward traversal, false if marker should be inserted for backward traversal.
     * @param action    The marker action.
     */
    public TrackMarker(final String name, final double position, final boolean forward, final Runnable action) {
        // Fields are never changed after construction. offsetBy returns a new marker instead.
        this.name = name;
        this.position = position;
        this.forward = forward;
        this.action = action;
    }

    /**
     * @return The action associated with the marker.
     */
    public Runnable getAction() {
        return action;
    }

    /**
     * Returns a copy of the marker offset by the given position.
     *
     * @param offset The offset position.
     *
     * @return A marker offset relative to the given value.
     */
    public TrackMarker offsetBy(final double offset) {
        // The name, direction and action stay the same. Example: a marker at 10.0 m offset by 2.5
        // gives one at 12.5 m.
        return new TrackMarker(name, position + offset, forward, action);
    }

    /**
     * Returns whether the given {@code position} passes the marker.
     *
     * @param position The position of the train measured in meter.
     *
     * @return true if marker is passed.
     */
    public boolean isPassedBy(final double position) {
        // The test is strict. A forward marker at 12.0 m is not passed at 12.0 but is passed at
        // 12.1, and a backward one is passed below 12.0.
        return forward ? (position > this.position) : (position < this.position);
    }

    /**
     * Compares position markers based on their traveling position.
     *
     * @param other The other position marker.
     *
     * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater
     *     than the other object.
     */
    @Override
    public int compareTo(TrackMarker other) {
        final int diff = Double.compare(position, other.getPosition());
        // Only this marker's direction is used, so the order is consistent only among markers of
        // the same direction.
        return forward ? diff : -diff;
    }


    @Override
    public String toString() {
        // Example: "A position > 12.500 m", with three decimals.
        return String.format("%s position %s %.3f m", name, forward ? ">" : "<", position);
    }

    /**
     * @return The identification name of the marker.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The position of the marker measured in meter.
     */
    public double getPosition() {
        return position;
    }
}
