/*
 * Tree of connections in which each node holds a list of child trees. A tree is built either from
 * a ready list of children or by ofParent, where the tree passed in becomes the only child, so
 * chain(a, b) makes b the root with a as its child.
 */
package app.pathing;

import app.collect.immutable.ImmutableList;
import app.layout.model2.TrackConnection;

import java.util.List;

/**
 * a node in a tree of connections
 */
public final class RouteTree {
    private final TrackConnection node;
    private final ImmutableList<RouteTree> children;

    private RouteTree(TrackConnection node, ImmutableList<RouteTree> children) {
        this.node = node;
        this.children = children;
    }

    public static RouteTree ofChildren(TrackConnection node, List<RouteTree> children) {
        return new RouteTree(node, ImmutableList.copyOf(children));
    }

    public static RouteTree chain(TrackConnection first, TrackConnection second) {
        return ofParent(second, ofParent(first, null));
    }

    public static RouteTree ofParent(TrackConnection node, RouteTree parent) {
        // A null parent gives a leaf with no children.
        ImmutableList<RouteTree> leaves = parent == null ? ImmutableList.empty() : ImmutableList.ofSingle(parent);
        return new RouteTree(node, leaves);
    }

    public TrackConnection getNode() {
        return node;
    }

    public ImmutableList<RouteTree> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // A leaf prints as its node alone and a single child as an arrow, so chain(a, b) prints as
        // "b -> a"; several children print as a list.
        int size = children.size();
        if (size == 0) {
            return node.toString();
        } else if (size == 1) {
            return node + " -> " + children.getFirst();
        } else {
            return node + " -> " + children;
        }
    }
}
