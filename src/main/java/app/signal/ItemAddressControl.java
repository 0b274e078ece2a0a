package app.signal;

import app.layout.model2.AddressChain;
import app.station.Accessory;
import app.layout.model2.AddressedItem;
import app.model.MultiMap;
import app.collect.immutable.ImmutableSet;

/**
 * The Class ItemAddressControl.
 *
 * @param <T> the generic type
 */
public class ItemAddressControl<T extends AddressedItem> implements ItemCollection<T> {

	/** The owner. */
	private final Accessory owner;

	/** The wagon addresses. */
	private final MultiMap<T> addresses;

	/**
	 * Instantiates a new item address control.
	 * 
	 * @param owner    the owner of the control
	 * @param numItems the number of items to be managed
	 */
	public ItemAddressControl(final Accessory owner, final int numItems) {
		this.owner = owner;
		this.addresses = new MultiMap<>(numItems);
	}

	@Override
	public final Accessory getPanel() {
		return owner;
	}

	/**
	 * Adds the all.
	 *
	 * @param source the source
	 */
	@Override
	public final void addAll(final Iterable<T> source) {
		final Accessory control = getPanel();
		for (final T item : source) {
			// Items of other accessories are skipped. The comparison is by identity.
			if (item.getInterface() == control) {
				addListener(item);
			}
		}
	}

	/**
	 * Adds the addresses.
	 *
	 * @param item the item
	 * @param addr the addr
	 */
	protected final synchronized void addAddresses(final T item, final AddressChain addr) {
		AddressChain current = addr;
		while (current != null) {
			addresses.add(item, current.getAddress());
			current = current.getNext();
		}
	}

	/**
	 * Adds the listener.
	 *
	 * @param item the item
	 */
	@Override
	public final void addListener(final T item) {
		addAddresses(item, item.getAddressChain());
	}

	/**
	 * Clear.
	 */
	@Override
	public final synchronized void clear() {
		addresses.clear();
	}

	/**
	 * Update addresses.
	 *
	 * @param oldAddress the old address
	 * @param newAddress the new address
	 * @param item       the item
	 */
	protected final synchronized void updateAddresses(final AddressChain oldAddress, final AddressChain newAddress,
			final T item) {
		// Only addresses that differ are touched. For example, going from chain 3→5 to 5→7 removes
		// 3, adds 7 and leaves 5 as it is. A null new chain removes all old addresses, and a null
		// old chain adds all new ones.
		if (newAddress == null) {
			removeAddresses(item, oldAddress);
		} else {
			AddressChain oldTmp = oldAddress;
			while (oldTmp != null) {
				final int addr = oldTmp.getAddress();
				if (!newAddress.containsAddress(addr)) {
					addresses.remove(item, addr);
				}
				oldTmp = oldTmp.getNext();
			}
		}
		if (oldAddress == null) {
			addAddresses(item, newAddress);
		} else {
			AddressChain newTmp = newAddress;
			while (newTmp != null) {
				final int addr = newTmp.getAddress();
				if (!oldAddress.containsAddress(addr)) {
					addresses.add(item, addr);
				}
				newTmp = newTmp.getNext();
			}
		}
	}

	/**
	 * Gets the items at an address.
	 *
	 * @param address the address
	 * @return the items
	 */
	public final synchronized ImmutableSet<T> getItemsAt(final int address) {
		return addresses.get(address);
	}

	/**
	 * Removes the addresses.
	 *
	 * @param item the item
	 * @param addr the addr
	 */
	protected final synchronized void removeAddresses(final T item, final AddressChain addr) {
		AddressChain current = addr;
		while (current != null) {
			addresses.remove(item, current.getAddress());
			current = current.getNext();
		}
	}

	/**
	 * Removes the listener.
	 *
	 * @param item the item
	 */
	@Override
	public final void removeListener(final T item) {
		removeAddresses(item, item.getAddressChain());
	}

	@Override
	public String toString() {
		return "InterfaceItemAddressControl for " + owner;
	}
}
