package app.station;

import app.collect.immutable.Comparisons;

import java.util.EnumMap;

/**
 * Stores the specific items for a comparaison.
 */
public final class ChangeDetector {

	private final Specifics before;
	private final Specifics after;
	private final EnumMap<ConfigVariable, Boolean> cache;

	/**
	 * Constructor
	 * @param before the map before
	 * @param after the map after
	 */
	public ChangeDetector(Specifics before, Specifics after) {
		this.before = before;
		this.after = after;
		cache = new EnumMap<>(ConfigVariable.class);
	}

	/**
	 * Checks if an item has changed
	 * @param var the item name
	 * @return {@code true} if the value has changed
	 */
	public boolean isChanged(ConfigVariable var) {
		// Each variable is compared once and then cached, so later changes to either Specifics are
		// not seen. A null variable throws in the EnumMap.
		Boolean cached = cache.get(var);
		if (cached == null) {
			final String key = var.getCode();
			cached = !Comparisons.equalObjects(before.getItem(key), after.getItem(key));
			cache.put(var, cached);
		}
		return cached.booleanValue();
	}

	@Override
	public String toString() {
		return "Specific changes :" + after;
	}
}
