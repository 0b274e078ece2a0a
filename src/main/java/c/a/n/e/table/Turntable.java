/*
 * Sequence node for a turntable whose children correspond to ring positions through the
 * turntable's options, which map ring ids to child numbers. NEXT selects the node at the head
 * position and PREV the node half a turn away. Other sides try the head position first and fall
 * back to the opposite one. For a source section, directionTo and connectionTo work out the side
 * and the ring position that lead to a child. They use a position recorded by the source's
 * controlling train when one exists, and the turntable's tail otherwise.
 */
package c.a.n.e.table;

import app.collect.immutable.ImmutableList;
import app.layout.model2.BlockPosition;
import app.layout.model2.CellRing;
import app.layout.model2.Connection;
import app.layout.model2.DecoderProperty;
import app.layout.model2.Locomotive4;
import app.layout.model2.RouteElement;
import app.layout.model2.SlotList;
import app.layout.model2.TrackSection;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TurntablePosition;
import app.layout.model2.Block;

public final class Turntable extends ParamTable<RouteElement> {

    public Turntable(final RouteElement model, final TrackSide key, int offset) {
        this(model, key, offset, EMPTY);
    }

    public Turntable(final RouteElement model, final TrackSide key, final int offset, final ImmutableList<TrackNode> items) {
        super(model, key, offset, items);
    }

    private TrackNode oppositeNode(final int fID, final CellRing options) {
        final int len = options.capacity();
        // Half the ring size; capacity 8 and id 6 give (6 + 4) % 8 = 2.
        final int idMax = len >> 1;
        return nodeAt((fID + idMax) % len, options);
    }

    // PREV when the target lies within the middle half of the ring as seen from the source
    private static TrackSide calcDirection(final int fID, final int nID, final int total) {
        // With total 8, lim is 2: from id 1, id 2 (delta 1) and id 7 (delta 6) are NEXT, while id
        // 6 (delta 5) is PREV.
        final int lim = total >> 2;
        final int delta = (nID - fID + total) % total;
        return ((delta < lim) || (delta >= (total - lim))) ? TrackSide.NEXT : TrackSide.PREV;
    }

    private TrackNode findNodeFor(final TrackSection src) {
        // Matches by identity: the resolver accepts only a group whose element is the very section
        // asked for.
        final Resolver<GroupNode> selector = (final GroupNode grp) -> (grp.getElement() != src) ? null : grp;
        // A child matches when its findLast reaches such a group anywhere below it.
        return getChildren().findAnyMatch((final TrackNode item) -> item.findLast(selector) != null);
    }

    private static TurntablePosition resolveConnection(final TrackSection src, final RouteElement model) {
        if (src instanceof Locomotive4) {
            final Locomotive4 loco = ((Locomotive4) src);
            if (loco.isLocked()) { // the ACTIVE property
                final TrainAssignment block = loco.getSequence().getActiveTrain();
                // The train's recorded position on this turntable is used only when the train is
                // controlling and has an entry for this model; every other case falls back to the
                // turntable's tail.
                if (block != null && block.isControlling()) {
                    BlockPosition items = block.getItems().findItemFor(model);
                    if (items != null) {
                        return (TurntablePosition) items.getObject();
                    }
                }
            }
        }
        return model.getTail();
    }

    private TrackNode nodeAt(final int index, final CellRing options) {
        // The ring id is turned into a child number by the options, then into a list position by
        // childAt, which gives null outside the list.
        return childAt(options.indexOf(index));
    }

    @Override
    public Attachment createBinding(final NodeListener owner) {
        return isDetached() ? null : new TurntableBinding(owner);
    }

    @Override
    protected TrackNode selectedNode() {
        final RouteElement model = getTurntable();
        if (model != null) {
            final TurntablePosition headPos = model.getHead();
            // NONE (hidden) stands for no position.
            final int fID = headPos.isHidden() ? -1 : headPos.getCount();
            if (fID >= 0) {
                final CellRing options = model.getOptions();
                switch (getKeyKind()) {
                    case NEXT:
                        return nodeAt(fID, options);
                    case PREV:
                        return oppositeNode(fID, options);
                    default: {
                        final TrackNode node = nodeAt(fID, options);
                        if (node != null) {
                            return node;
                        }
                        return oppositeNode(fID, options);
                    }
                }
            }
        }
        return null;
    }

