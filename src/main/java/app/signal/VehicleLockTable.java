package app.signal;

import app.layout.model2.RailDevice;
import app.layout.model2.RouteUtils3;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackRoute;
import app.pathing.ItemObserver;
import app.pathing.RouteProvider;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.MapFactory;

import java.util.Map;

/**
 * The class {@code VehicleLockTable} keeps the {@link Lane} of each {@link TrackPiece2}.
 */
public final class VehicleLockTable {

    private final BlockController network;
    /**
     * Guarded by this object's monitor. Every access goes through the synchronized helpers or
     * blocks.
     */
    private final Map<TrackPiece2, Lane> entries;

    /**
     * Constructs a {@code VehicleLockTable} using the specified parameters.
     *
     * @param network the {@link BlockController}
     */
    public VehicleLockTable(BlockController network) {
        this.network = network;
        this.entries = MapFactory.newHashMap();
    }

    /**
     * Copies and empties the map in one locked step. Each lane is therefore handed out once, and
     * the unlocking in releaseAll runs outside the lock.
     */
    private synchronized ImmutableSet<VehicleEntry> snapshotEntries() {
        int size = entries.size();
        if (size == 0) {
            return ImmutableSet.empty();
        }
        VehicleEntry[] array = new VehicleEntry[size];

        int index = 0;
        for (Map.Entry<TrackPiece2, Lane> entry : entries.entrySet()) {
            array[index] = new VehicleEntry(entry.getKey(), entry.getValue());
            index++;
        }
        entries.clear();
        return ImmutableSet.ofUnique(array);
    }

    private ItemObserver getControl() {
        return network.getSettings();
    }

    private synchronized Lane removeEntry(TrackPiece2 key) {
        return entries.remove(key);
    }

    /**
     * A started lane is never acquired again. An empty route only needs the track added. Any other
     * route also needs the lock observer, a blocking path, and permission to detach and attach.
     */
    private boolean tryAcquire(TrackPiece2 key, Lane entry) {
        if (entry.isStarted()) {
            return false;
        }
        TrackRoute route = entry.getItems();
        if (route.isEmpty()) {
            return RouteUtils3.addTrackTo(key, network, entry);
        }
        ItemObserver control = getControl();
        if (control != null && RouteUtils3.isBlockingPath(key, network, entry)
                && control.canDetach(route) && control.canAttach(route)) {

            if (RouteUtils3.addTrackTo(key, network, entry)) {
                control.onUpdate(route);
                return true;
            }
            // Reached when the checks passed but addTrackTo failed, so the observer is told to
            // attach the route.
            control.onAttach(route);
        }
        return false;
    }

    private synchronized Lane putEntry(TrackPiece2 key, Lane value) {
        return entries.put(key, value);
    }

    /**
     * Resets and releases all resources acquired by this instance.
     */
    public void releaseAll() {
        for (VehicleEntry entry : snapshotEntries()) {
            if (entry.isLocked()) {
                entry.unlock();
            }
        }
    }

    /**
     * Acquires a {@link Lane} from the specified {@link RailDevice} point.
     *
     * @param key   the {@link TrackPiece2} actor
     * @param value the current {@link RailDevice} point
     * @return the new {@link Lane}
     */
    public Lane acquire(TrackPiece2 key, RailDevice value) {
        RouteProvider route = key.getRouteProvider();

        Lane entry;
        if (route != null) {
            entry = route.laneFor(value);
        } else {
            // Cars without a route provider get Lane.EMPTY.
            entry = Lane.EMPTY;
        }
        Lane removed = putEntry(key, entry);
        // A reserved lane being replaced has its segment handed to containsTrack. This is the same
        // step that unlock and revoke use.
        if (removed != null && removed.isReserved()) {
            RouteUtils3.containsTrack(key, removed.getSegment());
        }
        return entry;
    }

    /**
     * Sets the {@link TrackPiece2} as {@code entered}.
     *
     * @param key the {@link TrackPiece2} actor
     * @return the new {@link Lane}, or {@code null}
     */
    public synchronized Lane advance(TrackPiece2 key) {
        Lane entry = getEntry(key);
        if (entry != null) {
            Lane copy = entry.withEntered();
            // withEntered returning the same instance means nothing changed. In that case null is
            // returned and nothing is stored.
            if (copy != entry) {
                putEntry(key, copy);
                return copy;
            }
        }
        return null;
    }

