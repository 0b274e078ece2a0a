package app.layout.model2;

/**
 * Block that is driven through a device and keeps a state mapping.
 */
public interface ControlElement extends Block {

	Device getDevice();

	/**
	 * Sets the state mapping on the control blocks.
	 *
	 * @param state state mapping.
	 */
	void setStateMapping(StateMapping state);

	/**
	 * Gets the state mapping of the control blocks.
	 *
	 * @return state mapping.
	 */
	StateMapping getStateMapping();

}
