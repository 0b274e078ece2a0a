package app.layout.model2;

import app.pathing.RouteInfo;
import app.pathing.RouteState;

public interface ModeHolder extends Lockable {
    void setDetails(VehicleControl newItem);

    VehicleControl getControlType();

    RouteInfo getRouteInfo();

    /**
     * isAllowed and removeOption take a RouteInfo filter, while addOption takes a RouteState.
     */
    boolean isAllowed(RouteInfo filter);

    boolean isAllowedOption(RouteState info);

    void addOption(RouteState info);

    void removeOption(RouteInfo filter);

    void reset();

    void clear();

    void setSettings(VehicleControl scheduler);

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
