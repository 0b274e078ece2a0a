/*
 * Keeps the source handler listener attached to routes: onAdded registers it on a route and
 * onRemoved unregisters it, so the listener follows routes as the set reports them.
 */
package app.signal;

import app.event.listener.ElementHandlerListener;
import app.layout.model2.RouteLink;

public final class SignalEventAdapter extends ListenerSet<RouteLink, ElementHandlerListener> {

    public SignalEventAdapter(final ElementHandlerListener source) {
        super(source);
    }

    @Override
    public void onAdded(final RouteLink route, final ElementHandlerListener listener) {
        route.addListener(listener);
    }

    @Override
    public void onRemoved(final RouteLink route, final ElementHandlerListener listener) {
        route.removeListener(listener);
    }
}
