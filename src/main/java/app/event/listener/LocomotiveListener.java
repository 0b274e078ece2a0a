package app.event.listener;

import app.layout.model2.Locomotive;
import app.layout.model2.PropertyKey2;

/**
 * Listener of one train route.
 */
public interface LocomotiveListener extends PropertyListener<Locomotive, PropertyKey2> {
}
