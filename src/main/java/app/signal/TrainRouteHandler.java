package app.signal;

import app.event.listener.RouteEventListener;
import app.layout.model2.ItemProperty;
import app.layout.model2.LayoutPresenter;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteStore;

/**
 * Route store that also presents route links to route event listeners and handles single routes.
 */
public interface TrainRouteHandler
		extends RouteStore, LayoutPresenter<RouteLink, ItemProperty, RouteEventListener> {
	@Override
	boolean add(RouteLink wagon);

	/**
	 * Handles the given route.
	 *
	 * @param route the route to handle
	 */
	void handle(RouteLink route);
}
