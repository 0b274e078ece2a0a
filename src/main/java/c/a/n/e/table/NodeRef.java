/*
 * Holder for a possibly null node that answers questions about the group it currently selects. It
 * gives that group, the group's element, whether a node exists but selects no group, and whether
 * the node is valid. A null node gives a null group and element, counts as invalid and not
 * undefined, and hashes to 0.
 */
package c.a.n.e.table;

import app.collect.immutable.Comparisons;
import app.layout.model2.Junction;
import app.layout.model2.TrackSection;

public abstract class NodeRef {

    private final TrackNode node;

    public NodeRef(final TrackNode node) {
        this.node = node;
    }

    /**
     * Null counts as not occupied.
     */
    protected static boolean isOccupied(final Junction j) {
        return j != null && j.isEnabled();
    }

    protected final boolean contains(final TrackNode p) {
        return Comparisons.equalObjects(node, p);
    }

    protected final boolean containsRef(final NodeRef ref) {
        return contains(ref.node);
    }

    public final TrackNode getNode() {
        return node;
    }

    public TrackSection getElement() {
        final GroupNode grp = getGroup();
        return (grp != null) ? grp.getElement() : null;
    }

    public final GroupNode getGroup() {
        return (node != null) ? node.asGroup() : null;
    }

    /**
     * Whether a node is there that currently selects no group, so which element follows is open.
     */
    public final boolean isUndefined() {
        return (node != null) && (node.asGroup() == null);
    }

    public final boolean isValid() {
        return (node != null) && node.isValid();
    }

    @Override
    public int hashCode() {
        return (node == null) ? 0 : node.hashCode();
    }
}
