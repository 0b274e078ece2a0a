/*
 * Holds an immutable sequence of car positions tagged with a direction, and every change produces
 * a new CarList, or this same instance when nothing would change. Several methods treat reserved
 * positions as a leading run: moveCarFront, containsCar and tailIndex scan only that run, and
 * removeLastCar scans back from the end until it meets one. The factories hand out one shared
 * empty instance per direction. The filtering removals route their results through withCars, so an
 * emptied list collapses to that shared instance.
 */
package app.signal;

import app.collect.immutable.ImmutableList;
import app.signal.CarPosition;
import app.layout.model2.Collectable;
import app.layout.model2.Signal3;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackSide;

import java.util.Collection;
import java.util.function.Consumer;

public final class CarList implements Collectable<Marker> {

    private final ImmutableList<CarPosition> cars;
    private final TrackSide direction;

    private CarList(final ImmutableList<CarPosition> list, final TrackSide direction) {
        this.cars = list;
        this.direction = direction;
    }

    public static final CarList emptyFor(final TrackSide dir) {
        return dir.isPrev() ? emptyPrev : emptyNext;
    }

    public static final CarList withCars(final TrackSide direction, final ImmutableList<CarPosition> list) {

        // An empty input never creates a new object, so every empty list built here is one of the
        // two shared constants.
        if (list.isEmpty()) {
            return emptyFor(direction);
        }
        return new CarList(list, direction);
    }

    public int findIndex(final TrackPiece2 item) {
        return this.cars.lastIndexWhere(position -> position.getCar() == item);
    }

    public CarList removeLastCar(final TrackPiece2 item) {
        // Scans from the back and stops at the first reserved entry, so only unreserved entries
        // after the last reserved one are searched, and the match nearest the end is removed; with
        // no match, or a reserved entry reached first, this is returned.
        int i = this.cars.size() - 1;

        while (i >= 0) {
            final CarPosition c = this.cars.get(i);

            if (c.isReserved()) {
                break;
            }

            if (c.getCar() == item) {
                return new CarList(this.cars.removeAt(i), this.direction);
            }
            --i;
        }
        return this;
    }

    public CarList insert(final int index, final CarPosition value) {
        return new CarList(this.cars.addAt(index, value), this.direction);
    }

    public CarList addCar(final CarPosition value) {
        return new CarList(this.cars.prepend(value), this.direction);
    }

    public CarList withDirection(final TrackSide direction) {
        // Direction can change only while the list is empty; a non-empty list keeps its direction
        // and returns itself. The empty result made here is a new object, not the shared constant
        // from emptyFor.
        if (this.direction == direction || !this.cars.isEmpty()) {
            return this;
        }
        return new CarList(this.cars, direction);
    }

    public CarList remove(final int index) {
        return new CarList(this.cars.removeAt(index), this.direction);
    }

    public CarList set(final int index, final CarPosition value) {
        if (this.get(index).equals(value)) {
            return this;
        }
        return new CarList(this.cars.set2(index, value), this.direction);
    }

    public CarList removeCar(final TrackPiece2 item) {
        final ImmutableList<CarPosition> filtered = this.cars.filter(x -> x.getCar() != item);

        // Compares identity, not equality: when filter hands back the very same list, nothing was
        // removed and this is returned; otherwise withCars turns an emptied result into the shared
        // empty instance.
        if (filtered == this.cars) {
            return this;
        }
        return withCars(this.direction, filtered);
    }

    public CarList removeCarByFeedback(final Signal3 feedback) {
        final ImmutableList<CarPosition> filtered = this.cars.filter(x -> x.getFeedback() != feedback);

        if (filtered == this.cars) {
            return this;
        }
        return withCars(this.direction, filtered);
    }

    public CarList reverse() {
        // Prepending each element in iteration order reverses the list, so a, b, c becomes c, b,
        // a; an empty list yields the shared empty instance through withCars.
        ImmutableList<CarPosition> reversed = ImmutableList.empty();
        for (final CarPosition c : this.cars) {
            reversed = reversed.prepend(c);
        }
        return withCars(this.direction, reversed);
    }

    public CarList moveCarFront(final TrackPiece2 item) {
        int i = 0;

        // Walks only the leading run of reserved entries, with i tracking their index, and removes
        // the first reserved entry holding this car; the first unreserved entry ends the search
        // with no change.
        for (final CarPosition c : this.cars) {

            if (c.isReserved()) {
                if (c.getCar() == item) {
                    return new CarList(this.cars.removeAt(i), this.direction);
                }
                ++i;
            }
            else {
                break;
            }
        }
        return this;
    }

    public void forEach(final Consumer<TrackPiece2> proc) {
        this.cars.forEach(x -> {
            if (!x.isReserved()) {
                proc.accept(x.getCar());
            }
        });
    }

    public CarPosition get(final int index) {
        return this.cars.get(index);
    }

    public CarPosition findCar(final TrackPiece2 item) {
        return this.cars.findFirst(x -> x.getCar() == item);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this != obj) {
            if (obj == null) {
                return false;
            }
            if (CarList.class != obj.getClass()) {
                return false;
            }
            final CarList cap = (CarList)obj;
            return this.direction == cap.direction && this.cars.contentEquals(cap.cars);
        }
        return true;
    }

    @Override
    public void collectInto(final Collection<? super Marker> out) {
        // Unreserved entries contribute their car and reserved ones contribute the CarPosition
        // itself, both cast to Marker, so each entry adds exactly one element.
        this.cars.forEach(c -> out.add((Marker) (!c.isReserved() ? c.getCar() : c)));
    }

    @Override
    public int count() {
        return this.cars.size();
    }

    public int size() {
        return this.cars.size();
    }

    @Override
    public int hashCode() {
        return this.cars.hashCode();
    }

    public TrackSide getDirection() {
        return this.direction;
    }

    public int tailIndex() {
        // The index of the first unreserved entry, which is also the length of the reserved
        // leading run; with none it is size(). Reserved, reserved, unreserved gives 2; a single
        // reserved entry gives 1; an empty list gives 0.
        final int id = this.cars.indexWhere(x -> !x.isReserved());
        return (id < 0) ? this.cars.size() : id;
    }

    public CarPosition getLast() {
        return this.cars.isEmpty() ? null : this.cars.getFirst();
    }

    public CarPosition firstUnlocked() {
        return this.cars.findFirst(x -> !x.isReserved());
    }

    public ImmutableList<CarPosition> getCars() {
        return this.cars;
    }

    public CarPosition getFirst() {
        return this.cars.isEmpty() ? null : this.cars.getLast();
    }

    public boolean containsCar(final TrackPiece2 item) {
        // Only the leading reserved run is checked, so a car held only in an unreserved position
        // yields false.
        for (final CarPosition c : this.cars) {
            if (!c.isReserved()) {
                break;
            }

            if (c.getCar() == item) {
                return true;
            }
        }
        return false;
    }

    public int indexOfCarInList(final TrackPiece2 item) {
        return this.cars.indexWhere(x -> x.getCar() == item);
    }

    public int indexOfSignal(final Signal3 feedback) {
        return this.cars.indexWhere(x -> x.getFeedback() == feedback);
    }

    public boolean isEmpty() {
        return this.cars.isEmpty();
    }

    @Override
    public String toString() {
        return "Cars: " + this.cars;
    }

    public static final CarList emptyNext = new CarList(ImmutableList.empty(), TrackSide.NEXT);
    public static final CarList emptyPrev = new CarList(ImmutableList.empty(), TrackSide.PREV);
}
