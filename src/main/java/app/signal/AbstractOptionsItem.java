/*
 * Implements a train-section item whose state lives in the inherited property map: an options set,
 * an active flag, a condition source and an action item list. The constructor seeds these
 * directly, and later setters go through putValue so an attached controller can mediate each
 * update. A separate atomic counter is set only through applyPendingCount and read through size().
 * When that counter actually changes, the item queues a notification that hands itself to every
 * listener via setOwner.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.TrainSectionListener;
import app.layout.model2.ActionItemList;
import app.layout.model2.ActionSource;
import app.layout.model2.ActionType2;
import app.layout.model2.PropertyKey;
import app.layout.model2.TrainSection;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractOptionsItem extends AbstractTrackItem<TrainSection, PropertyKey, TrainSectionListener, SignalHandler>
		implements TrainSection {

	private final AtomicInteger counter = new AtomicInteger();

	/** Constructor. */
	protected AbstractOptionsItem(String name, String secondaryName, boolean enabled) {
		// The defaults use storeValue, which writes straight into the map with no controller
		// involvement and no change events, since nothing is attached yet.
		super(name, secondaryName, PropertyKey.DEFAULT_KEYS);
		storeValue(PropertyKey.OPTIONS, TrainSection.LOOKUP);
		storeBoolean(PropertyKey.ACTIVE, enabled);
		storeValue(PropertyKey.CONDITION, ActionSource.NONE);
		storeValue(PropertyKey.ITEMS, ActionItemList.EMPTY);
	}

	@Override
	public final void addListener(ActionItemList value) {
		putValue(PropertyKey.ITEMS, value);
	}

	@Override
	public final boolean applyPendingCount(int conflictIndex) {
		// getAndSet makes the compare and the update one atomic step. For example, with 3 stored,
		// passing 3 returns false and fires nothing, while passing 5 stores 5 and notifies
		// listeners.
		boolean changed = counter.getAndSet(conflictIndex) != conflictIndex;
		if (changed)
			fireChange();
		return changed;
	}
	
	@Override
	public final ActionSource getFirstElement() {
		return getValue2(PropertyKey.CONDITION, ActionSource.class);
	}
	
	protected final void fireChange() {
		queueListenerEvent(this::notifyItem);
	}
	
	@Override
	public boolean hasFlag(ValueEnum property) {
		return TrainChecks.canAccess(this, property);
	}
	
	@Override
	public void setDisplay(final SignalHandler c) {
		super.setController(c);
	}
	
	@Override
	public final void setLocked(boolean value) {
		// With a controller attached, the value is handed to updateValue and the map is not
		// written here, so isEnabled reads whatever the map holds.
		putBoolean(PropertyKey.ACTIVE, value);
	}

	@Override
	public final void refresh4() {
		removeElement(null);
	}

	private void notifyItem(TrainSectionListener listener) {
		listener.setOwner(this);
	}

	@Override
	public final ActionItemList getState() {
		return getValue2(PropertyKey.ITEMS, ActionItemList.class);
	}

	@Override
	public final BitEnumSet<ActionType2> getItems() {
		return getValue2(PropertyKey.OPTIONS, BitEnumSet.class);
	}

	@Override
	public final void setFirstElement(ActionSource value) {
		putValue(PropertyKey.CONDITION, value);
	}

	@Override
	public final void clear() {
		addElement(null);
	}

	@Override
	public final int size() {
		// This is the counter set by applyPendingCount, not the length of the item list.
		return counter.get();
	}

	@Override
	public final VehicleKind getKind() {
		return VehicleKind.ACTION;
	}

	@Override
	public final boolean isEnabled() {
		return getBoolean(PropertyKey.ACTIVE);
	}

	@Override
	public final void setOptions(BitEnumSet<ActionType2> value) {
		putValue(PropertyKey.OPTIONS, value);
	}
}
