/*
 * Registry of TrainType items that sets itself as each item's options holder on add and creates
 * BlockTrackingTrain instances as drivers. It notifies TrainTypeListener listeners, and the info
 * server when it has connections, on add, remove, bulk replace and definition changes. add, remove
 * and addAll change the registry under the lock and fire their events after releasing it.
 */
package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.event.listener.TrainTypeListener;
import app.io2.Category;
import app.io2.EventType;
import app.layout.model2.SortableObject;
import app.layout.model2.TrainProperty;
import app.layout.model2.TrainType;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class TrainTypeManager extends AbstractItemRegistry<TrainType, TrainProperty, TrainTypeListener>
		implements LayoutListener {

	private static final Logger LOG = Logger.getLogger(TrainTypeManager.class.getName());

	public TrainTypeManager(ComponentProvider provider) {
		super(provider);
	}

	private void sendDefinitionChanged(TrainType property, TrainProperty type, Object oldValue,
			TrainTypeListener listener) {
		listener.definitionChanged(this, property, type, oldValue);
	}

	private void sendTypeAdded(TrainType property, TrainTypeListener listener) {
		listener.trainTypeAdded(this, property);
	}

	private void sendTypeRemoved(TrainType property, TrainTypeListener listener) {
		listener.trainTypeRemoved(this, property);
	}

	private void sendTypesChanged(TrainTypeListener listener) {
		listener.trainTypesChanged(this);
	}

	/**
	 * Replaces all types with newTypes and returns those that addInternal refused. These are
	 * released along with the old list, as filtered by filterRegistered, before a single bulk
	 * change event.
	 */
	@Override
	public final ImmutableList<TrainType> addAll(Collection<TrainType> newTypes) {
		List<TrainType> skipped = null;
		ImmutableList<TrainType> oldList;
		synchronized (this) {
			oldList = getSnapshot();
			clearAll();
			for (TrainType property : newTypes) {
				if (addInternal(property))
					property.setOptions(this);
				else {
					if (skipped == null)
						skipped = Builders.createBuilder();
					skipped.add(property);
				}
			}
			oldList = filterRegistered(oldList);
		}
		if (skipped != null)
			releaseAll(skipped);
		releaseAll(oldList);
		fireTypesChanged();
		return ImmutableList.copyOf(skipped);
	}

	@Override
	public TrainType createDriver(String name, String label, boolean natural) {
		return new BlockTrackingTrain(name, label, natural);
	}

	@Override
	protected final Category getItemType() {
		return Category.TRAIN_TYPE;
	}

	/**
	 * Takes a snapshot, clears, releases the old items and fires one bulk event; no per-item
	 * removed events are sent.
	 */
	@Override
	public final void clear() {
		ImmutableList<TrainType> backup = getSnapshot();
		clearAll();
		releaseAll(backup);
		fireTypesChanged();
	}

	/**
	 * Returns false without any event when addInternal refuses the type.
	 */
	@Override
	public final boolean add(TrainType property) {
		boolean changed;
		synchronized (this) {
			changed = addInternal(property);
			if (changed)
				property.setOptions(this);
		}
		if (changed)
			fireTypeAdded(property);
		return changed;
	}

	/**
	 * There is no cached view to invalidate here, so each definition change only reaches
	 * listeners.
	 */
	@Override
	protected final void onDefinitionChanged(TrainType property, TrainProperty type, Object oldValue) {
		forEachListener(t -> sendDefinitionChanged(property, type, oldValue, t));
		LOG.finer("Train type definition changed.");
	}

	/**
	 * Membership events use notifyListeners and definition changes use forEachListener; the info
	 * server gets the full item on add and only the name on remove.
	 */
	protected final void fireTypeAdded(TrainType property) {
		notifyListeners(t -> sendTypeAdded(property, t));
		LOG.finer("Train type added.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendItem(getItemType(), property.getName(), EventType.ADD, property);
	}

	protected final void fireTypeRemoved(TrainType property) {
		notifyListeners(t -> sendTypeRemoved(property, t));
		LOG.finer("Train type removed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendNameOnly(getItemType(), property.getName(), EventType.REMOVE);
	}

	protected final void fireTypesChanged() {
		notifyListeners(t -> sendTypesChanged(t));
		LOG.finer("Train types changed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasConnections())
			server.getResponder().sendSetAll(getItemType(), this);
	}

	@Override
	public final String toString() {
		return "TrainType";
	}

	/**
	 * Removes by name; the result is true only if the removed object is the argument, while the
	 * removed event fires whenever a name matched.
	 */
	@Override
	public final boolean remove(TrainType property) {
		SortableObject old;
		synchronized (this) {
			old = removeByName(property.getName());
		}
		if (old != null) {
			old.refresh();
			fireTypeRemoved(property);
		}
		return old == property;
	}

}
