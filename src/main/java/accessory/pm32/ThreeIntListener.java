package accessory.pm32;

/**
 * Listener on three int values
 * 
 */
public interface ThreeIntListener {

	/**
	 * Event has happened
	 * 
	 * @param source
	 *            1st int value
	 * @param pin
	 *            2nd int value
	 * @param aspect
	 *            3rd int value
	 */
	public void onEvent(int source, int pin, int aspect);
}
