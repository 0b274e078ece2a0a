package app.layout.model2;

/**
 * Something with a number of items.
 */
public interface Sized {

    int size();
}
