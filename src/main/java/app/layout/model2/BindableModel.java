package app.layout.model2;

/**
 * Marks a model that a view can bind to; it adds no members.
 */
public interface BindableModel {
}
