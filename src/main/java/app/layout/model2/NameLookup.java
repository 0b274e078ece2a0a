package app.layout.model2;

/**
 * Element collection that also resolves its elements by name.
 */
public interface NameLookup<G extends TrackSection> extends ElementCollection<G> {

    /**
     * Retrieves an element by its name from the collection.
     * 
     * @param name  the name of the element
     * @return      the element with the given name
     */
    G getByName(String name);

}
