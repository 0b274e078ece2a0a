/*
 * Group node for a rail device that also records a turn direction. A shared NONE instance stands
 * for an absent device without a set side, and create returns it in that case. Its binding
 * registers on the device and tells the owner that this route's selection changed when the type,
 * direction or active property changes. A detached route gets no binding at all.
 */
package c.a.n.e.table;

import app.event.listener.ControllerListener;
import app.layout.model2.PropertyKey3;
import app.layout.model2.PropertyStore;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteChoice;
import app.layout.model2.TrackSide;
import app.layout.model2.TurnDirection;

public final class Route extends ChoiceGroup<RailDevice> {

    public static final Route NONE = new Route(null, TrackSide.NONE, RouteChoice.FALLBACK_CHOICE, TurnDirection.NONE);

    private final TurnDirection kind;

    private Route(final RailDevice model, final TrackSide key, final RouteChoice priority, final TurnDirection kind) {
        super(model, key, priority);
        this.kind = kind;
    }

    public static final Route create(final RailDevice model, final TrackSide key, final RouteChoice priority, final TurnDirection kind) {
        // A null model with a set side still makes a new, detached route rather than NONE.
        return (model == null && !key.isSet()) ? NONE : new Route(model, key, priority, kind);
    }

    @Override
    public Attachment createBinding(final NodeListener owner) {
        return isDetached() ? null : new RouteBinding(owner);
    }

    public RailDevice getRouteModel() {
        return getElement2();
    }

    public TurnDirection getKind() {
        return kind;
    }

    @Override
    public final boolean equals(final Object other) {
        // The turn direction takes part in equality but not in the hash, which ChoiceGroup fixes
        // as final.
        return (this == other) || (other != null && Route.class == other.getClass()
                && sameGroup((Route) other) && kind == ((Route) other).kind);
    }

    final class RouteBinding extends ControllerListener implements Attachment {

        private final NodeListener owner;

        public RouteBinding(final NodeListener owner) {
            this.owner = owner;
        }

        private void notifyOwner() {
            owner.onSelectionChanged(Route.this);
        }

        @Override
        public void propertyChanged(final RailDevice source, final PropertyKey3 key, final Object value) {
            if (key == PropertyKey3.TYPE || key == PropertyKey3.DIRECTION || key == PropertyKey3.ACTIVE) {
                notifyOwner();
            }
        }

        @Override
        public void released(final RailDevice source) {
            // Unregisters from the device reported as released.
            source.removeListener(this);
        }

        @Override
        public void close() {
            // When the holder yields no device, nothing is removed.
            final PropertyStore target = getRouteModel();
            if (target != null) {
                target.removeListener(this);
            }
        }

        @Override
        public void open() {
            final PropertyStore target = getRouteModel();
            if (target != null) {
                target.addListener(this);
            }
        }
    }
}
