/*
 * Wraps an immutable list of route items as a train route that is compared by content. It answers
 * whether any item refers to a given accessory or locomotive and derives copies with one of them
 * removed. It also exposes the locomotives and accessories as Collectable views, which gather from
 * the items each time they are asked.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.pathing.Leg;
import app.pathing.PathSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Represents a set of {@link RouteItem}s of a train route.
 */
public final class TrainRoute2 implements Iterable<RouteItem> {

	public static TrainRoute2 EMPTY = new TrainRoute2(ImmutableList.empty());
	
	private final ImmutableList<RouteItem> items;
	
	private TrainRoute2(ImmutableList<RouteItem> items) {
		this.items = items;
	}
	
	public static TrainRoute2 of(ImmutableList<RouteItem> items) {
		// An empty list always maps to the shared EMPTY instance.
		return items.isEmpty() ? EMPTY : new TrainRoute2(items);
	}
	
	/**
	 * Determines whether this group contains an item with the given accessory.
	 */
	public boolean containsAccessory(Accessory accessory) {
		return items.anyMatch(item -> item.getElements().containsFlow(accessory));
	}

	public TrainRoute2 withoutBlock(Locomotive4 locomotive) {
		// The contains check runs first, so an unaffected route returns itself. Otherwise each
		// item is rebuilt without the locomotive and the list goes back through of, so an empty
		// result becomes EMPTY.
		return !containsLocomotive(locomotive) ? this : of(ImmutableList.mapCollectionNonNull(items, item -> item.withoutBlock(locomotive)));
	}
	
	public TrainRoute2 withoutTrack(Accessory signal) {
		// Same pattern as withoutBlock, keyed on the accessory.
		return !containsAccessory(signal) ? this : of(ImmutableList.mapCollectionNonNull(items, item -> item.withoutTrack(signal)));
	}
	
	/**
	 * Determines whether this group contains an item with the given locomotive assigned.
	 */
	public boolean containsLocomotive(Locomotive4 locomotive) {
		return items.anyMatch(item -> item.getElements().containsPath(locomotive));
	}
	
	@Override
	public boolean equals(Object obj) {
		final boolean result;
		
		if (this == obj) {
			result = true;
		} else if (obj != null && getClass() == obj.getClass()) {
			var group = (TrainRoute2) obj;
			
			// Items are compared element by element; hashCode uses the list's own hash to match.
			result = items.contentEquals(group.items);
		} else {
			result = false;
		}

		return result;
	}

	public ImmutableList<RouteItem> getItems() {
		return items;
	}

	@Override
	public void forEach(Consumer<? super RouteItem> action) {
		items.forEach(action);
	}
	
	@Override
	public int hashCode() {
		return items.hashCode();
	}
	
	public ImmutableList<Leg> getLegs() {
		// One Leg per item, in route order.
		return items.map(x -> Leg.of(x));
	}

	/**
	 * Whether the route closes on itself: its last item leads to a block of its first item.
	 */
	public boolean isCircular() {
		// A route with fewer than two items is never circular.
		if (items.size() < 2) {
			return false;
		}
		PathSet first = items.getLast().getElements();
		for (TrackConnection target : items.last().getElements()) {
			if (first.containsPath(target.getSensorState())) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	@Override
	public Iterator<RouteItem> iterator() {
		return items.iterator();
	}

	public Collectable<Locomotive4> locomotives() {
		return new Collectable<>() {

			@Override
			public void collectInto(Collection<? super Locomotive4> result) {
				// Each call walks the current items and adds the paths of every item's elements to
				// the given collection.
				getItems().forEach(item -> item.getElements().collectPaths(result));
			}

			@Override
			public int count() {
				// The count is derived without collecting, as two per item; a three-item route
				// reports 6.
				return 2 * TrainRoute2.this.size();
			}
		};
	}
	
	public int size() {
		return items.size();
	}
	
	@Override
	public String toString() {
		return "Train route items: " + items;
	}

	public Collectable<Accessory> accessories() {
		return new Collectable<>() {

			@Override
			public void collectInto(Collection<? super Accessory> result) {
				getItems().forEach(item -> item.getElements().collectFlows(result));
			}

			@Override
			public int count() {
				// The count is derived as one per item, without collecting.
				return TrainRoute2.this.size();
			}
		};
	}

	public boolean hasMainItem() {
		// Returns false for an empty route. A main item is one not filtered to shunting.
		return items.anyMatch(item -> !item.getItemFilter().contains(RouteLockType.SHUNT));
	}
	
}
