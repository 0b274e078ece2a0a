package app.station;

/**
 * Provides to implement item sizes.
 */
public interface SizedItem {

	/**
	 * Returns this object's size
	 * @return the size in bytes
	 */
	public int getSize();
}
