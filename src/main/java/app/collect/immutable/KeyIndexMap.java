/*
 * Looks up values by a key that keyFunction computes from each value on demand, since keys are
 * never stored. Lookups for non-null keys scan values in order and compare with key.equals, so
 * when keys repeat the first matching value wins. Null keys are answered from nullIndex, which is
 * computed once at construction.
 */
package app.collect.immutable;

import app.function.ValueMapper;

import java.util.Collection;

final class KeyIndexMap<K, V> extends KeyIndex<K, V> {

    private final ImmutableList<V> values;
    private final ValueMapper<K, V> keyFunction;
    private final int nullIndex;

    /**
     * The null index is worked out here, which requires values and keyFunction to be assigned
     * first.
     */
    protected KeyIndexMap(ImmutableList<V> vals, ValueMapper<K, V> keyFunction) {
        this.values = vals;
        this.keyFunction = keyFunction;
        this.nullIndex = computeNullIndex();
    }

    /**
     * Returns the position of the first value whose key is null, or -1 when there is none.
     */
    private int computeNullIndex() {
        int index = 0;
        for (V o : values) {
            K k = keyFunction.map(o);
            if (k == null) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public boolean contains(K key) {
        // A null key is answered from nullIndex without scanning, and it also avoids calling
        // equals on null.
        if (key == null) {
            return nullIndex >= 0;
        }
        for (V o : values) {
            K k = keyFunction.map(o);
            if (key.equals(k)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int indexOf(K key) {
        if (key == null) {
            return nullIndex;
        }
        int index = 0;
        // index always equals i here, so the result is the position in values of the first match.
        for (int i = 0, max = values.size(); i < max; i++) {
            V o = values.get(i);
            K k = keyFunction.map(o);
            if (key.equals(k)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public ImmutableList<V> values() {
        return values;
    }

    @Override
    public V get(K key) {
        if (key == null) {
            // Without a value whose key is null, a null key misses, just like an absent key.
            return nullIndex >= 0 ? values.get(nullIndex) : null;
        }
        for (V val : values) {
            K k = keyFunction.map(val);
            if (key.equals(k)) {
                return val;
            }
        }
        return null;
    }

    @Override
    public void collectInto(Collection<? super K> into) {
        for (V val : values) {
            // Values whose key is null are left out, so into may receive fewer keys than count()
            // reports.
            K key = keyFunction.map(val);
            if (key != null) {
                into.add(key);
            }
        }
    }

    @Override
    public int count() {
        // Counts every value, including those whose key is null.
        return values.size();
    }
}
