/*
 * Keeps one item collection for each accessory in the editor's track container that supports the
 * configured control type, and fills each collection from the route slot source. After attach
 * registers the container listener, accessory adds, removals, CONTROL_TYPES definition changes and
 * whole-container changes keep the list in step, until detach removes the listener. The list is an
 * immutable value that is only replaced under the tracker's monitor, so getItems returns a
 * snapshot callers can iterate without locking. Subclasses build collections in createItem and are
 * told of every replacement through onItemsChanged, which runs after the lock is released.
 */
package app.signal;

import app.collect.immutable.ImmutableList;
import app.core.layout.event.ContainerListenerAdapter;
import app.layout.model2.ControlType;
import app.layout.model2.InterfaceDevice;
import app.layout.model2.RouteSlot;
import app.layout.model2.SortableObject;
import app.layout.model2.TrackRouteContainer;
import app.station.Accessory;
import app.station.AccessoryProperty;
import com.app.layout.listener.ManagerListener;

/**
 * Keeps one item collection for each accessory that supports the given control type.
 */
public abstract class ControlTracker<T extends SortableObject & InterfaceDevice, C extends ItemCollection<T>> {
		
	private final ControlType owner;
	
	private final RouteSlot<T, ?> source;
	
	/**
	 * Never mutated in place; each change builds a new list and assigns it inside a synchronized
	 * block, and reads go through synchronized methods.
	 */
	private ImmutableList<C> items;
	
	/**
	 * Turns container events into tracker updates: CONTROL_TYPES changes re-check one accessory, a
	 * whole-container change rebuilds everything, and adds and removals map to addTrain and
	 * removeTrain.
	 */
	private final ManagerListener containerListener = new ContainerListenerAdapter() {
		@Override
		public void onDefinitionChanged(TrackRouteContainer parent, Accessory item, AccessoryProperty metadata, Object value) {
			if (metadata == AccessoryProperty.CONTROL_TYPES) {
				refreshTrain(item);
			}
		}
		
		@Override
		public void onChanged(TrackRouteContainer source) {
			refreshAll(source);
		}
		
		@Override
		public void onAdded(TrackRouteContainer parent, Accessory item) {
			addTrain(item);
		}
		
		@Override
		public void onRemoved(TrackRouteContainer parent, Accessory item) {
			removeTrain(item);
		}
	};
	
	protected abstract void onItemsChanged();

	protected abstract C createItem(Accessory collection);

	private TrackRouteContainer getTrackContainer() {
		return source.getEditor().getQueue();
	}

	public ControlTracker(ControlType control, RouteSlot<T, ?> source) {
		this.owner = control;
		this.source = source;
		items = ImmutableList.empty();
	}
	
	/**
	 * The new collection is bound to the source before the lock is taken. No check for an existing
	 * collection happens here, so callers that need one per accessory look it up first, as
	 * getOrCreate does.
	 */
	final void addTrain(Accessory collection) {
		if (collection.isSupported(owner)) {
			C item = createItem(collection);
			item.addAll(source);
			synchronized (this) {
				items = items.withAppended(item);
			}
			onItemsChanged();
		}
	}
	
	/**
	 * Iterates a snapshot, so no tracker lock is held while collections are cleared.
	 */
	public final void clearItems() {
		for (C item : getItems()) {
			item.clear();
		}
	}
	
	public final void attach() {
		getTrackContainer().addListener(containerListener);
	}
	
	public boolean isRelevant(T item) {
		return source.containsElement(item);
	}
	
	/**
	 * Matches by identity of each collection's panel. A null accessory, or one with no collection,
	 * yields null.
	 */
	public final synchronized C findItem(Accessory collection) {
		if (collection != null) {
			for (C item : items) {
				if (item.getPanel() == collection) {
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the collection of the accessory, first creating it if the accessory supports the
	 * control type; otherwise null.
	 */
	public final C getOrCreate(Accessory collection) {
		// The lookup and the add take the lock separately. The second lookup still returns null
		// when the accessory does not support the control type, because addTrain then adds
		// nothing.
		C item = findItem(collection);
		if (item == null && collection != null) {
			addTrain(collection);
			item = findItem(collection);
		}
		return item;
	}
	
	public final synchronized ImmutableList<C> getItems() {
		return items;
	}
	
	public final void detach() {
		getTrackContainer().removeListener(containerListener);
	}
	
	/**
	 * Four cases. Supported with a collection already present does nothing. Supported without one
	 * creates it. Unsupported with one removes it. Unsupported without one does nothing. Only the
	 * two cases that change the list call onItemsChanged.
	 */
	final void refreshTrain(Accessory collection) {
		C item = findItem(collection);
		if (collection.isSupported(owner)) {
			if (item != null) {
				return;
			}
			item = createItem(collection);
			item.addAll(source);
			synchronized (this) {
				items = items.withAppended(item);
			}
		} else if (item != null) {
			synchronized (this) {
				items = items.removeElement(item);
			}
		} else {
			return;
		}
		onItemsChanged();
	}
	
	final void refreshAll(TrackRouteContainer container) {
		// Rebuilds the list in container order. It reuses the existing collection of each
		// still-supported accessory, creates collections for new ones, and drops those of
		// accessories no longer supported or present.
		ImmutableList<C> updated = ImmutableList.empty();
		// New collections are bound outside the lock, as in addTrain: binding takes the source's
		// lock, which the source holds while it clears these collections.
		for (Accessory element : container) {
			if (element.isSupported(owner)) {
				C item = findItem(element);
				if (item == null) {
					item = createItem(element);
					item.addAll(source);
				}
				updated = updated.withAppended(item);
			}
		}
		synchronized (this) {
			items = updated;
		}
		onItemsChanged();
	}
	
	/**
	 * collection is the panel the item belonged to before; the new one comes from item.getInterface().
	 * Items outside the source are ignored.
	 */
	public final void updateOwnership(Accessory collection, T item) {
		// Moves the item's registration from the collection of its previous panel to that of its
		// current interface. Nothing happens when both lookups give the same collection, including
		// when both are null.
		if (!source.containsElement(item)) {
			return;
		}
		C previous = findItem(collection);
		C updated = findItem(item.getInterface());
		if (previous == updated) {
			return;
		}
		if (previous != null) {
			previous.removeListener(item);
		}
		if (updated != null) {
			updated.addListener(item);
		}
	}

	/**
	 * Listeners are told only when a collection was actually removed.
	 */
	final void removeTrain(Accessory collection) {
		C item = findItem(collection);
		if (item != null) {
			synchronized (this) {
				items = items.removeElement(item);
			}
			onItemsChanged();
		}
	}
}
