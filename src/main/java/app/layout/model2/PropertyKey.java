package app.layout.model2;

/**
 * A property key of an item kept in a panel device or options item: a key filter that also tells
 * which key holds the interface (command station) the item is attached to.
 */
public interface PropertyKey extends PropertyDescriptor {
}
