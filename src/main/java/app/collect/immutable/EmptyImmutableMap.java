package app.collect.immutable;

import java.util.Collection;

final class EmptyImmutableMap<K, V extends KeyedMarker<K>> extends KeyIndex<K, V> {

    /**
     * One shared instance, raw so it can stand in for any key and value types. It holds nothing,
     * so every lookup misses and indexOf gives -1.
     */
    public static KeyIndex EMPTY = new EmptyImmutableMap();

    private EmptyImmutableMap() {
    }

    @Override
    public boolean contains(K key) {
        return false;
    }

    @Override
    public int indexOf(K key) {
        return -1;
    }

    @Override
    public ImmutableList<V> values() {
        return ImmutableList.empty();
    }

    @Override
    public V get(K key) {
        return null;
    }

    @Override
    public void collectInto(Collection<? super K> into) {
    }

    @Override
    public int count() {
        return 0;
    }

}
