package app.layout.model2;

import app.event.listener.StationListener;


/**
 * Accessory slot; changes are applied through updateAccessory with a StationState.
 */
public interface RouteManager extends RouteSlot<Accessory, StationListener> {

	/**
	 * Creates a new accessory.
	 * @param name the name
	 * @param label the label
	 * @param type the type
	 * @return the created accessory
	 */
	public Accessory createStation(String name, String label, StationType type);

	public void updateAccessory(Accessory item, StationState update);
	
}
