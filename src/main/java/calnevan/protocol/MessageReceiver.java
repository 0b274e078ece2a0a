package calnevan.protocol;

import app.net.transport.Transport;

/**
 * CalneVan receiver specification
 */
public interface MessageReceiver extends Transport {

	/**
	 * Handle packet from external e.g. a central object.
	 * 
	 * @param packet the received message
	 */
	public void broadcast(CalnevanMessage packet);
}
