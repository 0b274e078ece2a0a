/*
 * Static helpers for the cars on a lane (RailDevice). They decide whether a car may follow or
 * enter a lane, rebuild a lane's CarList inside Handler callbacks passed to updatePosition, and
 * light the lane's feedback detectors to match car positions. They also find a route between lanes
 * and pick speed limits. Each change builds a new CarList in the handler rather than editing one,
 * and these methods return the boolean updatePosition gives back. Lane sides map to NEXT or PREV
 * data through getLink and getKindFor, and any other side gets a default value.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.signal.CarList;
import app.signal.CarPosition;
import app.signal.Lane;
import app.signal.TrackSearch;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Route;
import c.a.n.e.table.TrackNode;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RouteUtils3 {
    private static final Logger logger = Logger.getLogger(RouteUtils3.class.getName());

    private RouteUtils3() {
    }

    public static boolean isFreeFor(RailDevice node, TrackPiece2 car) {
        CarList cars = node.getPosition2();
        // An empty lane, or a lane whose last car is this car, is always free.
        if (cars.isEmpty()) {
            return true;
        }
        CarPosition last = cars.getLast();
        TrackPiece2 lastCar = last.getCar();
        if (lastCar == car) {
            return true;
        }
        // A car no faster than the last car (by getMaxSpeed) may follow. A faster one needs a gap:
        // last position minus the last car's length must reach car length × 1.4 × (speed
        // difference ÷ car speed). For a car of length 10 at 60 behind one at 40, that is 10 × 1.4
        // × 20/60 ≈ 4.67. With no recorded position, a faster car is refused.
        float len = lastCar.getMaxSpeed();
        float offset = car.getMaxSpeed();
        if (offset <= len) {
            return true;
        }
        else if (last.hasPosition()) {
            float posLen = last.getPosition() - lastCar.getLength();
            return posLen >= car.getLength() * 1.4F * ((offset - len) / offset);
        }
        else {
            return false;
        }
    }

    public static boolean isBlockingPath(TrackPiece2 car, RailDevice node, Lane path) {
        RailDevice line = path.getSegment();
        CarList cars = line.getPosition2();
        int index = cars.indexOfCarInList(car);
        // A car already listed on the segment gives false, unless the segment is node itself and
        // the car's entry is unreserved. This is the same skip test addTrackTo applies in its
        // handler.
        if (index >= 0 && (line != node || cars.get(index).isReserved())) {
            return false;
        }
        int sz = cars.size();
        int count = line.getCount();
        // Otherwise true when the list is empty or runs in path's direction, and when count is 0
        // (no limit) or there is still room. With count 3 and 2 cars, the result is true; with 3
        // cars, it is false.
        return (sz == 0 || cars.getDirection() == path.getKind()) && (count == 0 || sz < count);
    }

    public static boolean resetRoute(RailDevice link) {
        return link.updatePosition(new Handler() {
            @Override
            public CarList apply(RailDevice listener, CarList cars) {
                // Only the direction is reversed; the cars and their order stay as they are.
                return cars.withDirection(cars.getDirection().opposite());
            }
        });
    }

    public static void applyRoute(RailDevice link, CarList route) {
        FeedbackSet2 node = link.getOwner3();
        int size = route.size();
        Iterator<Signal3> itr;
        Signal3 next;
        CarPosition cur;
        TrackSide dir;
        // An empty route clears every detector in the owner set to the shared empty VehicleState.
        if (size == 0) {
            for (Signal3 detector : node) {
                detector.setLamp(VehicleState.getInstance());
            }
        }
        else {
            // Advances pos to the first position that has a feedback detector. If none has one,
            // cur becomes null and the loop below only clears detectors.
            int pos = 0;
            do {
                cur = route.get(pos);
                Signal3 current = cur.getFeedback();
                if (current != null) {
                    break;
                }
                pos = pos + 1;
            } while (pos < size);
            if (pos >= size) {
                cur = null;
            }
            int max = size;
            dir = route.getDirection();
            // Walks detectors in the route's direction. Matching relies on positions appearing in
            // the order iteratorFor visits detectors, so a position whose detector has already
            // been passed is never lit.
            for (itr = node.iteratorFor(dir); itr.hasNext(); ) {
                next = itr.next();
                VehicleState state = next.getDetector();
                VehicleState.Kind kind = state.getKind();
                if (cur != null && cur.getFeedback() == next) {
                    TrackPiece2 car = cur.getCar();
                    // Relights only when the detector shows no car or a different one, which
                    // avoids redundant setLamp calls.
                    if (!kind.isCar() || getTrackOf(state) != car) {
                        next.setLamp(VehicleSource.ofVehicle(car));
                    }
                    pos = pos + 1;
                    // Skips every following position on the same detector, so the next distinct
                    // detector's position becomes cur.
                    while (pos < size) {
                        CarPosition carPosition = route.get(pos);
                        Signal3 feedback = carPosition.getFeedback();
                        if (feedback != next) {
                            break;
                        }
                        pos = pos + 1;
                    }
                    cur = pos < max ? route.get(pos) : null;
                }
                else if (kind.isCar()) {
                    next.setLamp(VehicleState.getInstance());
                }
            }
        }
    }

    public static Route findRoute(RailDevice start, TrackSide startDir, RailDevice last, TrackSide endDir, ListDeque<BlockPosition> nodes) {
        // An unset start side cannot be searched: the method logs a warning and returns null.
        if (!startDir.isSet()) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Could not find path from lane '" + start.getName() + " to " + last.getName());
            }
            return null;
        }
        LaneSideInfo container = getLink(start, startDir);
        if (container.isBlockSet()) {
            return null;
        }
        TrackNode path = container.getNode();
        // Route here is the imported table type, not this package's Route class. A direct route is
        // accepted only if it ends at last and either endDir is BOTH or its side covers endDir's
        // opposite. Otherwise GroupNodes are collected toward last, and RouteUtil.takeRoute builds
        // the route using nodes.
        if (path instanceof Route) {
            Route route = (Route) path;
            if (route.getRouteModel() == last && (endDir.isBoth() || route.getSide().covers(endDir.opposite()))) {
                return route;
            }
            else {
                return null;
            }
        }
        else {
            ListDeque<GroupNode> stack = ListDeque.empty();
            TrackSearch.collectInDirection(path, stack, last, endDir.opposite());
            return (Route) RouteUtil.takeRoute(start, stack, nodes);
        }
    }

    public static TrackPiece2 getTrackOf(VehicleState state) {
        // Only a VehicleSource carries a vehicle. Any other state yields null, which applyRoute
        // treats as showing no car.
        if (state instanceof VehicleSource) {
            return ((VehicleSource) state).getVehicle();
        }
        else {
            return null;
        }
    }

    public static float adjustPositive(float position, float diff) {
        // Positive positions stay as they are; zero and negative ones shift by diff. (-3, 10)
        // gives 7, and (0, 10) gives 10.
        if (position > 0.0F) {
            return position;
        }
        else {
            return position + diff;
        }
    }

    /**
     * Non-positive limits count as unset. With both set, the lower wins (60 and 40 give 40). With
     * neither set, the lane type's default applies.
     */
    public static float getSpeedLimit(RailDevice lane, LaneSideInfo container, float position) {
        float speedLimit = container.getSide().speedAt(position);
        float base = lane.getSpeed();
        if (base > 0.0F) {
            return speedLimit > 0.0F ? Math.min(base, speedLimit) : base;
        }
        else {
            return speedLimit > 0.0F ? speedLimit : lane.getState().getSpeed();
        }
    }

    public static TrackNode getPath(RailDevice lane, TrackSide dir) {
        LaneSideInfo container = getLink(lane, dir);
        return container.getNode();
    }

    public static LaneSideInfo getLink(RailDevice lane, TrackSide dir) {
        LaneSideInfo link;
        // NEXT reads getLinks and PREV reads getSignalState. Any other side, such as BOTH, gets
        // LaneSideInfo.DEFAULT.
        switch (dir) {
            case NEXT:
                link = lane.getLinks();
                break;
            case PREV:
                link = lane.getSignalState();
                break;
            default:
                link = LaneSideInfo.DEFAULT;
                break;
        }
        return link;
    }

    public static SignalAspect getKindFor(RailDevice line, TrackSide side) {
        // Front state for NEXT, rear state for PREV, and the undefined aspect for any other side.
        switch (side) {
            case NEXT:
                return line.getFrontState();
            case PREV:
                return line.getRearState();
            default:
                return SignalAspect.getUndefined();
        }
    }

    public static float adjustNegative(float position, float diff) {
        if (position < 0.0F) {
            return position + diff;
        }
        else {
            return position;
        }
    }

    public static boolean isClearOf(RailDevice line, TrackPiece2 track) {
        CarList locations = line.getPosition2();
        int count = locations.size();
        // An empty lane, or one with count 0, skips the space check, as in isBlockingPath.
        if (count != 0 && line.getCount() != 0) {
            float space = 0.0F;
            for (CarPosition maybeCar : locations.getCars()) {
                Vehicle car = maybeCar.getCar();
                if (car == track) {
                    // a reserved own position only counts the cars behind it
                    if (maybeCar.isReserved()) {
                        space = 0.0F;
                    }
                    continue;
                }
                space += car.getLength();
            }
            // No length from other cars counts as clear. Otherwise the lane length must cover
            // track's length plus 1.3 times the other cars' total: lane 50, track 10 and others 30
            // give 50 ≥ 10 + 39, so true.
            if (space == 0.0F) {
                return true;
            }
            else {
                float len = track.getLength();
                float free = line.getLength();
                return free >= len + space * 1.3F;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Counts the car positions that lie before detector along the list's direction. An empty list
     * gives 0, a list where no position has a detector gives its size, and a detector never
     * reached gives -1.
     */
    public static int indexOfNode(CarList locations, FeedbackSet2 node, Signal3 detector) {
        int count = locations.size();
        if (count == 0) {
            return 0;
        }
        int i = 0;
        Signal3 current;
        do {
            CarPosition carLocation = locations.get(i);
            current = carLocation.getFeedback();
            if (current != null) {
                break;
            }
            i++;
            if (i == count) {
                return i;
            }
        } while (true);
        TrackSide dir = locations.getDirection();
        // Each detector passed advances i past the positions on it. For positions A, A, B and
        // detectors A, B, C: target B returns 2, and target C returns 3 because i reaches count at
        // B.
        for (Iterator<Signal3> itr = node.iteratorFor(dir); itr.hasNext(); ) {
            Signal3 maybeCurrent = itr.next();
            if (maybeCurrent == detector) {
                return i;
            }
            while (maybeCurrent == current) {
                i++;
                if (i == count) {
                    return i;
                }
                CarPosition carLocation = locations.get(i);
                Signal3 feedback = carLocation.getFeedback();
                current = feedback;
            }
        }
        return -1;
    }

    public static boolean hasChange(ImmutableList<ElementPair> previous) {
        for (ElementPair p : previous) {
            Junction2 link = p.getCrossing();
            // Compares by identity. The first pair whose crossing head differs from its recorded
            // state gives true; an empty list gives false.
            if (link.getHead() != p.getState()) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsTrack(TrackPiece2 track, RailDevice path) {
        return path.updatePosition(new Handler() {
            @Override
            public CarList apply(RailDevice listener, CarList cars) {
                // The result is updatePosition's boolean after track is moved to the front of
                // path's car list.
                return cars.moveCarFront(track);
            }
        });
    }

    public static boolean addTrackTo(TrackPiece2 track, RailDevice target, Lane path) {
        RailDevice line = path.getSegment();
        // The handler runs on path's segment. target only affects the skip test: an existing entry
        // is kept unless the segment is target and the entry is unreserved, in which case
        // execution falls through to the add below.
        return line.updatePosition(new Handler() {
            @Override
            public CarList apply(RailDevice listener, CarList cars) {
                int index = cars.indexOfCarInList(track);
                if (index >= 0 && (target != listener || cars.get(index).isReserved())) {
                    return cars;
                }
                TrackSide dir = path.getKind();
                CarList updated;
                // An empty list starts a new one in path's direction, and a list already in that
                // direction gets the car through addCar. A list running the other way is returned
                // unchanged, so the car is not added. The new entry carries path's items.
                if (cars.isEmpty()) {
                    updated = CarList.withCars(dir, ImmutableList.ofSingle(CarPosition.withFunctions(track, path.getItems())));
                }
                else if (cars.getDirection() == dir) {
                    updated = cars.addCar(CarPosition.withFunctions(track, path.getItems()));
                }
                else {
                    updated = cars;
                }
                return updated;
            }
        });
    }

    public static void removeTrack(RailDevice link, TrackPiece2 track) {
        link.updatePosition(new Handler() {
            @Override
            public CarList apply(RailDevice listener, CarList cars) {
                return cars.removeCar(track);
            }
        });
        // Runs even if the car was not in the list, dropping track from the lane's TrackSignalSet
        // as well.
        link.applyModifier((Combiner<RailDevice, TrackSignalSet>) (l, receivers) -> receivers.without(track));
    }
}
