/*
 * Base element that supplies a rolling stock type through its single get method.
 */
package app.layout.model2;

public interface Provider extends BaseElement {
    RollingStockType get();
}
