package app.signal;

import app.collect.immutable.BitEnumSet;
import app.layout.model2.ValueEnum;

/**
 * An item that holds a set of options of one enum type, set and read as a whole.
 *
 * @param <T> the option type
 */
public interface ItemSource<T extends ValueEnum<T>> {

	/**
	 * Gets the options.
	 *
	 * @return the options set on this item
	 */
	BitEnumSet<T> getItems();

	/**
	 * Sets the options.
	 *
	 * @param options the new options
	 */
	void setOptions(BitEnumSet<T> options);

	/**
	 * Tells whether an option is set; implementations ask {@link TrainChecks#canAccess}.
	 *
	 * @param flag the option
	 * @return true if the options contain it
	 */
	boolean hasFlag(ValueEnum flag);
}
