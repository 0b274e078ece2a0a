package app.layout.model2;

/**
 * Cache for building a shared network collection
 */
public final class SharedRegistry<G extends TrackSection> extends Registry<G, NameLookup<G>> {
    private SharedRegistry(NameLookup<G> owner) {
        super(owner);
    }

    /**
     * Create cache to encapsulate the owner
     *
     * @param owner owner cache
     * @return register
     */
    public final static <T extends TrackSection> SharedRegistry<T> of(NameLookup<T> owner) {
        return new SharedRegistry<>(owner);
    }

    /**
     * Get or create element
     *
     * @param name element identifier
     * @return element
     */
    public final G getOrCreate(String name) {
        // Look up known element
        G cont = get(name);
        if (cont == null) {
            // Create element
            cont = owner.getByName(name);
            // Register element
            register(cont);
        }
        return cont;
    }
}
