/*
 * Pairs a start and an end connection as a value whose equality applies each connection's sameAs
 * test in order, so swapping the ends gives a different pair.
 */
package app.pathing;

import app.layout.model2.TrackConnection;

/**
 * a path between a start and an end connection
 */
public final class PathPair {
    private final TrackConnection first, second;

    public PathPair(TrackConnection from, TrackConnection to) {
        first = from;
        second = to;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PathPair other = (PathPair) obj;
        return first.sameAs(other.first) && second.sameAs(other.second);
    }

    @Override
    public int hashCode() {
        // Consistent with equals only if connections that are sameAs share hash codes; a pair and
        // its reverse hash alike.
        return first.hashCode() ^ second.hashCode();
    }

    @Override
    public String toString() {
        return String.format("Path from '%s' to '%s'", first, second);
    }
}
