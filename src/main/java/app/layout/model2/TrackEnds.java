package app.layout.model2;

/**
 * Marks a drawable layout element; it adds no members.
 */
public interface TrackEnds {
}
