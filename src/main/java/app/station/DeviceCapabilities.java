package app.station;

import app.layout.model2.Address3;

/**
 * Represents the capabilities of a config variable owner.
 */
public interface DeviceCapabilities {

	/**
	 * Checks if a variable can be written
	 * @param regNo the Address3 instance
	 * @return {@code true} if the variable can be edited
	 */
	public boolean canWrite(Address3 regNo);

	/**
	 * Checks if a variable can be read
	 * @param regNo the Address3 instance
	 * @return {@code true} if the variable can be read
	 */
	public boolean canRead(Address3 regNo);
}
