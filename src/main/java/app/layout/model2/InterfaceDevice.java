package app.layout.model2;

import app.station.Accessory;
import app.station.ChangeDetector;

/**
 * An item attached to a command-station interface (the INTERFACE property), which tells it about
 * changes of the interface and its release.
 */
public interface InterfaceDevice {

    /**
     * The interface the item is attached to, null for none.
     */
    Accessory getInterface();

    void setPanel(Accessory accessory);

    /**
     * The item's device address on its interface (the ID property; PropertyStore's getter).
     */
    Address3 getId();

    void setId(Address3 id);

    /**
     * Whether the item can be selected on its interface.
     */
    boolean isSelectable();

    /**
     * The interface reported a change.
     */
    void onEvent(ChangeDetector event);

    /**
     * The interface released the item.
     */
    void onRelease();

    void refresh();

    /**
     * The kind of control the item takes from its interface (vehicles, accessories, feedbacks,
     * boosters ...): the interface's sessions attach and detach items by it.
     */
    ControlType getCategory();
}
