package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.event.listener.BaseListener;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * The public contract of an item registry: items of type T, found by name or address, changed
 * through property keys of type G, with listeners of type L attached.
 *
 * @param <T> the item type
 * @param <G> the property key type
 * @param <L> the listener type
 */
public interface EventListener<T, G, L extends BaseListener> extends Iterable<T>, SettingsBase<L> {

    ImmutableSet<T> findAll(Address3 address);

    ImmutableList<T> selectAll(Collection<T> collection);

    boolean requestAdd(T item);

    boolean add(T item);

    boolean remove(T item);

    ImmutableList<T> addAll(Collection<T> items);

    int getMaxSize();

    void setMaxSize(int value);

    boolean containsElement(T e);

    void setIntValue(T object, G property, int value);

    void setValue(T object, G property, Object value);

    void updateValue(T object, G key, Object value);

    T findByName(String name);

    boolean hasName(String name);

    void renameItem(String newName, T item);

    @Override
    void forEach(Consumer<? super T> consumer);

    ImmutableList<T> getSnapshot();

    int size();
}
