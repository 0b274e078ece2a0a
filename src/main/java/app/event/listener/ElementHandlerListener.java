package app.event.listener;

import app.layout.model2.ItemProperty;
import app.layout.model2.RouteLink;

/**
 * Combines property and element callbacks for route links in one type.
 */
public interface ElementHandlerListener extends PropertyListener<RouteLink, ItemProperty>, ElementListener<RouteLink> {
}
