package app.layout.model2;

/**
 * Something with a name and a description.
 */
public interface NamedElement {

    String getName();

    String getDescription();
}
