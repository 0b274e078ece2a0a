package app.station;

import java.io.IOException;

/**
 * Simple mapping for numeric and boolean values
 */

public interface ValueHandler {

	/**
	 * Sets the new position, resp. a signal indication value.
	 * @param channel The channel to set
	 * @param val     The new value for the channel
	 * @param id      The node identifier
	 * @return True if the command was sent successfully
	 */
	boolean setFloatValue(int channel, float val, String id) throws IOException;

	/**
	 * Alternative signal indication, using a simple boolean value
	 * @param index The address to set
	 * @param value The value to set
	 * @return True if the command was sent successfully
	 */
	boolean setBooleanValue(int index, boolean value) throws IOException;
}
