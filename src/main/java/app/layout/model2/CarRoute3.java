package app.layout.model2;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * An object for representing the car movements in a route train.
 */
public final class CarRoute3 implements Iterable<CarRoute2>, Collectable<RailDevice> {
    /**
     * The of method returns this instance whenever the list is empty.
     */
    public static CarRoute3 EMPTY = new CarRoute3(ImmutableList.empty());
    private final ImmutableList<CarRoute2> items;

    public static CarRoute3 of(ImmutableList<CarRoute2> items) {
        // Every empty route shares EMPTY instead of a new wrapper.
        if (items.isEmpty()) {
            return EMPTY;
        }
        return new CarRoute3(items);
    }

    private CarRoute3(ImmutableList<CarRoute2> items) {
        this.items = items;
    }

    /**
     * Creates a filtered copy of this object where the given unit is not appearing in any car route list item.
     *
     * @param device The train unit to filter
     * @return The car route object
     */
    public CarRoute3 filterBy(RailDevice device) {
        // When the device is absent, the same instance is returned and no copy is made.
        if (!this.containsAny(device)) {
            return this;
        }
        // The item count is an upper bound for the filtered list.
        List list = Builders.createBuilderWithCapacity(this.size());
        for (CarRoute2 carRoute : this.items) {
            CarRoute2 carRoute2 = carRoute.withoutCar(device);
            // A null result from withoutCar drops that whole entry from the copy.
            if (carRoute2 == null) {
                continue;
            }
            list.add(carRoute2);
        }
        // If every entry was dropped, the result is EMPTY.
        return CarRoute3.of(ImmutableList.copyOf(list));
    }

    @Override
    public boolean equals(Object ref) {
        if (this == ref) {
            return true;
        } else if (ref == null || CarRoute3.class != ref.getClass()) {
            return false;
        }
        CarRoute3 carRoute3 = (CarRoute3) ref;
        // Equality is element-wise on the item lists, in order.
        return items.contentEquals(carRoute3.items);
    }

    @Override
    public void collectInto(Collection<? super RailDevice> coll) {
        // The node of each car location is added in route order. Duplicates are kept or removed
        // depending on the target collection.
        for (CarRoute2 carRoute2 : this.getItems()) {
            for (TrackLocation route2 : carRoute2.getCars()) {
                coll.add(route2.getNode());
            }
        }
    }

    @Override
    public void forEach(Consumer<? super CarRoute2> consumer) {
        items.forEach(consumer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int count() {
        // This returns the same count as size().
        return items.size();
    }

    @Override
    public int hashCode() {
        return this.items.hashCode();
    }

    /**
     * Returns whether this list contains no items.
     *
     * @return <code>true</code> if the list is empty, <code>false</code> otherwise
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<CarRoute2> iterator() {
        return items.iterator();
    }

    /**
     * Returns whether any of the route items contains the given unit.
     *
     * @param item The train unit to search for
     * @return <code>true</code> if the unit appears in this route, <code>false</code>
     * otherwise
     */
    public boolean containsAny(RailDevice item) {
        for (CarRoute2 carRoute : this.items) {
            // The search stops at the first route that holds the unit.
            if (!carRoute.hasCar(item)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the total amount of items in this route.
     *
     * @return The number of items
     */
    public int size() {
        return this.items.size();
    }

    @Override
    public String toString() {
        return "Car route items: " + this.items;
    }

    /**
     * Returns the immutable backing items list.
     *
     * @return The source items list
     */
    public ImmutableList<CarRoute2> getItems() {
        return items;
    }
}
