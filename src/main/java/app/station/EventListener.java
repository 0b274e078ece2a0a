package app.station;

import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Represents an accessory event listener.
 */
public interface EventListener extends QueueEntry {

	/**
	 * Applies an accessory event
	 * @param accessory the AccessoryHandler instance
	 * @throws IOException on I/O error
	 */
	public void onEvent(AccessoryHandler accessory) throws IOException;
}
