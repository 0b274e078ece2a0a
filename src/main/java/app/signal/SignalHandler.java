/*
 * Declares a controller that listens to train sections, and that must also take callbacks when a
 * section is refreshed or when an item is added to or removed from a section.
 */
package app.signal;

import app.event.listener.ActionEventHandler;
import app.layout.model2.ControllerDevice;
import app.layout.model2.EventListener;
import app.layout.model2.PropertyKey;
import app.layout.model2.SortableObject;
import app.layout.model2.TrainSection;

public interface SignalHandler extends ControllerDevice, EventListener<TrainSection, PropertyKey, ActionEventHandler> {

    void onSectionRefreshed(final TrainSection section);

    void onSectionAdded(final TrainSection section, final SortableObject item);

    void onSectionRemoved(final TrainSection section, final SortableObject item);
}
