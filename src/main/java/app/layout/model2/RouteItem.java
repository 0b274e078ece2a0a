/*
 * Immutable settings for one route entry: a set of paths, a route marker, a selection order, a
 * lock-type filter, a waiting chance and train times. The of, ofWithOptions and create factories
 * wrap a single track connection and pass through createChecked, which turns an empty or null path
 * set into a null result. The with methods return this when nothing would change and otherwise
 * copy every other field.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.pathing.BlockSet;
import app.pathing.PathSet;
import app.pathing.RouteMarker;
import app.pathing.SelectionMode;
import app.pathing.SingleBlockSet;

public final class RouteItem implements SettingsSource {

    /**
     * An empty lock-type set, used as the default filter by the factories and by EMPTY.
     */
    public static final BitEnumSet<RouteLockType> ITEM_TYPE = BitEnumSet.noneOf(RouteLockType.class);

    /**
     * Valid empty value.
     */
    public static final RouteItem EMPTY = new RouteItem(BlockSet.EMPTY,
            RouteMarker.NONE,
            SelectionMode.ORDER,
            ITEM_TYPE,
            WaitingChance.NONE,
            TrainTimes.EMPTY);

    private final PathSet elements;
    private final RouteMarker mode;

    private final SelectionMode order;

    private final BitEnumSet<RouteLockType> itemFilter;

    private final WaitingChance options;

    private final TrainTimes flags;

    private RouteItem(PathSet el, RouteMarker s, SelectionMode or, BitEnumSet<RouteLockType> t, WaitingChance options, TrainTimes flags) {
        this.elements = el;
        this.mode = s;
        this.order = or;
        this.itemFilter = t;
        this.options = options;
        this.flags = flags;
    }

    public static RouteItem of(TrackConnection ti) {
        // Uses the default waiting chance and filter.
        return create(ti, WaitingChance.NONE, ITEM_TYPE);
    }

    public static RouteItem ofWithOptions(TrackConnection ti, WaitingChance opt) {
        return create(ti, opt, ITEM_TYPE);
    }

    public static RouteItem create(TrackConnection ti, WaitingChance opt, BitEnumSet<RouteLockType> filter) {
        // A null connection is replaced by BlockSet.EMPTY rather than passed on.
        return createChecked(ti != null ? new SingleBlockSet(ti) : BlockSet.EMPTY,
                RouteMarker.NONE, SelectionMode.ORDER, filter, opt, TrainTimes.EMPTY);
    }

    /**
     * Factory method; returns null when there are no elements.
     */
    public static RouteItem createChecked(PathSet el, RouteMarker o, SelectionMode order, BitEnumSet<RouteLockType> type,
            WaitingChance opt, TrainTimes flags) {
        // Every factory can therefore return null, and callers must handle that.
        if (el == null || el.isEmpty()) {
            return null;
        }
        return new RouteItem(el, o, order, type, opt, flags);
    }

    @Override
    public RouteMarker getSettings() {
        return mode;
    }

    public TrainTimes getFlags() {
        return flags;
    }

    public BitEnumSet<RouteLockType> getItemFilter() {
        return this.itemFilter;
    }

    public PathSet getElements() {
        return elements;
    }

    public SelectionMode getOrder() {
        return order;
    }

    public WaitingChance getOptions() {
        return options;
    }

    public RouteItem withFlags(TrainTimes f) {
        // Flags are compared with equals, so an equal but separate object still keeps this.
        if (this.flags.equals(f)) {
            return this;
        }
        return new RouteItem(elements, mode, order, itemFilter, options, f);
    }

    public RouteItem withItemFilter(BitEnumSet<RouteLockType> itemFilter) {
        // Same rule as withFlags, applied to the filter.
        if (this.itemFilter.equals(itemFilter)) {
            return this;
        }
        return new RouteItem(elements, mode, order, itemFilter, options, flags);
    }

    public RouteItem withoutBlock(Locomotive4 b) {
        // removePath may return null, which is passed on as a null item. It may also return the
        // same set, in which case this item is kept.
        PathSet x = elements.removePath(b);
        if (x == null) {
            return null;
        }
        if (x == elements) {
            return this;
        }
        return new RouteItem(x, mode, order, itemFilter, options, flags);
    }

    public RouteItem withoutTrack(Accessory t) {
        // Applies addFlow with t to the elements, then follows the same null and unchanged rules
        // as withoutBlock.
        PathSet x = elements.addFlow(t);
        if (x == null) {
            return null;
        }
        if (x == elements) {
            return this;
        }
        return new RouteItem(x, mode, order, itemFilter, options, flags);
    }

    @Override
    public String toString() {
        return "Route item: " + elements;
    }
}
