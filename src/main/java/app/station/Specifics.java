/*
 * An immutable list of named settings in which a value equal to its default is stored as absence.
 * The with-methods return this when nothing would change, and a new instance otherwise. fromList
 * maps an empty list to EMPTY.
 */
package app.station;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.Setting;

public final class Specifics {

	public final static Specifics EMPTY = new Specifics(ImmutableList.empty());

	public final static Specifics fromList(ImmutableList<Setting> list) {
		if (list.isEmpty()) {
			return EMPTY;
		}
		return new Specifics(list);
	}

	private Specifics(ImmutableList<Setting> items) {
		this.items = items;
	}

	private Specifics withoutItem(int slot) {
		if (slot < 0) {
			return this;
		}
		return new Specifics(items.removeAt(slot));
	}

	private final ImmutableList<Setting> items;

	public ImmutableList<Setting> getItems() {
		return items;
	}

	/**
	 * Compares both lists with contentEquals, and equals delegates to this.
	 */
	public boolean containsAll(Specifics other) {
		return items.contentEquals(other.items);
	}

	public Setting getItem(String name) {
		return items.findBy(Setting::getName, name);
	}

	public int indexOf(String name) {
		return items.indexWhere(a -> a.getName().equals(name));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj != null) && (Specifics.class == obj.getClass())) {
			return containsAll((Specifics) obj);
		}
		return false;
	}

	/**
	 * A value equal to its default removes the entry, or returns this when the entry is absent. A
	 * new name is appended. An equal existing value returns this, and a different one is replaced
	 * in its current position. Example: [a=5] with ("a", 0, 0) gives [], and with ("b", 3, 0)
	 * gives [a=5, b=3].
	 */
	public Specifics withIntItem(String name, int value, int defaultValue) {
		final int slot = indexOf(name);
		if (value == defaultValue) {
			return withoutItem(slot);
		}
		if (slot < 0) {
			return new Specifics(items.withAppended(Setting.ofInt(name, value)));
		} else {
			if (items.get(slot).getIntValue() == value) {
				return this;
			}
			return new Specifics(items.set2(slot, Setting.ofInt(name, value)));

		}

	}

	/**
	 * Follows the same absent-means-default rules as withIntItem, for boolean values.
	 */
	public Specifics withBoolItem(String name, boolean value, boolean defaultValue) {
		final int slot = indexOf(name);
		if (value == defaultValue) {
			return withoutItem(slot);
		}

		if (slot < 0) {
			return new Specifics(items.withAppended(Setting.ofBoolean(name, value)));
		} else {
			if (items.get(slot).getBooleanValue() == value) {
				return this;
			}
			return new Specifics(items.set2(slot, Setting.ofBoolean(name, value)));
		}

	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		return "Specifics (" + items.size() + ") : " + items;
	}

}
