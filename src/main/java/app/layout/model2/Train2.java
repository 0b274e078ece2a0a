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
     * Whether the composition carries something that a feedback of the given type detects: its
     * sensor span has an offset for that type (each vehicle's feedback offsets, see getSensorSpan).
     */
    public boolean containsAddress(FeedbackType type) {
        return getSensorSpan().resolve(type) != null;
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

    /**
     * The locomotives themselves (the targets), for the trackers that follow them.
     */
    public Collectable<Train> asLocomotiveList() {
        return targets(LocomotiveRef.class, Train.class);
    }

    public ImmutableList<Wagon> getWagons() {
        return items.filterMap(v -> v instanceof Wagon, v -> (Wagon) v);
    }

    /**
     * The wagons themselves (the targets), for the trackers that follow them.
     */
    public Collectable<RouteLink> asWagonList() {
        return targets(Wagon.class, RouteLink.class);
    }

    private <T> Collectable<T> targets(Class<? extends Vehicle> kind, Class<T> type) {
        final ImmutableList<T> list = items.filterMap(v -> kind.isInstance(v) && type.isInstance(targetOf(v)),
                v -> type.cast(targetOf(v)));
        return new Collectable<T>() {
            @Override
            public void collectInto(java.util.Collection<? super T> elements) {
                list.forEach(elements::add);
            }

            @Override
            public int count() {
                return list.size();
            }
        };
    }

    public int getLocomotiveCount() {
        return items.countMatching(v -> v instanceof LocomotiveRef);
    }

    public int getWagonCount() {
        return items.countMatching(v -> v instanceof Wagon);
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
     * The length of the composition: the sum of its vehicles' lengths.
     */
    public float getTotalLength() {
        float length = 0f;
        for (Vehicle v : items) {
            length += lengthOf(v);
        }
        return length;
    }

    private static float lengthOf(Vehicle v) {
        final Object target = targetOf(v);
        return target instanceof app.layout.model2.Vehicle ? ((app.layout.model2.Vehicle) target).getLength() : 0f;
    }

    /**
     * The cabin side of the vehicle as placed in the composition (turned round when it faces
     * backward).
     */
    private static VehicleSide cabinOf(Vehicle v) {
        final VehicleSide side = v.getRoute();
        if (side == null) {
            return VehicleSide.NONE;
        }
        return v.getLocation().isBackward() ? side.opposite() : side;
    }

    /**
     * The cabin sides of the composition: FRONT when the first vehicle has a cabin at its front
     * end, REAR when the last one has one at its rear end, BOTH for both, NONE for neither.
     */
    public VehicleSide computeDirection() {
        if (items.isEmpty()) {
            return VehicleSide.NONE;
        }
        final VehicleSide first = cabinOf(items.getLast());
        final VehicleSide last = cabinOf(items.get(items.size() - 1));
        final boolean front = first.isFront() || first.isBoth();
        final boolean rear = last.isRear() || last.isBoth();
        return front ? (rear ? VehicleSide.BOTH : VehicleSide.FRONT) : (rear ? VehicleSide.REAR : VehicleSide.NONE);
    }

    /**
     * The feedback offsets of the composition: per feedback type, the front offset is the
     * shortest distance from the composition's front to a point of a vehicle that the type
     * detects, the rear offset the same from its rear (each vehicle's offsets turned round when it
     * faces backward).
     */
    public FeedbackOffsets getSensorSpan() {
        final float total = getTotalLength();
        final java.util.Map<FeedbackType, float[]> spans = new java.util.LinkedHashMap<>();
        float position = 0f;
        for (Vehicle v : items) {
            final float length = lengthOf(v);
            FeedbackOffsets offsets = v.getSettings();
            if (offsets != null) {
                if (v.getLocation().isBackward()) {
                    offsets = offsets.normalized();
                }
                final float fromFront = position;
                final float fromRear = total - position - length;
                offsets.forEach(o -> {
                    final float front = fromFront + o.getFront();
                    final float rear = fromRear + o.getRear();
                    final float[] span = spans.get(o.getType());
                    if (span == null) {
                        spans.put(o.getType(), new float[] { front, rear });
                    } else {
                        span[0] = Math.min(span[0], front);
                        span[1] = Math.min(span[1], rear);
                    }
                });
            }
            position += length;
        }
        final java.util.List<FeedbackOffset> list = new java.util.ArrayList<>(spans.size());
        spans.forEach((type, span) -> list.add(FeedbackOffset.of(type, span[0], span[1])));
        return FeedbackOffsets.ofList(ImmutableList.copyOf(list));
    }

    /**
     * The permissions of the train: its own rules narrowed by those of every vehicle, so a block
     * side is allowed only where all of them allow it.
     */
    public ActionSet extendRoute(ActionSet own) {
        ActionSet result = own;
        for (Vehicle v : items) {
            final ActionSet rules = v.getDetails();
            if (rules != null) {
                result = restrict(result, rules);
            }
        }
        return result;
    }

    private static ActionSet restrict(ActionSet a, ActionSet b) {
        final java.util.List<DirectedPoint> list = new java.util.ArrayList<>();
        if (a.isInverted() && b.isInverted()) {
            // Both forbid: every block side that either forbids.
            for (DirectedPoint p : a) {
                final int index = b.indexOf(p.getGroup());
                list.add(index < 0 ? p : p.union(b.items.get(index)));
            }
            for (DirectedPoint p : b) {
                if (a.indexOf(p.getGroup()) < 0) {
                    list.add(p);
                }
            }
            return ActionSet.create(ImmutableList.copyOf(list), true);
        }
        if (!a.isInverted() && !b.isInverted()) {
            // Both list what is allowed: the block sides that both allow.
            for (DirectedPoint p : a) {
                final int index = b.indexOf(p.getGroup());
                final DirectedPoint common = index < 0 ? null : p.restrictTo(b.items.get(index));
                if (common != null) {
                    list.add(common);
                }
            }
            return ActionSet.create(ImmutableList.copyOf(list), false);
        }
        // One allows, the other forbids: what is allowed less what is forbidden.
        final ActionSet allowed = a.isInverted() ? b : a;
        final ActionSet forbidden = a.isInverted() ? a : b;
        for (DirectedPoint p : allowed) {
            final int index = forbidden.indexOf(p.getGroup());
            final DirectedPoint rest = index < 0 ? p : p.difference(forbidden.items.get(index));
            if (rest != null) {
                list.add(rest);
            }
        }
        return ActionSet.create(ImmutableList.copyOf(list), false);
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
