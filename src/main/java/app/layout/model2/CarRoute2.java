/*
 * Immutable bundle of a route's track locations (cars) with its RouteMarker settings,
 * SelectionMode, LaneOption set and WaitingChance. Queries find cars by node reference. withoutCar
 * returns a copy with a node's entries dropped, or this instance when nothing was removed.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ImmutableList;
import app.pathing.RouteMarker;
import app.pathing.SelectionMode;

public final class CarRoute2 implements SettingsSource {

    /**
     * Shared empty LaneOption set.
     */
    public static final BitEnumSet<LaneOption> ADAPTER = BitEnumSet.noneOf(LaneOption.class);

    private final ImmutableList<TrackLocation> cars;
    private final BitEnumSet<LaneOption> carAdapter;
    private final RouteMarker signals;
    private final SelectionMode switches;
    private final WaitingChance carState;

    private CarRoute2(ImmutableList<TrackLocation> cars,
                      RouteMarker signals,
                      SelectionMode switches,
                      BitEnumSet<LaneOption> carAdapter,
                      WaitingChance carState) {
        this.cars = cars;
        this.signals = signals;
        this.switches = switches;
        this.carAdapter = carAdapter;
        this.carState = carState;
    }

    /**
     * Always builds a new instance and does not check its arguments.
     */
    public static CarRoute2 of(ImmutableList<TrackLocation> cars,
                               RouteMarker signals,
                               SelectionMode switches,
                               BitEnumSet<LaneOption> carAdapter,
                               WaitingChance carState) {
        return new CarRoute2(cars, signals, switches, carAdapter, carState);
    }

    @Override
    public RouteMarker getSettings() {
        return signals;
    }

    public boolean hasCar(RailDevice node) {
        // Nodes are compared by reference, not equals.
        return cars.anyMatch(t -> t.getNode() == node);
    }

    public ImmutableList<TrackLocation> getCars() {
        return cars;
    }

    public BitEnumSet<LaneOption> getCarAdapter() {
        return carAdapter;
    }

    public SelectionMode getSwitches() {
        return switches;
    }

    public WaitingChance getCarState() {
        return carState;
    }

    public boolean hasCarWith(RailDevice node, TrackSide direction) {
        // Node and side matching is left to TrackLocation.matches.
        return cars.anyMatch(t -> t.matches(node, direction));
    }

    public CarRoute2 withoutCar(RailDevice node) {
        ImmutableList<TrackLocation> newCars = cars.filter(t -> t.getNode() != node);
        // When filter returns the same list object, no car was removed and this route is reused
        // instead of being copied.
        if (newCars == cars) {
            return this;
        }
        return new CarRoute2(newCars, signals, switches, carAdapter, carState);
    }

    @Override
    public String toString() {
        return "CarRoute=" + cars;
    }
}
