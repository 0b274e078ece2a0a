package app.layout.model2;

import app.event.listener.RouteEventListener;

/**
 * Route builder layout element
 */
public interface RouteStore extends RouteSlot<RouteLink, RouteEventListener>, RouteCollection<RouteLink> {
    /**
     * Create route
     *
     * @param name name displayed on button
     * @param mnemo mnemonics to assign
     * @param immediate immediate start flag
     * @return route
     */
    RouteLink createRoute(String name, String mnemo, boolean immediate);
}
