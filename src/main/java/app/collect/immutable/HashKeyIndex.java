package app.collect.immutable;

import app.function.ValueMapper;

import java.util.Collection;

/**
 * Hash-bucket {@link KeyIndex} used for larger lists. Each bucket stores the indices into the list of the elements whose keys
 * fall into that bucket; keys are read back from the elements through {@code keyFunction} on lookup.
 */
final class HashKeyIndex<K, V> extends KeyIndex<K, V> {

	/**
	 * Shared array for buckets that got no keys, so empty buckets allocate nothing.
	 */
	private static final int[] EMPTY_BUCKET = {};
	private final ValueMapper<K, V> keyFunction;
	private final ImmutableList<V> list;
	/**
	 * Power-of-two bucket table. Each cell holds the {@code int[]} of list-indices whose keys hash to that bucket.
	 */
	private final int[][] buckets;
	/**
	 * Index of the first element whose key is null, or -1; null keys are never put into a bucket.
	 */
	private final int nullIndex;

	protected HashKeyIndex(ImmutableList<V> list, ValueMapper<K, V> keyFunction) {
		int n = list.size();
		// aim for a load factor of ~2/3
		int tableSize = tableSize(n + (n >> 1));
		// Masking only matches a modulo because tableSize is a power of two; bucketFor relies on
		// the same rule.
		int mask = tableSize - 1;

		// Pass 1: count entries per bucket.
		int[] counts = new int[tableSize];
		for (V v : list) {
			K k = keyFunction.map(v);
			if (k != null) {
				counts[k.hashCode() & mask]++;
			}
		}
		// Allocate per-bucket arrays, then re-zero counts to use as fill cursors.
		int[][] tmp = new int[tableSize][];
		for (int i = 0; i < tableSize; i++) {
			int c = counts[i];
			if (c == 0) {
				tmp[i] = EMPTY_BUCKET;
			} else {
				tmp[i] = new int[c];
				counts[i] = 0;
			}
		}
		// Pass 2: place indices.
		int nullIndex = -1;
		for (int i = 0; i < n; i++) {
			K k = keyFunction.map(list.get(i));
			if (k == null) {
				if (nullIndex < 0) nullIndex = i;
				continue;
			}
			int b = k.hashCode() & mask;
			// Indices go in ascending order, so with duplicate keys lookups find the lowest index.
			tmp[b][counts[b]++] = i;
		}

		this.list = list;
		this.keyFunction = keyFunction;
		this.buckets = tmp;
		this.nullIndex = nullIndex;
	}

	/**
	 * Smallest power of two at or above the argument, and at least 1.
	 */
	private int tableSize(int element) {
		int size = 1;
		while (size < element) size <<= 1;
		return size;
	}

	private K getKey(V item) {
		return keyFunction.map(item);
	}

	private int[] bucketFor(K key) {
		return buckets[key.hashCode() & (buckets.length - 1)];
	}

	@Override
	public boolean contains(K key) {
		return indexOf(key) >= 0;
	}

	@Override
	public int indexOf(K key) {
		if (key == null) return nullIndex;
		int[] bucket = bucketFor(key);
		for (int idx : bucket) {
			// Keys are not stored, so each probe maps the element again to compare.
			if (key.equals(getKey(list.get(idx)))) return idx;
		}
		return -1;
	}

	@Override
	public ImmutableList<V> values() {
		return list;
	}

	@Override
	public V get(K key) {
		if (key == null) {
			return nullIndex >= 0 ? list.get(nullIndex) : null;
		}
		int[] bucket = bucketFor(key);
		for (int idx : bucket) {
			V v = list.get(idx);
			if (key.equals(getKey(v))) return v;
		}
		return null;
	}

	@Override
	public void collectInto(Collection<? super K> result) {
		for (int[] bucket : buckets) {
			for (int idx : bucket) {
				V v = list.get(idx);
				K k = getKey(v);
				if (k != null) result.add(k);
			}
		}
	}

	@Override
	public int count() {
		return list.size();
	}
}
