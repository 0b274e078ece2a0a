package app.layout.model2;

import app.event.listener.Lamps;

public interface Creator extends RouteSlot<Locomotive, Lamps> {

    /**
     * Creates a Locomotive from the two names and the left flag.
     */
    Locomotive create(String itemName, String fullName, boolean left);
}
