package app.layout.model2;

import app.collect.immutable.MapFactory;

import java.util.Map;

/**
 * Cache of named elements in front of an element collection
 */
public abstract class Registry<T extends SortableObject, C extends ElementCollection<T>> {
    private Map<String, T> byName;
    protected final C owner;

    /**
     * Create registry
     *
     * @param owner layout collection
     */
    protected Registry(C owner) {
        this.owner = owner;
    }

    /**
     * Register entry
     *
     * @param e value
     */
    public final void register(T e) {
        // The map is created lazily on the first registration; until then get goes straight to the
        // owner.
        if (null == byName)
            byName = MapFactory.newHashMap();
        // A second entry with the same name replaces the first.
        byName.put(e.getName(), e);
    }

    /**
     * Get element by name, falling back to the owner collection
     *
     * @param name element name
     * @return entry or {@code null}
     */
    public final T get(String name) {
        final Map<String, T> m = byName;
        final T e = (null == m) ? null : m.get(name);
        // Local entries shadow the owner's; a miss falls back to owner.findByName.
        return (null == e) ? owner.findByName(name) : e;
    }

    @Override
    public String toString() {
        if (null == byName)
            return "Map empty";

        return "Map size=" + byName.size();
    }
}
