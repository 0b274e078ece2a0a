package app.layout.model2;

import app.pathing.RouteInfo;
import app.pathing.RouteState;

public interface ModeHolder extends Lockable {
    /**
     * Requests the control type: through the registry when there is one, else applied here.
     */
    void updateControlType(VehicleControl newItem);

    /**
     * Stores the control type and notifies; false when it was unchanged.
     */
    boolean setControl(VehicleControl control);

    VehicleControl getControlType();

    RouteInfo getRouteInfo();

    /**
     * changeRouteInfo/changeRouteState store the value and notify (false when it was equal to the
     * old one); setRouteInfo/setRouteState are the requests (through the registry when there is
     * one, else applied here).
     */
    boolean changeRouteInfo(RouteInfo filter);

    boolean changeRouteState(RouteState info);

    void setRouteState(RouteState info);

    void setRouteInfo(RouteInfo filter);

    /**
     * Route finished: tells the controller that this holder is removed (nothing without one).
     */
    void onRemoved();

    /**
     * Route stopped: halts through the controller, or directly without one.
     */
    void releaseAll();

    /**
     * Hands the control type to the registry (a start under that control); nothing without one.
     */
    void setControlType(VehicleControl scheduler);

    void setStopReason(StopReason solutionCallback);

    RouteState getRouteState();
}