    /**
     * Returns the {@link Lane} associated with the {@link TrackPiece2} actor or
     * {@code null}.
     *
     * @param key the actor
     * @return the associated {@link Lane}
     */
    public synchronized Lane getEntry(TrackPiece2 key) {
        return entries.get(key);
    }

    /**
     * Claims a path for this actor by invalidating the reserved lanes of the
     * cars ahead of it in the route.
     *
     * @param key   the {@link TrackPiece2} actor
     * @param route the {@link CarList} providing the contacts
     * @return {@code true}, if the route has been claimed successfully; {@code false}
     * otherwise
     */
    public boolean claimRoute(TrackPiece2 key, CarList route) {
        ImmutableList<VehicleEntry> invalidated = ImmutableList.empty();

        Lane entry;
        synchronized (this) {
            entry = getEntry(key);
            // Only a car currently holding a reserved lane can claim a route.
            if (entry == null || !entry.isReserved()) {
                return false;
            }
            // Cars are walked in route order up to this car. Reserved contacts are skipped, and
            // reserved lanes of cars ahead are reset to created.
            for (CarPosition contact : route.getCars()) {
                if (contact.isReserved()) {
                    continue;
                }
                TrackPiece2 actor = contact.getCar();
                if (actor == key) {
                    break;
                }
                Lane other = getEntry(actor);
                if (other != null && other.isReserved()) {
                    Lane invalid = other.withCreated();
                    putEntry(actor, invalid);

                    invalidated = invalidated.withAppended(new VehicleEntry(actor, other));
                }
            }
            Lane next = entry.withCreated();
            putEntry(key, next);
        }
        // Old lanes of displaced cars are unlocked after the monitor is released.
        for (VehicleEntry other : invalidated) {
            other.unlock();
        }
        // This car's lane is also reset to created, and its previously reserved segment goes
        // through containsTrack.
        RouteUtils3.containsTrack(key, entry.getSegment());

        return true;
    }

    /**
     * Disposes the {@link TrackPiece2}s {@link Lane}.
     *
     * @param key the {@link TrackPiece2} actor
     * @return the disposed {@link Lane}, or {@code null}
     */
    public Lane revoke(TrackPiece2 key) {
        Lane removed = removeEntry(key);
        if (removed != null && removed.isReserved()) {
            RouteUtils3.containsTrack(key, removed.getSegment());
        }
        return removed;
    }

    /**
     * Determines if the {@link TrackPiece2} may follow the preceding {@link TrackPiece2}.
     *
     * @param follower   the {@link TrackPiece2}
     * @param precedence the leading {@link TrackPiece2}, or {@code null}
     * @return {@code true}, if the {@link TrackPiece2} is allowed to proceed
     */
    public boolean tryFollow(TrackPiece2 follower, TrackPiece2 precedence) {
        Lane entry;
        synchronized (this) {
            // A null leader imposes no condition. Otherwise the leader's lane must already be
            // started.
            if (precedence != null) {
                Lane next = getEntry(precedence);
                if (next == null || !next.isStarted()) {
                    return false;
                }
            }
            entry = getEntry(follower);
        }
        if (entry == null || !tryAcquire(follower, entry)) {
            return false;
        }
        // The lane is stored as reserved only after tryAcquire succeeds, and only if it is still
        // the current lane of the follower. Otherwise the track just acquired is released again.
        synchronized (this) {
            if (getEntry(follower) == entry) {
                putEntry(follower, entry.withReserved());
                return true;
            }
        }
        RouteUtils3.containsTrack(follower, entry.getSegment());
        return false;
    }

    static class VehicleEntry {

        private final TrackPiece2 vehicle;
        private final Lane lane;

        public VehicleEntry(TrackPiece2 vehicle, Lane lane) {
            this.vehicle = vehicle;
            this.lane = lane;
        }

        public boolean isLocked() {
            return lane.isReserved();
        }

        public void unlock() {
            RouteUtils3.containsTrack(vehicle, lane.getSegment());
        }
    }

}
