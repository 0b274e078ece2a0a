package app.layout.model2;

import app.collect.immutable.ClearableHolder;

/**
 * Base for signal lookups
 */
public abstract class SignalLookup {
    /**
     * Obtain elements of a signal
     *
     * @param s signal or {@code null}
     * @return list of elements, empty for {@code null}
     */
    static final ClearableHolder<Signal3> lookup(Signal3 s) {
        // A null signal gets an empty holder, never null.
        if (s == null) return ClearableHolder.empty();
        return s.getElements();
    }

    /**
     * Create the measurement source
     *
     * @return measurement source
     */
    public abstract MeasurementType createSource();
}
