/*
 * Declares no methods; it only ties a BindableModel type to a second type.
 */
package app.event.listener;

import app.layout.model2.BindableModel;

public interface ModelBinding<M extends BindableModel, C> {
}
