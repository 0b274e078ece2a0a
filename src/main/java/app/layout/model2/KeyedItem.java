package app.layout.model2;

/**
 * An object which contains a key built from the object instance and the given settings object.
 */
public abstract class KeyedItem<T extends SortableObject> extends ObjectRef<T> {
    private final TrackStep settings;

    protected KeyedItem(T item, TrackStep settings, int index) {
        super(item, index);
        this.settings = settings;
    }

    @Override
    public int hashCode() {
        // settings must be non-null. Two objects that are sameAs must have equal hash codes, or
        // equal keys can hash differently.
        return super.hashCode() * 31 + settings.hashCode();
    }

    protected boolean isEqualTo(KeyedItem<?> ref) {
        // The reference and index are checked first, then the settings through sameAs.
        return this.isSameRef(ref) && this.settings.sameAs(ref.settings);
    }

    /**
     * Returns the settings object used in the comparison.
     *
     * @return The options object
     */
    public final TrackStep getSettings() {
        return this.settings;
    }
}
