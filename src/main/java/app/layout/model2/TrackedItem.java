package app.layout.model2;

/**
 * Object reference with an attached tracker
 */
public abstract class TrackedItem<T extends SortableObject> extends ObjectRef<T> {
    private final Speed tracker;

    /**
     * Create reference
     *
     * @param object  referenced object
     * @param tracker attached tracker
     * @param code    identifier
     */
    protected TrackedItem(T object, Speed tracker, int code) {
        super(object, code);
        this.tracker = tracker;
    }

    @Override
    public final int hashCode() {
        // The tracker must be non-null; it is dereferenced here and in sameTracker.
        return super.hashCode() * 31 + tracker.hashCode();
    }

    /**
     * Compare element
     *
     * @param e element
     * @return {@code true} for same reference and tracker
     */
    protected final boolean sameTracker(TrackedItem<?> e) {
        // Trackers are compared with sameAs, not equals.
        return isSameRef(e) && tracker.sameAs(e.tracker);
    }

    /**
     * Get attached tracker
     *
     * @return tracker
     */
    public final Speed getTracker() {
        return tracker;
    }
}
