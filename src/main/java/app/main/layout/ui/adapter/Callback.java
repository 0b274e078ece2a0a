/*
 * Single-method consumer of a value of type T.
 */
package app.main.layout.ui.adapter;

public interface Callback<T> {
    void accept(T t);
}
