/*
 * Object reference with attached relay settings. isSameAs adds settings equality to the
 * superclass's isSameRef, and the final hashCode folds the settings hash into the superclass hash.
 */
package app.layout.model2;

public abstract class SettingsItem<T extends SortableObject> extends ObjectRef<T> {
    private final RelayState settings;

    protected SettingsItem(T object, RelayState settings, int index) {
        super(object, index);
        this.settings = settings;
    }

    @Override
    public final int hashCode() {
        return super.hashCode() * 31 + this.settings.hashCode();
    }

    protected final boolean isSameAs(SettingsItem<?> other) {
        return this.isSameRef(other) && this.settings.equals(other.settings);
    }

    public final RelayState getSettings() {
        return this.settings;
    }
}
