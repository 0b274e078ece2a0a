/*
 * Holds items in a fixed-size array at the slot given by each item's number, with a map from
 * address to slot for lookup by address. The map is checked lazily: getByAddress drops any entry
 * whose slot now holds an item with a different address. Methods that read or change slots or the
 * map synchronize on the registry.
 */
package app.station;

import app.collect.immutable.MapFactory;

import java.util.Map;

public
abstract class ItemRegistry<T extends AddressableItem<T>> {

	private final T[]				items;

	private final Map<Integer, Integer>	addressIndex;

	protected ItemRegistry(T[] items) {
		this.items = items;
		this.addressIndex = MapFactory.newOrderedMap();

	}

	public synchronized T getByAddress(final int address) {
		//get corresponding value for CS address:
		final Integer addressKey = address;
		final Integer deviceIndex = this.addressIndex.get(addressKey);
		if (deviceIndex == null) {
			return null;
		}

		final T item = this.items[deviceIndex];
		if (item == null) {
			return null;
		} else if (item.getAddress() != address) {
			this.addressIndex.remove(addressKey);
			return null;
		}
		return item;
	}

	public synchronized T getByIndex(final int index) {
		return index < 0 || index >= this.items.length ? null : this.items[index];
	}

	public int capacity() {
		return this.items.length;
	}

	public synchronized T removeAt(int index, int address) {
		T item = index < 0 || index >= this.items.length ? null : this.items[index];
		if (item != null) {
			this.items[index] = null;
		}
		// The address entry is removed even when the index is out of range or the slot was already
		// empty.
		this.addressIndex.remove(address);
		return item;
	}

	public T removeItem(T item) {
		return this.removeAt(item.getNumber(), item.getAddress());
	}

	public synchronized T register(T item) {
		int index = item.getNumber();
		Integer address = item.getAddress();
		
		// An item whose number falls outside the array is not stored; any existing entry for its
		// address is dropped and null returned.
		if (index < 0 || index >= this.items.length) {

			this.addressIndex.remove(address);
			return null;
		}
		// Replacing a slot leaves the previous item's address entry in place until getByAddress
		// finds it stale.
		this.items[index] = item;
		this.addressIndex.put(address, index);


		return item;
	}
	

	public final synchronized String toDebugString(final String item) {
		final StringBuilder sb = new StringBuilder();
		sb.append('\n');
		sb.append(item);
		sb.append('s');
		for (int i = 0; i < this.items.length; i++) {

			T t = this.items[i];

			if (t != null) {

				int address = t.getAddress();

				Integer index = this.addressIndex.get(address);

				sb.append('\n');
				sb.append(i);

				// Mapping status is reported only for items whose number matches the slot they
				// occupy.
				if (t.getNumber() == i) {
					sb.append(" : ");
					sb.append(address);
					if (index == null) {
						sb.append(" not mapped");
					} else if (index != i) {
						sb.append(" incorrectly mapped to ");
						sb.append(item);
						sb.append(' ');
						sb.append(index);
					} else {
						sb.append(" mapped");
					}
				}
			}
		}
		return sb.toString();
	}

}
