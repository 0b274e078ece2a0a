/*
 * Registry of turnouts that also acts as their controller. Each turnout it admits is attached to
 * it, so position requests from the turnout come back here through setOption. setOption sends the
 * request through the client session's dispatcher when there is one, and otherwise applies it
 * locally through updateStatus. Adds, removals, bulk replacements, clears, definition changes and
 * state changes notify the registered listeners and log at FINER. All of these except definition
 * changes are also pushed to the info server while it has connections. Registry contents change
 * under the manager's monitor, while releases and notifications run after it is left.
 */
package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.event.listener.EventKind;
import app.layout.model2.IntersectionController;
import app.layout.model2.IntersectionState;
import app.layout.model2.ItemCategory;
import app.layout.model2.Turnout;
import app.layout.model2.VehicleProperty;
import app.io2.Category;
import app.io2.EventType;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Registry for intersections.
 */
public class IntersectionManager extends AbstractItemRegistry<Turnout, VehicleProperty, EventKind>
		implements SignalListener2 {

	private static final Logger LOGGER = Logger.getLogger(IntersectionManager.class.getName());

	public IntersectionManager(ComponentProvider provider) {
		super(provider);
	}

	private void notifyDefinitionChanged(Turnout turnout, VehicleProperty property, Object value, EventKind kind) {
		kind.dispatchDefinitionChanged(this, turnout, property, value);
	}

	private void notifyAdded(Turnout turnout, EventKind kind) {
		kind.dispatchAdded(this, turnout);
	}

	private void notifyRemoved(Turnout turnout, EventKind kind) {
		kind.dispatchRemoved(this, turnout);
	}

	private void notifyChanged(EventKind kind) {
		kind.dispatchChanged(this);
	}

	private void notifyStateChanged(Turnout turnout, EventKind kind) {
		kind.dispatchStateChanged(this, turnout);
	}

	@Override
	public final boolean remove(Turnout turnout) {
		// Removal is by name, so a different object with the same name is removed too. The result
		// is true only when the removed object is the very turnout passed in.
		Turnout removed;
		synchronized (this) {
			removed = removeByName(turnout.getName());
		}
		if (removed != null) {
			removed.refresh();
			onRemoved(turnout);
		}
		return removed == turnout;
	}

	@Override
	public final ImmutableList<Turnout> addAll(Collection<Turnout> items) {
		// Replaces the whole registry: clears it, adds each turnout, attaches the accepted ones
		// and gathers the rejected ones. The rejected list is only created on the first rejection.
		ImmutableList<Turnout> previous;
		ImmutableList<Turnout> added;
		List<Turnout> rejected = null;
		synchronized (this) {
			previous = getSnapshot();
			clearAll();
			for (Turnout intersection : items) {
				if (addInternal(intersection)) {
					intersection.attach(this);
				} else {
					if (rejected == null) {
						rejected = Builders.createBuilder();
					}
					rejected.add(intersection);
				}
			}
			added = filterRegistered(previous);
		}
		// Releasing happens outside the lock, for the rejected turnouts and for what
		// filterRegistered returned from the earlier snapshot. The rejected turnouts are then
		// returned as a list.
		if (rejected != null) {
			releaseAll(rejected);
		}
		releaseAll(added);
		onChanged();
		return ImmutableList.copyOf(rejected);
	}

	@Override
	public final void updateStatus(Turnout item, IntersectionState state) {
		// accepts returns false when the state is unchanged, so listeners and the info server hear
		// only real changes.
		if (item.accepts(state)) {
			onStateChanged(item);
			InfoServer infoServer = getInfoServer();
			if (infoServer != null && infoServer.hasConnections()) {
				infoServer.getResponder().sendValue(getItemType(), item.getName(), EventType.STATE_CHANGED, state);
			}
		}
	}

	@Override
	protected final Category getItemType() {
		return Category.INTERSECTION;
	}

	@Override
	public final void clear() {
		// The snapshot is taken before clearing so the turnouts held until now can still be
		// released afterwards.
		ImmutableList<Turnout> previous = getSnapshot();
		clearAll();
		releaseAll(previous);
		onChanged();
	}

	@Override
	public final boolean add(Turnout item) {
		boolean added;
		synchronized (this) {
			// Insertion and attaching happen in one locked section; listeners are told only after
			// it, and only on success.
			added = addInternal(item);
			if (added) {
				item.attach(this);
			}
		}
		if (added) {
			onAdded(item);
		}
		return added;
	}

	@Override
	protected final void onDefinitionChanged(Turnout item, VehicleProperty metadata, Object value) {
		notifyListeners(n -> notifyDefinitionChanged(item, metadata, value, n));
		LOGGER.finer("Intersection definition changed.");
	}

	protected final void onAdded(Turnout item) {
		forEachListener(n -> notifyAdded(item, n));
		LOGGER.finer("Intersection added.");
		InfoServer infoServer = getInfoServer();
		if (infoServer != null && infoServer.hasConnections()) {
			infoServer.getResponder().sendItem(getItemType(), item.getName(), EventType.ADD, item);
		}
	}

	protected final void onRemoved(Turnout item) {
		forEachListener(n -> notifyRemoved(item, n));
		LOGGER.finer("Intersection removed.");
		InfoServer infoServer = getInfoServer();
		if (infoServer != null && infoServer.hasConnections()) {
			infoServer.getResponder().sendNameOnly(getItemType(), item.getName(), EventType.REMOVE);
		}
	}

	protected final void onChanged() {
		forEachListener(n -> notifyChanged(n));
		LOGGER.finer("Intersections changed.");
		InfoServer infoServer = getInfoServer();
		if (infoServer != null && infoServer.hasConnections()) {
			infoServer.getResponder().sendSetAll(getItemType(), this);
		}
	}

	protected final void onStateChanged(Turnout item) {
		notifyListeners(n -> notifyStateChanged(item, n));
		LOGGER.finer("Intersection state changed.");
	}

	@Override
	public Turnout createSwitch(String item, String desc, ItemCategory interfaceType) {
		// New turnouts created through this registry are IntersectionController instances.
		return new IntersectionController(item, desc, interfaceType);
	}

	@Override
	public final String toString() {
		return "Intersections";
	}

	@Override
	public final void setOption(Turnout item, IntersectionState state) {
		// With a client session the request is only sent as SET_STATE, and the local turnout is
		// not changed here. Without one the state is applied and broadcast through updateStatus.
		ClientSession client = getClientSession();
		if (client != null) {
			client.getDispatcher().sendValue(getItemType(), item.getName(), EventType.SET_STATE, state);
		} else {
			updateStatus(item, state);
		}
	}
}
