/*
 * Maps key strokes to the directions of TrackKey entries, kept sorted by stroke so that lookups
 * can use binary search.
 */
package app.layout.model2;

import app.collect.immutable.KeyStroke;
import app.collect.immutable.ListDeque;

import java.util.Collection;

public final class KeyMappings {

    private final ListDeque<TrackKey> mappings;

    public KeyMappings(Collection<TrackKey> mappings) {

        this.mappings = ListDeque.of(mappings);
        // The sort is required: indexOf binary-searches by the same getTrack key, and an unsorted
        // list would give false misses.
        this.mappings.sort((a, b) -> a.getTrack().compareTo(b.getTrack()));
    }

    private int indexOf(KeyStroke stroke) {
        return mappings.binarySearchBy(stroke, TrackKey::getTrack);
    }

    public SortableObject find(KeyStroke stroke) {
       int index = indexOf(stroke);
        // A negative search result means the stroke has no mapping.
        if (index < 0) {
            return null;
        }
        return mappings.get(index).getDirection();
    }

    public String toString() {
        return "KeyMappings: " + mappings;
    }
}
