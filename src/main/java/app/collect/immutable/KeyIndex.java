package app.collect.immutable;

import app.function.ValueMapper;
import app.layout.model2.Collectable;

/**
 * Index over an {@link ImmutableList} by a key taken from each element. {@link #of} picks the implementation by list size:
 * {@link KeyIndexMap} for small lists, {@link HashKeyIndex} for larger ones.
 */
@SuppressWarnings("unchecked")
public abstract class KeyIndex<K, V> implements Collectable<K> {

	public static <A, B> KeyIndex<A, B> of(ImmutableList<B> list, ValueMapper<A, B> mapper) {
		// Empty lists share one constant instance through an unchecked cast.
		int size = list.size();
		if (size == 0) return (KeyIndex<A, B>) EmptyImmutableMap.EMPTY;
		// Lists under 4 elements skip building a hash table.
		if (size < 4) return new KeyIndexMap<>(list, mapper);
		return new HashKeyIndex<>(list, mapper);
	}

	public abstract boolean contains(K key);

	/**
	 * Returns {@code -1} if the key does not exist
	 */
	public abstract int indexOf(K key);

	public abstract ImmutableList<V> values();

	/**
	 * Returns null if key not found
	 */
	public abstract V get(K key);
}
