package app.layout.model2;

import app.station.Accessory;

/**
 * An item attached to a command-station interface (the INTERFACE property).
 */
public interface InterfaceDevice {

    /**
     * The interface the item is attached to, null for none.
     */
    Accessory getInterface();

    void setPanel(Accessory accessory);
}
