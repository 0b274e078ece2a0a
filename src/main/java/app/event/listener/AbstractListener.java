package app.event.listener;

import app.layout.model2.RouteLink;

/**
 * Element callbacks are inherited no-ops; subclasses supply the rest of ElementHandlerListener.
 */
public abstract class AbstractListener extends AbstractElementListener<RouteLink> implements ElementHandlerListener {

}
