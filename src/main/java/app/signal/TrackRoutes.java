/*
 * Registry of track routes, built on AbstractItemRegistry. It adds, removes and replaces routes
 * under the registry's lock, then tells listeners and any connected info server after the lock is
 * released. A state request from onUpdate is sent to the client session's dispatcher when a
 * session exists. Otherwise it is applied locally by putItem, which changes the route and
 * broadcasts TRACK_ROUTE_CHANGED only when the route reports an actual change. Each route is
 * attached to this registry on add, so its state changes come back through putItem.
 */
package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.event.listener.ItemListener;
import app.io2.Category;
import app.io2.EventType;
import app.layout.model2.PropertyType;
import app.layout.model2.SortableObject;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrainController;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class TrackRoutes extends AbstractItemRegistry<TrainController, PropertyType, ItemListener> implements TrainTracker {

	private static final Logger logger = Logger.getLogger(TrackRoutes.class.getName());
	
	public TrackRoutes(ComponentProvider source) {
		super(source);
	}

	private void notifyItemChanged(TrainController item, PropertyType type, Object value, ItemListener listener) {
		listener.onItemChanged(this, item, type, value);
	}

	private void notifyAdded(TrainController item, ItemListener listener) {
		listener.onItemAdded(this, item);
	}

	private void notifyRemoved(TrainController item, ItemListener listener) {
		listener.onItemRemoved(this, item);
	}

	private void notifyChanged(ItemListener listener) {
		listener.onChanged(this);
	}

	/**
	 * Swaps the whole contents under the lock. Items that addInternal refuses are collected into
	 * rejected, which is only created on the first refusal. filterRegistered(previous) decides
	 * which of the earlier routes are released. Releasing and the single contents-changed event
	 * happen outside the lock. The result is built from rejected, which stays null when every item
	 * was added.
	 */
	@Override
	public final ImmutableList<TrainController> addAll(Collection<TrainController> items) {
		List<TrainController> rejected;
		ImmutableList<TrainController> removed;
		synchronized(this) {
			ImmutableList<TrainController> previous = this.getSnapshot();
			this.clearAll();
			rejected = null;
			for(TrainController item : items) {
				if(this.addInternal(item)) {
					item.attach(this);
				} else {
					if(rejected == null) {
						rejected = Builders.createBuilder();
					}

					rejected.add(item);
				}
			}

			removed = this.filterRegistered(previous);
		}

		if(rejected != null) {
			this.releaseAll(rejected);
		}

		this.releaseAll(removed);
		this.fireContentsChanged();
		return ImmutableList.copyOf(rejected);
	}

	@Override
	public final void onUpdate(TrainController item, TrackRouteState state) {
		// With a client session, the request goes to the server instead of changing the local
		// route.
		ClientSession session = this.getClientSession();
		if(session != null) {
			session.getDispatcher().sendValue(this.getItemType(), item.getName(), EventType.SET_TRACK_ROUTE, state);
		} else {
			this.putItem(item, state);
		}

	}

	@Override
	public final void putItem(TrainController item, TrackRouteState state) {
		// updateStatus returning false means nothing changed, so nothing is broadcast.
		if(item.updateStatus(state)) {
			InfoServer hub = this.getInfoServer();
			if(hub != null && hub.hasConnections()) {
				hub.getResponder().sendValue(this.getItemType(), item.getName(), EventType.TRACK_ROUTE_CHANGED, state);
			}

		}
	}

	@Override
	public TrainController createItem(String id, String name) {
		return new TrackRoute(id, name);
	}

	@Override
	protected final Category getItemType() {
		return Category.TRACK_ROUTE;
	}

	@Override
	public final void clear() {
		// Snapshot is taken before clearing so the old routes can still be released afterwards.
		ImmutableList<TrainController> list = this.getSnapshot();
		this.clearAll();
		this.releaseAll(list);
		this.fireContentsChanged();
	}

	@Override
	public final boolean add(TrainController item) {
		boolean added;
		synchronized(this) {
			added = this.addInternal(item);
			if(added) {
				item.attach(this);
			}
		}

		if(added) {
			this.fireAdded(item);
		}

		return added;
	}

	@Override
	protected final void onDefinitionChanged(TrainController item, PropertyType type, Object value) {
		// Uses notifyListeners, while add, remove and contents events use forEachListener.
		this.notifyListeners((listener) -> this.notifyItemChanged(item, type, value, listener));
		logger.finer("TrackRoute definition changed.");
	}

	protected final void fireAdded(TrainController item) {
		this.forEachListener((listener) -> this.notifyAdded(item, listener));
		logger.finer("TrackRoute added.");
		InfoServer hub = this.getInfoServer();
		if(hub != null && hub.hasConnections()) {
			hub.getResponder().sendItem(this.getItemType(), item.getName(), EventType.ADD, item);
		}

	}

	protected final void fireRemoved(TrainController item) {
		this.forEachListener((listener) -> this.notifyRemoved(item, listener));
		logger.finer("TrackRoute removed.");
		InfoServer hub = this.getInfoServer();
		if(hub != null && hub.hasConnections()) {
			hub.getResponder().sendNameOnly(this.getItemType(), item.getName(), EventType.REMOVE);
		}

	}

	protected final void fireContentsChanged() {
		this.forEachListener((listener) -> this.notifyChanged(listener));
		logger.finer("TrackRoutes contents changed.");
		InfoServer hub = this.getInfoServer();
		if(hub != null && hub.hasConnections()) {
			hub.getResponder().sendSetAll(this.getItemType(), this);
		}

	}

	@Override
	public final String toString() {
		return "TrackRoutes";
	}

	/**
	 * The lookup is by name, so the entry removed may be a different object with the same name.
	 * That object is refreshed, but the event names the argument. Returns true only when the
	 * removed object is the argument itself.
	 */
	@Override
	public final boolean remove(TrainController item) {
		SortableObject removed;
		synchronized(this) {
			removed = (TrainController)this.removeByName(item.getName());
		}

		if(removed != null) {
			removed.refresh();
			this.fireRemoved(item);
		}

		return removed == item;
	}
}
