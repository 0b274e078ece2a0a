package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.signal.AbstractDirectedItem;
import app.signal.LocomotiveRef;
import app.signal.Vehicle;
import app.signal.Wagon;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * The composition of a train: its vehicles (locomotives and wagons, each with the direction it
 * faces) in order, and the lead locomotive that drives it. Immutable.
 */
public final class Train2 implements Iterable<Vehicle> {

    public static final Train2 EMPTY = new Train2(ImmutableList.empty(), null);

    private final ImmutableList<Vehicle> items;

    /** The driving locomotive, null when there is none. */
    private final LocomotiveRef lead;

    private Train2(ImmutableList<Vehicle> items, LocomotiveRef lead) {
        this.items = items;
        this.lead = lead;
    }

    public static Train2 of(ImmutableList<Vehicle> items, LocomotiveRef lead) {
        return items.isEmpty() && lead == null ? EMPTY : new Train2(items, lead);
    }

    /**
     * The composition of a single locomotive or wagon, facing forward; EMPTY for anything else.
     */
    public static Train2 fromVehicle(TrainBlockContext vehicle) {
        if (vehicle instanceof Train) {
            LocomotiveRef ref = LocomotiveRef.ofForward((Train) vehicle);
            return new Train2(ImmutableList.ofSingle(ref), ref);
        } else if (vehicle instanceof RouteLink) {
            return new Train2(ImmutableList.ofSingle(Wagon.of((RouteLink) vehicle)), null);
        }
        return EMPTY;
    }

    private static Object targetOf(Vehicle v) {
        return v instanceof AbstractDirectedItem ? ((AbstractDirectedItem<?>) v).getTarget() : null;
    }

    /**
     * Whether the composition has a driving locomotive.
     */
    public boolean hasLead() {
        return lead != null;
    }

    /**
     * Whether the composition has any vehicle.
     */
    public boolean hasVehicles() {
        return !items.isEmpty();
    }