    public final TrackSide directionTo(final TrackSection src, final Locomotive4 dst) {
        final RouteElement model = getTurntable();
        if (model == null) {
            return TrackSide.NONE;
        }
        // The target is found among the children by section identity, then mapped through its
        // offset-adjusted number to a ring id; a failed step yields NONE.
        final TrackNode node = findNodeFor(dst);
        if (node != null) {
            final int idx = indexOf2(node);
            if (idx >= 0) {
                final SlotList options = model.getOptions();
                if (idx < options.size()) {
                    final int nID = options.getIdAt(idx);
                    // A negative ring id counts as no connection.
                    if (nID >= 0) {
                        final TurntablePosition conn = resolveConnection(src, model);
                        return calcDirection(conn.getCount(), nID, options.capacity());
                    }
                }
            }
        }
        return TrackSide.NONE;
    }

    public TurntablePosition connectionTo(final TrackSection src, final TrackNode sub) {
        final RouteElement model = getTurntable();
        if (model != null) {
            final int idx = indexOf2(sub);
            if (idx >= 0) {
                final SlotList options = model.getOptions();
                if (idx < options.size()) {
                    final int total = options.capacity();
                    final int lim = total >> 1;
                    final TurntablePosition conn = resolveConnection(src, model);
                    int head = conn.getCount();
                    int tail = options.getIdAt(idx);
                    final TrackSide key = getKeyKind();
                    // Keys that are both fall back to calcDirection; a fixed NEXT or PREV key is
                    // used as is.
                    final TrackSide dir = key.isBoth() ? calcDirection(head, tail, total) : key;
                    if (dir.isPrev()) {
                        // For PREV the target id moves half a turn, as oppositeNode does for
                        // selection.
                        tail = (tail + lim) % total;
                    }
                    final int dis = (tail - head + total) % total;
                    // Trace with capacity 8, head 1, slot id 6 and both sides: the direction is
                    // PREV, tail becomes (6 + 4) % 8 = 2, dis is 1, which is below lim 4, so the
                    // flag is true. At dis 0 or exactly 4, the current position's isClockwise flag
                    // is kept.
                    return TurntablePosition.of(tail, (dis == 0 || dis == lim) ? conn.isClockwise() : (dis < lim));
                }
            }
        }
        return TurntablePosition.NONE;
    }

    public RouteElement getTurntable() {
        return getElement2();
    }

    @Override
    public final boolean equals(final Object other) {
        return (this == other) || (other != null && Turntable.class == other.getClass()
                && matchesKind((Turntable) other));
    }

    public Connection getStateFor(final TrackNode sub) {
        final RouteElement model = getTurntable();
        if (model != null) {
            final int idx = indexOf2(sub);
            if (idx >= 0) {
                // Connections are indexed by the offset-adjusted number; an out-of-range number
                // gives null, unlike the NONE result in Turnout.
                final ImmutableList<Connection> data = model.getOptions().getItems();
                if (idx < data.size()) {
                    return data.get(idx);
                }
            }
        }
        return null;
    }

    @Override
    public Turntable withSubNodes(final ImmutableList<TrackNode> items) {
        // The rebuilt node keeps the element, key side and offset, and its constructor trims the
        // new items again.
        return (getChildren().contentEquals(items)) ? this : new Turntable(getElement2(), getKeyKind(), getOffset(), items);
    }

    @Override
    public String toString() {
        return "Turntable '" + getElementName() + "', subNodes" + '=' + subNodeCount();
    }

    final class TurntableBinding extends MultiBinding {

        public TurntableBinding(final NodeListener owner) {
            super(owner, Turntable.this.getChildren());
        }

        @Override
        public Block getTarget() {
            return Turntable.this.getElement2();
        }

        @Override
        protected TrackNode computeCurrentNode() {
            return selectedNode();
        }

        @Override
        public void propertyChanged(final Block source, final DecoderProperty key, final Object value) {
            // Only a change of the connection list re-selects here; state, option and target
            // events still refresh through NodeBinding.
            if (key == DecoderProperty.TURNTABLE_CONNECTIONS) {
                refresh();
            }
        }

        @Override
        protected Turntable getOwnerNode() {
            return Turntable.this;
        }
    }

}
