/*
 * Editable item with a control type, a replaceable accessory, a lock flag and a hook for a change
 * listener.
 */
package app.layout.model2;

import app.station.Accessory;
import app.station.ChangeDetector;

public interface ItemEditor extends SortableObject {
    ControlType getStatus();

    Accessory getDetails();

    boolean isLocked();

    void setListener(ChangeDetector changeDetector);

    void refresh5();

    void setDetails(Accessory accessory);
}
