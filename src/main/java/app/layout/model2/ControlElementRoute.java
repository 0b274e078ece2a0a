package app.layout.model2;

/**
 * Control element that also holds item mappings besides its state mapping.
 */
public interface ControlElementRoute extends ControlElement {

	/**
	 * Sets the item mapping on the control blocks.
	 *
	 * @param mapping item mapping.
	 */
	void setRelayMappings(ItemMappings mapping);

	/**
	 * Gets the item mapping of the control blocks.
	 *
	 * @return item mapping.
	 */
	ItemMappings getRelayMappings();

}
