/*
 * Holds a set of enum values that can be added one at a time or replaced as a whole.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.layout.model2.ValueEnum;

public interface ItemSetHolder<T extends ValueEnum<T>> {

	boolean addItem(T item);

	void setItems(BitEnumSet<T> items);

	BitEnumSet<T> getItems();

}
