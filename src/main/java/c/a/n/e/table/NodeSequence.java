/*
 * Base for a node with an ordered list of child nodes whose positions are numbered from an offset;
 * subclasses choose one child as the current selection. Construction trims invalid children from
 * both ends and makes this sequence the parent of each valid ChildNode. Lookups convert between
 * outer numbers and list positions by subtracting or adding the offset. asGroup delegates to the
 * selected child, and searches walk the children in list order.
 */
package c.a.n.e.table;

import app.collect.immutable.ImmutableList;
import app.layout.model2.SortableObject;

import java.util.Iterator;

public abstract class NodeSequence<T extends SortableObject> extends BoundNode<T> {

    protected static final ImmutableList<TrackNode> EMPTY = ImmutableList.empty();

    private final ImmutableList<TrackNode> children;
    private final int offset;

    protected NodeSequence(final T model, final int offset, final ImmutableList<TrackNode> items) {
        super(model);
        if (items == null || items.isEmpty()) {
            this.children = EMPTY;
        } else {
            // drop invalid nodes at both ends and shift the offset by the leading ones
            int low = 0;
            int high = -1;
            int idx = 0;
            for (final TrackNode sub : items) {
                if (sub.isValid()) {
                    if (sub instanceof ChildNode) {
                        ((ChildNode) sub).parent = this;
                    }
                    if (high < 0) {
                        low = idx;
                    }
                    high = idx;
                }
                ++idx;
            }
            // For example, offset 3 with items [x, A, x, B, x], where x is invalid, gives children
            // [A, x, B] and offset 4; if no item is valid, high stays -1 and the list is empty.
            this.children = items.subList(low, (high + 1));
            this.offset = low + offset;
            return;
        }
        this.offset = offset;
    }

    public final ImmutableList<TrackNode> getChildren() {
        return children;
    }

    protected abstract TrackNode selectedNode();

    public final TrackNode childAt(final int id) {
        final int idx = id - offset;
        // Numbers outside offset to offset plus size minus one give null rather than an exception.
        return (idx >= 0 && idx < children.size())
                ? children.get(idx) : null;
    }

    public final int indexOf2(final TrackNode sub) {
        final int idx = children.indexOf3(sub);
        // A node not in the list gives -1; otherwise the offset is added back, so B above gives 2
        // + 4 = 6.
        return (idx < 0) ? -1 : (idx + offset);
    }

    public abstract NodeSequence<T> withSubNodes(ImmutableList<TrackNode> items);

    protected final boolean sameSequence(final NodeSequence<?> other) {
        return sameElement(other) && (offset == other.offset) && children.contentEquals(other.children);
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 31) + children.hashCode();
    }

    @Override
    public final GroupNode asGroup() {
        final TrackNode child = selectedNode();
        // No selected child, or a child that selects no group, yields null.
        return (child != null) ? child.asGroup() : null;
    }

    public final int subNodeCount() {
        return children.size();
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public GroupNode findFirst(final Resolver<GroupNode> result) {
        for (final TrackNode child : children) {
            final GroupNode uid = child.findFirst(result);
            if (uid != null) {
                return uid;
            }
        }
        return null;
    }

    @Override
    public final GroupNode findLast(final Resolver<GroupNode> result) {
        // Children are searched in reverse list order, and the first non-null result wins.
        for (int idx = children.size() - 1; idx >= 0; --idx) {
            final GroupNode uid = children.get(idx).findLast(result);
            if (uid != null) {
                return uid;
            }
        }
        return null;
    }
}
