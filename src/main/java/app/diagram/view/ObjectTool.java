/*
 * Tile widget bound to at most one TrainController. It listens on that controller: route changes
 * call notifyChanged, and a release is handed to defer, which later unbinds the controller only if
 * it is still the bound one. A press toggles the controller's enabled state through ControlCycler,
 * and drawing shows its status only in control mode.
 */
package app.diagram.view;

import app.event.listener.TrainControllerAdapter;
import app.event.listener.TrainControllerListener;
import app.layout.model2.ControlCycler;
import app.layout.model2.PropertyStore;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrainController;

/** Handles drawing of individual train controller */
public final class ObjectTool extends ElementWidget<TrackElement> implements SelectableLayer, InputHandler {
    private TrainController object;

    private final TrainControllerListener listener = new TrainControllerAdapter() {
        private void onRemoved(TrainController ctl) {
            ObjectTool.this.onObjectRemoved(ctl);
        }

        @Override
        public void onRouteChanged(final TrainController ctl) {
            ObjectTool.this.notifyChanged();
        }

        @Override
        public void released(final TrainController ctl) {
            ObjectTool.this.defer(() -> onRemoved(ctl));
        }
    };

    @Override
    public boolean handleInput(InputEvent event) {
        if (!event.isPressed()) {
            return false;
        }
        TrainController ctl = getObject();
        if (ctl != null) {
            ControlCycler.toggleEnabled(ctl);
        }
        return true;
    }

    public final TrainController getObject() {
        return object;
    }

    void onObjectRemoved(TrainController ctl) {
        // Identity check, so a deferred release of a controller already replaced leaves the
        // current one bound.
        if (object == ctl) {
            setObject(null);
        }
    }

    /**
     * Setting the same controller again does nothing; otherwise the listener moves from the old
     * controller to the new one and a change is signalled.
     */
    public void setObject(TrainController ctl) {
        PropertyStore current = object;
        if (current != ctl) {
            if (current != null) {
                current.removeListener(listener);
            }
            object = ctl;
            if (ctl != null) {
                ctl.addListener(listener);
            }
            notifyChanged();
        }
    }

    /**
     * Detaches without notifyChanged before the base class closes.
     */
    @Override
    public void close() {
        PropertyStore s = object;
        if (s != null) {
            s.removeListener(listener);
            object = null;
        }
        super.close();
    }

    @Override
    public void draw(ControlVisitor view) {
        view.locomotiveFor(this);
        TrainController ctl;
        TrackRouteState state = null;
        if (view.getMode().isOnline()
                && (ctl = getObject()) != null) {
            state = ctl.getStatus();
        }
        // Offline, or with no controller, a null state is drawn.
        view.drawRouteState(state);
    }
}
