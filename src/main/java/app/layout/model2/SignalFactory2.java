/*
 * A RouteSlot over RollingStock and TrainVisitor. It creates rolling stock from protocol and
 * address text or from a Lockable config, and sets its position, speed, aspect, target and delay.
 * onInit and onDone take route information and route state.
 */
package app.layout.model2;

import app.event.listener.TrainVisitor;
import app.pathing.RouteInfo;
import app.pathing.RouteState;

public interface SignalFactory2 extends RouteSlot<RollingStock, TrainVisitor> {
    void setPosition(RollingStock rollingStock, VehicleControl position);

    void setSpeed(RollingStock buffer, float speed);

    void onInit(RollingStock buffer, RouteInfo mode);

    void onDone(RollingStock buffer, RouteState pattern);

    RollingStock createSignal(String protocolConfig, String addressConfig, boolean bySpeed);

    void setAspect(RollingStock buffer, BlockReservation reservable);

    void setTarget(RollingStock rollingStock, Direction speed);

    void setDelay(RollingStock buffer, float delay);

    RollingStock createFromConfig(Lockable config);

    boolean add(RollingStock train);
}
