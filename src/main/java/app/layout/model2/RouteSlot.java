package app.layout.model2;

import app.event.listener.BaseListener;

/**
 * Element collection with settings and a maximum number of items (the licence limit).
 */
public interface RouteSlot<T extends SortableObject,L extends BaseListener> extends ElementCollection<T>, SettingsBase<L> {

	/**
	 * Gets the maximum number of items, 0 for no limit.
	 *
	 * @return maximum number of items.
	 */
	int getMaxSize();

	/**
	 * Sets the maximum number of items, 0 for no limit.
	 *
	 * @param index maximum number of items.
	 */
	void setMaxSize(int index);

}
