/*
 * Passes address changes for an item to the control tracked under that item's interface, and skips
 * items that isRelevant rejects. Item-change notifications are ignored.
 */
package app.signal;

import app.layout.model2.AddressChain;
import app.layout.model2.ControlType;
import app.layout.model2.AddressedItem;
import app.layout.model2.RouteSlot;
import app.layout.model2.SortableObject;

public abstract class AbstractItemHandler<T extends SortableObject & AddressedItem, C extends ItemAddressControl<T>> extends ControlTracker<T, C> {

    public AbstractItemHandler(ControlType controlType, RouteSlot<T, ?> slot) {
        super(controlType, slot);
    }

    @Override
    protected final void onItemsChanged() {
        // no-op
    }

    /**
     * If no control is tracked for the item's interface, the update is dropped without any error.
     */
    public final void handleUpdate(AddressChain oldAddresses, AddressChain newAddresses, T item) {
        if (!isRelevant(item)) {
            return;
        }
        C handler = findHandler(item);
        if (null != handler) {
            handler.updateAddresses(oldAddresses, newAddresses, item);
        }
    }

    public final C findHandler(T item) {
        return findItem(item.getInterface());
    }

}
