/*
 * Gives a node a parent link that a containing sequence sets after construction.
 */
package c.a.n.e.table;

public abstract class ChildNode implements TrackNode {

    protected volatile TrackNode parent;

    @Override
    public final TrackNode getParent() {
        return parent;
    }
}
