package c.a.n.e.table;

/**
 * Routing table node. A node is immutable apart from its parent link; the
 * element it is bound to is looked up on each access.
 *
 * @see ChoiceGroup
 * @see NodeBinding
 * @see KeyedNode
 * @see NodeSequence
 * @see BoundNode
 *
 */
public interface TrackNode {

    /**
     * Tests if this node is kept when a parent sequence trims its sub nodes.
     *
     * @return {@code true} if the node takes part in its parent sequence
     */
    boolean isValid();

    /**
     * Returns null for a detached node in every implementation shown.
     */
    Attachment createBinding(NodeListener owner);

    /**
     * The group currently selected through this node, or null.
     */
    GroupNode asGroup();

    /**
     * Returns the first non-null result of result, or null.
     */
    GroupNode findFirst(Resolver<GroupNode> result);

    TrackNode getParent();

    GroupNode findLast(Resolver<GroupNode> result);

}
