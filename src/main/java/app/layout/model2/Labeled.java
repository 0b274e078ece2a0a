package app.layout.model2;

/**
 * Something with a name that can be active or inactive.
 */
public interface Labeled {

    boolean hasLabel();

    String name();
}
