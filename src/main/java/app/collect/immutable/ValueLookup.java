package app.collect.immutable;

/**
 * Collection value index mapper.
 * Can be implemented as {@link Enum} on top of {@link EnumValueMap}.
 */
public interface ValueLookup<T extends ValueLookup<T>> {
	
	int getValue();
    
    /**
     * An instance method, so a constant is needed to call it.
     */
    T fromValue(int value);

}
