/*
 * Sequence node for a controllable turnout whose children line up with the turnout's states,
 * shifted by the offset. The selected child sits at the position of the head state in the signal
 * aspect list, provided head and tail agree. findFirst narrows the search to the current state for
 * manual turnouts. Otherwise it searches only children whose state mapping entry is positive or
 * fed from the head state. Its binding also binds every child and refreshes on state, option,
 * target or turnout type changes.
 */
package c.a.n.e.table;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ImmutableList;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.Controllable;
import app.layout.model2.DecoderOptions;
import app.layout.model2.DecoderProperty;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.SectionSpec;
import app.layout.model2.StateMapping;

public final class Turnout extends NodeSequence<Controllable> {

    public Turnout(final Controllable model, final int offset) {
        this(model, offset, EMPTY);
    }

    public Turnout(final Controllable model, final int offset, final ImmutableList<TrackNode> items) {
        super(model, offset, items);
    }

    @Override
    public Attachment createBinding(final NodeListener owner) {
        return isDetached() ? null : new TurnoutBinding(owner);
    }

    @Override
    protected TrackNode selectedNode() {
        final Controllable model = getTurnout();
        if (model != null) {
            final ObjectType state = model.getHead();
            // Head and tail must be the same object, and active direction options must agree with
            // it; otherwise nothing is selected.
            if (state == model.getTail()) {
                final AddressOptions addr = model.getDirection();
                if (!addr.isActive() || state == addr.getState()) {
                    // A state missing from the list gives indexOf -1, which childAt maps to null
                    // when the offset is not negative.
                    return childAt(model.getSignalAspect().getElements().indexOf(state));
                }
            }
        }
        return null;
    }

    public Controllable getTurnout() {
        return getElement2();
    }

    @Override
    public final boolean equals(final Object other) {
        return (this == other) || (other != null && Turnout.class == other.getClass()
                && sameSequence((Turnout) other));
    }

    public SectionSpec getStateFor(final TrackNode sub) {
        final Controllable model = getTurnout();
        if (model != null) {
            final int idx = indexOf2(sub);
            if (idx >= 0) {
                // The offset-adjusted number from indexOf2 indexes the state list directly; a
                // number past its end gives SectionSpec.NONE.
                final ImmutableList<SectionSpec> data = model.getSignalAspect().getElements();
                if (idx < data.size()) {
                    return data.get(idx);
                }
            }
        }
        return SectionSpec.NONE;
    }

    @Override
    public Turnout withSubNodes(final ImmutableList<TrackNode> items) {
        // The new turnout is trimmed again by the constructor, so its offset can differ from this
        // one's.
        return (getChildren().contentEquals(items)) ? this : new Turnout(getTurnout(), getOffset(), items);
    }

    @Override
    public String toString() {
        return "Turnout '" + getElementName() + "', subNodes" + '=' + subNodeCount();
    }

    @Override
    public GroupNode findFirst(final Resolver<GroupNode> result) {
        final Controllable model = getTurnout();
        if (model == null) {
            return super.findFirst(result);
        }
        final StateMapping state = model.getStateMapping();
        final BitEnumSet<DecoderOptions> options = model.getItems(); // the OPTIONS property
        // Manual turnouts search only the child at the tail state's position, unless the SPRING
        // option is also set and there is at most one child.
        if (options.containsBit(DecoderOptions.MANUAL) && (!options.containsBit(DecoderOptions.SPRING) || subNodeCount() > 1)) {
            final TrackNode node = childAt(state.indexOf(model.getTail())); // the current state
            return (node != null) ? node.findFirst(result) : null;
        }
        final ObjectType dsrc = model.getHead();
        final int solCount = state.size();
        int idx = getOffset();
        for (final TrackNode node : getChildren()) {
            // Children beyond the mapping's size are never searched; offset 1, three children and
            // a mapping of size 3 pair the first two children with entries 1 and 2 and stop before
            // the third.
            if (idx == solCount) {
                break;
            }
            final RouteOutputSet rs = state.get(idx++);
            if (rs.isPositive() || rs.getSource() == dsrc) {
                final GroupNode suid = node.findFirst(result);
                if (suid != null) {
                    return suid;
                }
            }
        }
        return null;
    }


    final class TurnoutBinding extends MultiBinding {

        public TurnoutBinding(final NodeListener owner) {
            super(owner, Turnout.this.getChildren());
        }

        @Override
        public Block getTarget() {
            return Turnout.this.getElement2();
        }

        @Override
        protected TrackNode computeCurrentNode() {
            return selectedNode();
        }

        @Override
        public void propertyChanged(final Block source, final DecoderProperty key, final Object value) {
            if (key == DecoderProperty.TURNOUT_TYPE) {
                refresh();
            }
        }

        @Override
        protected Turnout getOwnerNode() {
            return Turnout.this;
        }
    }
}
