package app.layout.model2;

import app.event.listener.CarRouteVisitor;

/**
 * The registry of the car routes.
 */
public interface ViewBase extends RouteSlot<Locomotive2, CarRouteVisitor> {

    /**
     * Creates a car route and adds it to the registry.
     */
    Locomotive2 createRoute(String name, String description, boolean active);
}
