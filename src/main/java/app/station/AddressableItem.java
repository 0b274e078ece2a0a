package app.station;

/**
 * base abstract class for items with a number and an address.
 * 
 * @param <T>  the same type as this instance
 */

public abstract class AddressableItem<T extends AddressableItem<T>> {

	/**
	 * ItemRegistry uses number as the array slot and address as the lookup key.
	 */
	private final int number;
	private final int		address;

	public AddressableItem(int number, int address) {
		this.number = number;
		this.address = address;
	}

	/**
	 * Gets the item's address.
	 * 
	 * @return The address
	 */
	public final int getAddress() {
		return this.address;
	}

	public final int getNumber() {
		return this.number;
	}

	/**
	 * For example, describe("loco") with number 3 and address 12 gives "loco nr=3, address=12".
	 */
	public final String describe(String item) {
		return item + " nr=" + this.number + ", address=" + this.address;
	}

}
