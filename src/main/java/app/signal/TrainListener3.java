package app.signal;

import app.layout.model2.SortableObject;

/**
 * The concrete subclass of options items.
 */
public final class TrainListener3 extends AbstractOptionsItem {

    /**
     * Constructor for the concete subclass.
     *
     * @param name the key.
     * @param summary the summary
     * @param active the active state
     */
    public TrainListener3(String name, String summary, boolean active) {
        super(name, summary, active);
    }

    @Override
    public void reset() {
        // Each callback is forwarded to the controller only when one is set. With no controller,
        // the event is dropped.
        SignalHandler listener = getController();
        if (listener != null) {
            listener.onSectionRefreshed(this);
        }
    }

    @Override
    public void removeElement(SortableObject value) {
        SignalHandler listener = getController();
        if (listener != null) {
            listener.onSectionRemoved(this, value);
        }
    }

    @Override
    public void addElement(SortableObject value) {
        SignalHandler listener = getController();
        if (listener != null) {
            listener.onSectionAdded(this, value);
        }
    }
}
