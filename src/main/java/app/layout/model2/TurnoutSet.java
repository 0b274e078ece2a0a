package app.layout.model2;

import app.collect.immutable.ImmutableList;

/**
 * Set of access rules
 */
public final class TurnoutSet extends AccessRules<RailDevice, ReferenceItem> {
    /**
     * Empty list
     */
    public static TurnoutSet EMPTY = new TurnoutSet(ImmutableList.empty(), true);

    private TurnoutSet(ImmutableList<ReferenceItem> items, boolean inverted) {
        super(items, inverted);
    }

    /**
     * Create access control
     *
     * @param items   track items
     * @param enabled enabled flag
     * @return access handler
     */
    public final static TurnoutSet of(ImmutableList<ReferenceItem> items, boolean enabled) {
        // The usual case
        if (!enabled || !items.isEmpty()) {
            // EMPTY is shared only for an enabled empty list, matching its true flag; a disabled
            // empty list gets its own instance.
            return new TurnoutSet(items, enabled);
        }
        // Return constant
        return EMPTY;
    }

    /**
     * Add element to the chain if not yet contained
     *
     * @param element track element
     * @return expanded set
     */
    public TurnoutSet with(RailDevice element) {
        // No duplicates: an element already present leaves this set as it is.
        if (indexOf(element) >= 0)
            // No change required
            return this;

        // Create entry
        ReferenceItem entry = ReferenceItem.of(element);
        // Appends at the end, keeping insertion order and the flag.
        return new TurnoutSet(items.withAppended(entry), inverted);
    }

    /**
     * Remove element from the chain
     *
     * @param s element to remove
     * @return reduced set or this set if not contained
     */
    public TurnoutSet without(RailDevice s) {
        int pos = indexOf(s);
        // A missing element returns this same instance rather than a copy.
        return pos < 0 ? this : new TurnoutSet(items.removeAt(pos), inverted);
    }
}
