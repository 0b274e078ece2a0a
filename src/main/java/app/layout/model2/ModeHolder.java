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
     * Stores the route info and notifies; false when it was equal to the old one.
     */
    boolean changeRouteInfo(RouteInfo info);

    /**
     * Requests the route info: through the registry when there is one, else applied here.
     */
    void setRouteInfo(RouteInfo info);

    /**
     * Stores the route state and notifies; false when it was equal to the old one.
     */
    boolean changeRouteState(RouteState state);

    /**
     * isAllowed and removeOption take a RouteInfo filter, while addOption takes a RouteState.
     */
    boolean isAllowed(RouteInfo filter);

    boolean isAllowedOption(RouteState info);

    void addOption(RouteState info);

    void removeOption(RouteInfo filter);

    void reset();

    void clear();

    /**
     * Hands the control type to the registry (a start under that control); nothing without one.
     */
    void setControlType(VehicleControl scheduler);

    void setStopReason(StopReason solutionCallback);

    RouteState getRouteState();

    /**
     * Route finished: tells the controller that this holder is removed (nothing without one).
     */
    void onRemoved();

    /**
     * Route stopped: halts through the controller, or directly without one.
     */
    void releaseAll();
}
