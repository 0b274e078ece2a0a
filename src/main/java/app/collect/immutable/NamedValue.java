package app.collect.immutable;

/**
 * Value lookup with an identifiable name. Can be used for {@link Enum}
 * definitions where it is also sensible to define a {@link ValueLookup},
 * but still have an identifying string name.
 */
public interface NamedValue<T extends NamedValue<T>> extends ValueLookup<T> {
	
	/**
	 * Matches Enum.name(), so an enum implementing this needs no extra method.
	 */
	String name();

}
