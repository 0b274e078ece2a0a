package app.layout.model2;

import app.event.listener.BaseListener;

/**
 * A registry that creates its items of type T, with listeners of type L.
 */
public interface ObjectFactory<T extends SortableObject, L extends BaseListener> extends RouteSlot<T, L> {
}
