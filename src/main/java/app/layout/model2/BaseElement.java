package app.layout.model2;

/**
 * A property key with its value types that also tells which key holds the interface (command
 * station) of the item.
 */
public interface BaseElement extends PropertyKey {
}