    /**
     * The first vehicle, null when there is none.
     */
    public Vehicle getFirstVehicle() {
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Whether a vehicle of the composition has one of the addresses of the given chain in its own
     * address chain (e.g. a feedback's address that only a decoder on board reports).
     */
    public boolean containsAddress(AddressChain chain) {
        for (AddressChain c = chain; c != null; c = c.getNext()) {
            final int address = c.getAddress();
            for (Vehicle v : items) {
                final Object target = targetOf(v);
                if (target instanceof ChainSource) {
                    final AddressChain own = ((ChainSource) target).getChain();
                    if (own != null && own.containsAddress(address)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds the vehicles in order to the given collection.
     */
    public void addTo(java.util.Collection<? super Vehicle> target) {
        for (Vehicle v : items) {
            target.add(v);
        }
    }

    /**
     * Adds the vehicles in reverse order, each turned round (Vehicle.reversed()), to the given
     * collection: the composition as seen from its other end.
     */
    public void addReversedTo(java.util.Collection<? super Vehicle> target) {
        for (Iterator<Vehicle> it = items.reverseIterator(); it.hasNext();) {
            target.add(it.next().reversed());
        }
    }

    /**
     * The composition seen from its other end: the vehicles in reverse order, each turned round;
     * the lead stays the same locomotive, turned round as well.
     */
    public Train2 reversed() {
        if (items.isEmpty()) {
            return this;
        }
        java.util.List<Vehicle> turned = new java.util.ArrayList<>(items.size());
        LocomotiveRef newLead = null;
        for (Iterator<Vehicle> it = items.reverseIterator(); it.hasNext();) {
            Vehicle v = it.next();
            Vehicle r = v.reversed();
            if (v == lead && r instanceof LocomotiveRef) {
                newLead = (LocomotiveRef) r;
            }
            turned.add(r);
        }
        if (lead != null && newLead == null) {
            // A lead outside the list is turned on its own.
            Vehicle r = lead.reversed();
            newLead = r instanceof LocomotiveRef ? (LocomotiveRef) r : lead;
        }
        return new Train2(ImmutableList.copyOf(turned), newLead);
    }

    public ImmutableList<Vehicle> getItems() {
        return items;
    }

    @Override
    public Iterator<Vehicle> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public LocomotiveRef getHead() {
        return lead;
    }

    public LocomotiveRef getLead() {
        return lead;
    }

    public LocomotiveRef getLocoRef() {
        return lead;
    }

    /**
     * The driving locomotive, null when there is none.
     */
    public Train getLeadLocomotive() {
        return lead != null ? lead.getTarget() : null;
    }

    public ImmutableList<LocomotiveRef> getLocomotives() {
        return items.filterMap(v -> v instanceof LocomotiveRef, v -> (LocomotiveRef) v);
    }

    public ImmutableList<LocomotiveRef> getLocomotiveRefs() {
        return getLocomotives();
    }

    public ImmutableList<LocomotiveRef> asLocomotiveList() {
        return getLocomotives();
    }

    public ImmutableList<Wagon> getWagons() {
        return items.filterMap(v -> v instanceof Wagon, v -> (Wagon) v);
    }

    public ImmutableList<Wagon> asWagonList() {
        return getWagons();
    }

    public int getLocomotiveCount() {
        return items.count(v -> v instanceof LocomotiveRef);
    }

    public int getWagonCount() {
        return items.count(v -> v instanceof Wagon);
    }

    /**
     * The entry of the locomotive, null if it is not part of this train.
     */
    public LocomotiveRef findLocomotive(Train locomotive) {
        Vehicle v = items.findFirst(i -> i instanceof LocomotiveRef && targetOf(i) == locomotive);
        return (LocomotiveRef) v;
    }

    /**
     * The entry of the wagon, null if it is not part of this train.
     */
    public Wagon findWagon(RouteLink wagon) {
        Vehicle v = items.findFirst(i -> i instanceof Wagon && targetOf(i) == wagon);
        return (Wagon) v;
    }

    /**
     * The first vehicle that is moving, null if none is.
     */
    public Vehicle findFirstActive() {
        return items.findFirst(Vehicle::isMoving);
    }

    /**
     * The last vehicle that is moving, null if none is.
     */
    public Vehicle findLastActive() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isMoving()) {
                return items.get(i);
            }
        }
        return null;
    }

    public int indexOf(TrainBlockContext vehicle) {
        return items.indexWhere(v -> targetOf(v) == vehicle);
    }

    public boolean contains(TrainBlockContext vehicle) {
        return indexOf(vehicle) >= 0;
    }

    public void forEachItem(Consumer<? super Vehicle> action) {
        items.forEach(action);
    }

    public void forEachHead(Consumer<? super LocomotiveRef> action) {
        getLocomotives().forEach(action);
    }

    public void forEachContext(Consumer<? super TrainBlockContext> action) {
        for (Vehicle v : items) {
            Object target = targetOf(v);
            if (target instanceof TrainBlockContext) {
                action.accept((TrainBlockContext) target);
            }
        }
    }

    /**
     * The composition without the locomotive; the first remaining locomotive leads when it was
     * the lead. This composition if it does not hold the locomotive.
     */
    public Train2 withoutLocomotive(Train locomotive) {
        return without(findLocomotive(locomotive));
    }

    /**
     * The composition without the wagon; this composition if it does not hold it.
     */
    public Train2 withoutWagon(RouteLink wagon) {
        return without(findWagon(wagon));
    }

    private Train2 without(Vehicle item) {
        if (item == null) {
            return this;
        }
        ImmutableList<Vehicle> rest = items.removeElement(item);
        LocomotiveRef newLead = lead;
        if (item.equals(lead)) {
            Vehicle first = rest.findFirst(v -> v instanceof LocomotiveRef);
            newLead = (LocomotiveRef) first;
        }
        return of(rest, newLead);
    }

    /**
     * The speed limit of the composition: the lowest limit of its vehicles.
     */
    public SpeedLimit computeOffset() {
        SpeedLimit limit = SpeedLimit.UNLIMITED;
        for (Vehicle v : items) {
            limit = limit.limitWith(v.getLimits());
        }
        return limit;
    }

    /**
     * The limit as the train sees it: reversed when the lead locomotive faces backward.
     */
    public SpeedLimit applyOffset(SpeedLimit limit) {
        return lead != null && lead.getLocation().isBackward() ? limit.reversed() : limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Train2)) {
            return false;
        }
        Train2 other = (Train2) o;
        return items.equals(other.items)
                && (lead == null ? other.lead == null : lead.equals(other.lead));
    }

    @Override
    public int hashCode() {
        return items.hashCode() * 31 + (lead != null ? lead.hashCode() : 0);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
