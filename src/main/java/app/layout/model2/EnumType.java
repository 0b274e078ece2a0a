/*
 * Describes enum-like keys: value and option classes plus Enum's name and ordinal.
 */
package app.layout.model2;

public interface EnumType {

	Class<?> getValueClass();

	Class<?> getOptionClass();

	String name();

	int ordinal();
}
