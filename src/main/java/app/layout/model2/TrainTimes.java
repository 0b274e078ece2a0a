/*
 * Immutable set of three action lists: entry, waiting and departure. Factories return the shared
 * EMPTY when all three lists would be empty. The single-item factories fill one phase and leave
 * the others as EMPTY_STOP.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

public final class TrainTimes {
    /**
     * Alias of ActionItemList.EMPTY; both constants are set in the static block, EMPTY_STOP first
     * because EMPTY is built from it.
     */
    public static final ActionItemList EMPTY_STOP;
    public static final TrainTimes EMPTY;
    private final ActionItemList entry;
    private final ActionItemList waiting;
    private final ActionItemList departure;

    private TrainTimes(ActionItemList entry, ActionItemList waiting, ActionItemList departure) {
        this.entry = entry;
        this.waiting = waiting;
        this.departure = departure;
    }

    public static TrainTimes of(ActionItemList entry, ActionItemList waiting, ActionItemList departure) {
        TrainTimes times;
        // Three empty lists give EMPTY instead of a new instance; the lists must be non-null
        // because isEmpty is called on each.
        if (entry.isEmpty() && waiting.isEmpty() && departure.isEmpty()) {
            times = EMPTY;
        } else {
            times = new TrainTimes(entry, waiting, departure);
        }

        return times;
    }

    public static TrainTimes ofWaiting(IdentifiedElement item) {
        TrainTimes times;
        // A null item gives EMPTY; otherwise the item is the only waiting action.
        if (item == null) {
            times = EMPTY;
        } else {
            times = new TrainTimes(EMPTY_STOP, ActionItemList.of(ImmutableList.ofSingle(item)), EMPTY_STOP);
        }

        return times;
    }

    public static TrainTimes ofDeparture(IdentifiedElement item) {
        TrainTimes times;
        // A null item gives EMPTY; otherwise the item is the only departure action.
        if (item == null) {
            times = EMPTY;
        } else {
            times = new TrainTimes(EMPTY_STOP, EMPTY_STOP, ActionItemList.of(ImmutableList.ofSingle(item)));
        }

        return times;
    }

    public ActionItemList getDeparture() {
        return this.departure;
    }

    public ActionItemList getEntry() {
        return this.entry;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        check: {
            if (this != o) {
                if (o != null && TrainTimes.class == o.getClass()) {
                    TrainTimes other = (TrainTimes)o;
                    // Each phase is compared with sameItems, so the phases must match one for one:
                    // entry to entry, waiting to waiting, departure to departure.
                    if (this.entry.sameItems(other.entry) && this.waiting.sameItems(other.waiting) && this.departure.sameItems(other.departure)) {
                        break check;
                    }
                }

                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    public ActionItemList getWaiting() {
        return this.waiting;
    }

    /**
     * True for EMPTY and for any instance whose three lists are all empty.
     */
    public boolean isEmpty() {
        return this.entry.isEmpty() && this.waiting.isEmpty() && this.departure.isEmpty();
    }

    @Override
    public int hashCode() {
        int result = 31 + this.entry.hashCode();
        result = result * 31 + this.waiting.hashCode();
        result = result * 31 + this.departure.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Entry: " + this.entry + ", Waiting: " + this.waiting + ", Departure: " + this.departure;
    }

    static {
        EMPTY_STOP = ActionItemList.EMPTY;
        EMPTY = new TrainTimes(EMPTY_STOP, EMPTY_STOP, EMPTY_STOP);
    }
}
