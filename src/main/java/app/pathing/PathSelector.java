/*
 * Starting from the route's first slice, select runs one path search per slice, reusing a single
 * option set that it reconfigures for each slice. A block found is filed as forward when it ends
 * on the starting side, or as reverse when a direction change is allowed. The cheapest forward
 * option wins, and reverse options are consulted only when no forward option is usable. EMPTY is
 * returned when nothing is found.
 */
package app.pathing;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteDirectionChange;
import app.layout.model2.RouteLockType;
import app.layout.model2.RouteType;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackSide;

import java.util.EnumSet;
import java.util.function.Predicate;

/**
 * find paths for the slices of a route and select the cheapest
 */
public final class PathSelector {
    /**
     * a slice of legs together with the block found for it
     */
    public static class PathOption {
        /**
         * Returned when nothing is found; its null connection makes isUnusable true.
         */
        public static final PathOption EMPTY = new PathOption();
        private final ImmutableList<Leg> legs;
        private final RouteBlock connection;

        private PathOption() {
            legs = ImmutableList.empty();
            connection = null;
        }

        public PathOption(ImmutableList<Leg> items, RouteBlock conn) {
            legs = items;
            connection = conn;
        }

        public int getCost() {
            // Integer division of the block's depth by the slice's leg count, at least 1: depth 7
            // over 3 legs gives 2, and depth 2 over 3 legs gives 0, raised to 1.
            return Math.max(connection.getDepth() / legs.size(), 1);
        }

        public ImmutableList<Leg> getLegs() {
            return legs;
        }

        public RouteBlock getConnection() {
            return connection;
        }

        public boolean isUnusable() {
            return legs.isEmpty() || connection == null;
        }

        @Override
        public String toString() {
            return "Info items=" + legs + ", link=" + connection;
        }
    }

    private final ImmutableList<Leg> options;
    private final RollingStock pricing;
    private final RouteType settings;
    private final RouteDirectionChange policy;
    private final boolean includeTypes;

    public PathSelector(ImmutableList<Leg> items, RollingStock stock, RouteType routeType, RouteDirectionChange directionChange, boolean filter) {
        options = items;
        pricing = stock;
        settings = routeType;
        policy = directionChange;
        includeTypes = filter;
    }

    /**
     * return the option with the lowest cost
     */
    private static PathOption cheapest(ImmutableList<PathOption> candidates) {
        // A single candidate is returned without asking its cost; among several, the strict
        // comparison keeps the earliest of equal costs.
        int size = candidates.size();
        if (size == 0) {
            return PathOption.EMPTY;
        } else if (size == 1) {
            return candidates.getFirst();
        }
        PathOption best = PathOption.EMPTY;
        int min = Integer.MAX_VALUE;
        for (PathOption r : candidates) {
            int r2 = r.getCost();
            if (r2 < min) {
                best = r;
                min = r2;
            }
        }
        return best;
    }

    private static <T extends Enum<T>> void setFlag(EnumSet<T> set, T flag, boolean enabled) {
        if (enabled) {
            set.add(flag);
        } else {
            set.remove(flag);
        }
    }

    /**
     * find a path for each slice of the route and choose the cheapest, preferring paths that end on the same side
     */
    public PathOption select(TrackConnection from) {
        if (options.isEmpty()) {
            return PathOption.EMPTY;
        }
        ImmutableList<PathOption> forward = ImmutableList.empty();
        ImmutableList<PathOption> reverse = ImmutableList.empty();
        ImmutableList<Leg> opts = RouteSlicer.followingSlice(options, options.getFirst());
        // The direction change policy is checked once against the stock for the whole call.
        boolean allowChange = policy.allows(pricing);
        Locomotive4 position = from.getSensorState();
        TrackSide side = from.getSensor();
        // OCCUPIED is always set and TYPES follows the constructor flag; the other flags are set
        // or cleared for every slice, so no setting carries over from one slice to the next.
        EnumSet<PathFinder2.PathOption> cache = EnumSet.of(PathFinder2.PathOption.OCCUPIED);
        if (includeTypes) {
            cache.add(PathFinder2.PathOption.TYPES);
        }
        while (!opts.isEmpty()) {
            int stop = opts.size();
            Leg trip = opts.getLast();
            // A slice of at most two legs whose last leg's stops already contain the start
            // position needs no search.
            if (stop <= 2 && trip.getStops().containsPath(position)) {
                opts = RouteSlicer.followingSlice(options, trip);
                continue;
            }
            // On mixed routes shunting is allowed only when the slice's last leg allows SHUNT
            // locks.
            boolean limited = settings.isMixed() && trip.allows(RouteLockType.SHUNT);
            boolean shuntOpt = settings.isShunt() || limited;
            boolean shuntFwd = allowChange || shuntOpt;
            // Counts the legs that allow CRITICAL locks; e.g. 7 legs with 2 critical leaves 5,
            // which is more than 4, so LIMIT_DEPTH is set.
            int crSize = opts.countMatching((Predicate<Leg>) r -> r.allows(RouteLockType.CRITICAL));
            setFlag(cache, PathFinder2.PathOption.CHANGE_DIR, shuntFwd);
            setFlag(cache, PathFinder2.PathOption.SHUNT, shuntOpt);
            setFlag(cache, PathFinder2.PathOption.LIMIT_DEPTH, stop - crSize > 4);
            PathFinder finder = PathFinder.create(opts, pricing, cache);
            RouteBlock block = finder.findPath(position, side);
            if (block != null) {
                TrackSide endSide = block.getSensor();
                // A block ending on the other side is kept only when a direction change was
                // allowed for this slice.
                if (endSide == side) {
                    forward = forward.withAppended(new PathOption(opts, block));
                } else if (shuntFwd) {
                    reverse = reverse.withAppended(new PathOption(opts, block));
                }
            }
            // The next slice starts at this slice's last leg, so consecutive slices share it; the
            // loop ends once that leg is the route's last and followingSlice returns empty.
            opts = RouteSlicer.followingSlice(options, trip);
        }
        PathOption info = cheapest(forward);
        if (info.isUnusable()) {
            info = cheapest(reverse);
        }
        return info;
    }
}
