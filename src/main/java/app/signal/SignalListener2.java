/*
 * Listener contract for turnouts that adds a status callback to the generic event listener and
 * switch factory contracts.
 */
package app.signal;

import app.layout.model2.EventListener;
import app.layout.model2.IntersectionState;
import app.layout.model2.SwitchFactory;
import app.layout.model2.Turnout;
import app.layout.model2.VehicleProperty;
import app.event.listener.EventKind;

public interface SignalListener2 extends SwitchFactory, EventListener<Turnout, VehicleProperty, EventKind> {

    void updateStatus(Turnout element, IntersectionState status);

}
