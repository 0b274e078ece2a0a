package app.station;

import java.io.IOException;

/**
 * callback for accessories.
 */
public abstract class AccessoryCallback {

	/** The callback name */
	private final String name;

	/**
	 * The name is fixed at construction and returned by getName.
	 */
	public AccessoryCallback(String name) {
		this.name = name;
	}

	/**
	 * called with an accessory
	 * 
	 * @param namedAccessory
	 */
	public abstract void onAccessory(Accessory namedAccessory) throws IOException;
	
	/**
	 * gets the name of this callback.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Receives the failure together with the accessory it occurred for.
	 */
	public abstract void onError(IOException ioException, Accessory accessory);

}
