/*
 * Holds a registry of Locomotive items built as TrainRoute objects and tells listeners and a
 * connected info server about additions, removals and replacements. The registry contents change
 * under the object lock, while releasing items and sending events happen after the lock is
 * released. Each accepted item gets this registry added as its handler. Definition changes of
 * single items are queued through notifyListeners, whereas add, remove and change events go
 * through forEachListener.
 */
package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.event.listener.TrainRouteListener;
import app.layout.model2.Locomotive;
import app.layout.model2.PropertyKey2;
import app.io2.Category;
import app.io2.EventType;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class TrainRouteManager extends AbstractItemRegistry<Locomotive, PropertyKey2, TrainRouteListener>
		implements ItemContract {

	private static final Logger logger = Logger.getLogger(TrainRouteManager.class.getName());

	public TrainRouteManager(ComponentProvider owner) {
		super(owner);
	}

	private void applyDefinitionChange(Locomotive route, PropertyKey2 property, Object value, TrainRouteListener listener) {
		listener.onDefinitionChanged(this, route, property, value);
	}

	private void applyAdded(Locomotive route, TrainRouteListener listener) {
		listener.onAdded(this, route);
	}

	private void applyRemoved(Locomotive route, TrainRouteListener listener) {
		listener.onRemoved(this, route);
	}

	private void applyChanged(TrainRouteListener listener) {
		listener.onChanged(this);
	}

	@Override
	public final ImmutableList<Locomotive> addAll(Collection<Locomotive> items) {
		List<Locomotive> rejected;
		ImmutableList<Locomotive> cached;
		// Snapshot, clear and re-adding happen under one lock, so other synchronized callers never
		// see a half-replaced registry.
		synchronized (this) {
			cached = getSnapshot();
			clearAll();
			rejected = null;

			for (Locomotive item : items) {
				if (addInternal(item)) {
					item.addHandler(this);
				} else {
					// The rejected list is created lazily, so it stays null when every item was
					// accepted.
					if (rejected == null) {
						rejected = Builders.createBuilder();
					}
					rejected.add(item);
				}
			}
			// The old snapshot is passed through filterRegistered before it is released below.
			cached = filterRegistered(cached);
		}
		// One changed event covers the whole replacement; no per-item added events are sent.
		if (rejected != null) {
			releaseAll(rejected);
		}
		releaseAll(cached);
		notifyChanged();
		return ImmutableList.copyOf(rejected);
	}

	@Override
	protected final Category getItemType() {
		return Category.TRAIN_ROUTE;
	}

	@Override
	public final void clear() {
		ImmutableList<Locomotive> snapshot = getSnapshot();
		clearAll();
		// Every item in the snapshot is released before the single changed event.
		releaseAll(snapshot);
		notifyChanged();
	}

	@Override
	public final boolean add(Locomotive route) {
		boolean added;
		synchronized (this) {
			added = addInternal(route);
			if (added) {
				route.addHandler(this);
			}
		}
		// Listeners and the info server are notified only for an accepted item, after the lock is
		// released.
		if (added) {
			notifyAdded(route);
		}
		return added;
	}

	@Override
	protected final void onDefinitionChanged(Locomotive item, PropertyKey2 property, Object value) {
		// Definition changes are queued, while add, remove and change events go through
		// forEachListener.
		notifyListeners(listener -> applyDefinitionChange(item, property, value, listener));
		logger.finer("TrainRoute definition changed.");
	}

	protected final void notifyAdded(Locomotive route) {
		forEachListener(listener -> applyAdded(route, listener));
		logger.finer("TrainRoute added.");
		InfoServer server = getInfoServer();
		// Remote clients receive the full item on add, only the name on remove and the whole
		// registry on change.
		if (server != null && server.hasConnections()) {
			server.getResponder().sendItem(getItemType(), route.getName(), EventType.ADD, route);
		}
	}

	protected final void notifyRemoved(Locomotive route) {
		forEachListener(listener -> applyRemoved(route, listener));
		logger.finer("TrainRoute removed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections()) {
			server.getResponder().sendNameOnly(getItemType(), route.getName(), EventType.REMOVE);
		}
	}

	protected final void notifyChanged() {
		forEachListener(listener -> applyChanged(listener));
		logger.finer("TrainRoutes changed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections()) {
			server.getResponder().sendSetAll(getItemType(), this);
		}
	}

	@Override
	public Locomotive create(String id, String name, boolean locked) {
		return new TrainRoute(id, name, locked);
	}

	@Override
	public final String toString() {
		return "TrainRoutes";
	}

	@Override
	public final boolean remove(Locomotive item) {
		Locomotive removed;
		synchronized (this) {
			// Removal is by name, so an instance that is different but has the same name is
			// removed too.
			removed = removeByName(item.getName());
		}
		if (removed != null) {
			// The removed instance is refreshed, but the event carries the argument item.
			removed.refresh();
			notifyRemoved(item);
		}
		// True only when the removed instance is the very object passed in.
		return removed == item;
	}
}
