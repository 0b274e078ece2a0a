package app.layout.model2;

import app.station.Payload;

/**
 * The composite address specifier which combines an address with the direction information.
 */
public final class Address4 implements Payload {

	public static final Address4 BOTH = new Address4(0, AccessoryState3.BOTH);

	public static final Address4 NONE_DIRECTION = new Address4(0, AccessoryState3.NONE);

	/**
	 * Creates a directional address, using the given parts.
	 * 
	 * @param address
	 *            the address number
	 * @param direction
	 *            the direction that applies to the address
	 * @return the directional address, a shared instance for address 0 with both or no direction
	 */
	public static Address4 of(int address, AccessoryState3 direction) {
		// Address 0 with BOTH or a hidden direction reuses a shared instance. Other directions for
		// 0 create new instances, so compare with equals, not ==.
		if (address == 0) {
			if (direction.isBoth()) {
				return BOTH;
			} else if (direction.isHidden()) {
				return NONE_DIRECTION;
			}
		}
		return new Address4(address, direction);
	}

	/**
	 * Appends nothing for a direction that is neither green nor red.
	 */
	public static void appendDirection(StringBuilder out, AccessoryState3 direction) {
		if (direction.isGreen()) {
			out.append('g');
		} else if (direction.isRed()) {
			out.append('r');
		}
	}

	public static Address4 ofNone(int address) {
		return address == 0 ? NONE_DIRECTION : new Address4(address, AccessoryState3.NONE);
	}

	public static Address4 ofBoth(int address) {
		return address == 0 ? BOTH : new Address4(address, AccessoryState3.BOTH);
	}

	private final int number;

	/** The direction specifier */
	private final AccessoryState3 direction;

	/**
	 * Creates a new address, combining the given values.
	 * 
	 * @param number
	 *            the address number value
	 * @param direction
	 *            the related direction specifier
	 */
	private Address4(int number, AccessoryState3 direction) {
		this.number = number;
		this.direction = direction;
	}

	/**
	 * Determines the address representation with given direction setting.
	 *
	 * @param newDir
	 *            the new direction that should be coupled with the address
	 * @return the same address or an address with different direction
	 */
	public Address4 withDirection(final AccessoryState3 newDir) {
		// Returns this when the direction is unchanged. Otherwise it builds a new instance, even
		// for address 0, and bypasses the shared instances.
		return direction.equals(newDir) ? this : new Address4(number, newDir);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("Address: ");
		out.append(number);
		appendDirection(out, direction);
		return out.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (Address4.class != obj.getClass()) {
			return false;
		}
		Address4 that = (Address4) obj;
		return this.number == that.number && this.direction == that.direction;
	}

	@Override
	public int hashCode() {
		return number ^ direction.hashCode();
	}

	/**
	 * Returns the address number.
	 *
	 * @return the address
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Returns the address direction specifier.
	 *
	 * @return the direction
	 */
	public AccessoryState3 getDirection() {
		return direction;
	}

	/** The direction (getDirection), as an accessory command's kind. */
	public AccessoryState3 getKind() {
		return direction;
	}

	/**
	 * Indicates that the address number is 0.
	 *
	 * @return <code>true</code> if this is the case
	 */
	public boolean isUnassigned() {
		return number == 0;
	}

	/**
	 * Indicates that this is a directional address, which maintains two states.
	 *
	 * @return <code>true</code> if this is the case
	 */
	public boolean isDirectional() {
		return direction.isBoth();
	}

	/**
	 * A plain address without direction (NONE): a count in a file continues it with the following
	 * numbers.
	 */
	public boolean isExpandable() {
		return direction.isHidden();
	}

	public boolean isPreviousOf(Address4 that) {
		// True when this number is one above the other's and that direction is not reversed; for
		// example, 5 against 4.
		return this.number == that.number + 1 && !that.direction.isRed();
	}

}
