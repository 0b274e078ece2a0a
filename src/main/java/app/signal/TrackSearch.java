package app.signal;

import app.layout.model2.TrackSection;
import app.layout.model2.TrackSide;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

import java.util.Collection;

/**
 * Provides utilities to search for {@linkplain GroupNode} instances.
 */
public final class TrackSearch {

    /**
     * Collects all {@linkplain GroupNode} instances from a given node into a provided collection.
     *
     * @param node The {@linkplain TrackNode} to search from.
     * @param groups The collection to collect group nodes into.
     */
    public static void collectAll(final TrackNode node, final Collection<GroupNode> groups) {
        // Ensures that the source node is valid.
        if (node != null && node.isValid()) {
            // Collects all group nodes that have an element.
            node.findFirst(groupNode -> {
                // The resolver always returns null, so findFirst never stops early and visits
                // every group node.
                if (groupNode.getElement() != null) {
                    groups.add(groupNode);
                }
                return null;
            });
        }
    }

    /**
     * Collects {@linkplain GroupNode} instances that include the given source track.
     *
     * @param node The {@linkplain TrackNode} to search from.
     * @param groups The collection to collect group nodes into.
     * @param source The source track involved in path search.
     * @param direction The direction of the path search.
     */
    public static void collectInDirection(final TrackNode node, final Collection<GroupNode> groups,
                                          final TrackSection source, final TrackSide direction) {
        // Ensures that the source node is valid.
        if (node != null && node.isValid()) {
            // Unlike predicateFor, this keeps only occupied groups and matches sides that include
            // the direction, not the opposite one.
            if (direction.isDirectional()) {
                // Collects all group nodes passing the given track in the given direction.
                node.findFirst(groupNode -> {
                    if (groupNode.getElement() == source && !groupNode.getChoice().isForbidden()
                            && groupNode.getSide().covers(direction)) {
                        groups.add(groupNode);
                    }
                    return null;
                });
            } else {
                // Collects group nodes at the given track in any direction.
                node.findFirst(groupNode -> {
                    if (groupNode.getElement() == source && !groupNode.getChoice().isForbidden()) {
                        groups.add(groupNode);
                    }
                    return null;
                });
            }
        }
    }

    /**
     * Returns a predicate {@linkplain Resolver} to accept {@linkplain GroupNode} instances that contain
     * the given source with the given direction.
     *
     * @param source The source track.
     * @param direction The expected direction.
     *
     * @return The predicate to accept group nodes that contain the source with the expected direction.
     */
    private static Resolver<GroupNode> predicateFor(final TrackSection source, final TrackSide direction) {
        // BOTH matches the track in any direction. Any other value goes through the
        // opposite-direction test below.
        if (direction.isBoth()) {
            // The predicate for specific track, regardless direction.
            return groupNode -> {
                // Only accept group nodes that hit the source track.
                return (groupNode.getElement() != source) ? null : groupNode;
            };
        }
        // The predicate for specific track in a specific direction.
        return groupNode -> {
            // Check source track.
            if (groupNode.getElement() == source) {
                // Check direction at the source track.
                final TrackSide groupDirection = groupNode.getSide();
                // Accept group nodes in both directions or opposite to the requested direction.
                if ((groupDirection.isBoth() || direction.isOpposite(groupDirection))) {
                    // A group matches when its side is BOTH or runs against the requested
                    // direction. A group in the same direction is skipped.
                    return groupNode;
                }
            }
            // Continue with next group node.
            return null;
        };
    }

    /**
     * Returns a group node containing the given source.
     *
     * @param sourceTrack The source track.
     *
     * @return A group node containing the given source track. This can be a group in any direction.
     */
    public static GroupNode findAt(final TrackNode node, final TrackSection sourceTrack) {
        // Search any group node containing the source track.
        return findAtDirection(node, sourceTrack, TrackSide.BOTH);
    }

    /**
     * Returns a group node containing the given source with the given direction.
     *
     * @param sourceTrack The source track.
     * @param direction The path direction.
     *
     * @return A group node containing the given source track.
     */
    public static GroupNode findAtDirection(final TrackNode node, final TrackSection sourceTrack,
                                            final TrackSide direction) {
        // A null or invalid node yields null, the same as finding no match.
        if (node != null && node.isValid()) {
            // Search group node associated with the provided source track for the given path direction.
            return node.findFirst(predicateFor(sourceTrack, direction));
        }
        return null;
    }

    /**
     * Returns the joining direction between the given {@code source} and {@code target}.
     *
     * @param source  The independent source track.
     * @param target  The track used to validate joining with a real GroupNode connection.
     * @param direction The track direction used to validate joining with a real GroupNode connection.
     *
     * @return The direction relative to the given source to reach the given target.
     */
    public static TrackSide directionBetween(final TrackSection source, final TrackSection target,
                                             final TrackSide direction) {
        // NEXT is searched through the signal state node and PREV through the links node. Either
        // may be null, which findFirstMatch treats as no match.
        final Resolver<GroupNode> predicate = predicateFor(target, direction);
        // Check if there is a group to the 'next' direction from the perspective of source.
        final boolean nextDirection = (findFirstMatch(source.getSignalState().getNode(), predicate) != null);
        // Check if there is a group to the 'prev' direction from the perspective of source.
        final boolean prevDirection = (findFirstMatch(source.getLinks().getNode(), predicate) != null);

        // Both sides found gives BOTH, one side gives that side, and neither gives NONE.
        if (nextDirection) {
            return prevDirection ? TrackSide.BOTH : TrackSide.NEXT;
        }
        return (prevDirection ? TrackSide.PREV : TrackSide.NONE);
    }

    /**
     * Resolves the joining direction between source and target tracks.
     *
     * @param source The independent source track.
     * @param direction The initial {@link TrackSide} to resolve joint.
     * @param target The track used to validate joining with a real GroupNode connection.
     * @param target2 The target track {@link TrackSide}.
     *
     * @return The track direction relative to the given source to reach the given target with the
     *     provided direction.
     */
    public static TrackSide resolveDirection(final TrackSection source, final TrackSide direction,
                                             final TrackSection target, final TrackSide target2) {
        // BOTH checks both sides at once, so the result can itself be BOTH.
        if (direction.isBoth()) {
            return directionBetween(source, target, target2);
        }

        final Resolver<GroupNode> predicate = predicateFor(target, target2);

        // From perspective of given source point.
        TrackSide dir = direction.isSet() ? direction : TrackSide.NEXT;
        // Use matching direction if available, fallback to opposite direction.
        if (findFirstMatch(segmentOf(source, dir), predicate) != null) {
            return dir;
        }

        dir = dir.opposite();
        return (findFirstMatch(segmentOf(source, dir), predicate) != null) ? dir : TrackSide.NONE;
    }

    /**
     * Returns the proper group node segment.
     *
     * @param reference The reference track.
     * @param direction The {@link TrackSide} of the segment.
     *
     * @return The matching segment of the reference track.
     */
    public static TrackNode segmentOf(final TrackSection reference, final TrackSide direction) {
        switch (direction) {
            case NEXT: return reference.getSignalState().getNode();
            case PREV: return reference.getLinks().getNode();
            // Directions other than NEXT and PREV have no segment. The null returned here makes
            // findFirstMatch report no match.
            default: return null;
        }
    }

    public static GroupNode findFirstMatch(final TrackNode nodeChain, final Resolver<GroupNode> predicate) {
        return (nodeChain != null) ? nodeChain.findFirst(predicate) : null;
    }
}
