package app.layout.model2;

/**
 * Indexed source of RouteList items, selected by position and state.
 */
public interface Signal2 extends Countable {

	public int getCount();

	/**
	 * The module's first address (AccessoryModule's registry start).
	 */
	int getMaxAddress();

	/**
	 * The module's page number (1 for addresses 1-16).
	 */
	int getMinAddress();

	/**
	 * Returns the item with the specified number.
	 * @param index the position
	 * @param state the state
	 */
	public RouteList getItem(int index, AccessoryState3 state);
	
}
