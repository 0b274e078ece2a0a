package app.layout.model2;

/**
 * Marks a type of the layout model; it adds no members.
 */
public interface CollectionItem extends SortableObject {
}
