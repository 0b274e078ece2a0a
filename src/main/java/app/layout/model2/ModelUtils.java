/*
 * Ranks a block by its switch state's number, zero when absent.
 */
package app.layout.model2;

public final class ModelUtils {

	
	public static int getRank (Block block) {
		Address address = block.getSwitchState();
		return (address == null) ? 0 : address.getNumber();
	}
	
}
