package app.layout.model2;

/**
 * Something that counts its entries.
 */
public interface Countable {

}
