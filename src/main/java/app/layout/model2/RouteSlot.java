package app.layout.model2;

import app.event.listener.BaseListener;

/**
 * Element collection with settings and a position index in its containing list.
 */
public interface RouteSlot<T extends SortableObject,L extends BaseListener> extends ElementCollection<T>, SettingsBase<L> {

	/**
	 * Gets index in list.
	 *
	 * @return index.
	 */
	int getIndex();

	/**
	 * Sets index in list.
	 *
	 * @param index index.
	 */
	void setIndex(int index);

}
