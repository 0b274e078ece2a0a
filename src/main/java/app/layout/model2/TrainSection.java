package app.layout.model2;

import app.event.listener.TrainSectionListener;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.signal.ItemSource;
import app.signal.SignalHandler;

/**
 * A section of the layout that holds elements and action items.
 */
public interface TrainSection extends
		PropertyStore<TrainSection, PropertyKey, TrainSectionListener>,
		ItemSource<ActionType2>,
		Lockable {

	/** An empty set of action types */
	BitEnumSet<ActionType2> LOOKUP = BitEnumSet.noneOf(ActionType2.class);

	// ----------- Actions ---------------------------------------------------------------------------------------------------------------

	@Override
	ClearableHolder<TrainSection> getElements();

	/**
	 * Returns the item list of the section.
	 *
	 * @return the item list
	 */
	ActionItemList getState();

	/**
	 * Returns the first action source of the section.
	 * 
	 * @return the action source
	 */
	ActionSource getFirstElement();

	/**
	 * Sets the first action source of the section.
	 * 
	 * @param source
	 *            the new action source
	 */
	void setFirstElement(ActionSource source);

	/**
	 * Sets the signal handler of the section.
	 * 
	 * @param handler
	 *            the handler
	 */
	void setDisplay(SignalHandler handler);

	/**
	 * Elements are added and removed one at a time, while clear, refresh and reset act on the
	 * whole section.
	 */
	void removeElement(SortableObject element);

	void addElement(SortableObject element);

	void addListener(ActionItemList items);

	void clear();

	void refresh();

	void reset();

	void refresh4();

	boolean isEnabled();

	/**
	 * The lock flag is the ACTIVE flag that isEnabled reads.
	 */
	@Override
	default boolean isLocked() {
		return isEnabled();
	}

	int size();

	/**
	 * Stores the number of pending actions, which size() returns; true when it changed.
	 */
	boolean applyPendingCount(int nr);

}
