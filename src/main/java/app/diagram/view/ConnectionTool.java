/*
 * Widget over a track element that reaches a train through the element's block: only a BlockState
 * yields a locomotive, whose active train assignment gives the RollingStock. A press drives that
 * train's route state or control type, and drawing shows route state and info only in control
 * mode. Any lookup step may yield null, and callers then leave the train alone.
 */
package app.diagram.view;

import app.layout.model2.ModeHolder;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.TrainAssignment;
import app.layout.model2.VehicleControl;
import app.pathing.RouteState;

public final class ConnectionTool extends ElementWidget<TrackElement> implements SelectableLayer, InputHandler {

    public ConnectionTool() {
    }

    /**
     * Null when the locomotive is null or its sequence has no active train, otherwise the assigned
     * train.
     */
    private static RollingStock trainOf(Locomotive4 loco) {
        if (loco != null) {
            TrainAssignment train = loco.getSequence().getActiveTrain();
            if (train != null) {
                return train.getTrain();
            }
        }
        return null;
    }

    @Override
    public boolean handleInput(InputEvent event) {
        if (!event.isPressed()) {
            return false;
        }
        Locomotive4 loco = getLocomotive();
        RollingStock train = trainOf(loco);
        if (train != null) {
            RouteState state = train.getRouteState();
            int button = event.getButton();
            if (state.isActive()) {
                // On an active route, a first button 1 moves it to FINISHING and a second button 1
                // releases everything; button 2 releases at once.
                switch (button) {
                    case 1:
                        if (!state.isFinishing()) {
                            train.setRouteState(RouteState.FINISHING);
                            break;
                        }
                        train.releaseAll();
                        break;
                    case 2:
                        train.releaseAll();
                        break;
                    default:
                }
            }
            else if (button == 1) {
                // Control type changes only on button 1 while no route is active, and only for a
                // locked train whose route has a lead.
                if (train.isLocked()) {
                    if (train.getRoute().hasLead()) {
                        // Shift wins over Control: Shift with or without Control gives MANUAL,
                        // Control alone SEMI, neither AUTOMATIC.
                        VehicleControl ctlType = event.isShiftDown() ? VehicleControl.MANUAL : (event.isControlDown() ? VehicleControl.SEMI : VehicleControl.AUTOMATIC);
                        train.setControlType(ctlType);
                    }
                }
            }
        }
        return true;
    }

    public Locomotive4 getLocomotive() {
        TrackElement item = getElement();
        if (item instanceof BlockState) {
            return ((BlockState) item).getBlock();
        }
        return null;
    }

    @Override
    public void draw(ControlVisitor view) {
        // locomotiveFor returns the locomotive it drew. In control mode with no train, nothing more
        // is drawn.
        Locomotive4 loco = view.locomotiveFor(this);
        if (view.getMode().isOnline()) {
            ModeHolder train = trainOf(loco);
            if (train != null) {
                view.drawRouteState(train.getRouteState());
                view.drawRouteInfo(train.getRouteInfo());
            }
        }
        else {
            // Outside control mode the route state is drawn as NONE and no route info is drawn.
            view.drawRouteState(RouteState.NONE);
        }
    }
}
