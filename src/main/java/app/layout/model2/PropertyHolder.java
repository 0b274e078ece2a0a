/*
 * An element collection restricted to collection-item values; adds no members.
 */
package app.layout.model2;

public interface PropertyHolder<V extends CollectionItem> extends ElementCollection<V> {
}
