/*
 * Node keyed on a crossing state and layered over a root node reached through getRoot. computeRoot
 * returns that root only while the crossing element's head and tail are this very state and any
 * active direction options agree; otherwise it returns null. The binding wraps a binding for the
 * root and uses computeRoot as its current node. It refreshes on the inherited state, option and
 * target events and on a crossing type change. withRoot reuses the instance when the root is
 * unchanged.
 */
package c.a.n.e.table;

import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.CrossingState;
import app.layout.model2.DecoderProperty;
import app.layout.model2.Junction2;
import app.layout.model2.ObjectType;

public final class Crossing extends KeyedNode<Junction2> {

    private final CrossingState model;

    public Crossing(final Junction2 node, final CrossingState model) {
        this(node, model, null);
    }

    public Crossing(final Junction2 node, final CrossingState model, final TrackNode override) {
        super(node, override);
        this.model = model;
    }

    @Override
    public Attachment createBinding(final NodeListener owner) {
        return isDetached() ? null : new CrossingBinding(owner);
    }

    public Junction2 getCrossingModel() {
        return getElement2();
    }

    public CrossingState getCrossingState() {
        return model;
    }

    @Override
    public Crossing withRoot(final TrackNode override) {
        // Roots are compared by identity, so an equal but distinct root still yields a new node.
        return (getRoot() == override) ? this : new Crossing(getElement2(), model, override);
    }

    @Override
    public final boolean equals(final Object other) {
        return (this == other) || (other != null && Crossing.class == other.getClass()
                && sameRootAs(((Crossing) other)) && model.equals(((Crossing) other).model));
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 31) + model.hashCode();
    }

    @Override
    public String toString() {
        return "Crossing '" + getElementName() + "', state=" + model;
    }

    @Override
    protected TrackNode computeRoot() {
        final Block probe = getCrossingModel();
        if (probe != null) {
            final ObjectType dst = probe.getHead();
            // A crossing whose head and tail differ selects nothing, even when one of them is this
            // state.
            if (dst == model && dst == probe.getTail()) {
                final AddressOptions addr = probe.getDirection();
                // Inactive options accept the state as it is; active options whose state is
                // another object make this return null.
                if (!addr.isActive() || dst == addr.getState()) {
                    return getRoot();
                }
            }
        }
        return null;
    }

    final class CrossingBinding extends SingleBinding {

        public CrossingBinding(final NodeListener owner) {
            // Binds the root so its events flow up through this binding; a null root leaves only
            // this binding's own listener.
            super(owner, getRoot());
        }

        @Override
        public Block getTarget() {
            return Crossing.this.getElement2();
        }

        @Override
        protected TrackNode computeCurrentNode() {
            return computeRoot();
        }

        @Override
        protected Crossing getOwnerNode() {
            return Crossing.this;
        }

        @Override
        public void propertyChanged(final Block source, final DecoderProperty key, final Object value) {
            if (key == DecoderProperty.CROSSING_TYPE) {
                refresh();
            }
        }
    }

}
