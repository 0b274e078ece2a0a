package app.layout.model2;

import app.event.listener.ItemListener;

/**
 * Slot for TrainController items; putItem places an existing item into a group.
 */
public interface ItemManager extends RouteSlot<TrainController, ItemListener> {

	/**
	 * Adds the specified item to the given group.
	 */
	public void putItem(TrainController item, TrackRouteState group);
	
	/**
	 * Creates a new item with the given details.
	 * @return the created item
	 */
	public TrainController createItem(String itemName, String labelKey);
	
}
