package app.layout.model2;

/**
 * Something with a name that may carry a label.
 */
public interface Labeled {

    boolean hasLabel();

    String name();
}
