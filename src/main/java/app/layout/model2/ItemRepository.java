package app.layout.model2;

import app.event.listener.BoosterListener;
import app.signal.PanelItemList;
import app.station.Accessory;

/**
 * An interface for adding and removing booster instances.
 */
public interface ItemRepository extends RouteSlot<Booster, BoosterListener> {

    /**
     * Creates a new booster instance.
     *
     * @param name   The booster name
     * @param description The booster description
     * @return The booster instance
     */
    Booster createItem(String name, String description);

    /**
     * Adds the given booster to this interface.
     *
     * @param booster The booster instance
     * @param state   The booster state to set
     */
    void attach(Booster booster, BoosterState state);

    /**
     * Removes the given booster from this interface.
     *
     * @param booster The booster instance
     * @param channel The power reading
     */
    void detach(Booster booster, PowerReading channel);

    /**
     * The view is created for an Accessory interface device, which is the type that PropertyKind
     * declares for INTERFACE.
     */
    PanelItemList createView(Accessory device);
}
