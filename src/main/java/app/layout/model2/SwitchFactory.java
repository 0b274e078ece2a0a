/*
 * A RouteSlot over Turnout and EventKind that creates turnouts from owner and type text plus an
 * ItemCategory, and sets an option on one.
 */
package app.layout.model2;

import app.event.listener.EventKind;

public interface SwitchFactory extends RouteSlot<Turnout, EventKind> {
    Turnout createSwitch(String ownerConfig, String typeConfig, ItemCategory direction);

    void setOption(Turnout sw, IntersectionState option);
}
